/**
 * Holds up to five tables of strings, each a byte chunk of zero-terminated strings with an array
 * of end offsets. loadTable fills a slot only once, reading offsets from a little-endian table or
 * building them by scanning for zero bytes. Each offset points just past a string's terminator.
 * getString starts at the previous string's offset (or 0) and takes the bytes up to the
 * terminator, decoding 1- to 3-byte UTF-8 forms. An unknown slot, an out-of-range string index or
 * an empty string gives "". readCString separately turns bytes up to the first zero into chars 0
 * to 255.
 */
public class TextTable {

    public static byte strings[][] = new byte[5][];
    /**
     * Entries are read with & 0xffff, so offsets up to 65535 work even though short is signed.
     */
    public static short offsets[][] = new short[5][];

    public static boolean loadTable(int index, byte[] chunk, byte[] offsetsTable) {
        if (index < 0 || index >= 5 || chunk == null)
            throw new IllegalArgumentException();
        // A slot that is already loaded is never replaced; the new chunk is ignored and false is
        // returned.
        if (strings[index] != null)
            return false;
        strings[index] = chunk;
        
        if (offsetsTable != null) {
            // The table starts with a 2-byte little-endian count, followed by that many 2-byte
            // little-endian offsets. Example: bytes 3,0 give a count of 3, and an entry 0x10,0x01
            // gives 272.
            int offsetsCount = (offsetsTable[0] & 0xff) + ((offsetsTable[1] & 0xff) << 8);
            offsets[index] = new short[offsetsCount];
            for (int offsetsIndex = 0; offsetsIndex < offsetsCount; offsetsIndex++)
                offsets[index][offsetsIndex] = (short) ((offsetsTable[offsetsIndex * 2 + 2] & 0xff) + ((offsetsTable[offsetsIndex * 2 + 3] & 0xff) << 8));
        } else {
            buildOffsets(index);
        }
        return true;
    }

    // each string ends with a zero byte; the stored offset points just past it
    public static void buildOffsets(int index) {
        // The first pass counts terminators to size the array, and the second pass fills it.
        // Example: "ab\0c\0" gives [3,5]. Bytes after the last zero belong to no string.
        int stringCount = 0;
        for (int charsIndex = 0; charsIndex < strings[index].length; charsIndex++)
            if (strings[index][charsIndex] == 0)
                stringCount++;

        offsets[index] = new short[stringCount];
        stringCount = 0;
        for (int charsIndex = 0; charsIndex < strings[index].length; charsIndex++)
            if (strings[index][charsIndex] == 0)
                offsets[index][stringCount++] = (short) (charsIndex + 1);

    }

    public static String getString(int index, int stringIndex) {
        if (index < 0 || index >= 5 || strings[index] == null)
            return "";
        if (stringIndex < 0 || stringIndex >= offsets[index].length)
            return "";
        
        // With offsets [3,5], string 1 starts at 3 and has 5-3-1 = 1 byte, "c".
        int offset = stringIndex == 0 ? 0 : offsets[index][stringIndex - 1] & 0xffff;
        int count = (offsets[index][stringIndex] & 0xffff) - offset - 1;
        
        if (count == 0)
            return "";
        if ("UTF-8" != null)
            return decodeUtf8(strings[index], offset, count);
    
        return new String(strings[index], offset, count);
    }

    public static String decodeUtf8(byte bytes[], int offset, int length) {
        int end = offset + length;
        // Sized to the byte count, which is enough because each char uses at least one byte.
        char chars[] = new char[length];
        int count = 0;
        for (int pos = offset; pos < end; pos++) {
            int first;
            if ((bytes[pos] & 0x80) == 0) {
                first = bytes[pos];
                chars[(count++)] = (char) (first & 0xFF);
            } else if (((bytes[pos] & 0xE0) == 192) && (pos + 1 < end) && ((bytes[(pos + 1)] & 0xC0) == 128)) {
                first = bytes[pos];
                int second = bytes[(++pos)];
                // Two-byte form. Example: 0xC3 0xA9 gives (3<<6)|0x29 = 233, U+00E9.
                chars[(count++)] = (char) ((first & 0x1F) << 6 | second & 0x3F);
            } else if (((bytes[pos] & 0xE0) == 224) && (pos + 2 < end) && ((bytes[(pos + 1)] & 0xC0) == 128) && ((bytes[(pos + 2)] & 0xC0) == 128)) {
                first = bytes[pos];
                int second = bytes[(++pos)];
                int third = bytes[(++pos)];
                chars[(count++)] = (char) ((first & 0xF) << 12 | (second & 0x3F) << 6 | third & 0x3F);
            } else
                return "";
        }
        return new String(chars, 0, count);
    }

    public static String readCString(byte[] byteArray)
    {
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; ((idx < byteArray.length) && (byteArray[idx] != 0)); idx++)
        {
            // Each byte becomes the char with the same value from 0 to 255, without UTF-8
            // decoding; the copy stops at the first zero or the array end.
            buffer.append((char)(byteArray[idx] & 0xff));
        }
        return buffer.toString();
    }
}

/**
 * Holds up to five tables of NUL-terminated byte strings, each string fetched by slot and index.
 * loadTable fills each slot once and records for every string the offset just past its terminator,
 * either from a supplied little-endian table or by scanning the data. getString then slices a
 * string between consecutive offsets.
 */
public class StringTable
{
    static byte strings[][] = new byte[5][];
    static short offsets[][] = new short[5][];

    /**
     * Returns false and changes nothing if the slot is already filled; table starts with a 16-bit
     * count followed by that many 16-bit offsets.
     */
    static final boolean loadTable(int slot, byte data[], byte table[])
    {
        if(slot < 0 || slot >= 5 || data == null)
            throw new IllegalArgumentException();
        if(strings[slot] != null)
            return false;
        strings[slot] = data;
        if(table != null)
        {
            int count = table[0] & 0xff | (table[1] & 0xff) << 8;
            offsets[slot] = new short[count];
            for(int index = 0; index < count; index++)
                offsets[slot][index] = (short)((table[index * 2 + 2] & 0xff) + ((table[index * 2 + 3] & 0xff) << 8));

        } else
        {
            buildOffsets(slot);
        }
        return true;
    }

    private static final void buildOffsets(int slot)
    {
        int count = 0;
        for(int index = 0; index < strings[slot].length; index++)
            if(strings[slot][index] == 0)
                count++;

        offsets[slot] = new short[count];
        int next = 0;
        // Example: "Hi\0Yo\0" gives offsets 3 and 6.
        for(int index = 0; index < strings[slot].length; index++)
            if(strings[slot][index] == 0)
                offsets[slot][next++] = (short)(index + 1);

    }

    static final String getString(int slot, int id)
    {
        if(slot < 0 || slot >= 5 || strings[slot] == null)
            return "";
        if(id < 0 || id >= offsets[slot].length)
            return "";
        // With offsets 3 and 6, id 1 starts at 3 with length 2, giving "Yo"; the 0xffff mask reads
        // offsets as unsigned, up to 65535.
        int start = id != 0 ? offsets[slot][id - 1] & 0xffff : 0;
        int length = (offsets[slot][id] & 0xffff) - start - 1;
        if(length == 0)
            return "";
        else
            return new String(strings[slot], start, length);
    }

    /**
     * Copies bytes up to the first zero, each taken as a character code from 0 to 255.
     */
    static final String readCString(byte bs[])
    {
        StringBuffer sb = new StringBuffer(bs.length);
        for(int i = 0; i < bs.length && bs[i] != 0; i++)
            sb.append((char)(bs[i] & 0xff));

        return sb.toString();
    }
}

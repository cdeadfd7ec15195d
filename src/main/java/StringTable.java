public class StringTable
{
    /**
     * One byte array per slot, five slots; each holds strings that end in a 0 byte.
     */
    static byte strings[][] = new byte[5][];
    static short offsets[][] = new short[5][];

    /**
     * Returns false and keeps the old data if the slot is already loaded. A table is a
     * little-endian count followed by that many little-endian offsets.
     */
    static final boolean loadTable(int i, byte data[], byte table[])
    {
        if(i < 0 || i >= 5 || data == null)
            throw new IllegalArgumentException();
        if(strings[i] != null)
            return false;
        strings[i] = data;
        if(table != null)
        {
            int j = table[0] & 0xff | (table[1] & 0xff) << 8;
            offsets[i] = new short[j];
            for(int k = 0; k < j; k++)
                offsets[i][k] = (short)((table[k * 2 + 2] & 0xff) + ((table[k * 2 + 3] & 0xff) << 8));

        } else
        {
            buildOffsets(i);
        }
        return true;
    }

    /**
     * Each offset is the index just past a 0 byte. For "ab\0c\0" that gives {3, 5}.
     */
    private static final void buildOffsets(int i)
    {
        int j = 0;
        for(int k = 0; k < strings[i].length; k++)
            if(strings[i][k] == 0)
                j++;

        offsets[i] = new short[j];
        int l = 0;
        for(int i1 = 0; i1 < strings[i].length; i1++)
            if(strings[i][i1] == 0)
                offsets[i][l++] = (short)(i1 + 1);

    }

    static final String getString(int i, int j)
    {
        if(i < 0 || i >= 5 || strings[i] == null)
            return "";
        if(j < 0 || j >= offsets[i].length)
            return "";
        // Offsets are read unsigned, so strings can reach index 65535. With {3, 5}, string 1
        // starts at 3 and has length 5-3-1 = 1, which is "c".
        int k = j != 0 ? offsets[i][j - 1] & 0xffff : 0;
        int l = (offsets[i][j] & 0xffff) - k - 1;
        if(l == 0)
            return "";
        else
            return new String(strings[i], k, l);
    }

    static final String readCString(byte bs[])
    {
        StringBuffer sb = new StringBuffer(bs.length);
        for(int i = 0; i < bs.length && bs[i] != 0; i++)
            sb.append((char)(bs[i] & 0xff));

        return sb.toString();
    }
}

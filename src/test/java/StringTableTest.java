/*
 * Loads strings into StringTable slots, split at NUL bytes or by a list of end offsets, and reads
 * them back, with past-end, negative and unloaded indexes giving empty strings; it also decodes
 * UTF-8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StringTableTest
{
    static byte[] bytes(String s) { return s.getBytes(); }

    @Test
    public void readsWithOffsetListWithoutItAndAnswersEmptyPastTheEnd()
    {
        // Slots 3 and 4 are cleared so both loads start from empty.
        StringTable.strings[3] = null;
        StringTable.strings[4] = null;
        byte data[] = bytes("ab\0\0cde\0");
        // Count 3, then the end offsets 3, 4 and 8, little-endian.
        byte table[] = { 3, 0, 3, 0, 4, 0, 8, 0 };
        assertTrue(StringTable.loadTable(3, data, table));
        // A second load into the filled slot 3 is refused.
        assertFalse(StringTable.loadTable(3, bytes("x\0"), null));
        assertTrue(StringTable.loadTable(4, data, null));
        for(int slot = 3; slot <= 4; slot++)
        {
            assertEquals("ab", StringTable.getString(slot, 0));
            assertEquals("", StringTable.getString(slot, 1));
            assertEquals("cde", StringTable.getString(slot, 2));
            assertEquals("", StringTable.getString(slot, 3));
            assertEquals("", StringTable.getString(slot, -1));
        }
        assertEquals("", StringTable.getString(2, 0));
    }

    @Test
    public void textTableDecodesTwoAndThreeByteCharacters() throws Exception
    {
        // é takes two UTF-8 bytes and € three, so the decoder is fed 7 bytes.
        byte data[] = "a\u00e9\u20acb".getBytes("UTF-8");
        assertEquals("a\u00e9\u20acb", TextTable.decodeUtf8(data, 0, data.length));
    }
}

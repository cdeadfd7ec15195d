/*
 * Checks what the game read from its packs at start: three 128-frame fonts and 29 sprite sets, of
 * which two are checked as loaded. It also checks the start position on the 12-wide board, one
 * string from each of three tables, and the version.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The packs /d, /s and /d2, as the game's own loading code read them at start. */
public class PacksTest
{
    static int frames(String font)
    {
        Object f = GameAccess.get(font);
        // frameRects holds four bytes per frame (w, h, x and y anchor), so the frame count is
        // length / 4.
        return ((byte[])GameAccess.field(f.getClass(), f, "frameRects")).length / 4;
    }

    @Test
    public void startReadsFontsStartPositionAndStrings()
    {
        assertEquals(128, frames("smallTextFont"));
        assertEquals(128, frames("mediumFont"));
        assertEquals(128, frames("boldFont"));
        Object sets[] = (Object[])GameAccess.get("sprites");
        assertEquals(29, sets.length);
        assertNotNull(GameAccess.field(sets[7].getClass(), sets[7], "frameRects"));
        assertNotNull(GameAccess.field(sets[28].getClass(), sets[28], "frameRects"));

        byte start[] = (byte[])GameAccess.get("startPosition");
        // White's back rank by file, a to h. Black's codes are each one higher.
        byte back[] = { 7, 3, 11, 9, 5, 11, 3, 7 };
        for(int file = 0; file < 8; file++)
        {
            // 26, 38, 62, 98 and 110 begin ranks 1, 2, 4, 7 and 8, each rank 12 squares after the
            // one before. Rank 4 stands for the empty middle (13).
            assertEquals(back[file], start[26 + file]);
            assertEquals(1, start[38 + file]);
            assertEquals(13, start[62 + file]);
            assertEquals(2, start[98 + file]);
            assertEquals(back[file] + 1, start[110 + file]);
        }
        // Square 25, left of a1 and off the board, holds 0.
        assertEquals(0, start[25]);

        assertEquals("New game", GameAccess.string(0, 1));
        assertEquals("Press any key", GameAccess.string(1, 138));
        assertEquals("Italian Game", GameAccess.string(2, 0));
        assertEquals(GameAccess.VERSION, GameAccess.get("versionText"));
    }
}

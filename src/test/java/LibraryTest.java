/*
 * Opens the library from menu page 0, picks the first game and pages through its introduction to
 * the board. It then steps forward ply by ply. Ply 9, a capture on f3, brings up the note screen,
 * and the note found for that ply is checked. A step back restores the captured piece. After each
 * test the library flags and the display state are reset directly.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game library of menu code 3 (states 32-36): a game's rows, introduction, moves and notes. */
public class LibraryTest
{
    @After
    public void leaveTheLibrary()
    {
        // Set directly, so the next test starts over the board even if this one stopped inside the
        // library.
        GameAccess.set("viewingLibraryGame", false);
        GameAccess.set("browsingLibrary", false);
        GameAccess.set("displayState", 7);
    }

    static String text(byte bytes[])
    {
        // Decodes a name or note that the game keeps as bytes, through StringTable.readCString.
        return (String)GameAccess.invoke(GameAccess.type("StringTable"), null, "readCString", (Object)bytes);
    }

    static void forward(int ply)
    {
        GameAccess.key(GameAccess.RIGHT);
        // The ply counter, not the key's return, marks the step as done.
        GameAccess.waitFor("gamePly", ply);
    }

    @Test
    public void aGameIsReplayedBothWaysWithItsNoteAfterItsMove()
    {
        GameAccess.menu();
        GameAccess.keys(GameAccess.DOWN, GameAccess.DOWN, GameAccess.DOWN, GameAccess.FIRE);
        GameAccess.waitFor("displayState", 13);
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 32);
        assertEquals("Paul Morphy", text((byte[])GameAccess.get("whiteName")));
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 33);
        // Each right on state 33 turns a page of the introduction until the board (7) shows.
        while(GameAccess.getInt("displayState") == 33)
            GameAccess.key(GameAccess.RIGHT);
        GameAccess.waitFor("displayState", 7);
        assertTrue((Boolean)GameAccess.get("viewingLibraryGame"));

        for(int ply = 1; ply < 9; ply++)
        {
            forward(ply);
            assertEquals(ply, GameAccess.getInt("historyIndex"));
        }
        // 12 is a Black bishop: the start rank has 11 on c1 and f1, and Black's codes are one
        // higher. At ply 9 White's queen (9) takes it from d1, which is left empty (13).
        assertEquals(12, RulesTest.at("f3"));
        forward(9);
        GameAccess.waitFor("displayState", 35);
        assertEquals(9, RulesTest.at("f3"));
        assertEquals(13, RulesTest.at("d1"));
        int note = 0;
        // noteMoves stores the ply minus one, so the note for ply 9 holds 8.
        while(((short[])GameAccess.get("noteMoves"))[note] + 1 != 9)
            note++;
        // Percent signs in the stored text are replaced by spaces before the comparison.
        assertTrue(text(((byte[][])GameAccess.get("noteTexts"))[note]).replace('%', ' ').startsWith("Black gave up the bishop for the knight."));

        // Right leaves the note screen for the board without moving a ply.
        GameAccess.key(GameAccess.RIGHT);
        GameAccess.waitFor("displayState", 7);
        GameAccess.key(GameAccess.LEFT);
        // Stepping back to ply 8 puts the bishop back on f3 and the queen back on d1.
        GameAccess.waitFor("gamePly", 8);
        assertEquals(12, RulesTest.at("f3"));
        assertEquals(9, RulesTest.at("d1"));
        assertEquals(8, GameAccess.getInt("historyIndex"));
    }
}

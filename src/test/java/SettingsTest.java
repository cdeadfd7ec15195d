/*
 * Changes options and settings through the menu by key, then imitates a new start by putting the
 * changed fields back to their starting values and calling syncSettings(false), which must restore
 * each saved choice. page and row press RIGHT or DOWN until the section or item matches, so they
 * stop only on a reachable target. The last steps flip the board back and switch book markers off
 * again. A second test opens the captured-pieces screen after an exchange of pawns and reads its
 * counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options (menu page 3) and settings (page 4), kept in record store CMSetup across starts. */
public class SettingsTest
{
    /** Turns to a menu page with the right key from page 0's title, 0, 2, 3, 4, 5 in turn. */
    static void page(int section)
    {
        GameAccess.menu();
        while(((Number)GameAccess.get("menuSection")).intValue() != section)
            GameAccess.key(GameAccess.RIGHT);
    }

    static void row(int item)
    {
        while(((Number)GameAccess.get("menuItem")).intValue() != item)
            GameAccess.key(GameAccess.DOWN);
    }

    static boolean flag(String name)
    {
        return ((Boolean)GameAccess.get(name)).booleanValue();
    }

    @Test
    public void everyChoiceIsSavedAndComesBackAtTheNextStart()
    {
        GameAccess.newGame(false, false, 5, 2);
        // The time column and seconds table are read before any change, to give the expected
        // seconds after the reload.
        int column = GameAccess.getInt("timeColumn");
        short seconds[] = (short[])GameAccess.get("secondsPerMoveTable");

        page(3);
        row(1);
        // One RIGHT on row 1 leaves soundLevel 1, three on row 2 leave styleSet 3, and one on row
        // 3 flips the board; FIRE confirms the page.
        GameAccess.key(GameAccess.RIGHT);
        row(2);
        GameAccess.keys(GameAccess.RIGHT, GameAccess.RIGHT, GameAccess.RIGHT);
        row(3);
        GameAccess.key(GameAccess.RIGHT);
        GameAccess.key(GameAccess.FIRE);
        assertEquals(1, GameAccess.getInt("soundLevel"));
        assertEquals(3, GameAccess.getInt("styleSet"));
        assertTrue("flipped board", flag("boardFlipped"));

        page(4);
        row(2);
        GameAccess.key(GameAccess.RIGHT);
        row(3);
        GameAccess.key(GameAccess.RIGHT);
        row(4);
        GameAccess.key(GameAccess.RIGHT);
        // highScore is set just before FIRE so it is written with the settings and can be checked
        // after the reload.
        GameAccess.set("highScore", 4321);
        GameAccess.key(GameAccess.FIRE);
        assertTrue("book markers", flag("showBookMoves"));
        assertEquals(1, GameAccess.getInt("highlightMode"));
        assertFalse("last-move marker", flag("markLastMove"));
        // Switching book markers on shows its one-time explanation first.
        GameAccess.waitFor("displayState", 40);
        GameAccess.key(GameAccess.FIRE);

        // A fresh start: the values the class starts with, then the start's own loading, which
        // runs before the game's first frame.
        GameAccess.hold(true);
        GameAccess.set("soundLevel", 0);
        GameAccess.set("boardFlipped", false);
        GameAccess.set("styleSet", 0);
        GameAccess.set("highlightMode", 0);
        GameAccess.set("highScore", 0);
        GameAccess.set("showBookMoves", false);
        GameAccess.set("markLastMove", true);
        GameAccess.set("skillLevel", 3);
        GameAccess.set("timeColumn", 1);
        GameAccess.set("menuTimeColumn", 1);
        // With false the stored values are read back over the fields just reset.
        GameAccess.call("syncSettings", false);

        assertEquals(1, GameAccess.getInt("soundLevel"));
        assertTrue(flag("boardFlipped"));
        assertEquals(3, GameAccess.getInt("styleSet"));
        assertEquals(1, GameAccess.getInt("highlightMode"));
        assertEquals(4321, GameAccess.getInt("highScore"));
        assertTrue(flag("showBookMoves"));
        assertFalse(flag("markLastMove"));
        assertEquals(5, GameAccess.getInt("skillLevel"));
        assertEquals(column, GameAccess.getInt("timeColumn"));
        // The table has 9 columns per skill level: skill 5 with column 2 would read entry 47, and
        // if that held 30 the computer would get 30*9/10 = 27 seconds.
        assertEquals("the computer's seconds come from the saved column", seconds[9 * 5 + column] * 9 / 10, GameAccess.getInt("secondsPerMove"));
        GameAccess.hold(false);

        // Flips the board back and switches book markers off again, each confirmed with FIRE.
        page(3);
        row(3);
        GameAccess.keys(GameAccess.RIGHT, GameAccess.FIRE);
        page(4);
        row(2);
        GameAccess.keys(GameAccess.RIGHT, GameAccess.FIRE);
    }

    @Test
    public void capturedPiecesAreCountedOnTheirScreen()
    {
        GameAccess.newGame(true, false, 1);
        GameAccess.play("e2e4");
        GameAccess.play("d7d5");
        GameAccess.play("e4d5");
        GameAccess.play("d8d5");
        // Waiting for all four plies makes sure both captures are in the history before the screen
        // counts them.
        GameAccess.waitFor("historyLength", 4);
        page(4);
        row(1);
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 11);
        // Counts follow the piece codes less one: index 0 is White's pawns, 1 Black's; e4d5 and
        // d8d5 took one of each and nothing else.
        int taken[] = (int[])GameAccess.get("capturedCounts");
        assertEquals("white pawns taken", 1, taken[0]);
        assertEquals("black pawns taken", 1, taken[1]);
        for(int i = 2; i < 12; i++)
            assertEquals(0, taken[i]);
        GameAccess.key(GameAccess.RIGHT_SOFT);
        GameAccess.waitFor("displayState", 7);
    }
}

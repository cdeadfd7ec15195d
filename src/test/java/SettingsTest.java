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
        int column = GameAccess.getInt("recordId");
        short seconds[] = (short[])GameAccess.get("replaceBuffer");

        page(3);
        row(1);
        GameAccess.key(GameAccess.RIGHT);
        row(2);
        GameAccess.keys(GameAccess.RIGHT, GameAccess.RIGHT, GameAccess.RIGHT);
        row(3);
        GameAccess.key(GameAccess.RIGHT);
        GameAccess.key(GameAccess.FIRE);
        assertEquals(1, GameAccess.getInt("soundLevel"));
        assertEquals(3, GameAccess.getInt("lengthValue"));
        assertTrue("flipped board", flag("indexFlag"));

        page(4);
        row(2);
        GameAccess.key(GameAccess.RIGHT);
        row(3);
        GameAccess.key(GameAccess.RIGHT);
        row(4);
        GameAccess.key(GameAccess.RIGHT);
        GameAccess.set("maxThinkTime", 4321);
        GameAccess.key(GameAccess.FIRE);
        assertTrue("book markers", flag("showLastMove"));
        assertEquals(1, GameAccess.getInt("storeCount"));
        assertFalse("last-move marker", flag("keyEnabled"));
        // Switching book markers on shows its one-time explanation first.
        GameAccess.waitFor("displayState", 40);
        GameAccess.key(GameAccess.FIRE);

        // A fresh start: the values the class starts with, then the start's own loading, which
        // runs before the game's first frame.
        GameAccess.hold(true);
        GameAccess.set("soundLevel", 0);
        GameAccess.set("indexFlag", false);
        GameAccess.set("lengthValue", 0);
        GameAccess.set("storeCount", 0);
        GameAccess.set("maxThinkTime", 0);
        GameAccess.set("showLastMove", false);
        GameAccess.set("keyEnabled", true);
        GameAccess.set("nextCount", 3);
        GameAccess.set("recordId", 1);
        GameAccess.set("clipMode", 1);
        GameAccess.call("syncRecords", false);

        assertEquals(1, GameAccess.getInt("soundLevel"));
        assertTrue(flag("indexFlag"));
        assertEquals(3, GameAccess.getInt("lengthValue"));
        assertEquals(1, GameAccess.getInt("storeCount"));
        assertEquals(4321, GameAccess.getInt("maxThinkTime"));
        assertTrue(flag("showLastMove"));
        assertFalse(flag("keyEnabled"));
        assertEquals(5, GameAccess.getInt("nextCount"));
        assertEquals(column, GameAccess.getInt("recordId"));
        assertEquals("the computer's seconds come from the saved column", seconds[9 * 5 + column] * 9 / 10, GameAccess.getInt("prefetchCount"));
        GameAccess.hold(false);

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
        GameAccess.waitFor("historyLength", 4);
        page(4);
        row(1);
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 11);
        int taken[] = (int[])GameAccess.get("skipSteps");
        assertEquals("white pawns taken", 1, taken[0]);
        assertEquals("black pawns taken", 1, taken[1]);
        for(int i = 2; i < 12; i++)
            assertEquals(0, taken[i]);
        GameAccess.key(GameAccess.RIGHT_SOFT);
        GameAccess.waitFor("displayState", 7);
    }
}

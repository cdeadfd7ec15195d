/*
 * Saves the running game into the record store, reads it back and deletes it, using a four-ply
 * game as the sample. The tests hold the loop for direct calls to saveToStore, loadRecord,
 * removeRecord and isValidRecord, and release it to drive the menus by key. Entries are found by
 * name: slot gives the index in the parallel save arrays, record the store id at that index. Each
 * test removes the records it made, since the store outlives a test, and letGo only releases the
 * loop, as each test holds it where it needs to.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Saved games in record store CMGames: save, load, delete, the resume slot and the checks. The
 * game saves and loads between its frames, so the direct calls here are made with its loop held.
 */
public class SaveTest
{
    @After
    public void letGo()
    {
        GameAccess.hold(false);
    }

    /**
     * Gives a negative index when no entry has the name, which the deletion check relies on.
     */
    static int slot(String name)
    {
        return ((Integer)GameAccess.call("findEntry", name)).intValue();
    }

    /**
     * With an unknown name the negative slot makes this array read throw.
     */
    static int record(String name)
    {
        return ((int[])GameAccess.get("saveRecordIds"))[slot(name)];
    }

    /**
     * An id of -1 asks for a new record, while 1 writes the resume record; the result is whether
     * the save succeeded.
     */
    static boolean save(int id, String name)
    {
        return ((Boolean)GameAccess.call("saveToStore", id, name)).booleanValue();
    }

    static int[] history()
    {
        // Copies just the first historyLength entries, so two histories compare equal when their
        // played moves match, whatever lies beyond.
        return Arrays.copyOf((int[])GameAccess.get("historyMoves"), GameAccess.getInt("historyLength"));
    }

    static void fourPlies()
    {
        // Two moves and two replies give four plies, the historyIndex the load must later restore.
        GameAccess.newGame(false, false, 2);
        GameAccess.play("a2a3");
        PlayTest.reply(2);
        GameAccess.play("b2b3");
        PlayTest.reply(4);
    }

    @Test
    public void aSaveLoadsBackWithItsMovesClockAndSettingsAndIsDeleted()
    {
        fourPlies();
        GameAccess.hold(true);
        assertTrue(save(-1, "First"));
        // The board, history, fourth move time and count of saved games are copied while held,
        // before play changes them.
        byte board[] = MenuTest.board();
        int moves[] = history();
        int clock = ((int[])GameAccess.get("moveTimes"))[3];
        int games = ((int[])GameAccess.get("saveCounts"))[1];
        GameAccess.hold(false);

        // One more pair of plies moves the game on, so matching the copies after the load shows
        // the record, not the live game, supplied them.
        GameAccess.play("h2h3");
        PlayTest.reply(6);
        GameAccess.hold(true);
        GameAccess.call("loadRecord", record("First"));
        assertTrue(Arrays.equals(board, MenuTest.board()));
        assertTrue(Arrays.equals(moves, history()));
        assertEquals(4, GameAccess.getInt("historyIndex"));
        assertEquals(clock, ((int[])GameAccess.get("moveTimes"))[3]);
        assertEquals(2, GameAccess.getInt("skillLevel"));
        assertEquals(0, GameAccess.getInt("humanColor"));
        assertEquals(0, GameAccess.getInt("colorToMove"));

        // Deleting must both drop the name from the list and lower the games count by one.
        GameAccess.call("removeRecord", record("First"));
        assertTrue(slot("First") < 0);
        assertEquals(games - 1, ((int[])GameAccess.get("saveCounts"))[1]);
        GameAccess.hold(false);
        GameAccess.waitFor("displayState", 7);
    }

    @Test
    public void theGameInProgressComesBackFromTheResumeSlot()
    {
        fourPlies();
        GameAccess.hold(true);
        byte board[] = MenuTest.board();
        int moves[] = history();
        // What shutdown writes when the game is left, then what initialize does at the next start.
        assertTrue(save(1, GameAccess.string(1, 105)));
        // Restarting from the start position first means only the load can bring back the four-ply
        // board and history.
        GameAccess.call("restart", GameAccess.get("startPosition"));
        GameAccess.call("refreshRecords");
        // refreshRecords rereads the store, and the listed count must show the resume record
        // before it is loaded.
        assertTrue(((int[])GameAccess.get("saveCounts"))[0] != 0);
        GameAccess.call("loadRecord", 1);
        assertTrue(Arrays.equals(board, MenuTest.board()));
        assertTrue(Arrays.equals(moves, history()));
    }

    @Test
    public void overwritingATypedNameAsksFirstAndReplacesThatSave()
    {
        fourPlies();
        GameAccess.hold(true);
        assertTrue(save(-1, "Keep"));
        // A puzzle session saved in between sits among the games but not in the games' list.
        GameAccess.set("puzzleMode", true);
        assertTrue(save(-1, "Puzzle"));
        GameAccess.set("puzzleMode", false);
        assertTrue(save(-1, "Twin"));
        // The resume entry's move count is kept to show later that the overwrite left it alone.
        int autosave = ((int[])GameAccess.get("saveMoveCounts"))[slot(GameAccess.string(1, 105))];
        GameAccess.hold(false);
        // The game moves on to six plies, so the overwritten save can be told apart from Twin's
        // four.
        GameAccess.play("h2h3");
        PlayTest.reply(6);

        GameAccess.menu();
        // Moves down the first menu group until the item of kind 5 is selected, then opens it.
        while(((byte[][])GameAccess.get("menuGroups"))[0][((Number)GameAccess.get("menuItem")).intValue()] != 5)
            GameAccess.key(GameAccess.DOWN);
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 17);
        // The name as the keypad leaves it once typed in the field.
        GameAccess.set("editingName", true);
        // Typed in lower case, the name still leads to state 18 and ends in Keep's entry, which
        // afterwards holds six plies.
        GameAccess.set("saveName", "keep");
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 18);
        // UP then FIRE answers the question so the overwrite goes ahead, as Keep's six plies below
        // show.
        GameAccess.key(GameAccess.UP);
        GameAccess.key(GameAccess.FIRE);
        GameAccess.waitFor("displayState", 9);

        int moves[] = (int[])GameAccess.get("saveMoveCounts");
        assertEquals(6, moves[slot("Keep")]);
        assertEquals(4, moves[slot("Twin")]);
        assertEquals(2, ((byte[])GameAccess.get("saveTypes"))[slot("Puzzle")]);
        assertEquals(autosave, moves[slot(GameAccess.string(1, 105))]);
        GameAccess.hold(true);
        GameAccess.call("removeRecord", record("Keep"));
        GameAccess.call("removeRecord", record("Puzzle"));
        GameAccess.call("removeRecord", record("Twin"));
        GameAccess.hold(false);
        GameAccess.waitFor("displayState", 7);
    }

    @Test
    public void damagedRecordsAreRefusedAndTenSavesOfAKindAreTheMost()
    {
        fourPlies();
        GameAccess.hold(true);
        assertTrue(save(-1, "Sample"));
        byte good[] = (byte[])((Object[])GameAccess.get("saveNames"))[slot("Sample")];
        assertNotNull(good);
        int listed = ((int[])GameAccess.get("saveCounts"))[0];

        // Each sample changes one thing in a copy of a good record: the first byte, one bit of
        // byte 4, the length cut to 20 bytes, and bytes 2 and 3; isValidRecord must refuse every
        // one.
        byte sample[] = good.clone();
        sample[0] = 7;
        assertFalse((Boolean)GameAccess.call("isValidRecord", (Object)sample));
        sample = good.clone();
        sample[4] ^= 1;
        assertFalse((Boolean)GameAccess.call("isValidRecord", (Object)sample));
        sample = Arrays.copyOf(good, 20);
        assertFalse((Boolean)GameAccess.call("isValidRecord", (Object)sample));
        sample = good.clone();
        sample[2] = (byte)0xff;
        sample[3] = 0x7f;
        assertFalse((Boolean)GameAccess.call("isValidRecord", (Object)sample));
        // Even stored as a new record, the damaged bytes must not add to the listed count.
        GameAccess.call("saveRecord", -1, sample);
        assertEquals("a damaged record is not listed", listed, ((int[])GameAccess.get("saveCounts"))[0]);

        // Saves named S plus the current games count fill the games up to ten.
        while(((int[])GameAccess.get("saveCounts"))[1] < 10)
            assertTrue(save(-1, "S" + ((int[])GameAccess.get("saveCounts"))[1]));
        GameAccess.hold(false);
        GameAccess.menu();
        while(((byte[][])GameAccess.get("menuGroups"))[0][((Number)GameAccess.get("menuItem")).intValue()] != 5)
            GameAccess.key(GameAccess.DOWN);
        GameAccess.key(GameAccess.FIRE);
        // With ten games the save item shows message 110 of table 1, then a dialog whose focus
        // sits on the list, so a save can only overwrite; RIGHT_SOFT leaves it.
        GameAccess.waitFor("displayState", 9);
        assertEquals(GameAccess.string(1, 110), GameAccess.get("messageText"));
        GameAccess.waitFor("displayState", 17);
        assertEquals("only the list, to overwrite", 2, GameAccess.getInt("dialogFocus"));
        GameAccess.key(GameAccess.RIGHT_SOFT);

        GameAccess.hold(true);
        // Removes every entry of kind 1 except record 1; after each removal i becomes -1 and the
        // loop's increment restarts the scan at 0, since the arrays are read afresh and their
        // entries may have moved. Example: with games at slots 2 and 5, slot 2 goes, then the scan
        // starts over and finds the next.
        for(int i = 0; i < 21; i++)
        {
            byte kinds[] = (byte[])GameAccess.get("saveTypes");
            int ids[] = (int[])GameAccess.get("saveRecordIds");
            if(kinds[i] == 1 && ids[i] != 1)
            {
                GameAccess.call("removeRecord", ids[i]);
                i = -1;
            }
        }
        assertEquals(0, ((int[])GameAccess.get("saveCounts"))[1]);
    }
}

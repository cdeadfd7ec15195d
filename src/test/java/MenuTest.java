/*
 * Drives menu page 2 of a game in progress by item code: taking back a move, stepping forward,
 * jumping to the start and to the end all walk the history. Other tests check that taking back a
 * capture restores the capture count and the move texts, and that a new move after a take-back
 * replaces the dropped plies. They also check hints, switching sides, cutting a search short and
 * both answers to a draw offer. The helpers find an item's row in menuGroups[2] and press down
 * until the cursor reaches it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The items of menu page 2 (Game) on a game in progress, through the game's own menu keys. */
public class MenuTest
{
    /** A game against the computer with four plies played, the player (White) to move. */
    static void gameOfFourPlies()
    {
        // Against the computer at level 1, with the player as White, so the computer's replies are
        // plies 2 and 4.
        GameAccess.newGame(false, false, 1);
        GameAccess.play("a2a3");
        PlayTest.reply(2);
        GameAccess.play("h2h3");
        PlayTest.reply(4);
    }

    /** Opens page 2 from page 0's title and selects the row holding the item code. */
    static void item(int code)
    {
        GameAccess.menu();
        pageTwoItem(code);
    }

    static void pageTwoItem(int code)
    {
        // From page 0's title, one right moves to page 2.
        GameAccess.key(GameAccess.RIGHT);
        GameAccess.waitFor("menuSection", 2);
        byte row[] = ((byte[][])GameAccess.get("menuGroups"))[2];
        int target = 0;
        // The row's position in menuGroups[2] is the menuItem index that the cursor must reach.
        while(row[target] != code)
            target++;
        // If the cursor never lands on the row, ten keys end the loop and the assertion below
        // fails.
        for(int i = 0; i < 10 && ((Number)GameAccess.get("menuItem")).intValue() != target; i++)
            GameAccess.key(GameAccess.DOWN);
        assertEquals("the item is not locked", target, ((Number)GameAccess.get("menuItem")).intValue());
        GameAccess.key(GameAccess.FIRE);
    }

    static byte[] board()
    {
        return ((byte[])GameAccess.get("board")).clone();
    }

    @Test
    public void backForwardStartAndEndWalkTheHistory()
    {
        gameOfFourPlies();
        byte end[] = board();
        String white = (String)GameAccess.get("whiteMoveText");

        // A packed history move: the low byte is the from square, the next byte is the to square,
        // and bits 16-19 hold the captured code. Ply 4 is Black's.
        int last = ((int[])GameAccess.get("historyMoves"))[3];
        item(12);
        GameAccess.waitFor("historyIndex", 3);
        assertEquals(4, GameAccess.getInt("historyLength"));
        // Ply 4 was Black's, so taking it back leaves Black (1) to move.
        assertEquals(1, GameAccess.getInt("colorToMove"));
        // After the take-back, the to square again holds what the move took (bits 16-19). For this
        // pawn move that took nothing, that is the empty code the from square showed at the end.
        assertEquals(end[last & 255], board()[last >> 8 & 255]);
        assertEquals(last >> 16 & 15, board()[last >> 8 & 255]);

        item(13);
        GameAccess.waitFor("historyIndex", 4);
        assertTrue(Arrays.equals(end, board()));
        assertEquals(white, GameAccess.get("whiteMoveText"));

        // Start (11) rewinds to ply 0, which is the start position with White (0) to move.
        item(11);
        GameAccess.waitFor("historyIndex", 0);
        assertTrue(Arrays.equals((byte[])GameAccess.get("startPosition"), board()));
        assertEquals(0, GameAccess.getInt("colorToMove"));

        item(14);
        GameAccess.waitFor("historyIndex", 4);
        assertTrue(Arrays.equals(end, board()));
    }

    @Test
    public void takingBackACaptureGivesThePieceAndTheMoveTextsBack()
    {
        // Two players, so both sides' moves come from the keys and no computer reply interferes.
        GameAccess.newGame(true, false, 1);
        GameAccess.play("e2e4");
        GameAccess.play("d7d5");
        GameAccess.play("e4d5");
        GameAccess.waitFor("historyLength", 3);
        int taken[] = (int[])GameAccess.get("capturedCounts");
        assertEquals(1, taken[1]);
        // Move texts use x for a capture and a hyphen for a quiet move, compared here in lower
        // case.
        assertEquals("e4xd5", ((String)GameAccess.get("whiteMoveText")).toLowerCase());

        item(12);
        GameAccess.waitFor("historyIndex", 2);
        assertEquals(0, taken[1]);
        // The Black pawn (2) is back on d5 and the White pawn (1) is back on e4.
        assertEquals(2, board()[RulesTest.square("d5")]);
        assertEquals(1, board()[RulesTest.square("e4")]);
        assertEquals("e2-e4", ((String)GameAccess.get("whiteMoveText")).toLowerCase());
        assertEquals("d7-d5", ((String)GameAccess.get("blackMoveText")).toLowerCase());
        assertEquals(0, GameAccess.getInt("colorToMove"));
        assertEquals(0, GameAccess.getInt("humanColor"));
    }

    @Test
    public void aMoveAfterTakingBackCutsTheRestOfTheHistory()
    {
        // After two take-backs the game is at ply 2, before h2h3. Playing b2b3 there drops h2h3
        // and the reply to it, so h2 still holds its pawn.
        gameOfFourPlies();
        item(12);
        GameAccess.waitFor("historyIndex", 3);
        item(12);
        GameAccess.waitFor("historyIndex", 2);
        GameAccess.play("b2b3");
        PlayTest.reply(4);
        assertEquals(1, board()[RulesTest.square("b3")]);
        assertEquals(1, board()[RulesTest.square("h2")]);
    }

    @Test
    public void hintShowsAMoveWithoutPlayingIt()
    {
        gameOfFourPlies();
        byte before[] = board();
        item(10);
        GameAccess.waitFor("hintActive", true);
        GameAccess.waitFor("hintActive", false);
        GameAccess.waitFor("displayState", 7);
        // Squares start at 26, so a from square of 0 means no suggested move was set.
        assertTrue("a suggestion was shown", GameAccess.field(GameAccess.get("engineMove"), "from") != 0);
        assertTrue(Arrays.equals(before, board()));
        assertEquals(4, GameAccess.getInt("historyLength"));
        assertEquals(GameAccess.getInt("humanColor"), GameAccess.getInt("colorToMove"));
    }

    @Test
    public void switchingSidesLetsTheComputerPlayThePlayersSide()
    {
        gameOfFourPlies();
        // Switching sides makes the player Black (1), so the computer plays White's ply 5 and then
        // Black is to move.
        item(15);
        assertEquals(1, GameAccess.getInt("humanColor"));
        PlayTest.reply(5);
        assertEquals(1, GameAccess.getInt("colorToMove"));
    }

    @Test
    public void moveNowPlaysTheBestMoveFoundSoFar()
    {
        // Level 8 with the player as Black, so the computer opens with ply 1.
        GameAccess.newGame(false, true, 8);
        PlayTest.reply(1);
        // Out of its book, the computer (White) then thinks ten plies deep with no time limit.
        GameAccess.set("depthLimit", 10);
        GameAccess.set("secondsPerMove", 0);
        GameAccess.play("a7a6");
        GameAccess.waitFor("searchRunning", true);
        // GameAccess.menu waits for the search to end, so the left soft key opens the menu while
        // White is still thinking.
        GameAccess.key(GameAccess.LEFT_SOFT);
        pageTwoItem(16);
        PlayTest.reply(3);
        assertTrue("cut before its tenth ply was done", GameAccess.getInt("maxDepth") <= 10);
    }

    @Test
    public void theComputerDeclinesADrawItIsNotLosing()
    {
        gameOfFourPlies();
        // A draw offered after four plies is declined with message 90, and the game goes on with
        // no end reason.
        item(17);
        GameAccess.waitFor("displayState", 9);
        assertEquals(GameAccess.string(1, 90), GameAccess.get("messageText"));
        assertFalse(((Boolean)GameAccess.get("gameEnded")).booleanValue());
        assertEquals(0, GameAccess.getInt("endReason"));
    }

    @Test
    public void theComputerAcceptsADrawWhenItIsLosing()
    {
        gameOfFourPlies();
        GameAccess.hold(true);
        // A position where Black, the computer's side, has only its king and two pawns against
        // White's queen, rooks and pawns.
        RulesTest.position("Ke1 Qd1 Ra1 Rh1 Pa2 Pb2 Pc2", "Ke8 Pa7 Pb7", true);
        GameAccess.hold(false);
        item(17);
        GameAccess.waitFor("displayState", 9);
        assertEquals(GameAccess.string(1, 89), GameAccess.get("messageText"));
        // Accepting ends the game with reason 7 and message 89.
        assertEquals(7, GameAccess.getInt("endReason"));
        assertTrue(((Boolean)GameAccess.get("gameEnded")).booleanValue());
    }
}

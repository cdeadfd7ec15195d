/*
 * Plays whole games through the game's own keys: the computer answers first from its book and then
 * from its search, fool's mate ends the game with its message, the computer moves first when the
 * player is Black, and a pawn reaching the last rank opens the promotion picker. reply waits until
 * a ply is recorded and the board shows again, then turns the packed history move into coordinates
 * such as "e7e5".
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A game against the computer and a game between two players, through the game's own keys. */
public class PlayTest
{
    static String reply(int ply)
    {
        GameAccess.waitFor("historyLength", ply);
        GameAccess.waitFor("displayState", 7);
        // Plies count from 1 and historyMoves from 0. The low byte is the from square and the next
        // byte the to square.
        int packed = ((int[])GameAccess.get("historyMoves"))[ply - 1];
        return square(packed & 255) + square(packed >> 8 & 255);
    }

    static String square(int index)
    {
        // Square 26 is a1 and each rank is 12 squares wide: 42 - 26 = 16 gives file 16 % 12 = 4
        // ('e') and rank 16 / 12 = 1 ('2'), so e2.
        return "" + (char)('a' + (index - 26) % 12) + (char)('1' + (index - 26) / 12);
    }

    @Test
    public void computerAnswersFromItsBookThenFromItsSearch()
    {
        GameAccess.newGame(false, false, 3);
        assertEquals(0, GameAccess.getInt("humanColor"));
        GameAccess.play("e2e4");
        String first = reply(2);
        // Any of the four replies to 1.e4 is accepted.
        assertTrue(first, first.equals("e7e5") || first.equals("c7c5") || first.equals("e7e6") || first.equals("c7c6"));
        assertTrue("still in the book", ((Boolean)GameAccess.get("inBook")).booleanValue());

        // No book line goes on with a rook's pawn, so the next answer comes from the search.
        GameAccess.play("h2h3");
        String second = reply(4);
        assertFalse("out of the book", ((Boolean)GameAccess.get("inBook")).booleanValue());
        assertEquals(4, GameAccess.getInt("historyIndex"));
        // The text of Black's move begins with the from square of the computer's reply.
        assertTrue(((String)GameAccess.get("blackMoveText")).trim().toLowerCase().startsWith(second.substring(0, 2)));
        assertTrue(((String)GameAccess.get("whiteMoveText")).trim().toLowerCase().startsWith("h2"));
        // moveTimes[3] belongs to ply 4, the searched reply.
        assertTrue("the clock ran", ((int[])GameAccess.get("moveTimes"))[3] > 0);
    }

    @Test
    public void foolsMateEndsTheGameWithItsMessage()
    {
        GameAccess.newGame(true, false, 3);
        GameAccess.play("f2f3");
        GameAccess.play("e7e5");
        GameAccess.play("g2g4");
        GameAccess.play("d8h4");
        GameAccess.waitFor("displayState", 9);
        assertEquals(2, GameAccess.getInt("endReason"));
        assertEquals(GameAccess.string(1, 45), GameAccess.get("messageText"));
        assertTrue(((Boolean)GameAccess.get("gameEnded")).booleanValue());
    }

    @Test
    public void playingBlackTheComputerMovesFirst()
    {
        GameAccess.newGame(false, true, 1);
        assertEquals(1, GameAccess.getInt("humanColor"));
        reply(1);
        assertEquals(GameAccess.getInt("humanColor"), GameAccess.getInt("colorToMove"));
    }

    @Test
    public void aPawnOnTheLastRankOpensThePromotionPicker()
    {
        GameAccess.newGame(true, false, 3);
        // The a-pawn captures on b5, a6 and b7 in turn, then on a8, where it must promote.
        String moves[] = { "a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "e7e6", "b7a8" };
        for(int i = 0; i < moves.length; i++)
            GameAccess.play(moves[i]);
        // State 10 is the picker. The move is entered only after a choice, so historyLength
        // reaches 9 later.
        assertEquals(10, GameAccess.getInt("displayState"));
        // Three downs and select pick the fourth choice. It puts a 3 on a8 (square 110), the code
        // that stands on b1 and g1 at the start.
        GameAccess.keys(GameAccess.DOWN, GameAccess.DOWN, GameAccess.DOWN, GameAccess.FIRE);
        GameAccess.waitFor("historyLength", 9);
        assertEquals(3, ((byte[])GameAccess.get("board"))[110]);
    }
}

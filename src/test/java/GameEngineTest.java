/*
 * Drives the engine directly while the game loop is held, so no frame runs between the reflective
 * calls. From the start position it counts the moves, applies e2e4 and takes it back. It checks
 * the board, the side to move, the incrementally kept hash against a full recompute, and the move
 * count for the reply. After each test the loop is released.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class GameEngineTest
{
    @After
    public void letGo()
    {
        // Releasing here lets later tests run the loop even when an assertion above has failed
        // while it was held.
        GameAccess.hold(false);
    }

    @Test
    public void startPositionHasTwentyMovesAndATakeBackRestoresIt()
    {
        GameAccess.hold(true);
        GameAccess.call("loadPosition", GameAccess.get("startPosition"));
        GameAccess.call("generateMoves", false);
        assertEquals(20, GameAccess.getInt("moveListLength"));

        byte board[] = ((byte[])GameAccess.get("board")).clone();
        int side = GameAccess.getInt("whiteToMove");
        int hash = GameAccess.getInt("hashKey");
        int enPassant = GameAccess.getInt("enPassantTarget");
        Object move = GameAccess.call("findMove", "e2e4");
        // On the 12-wide board, e2 is 42 and e4 is 66: two ranks up is 2 x 12 = 24 squares.
        assertEquals(42, GameAccess.field(move, "from"));
        assertEquals(66, GameAccess.field(move, "to"));

        GameAccess.call("applyMove", move);
        assertEquals(1, ((byte[])GameAccess.get("board"))[66]);
        assertEquals(side ^ 1, GameAccess.getInt("whiteToMove"));
        // The hash kept up to date by applyMove must equal one computed from scratch.
        assertEquals(GameAccess.call("computeHash"), GameAccess.get("hashKey"));
        GameAccess.call("generateMoves", false);
        // Black also has 20 replies after 1.e4.
        assertEquals(20, GameAccess.getInt("moveListLength"));

        // Like every caller of unmakeMove, the take-back puts the en passant square back itself.
        GameAccess.call("unmakeMove", move);
        GameAccess.set("enPassantTarget", enPassant);
        assertTrue(Arrays.equals(board, (byte[])GameAccess.get("board")));
        assertEquals(side, GameAccess.getInt("whiteToMove"));
        assertEquals(hash, ((Integer)GameAccess.call("computeHash")).intValue());
    }
}

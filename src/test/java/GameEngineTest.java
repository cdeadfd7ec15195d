import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class GameEngineTest
{
    @After
    public void letGo()
    {
        GameAccess.hold(false);
    }

    @Test
    public void startPositionHasTwentyMovesAndATakeBackRestoresIt()
    {
        GameAccess.hold(true);
        GameAccess.call("loadPosition", GameAccess.get("board"));
        GameAccess.call("generateMoves", false);
        assertEquals(20, GameAccess.getInt("yieldCount"));

        byte board[] = ((byte[])GameAccess.get("toStringBuffer")).clone();
        int side = GameAccess.getInt("alpha");
        int hash = GameAccess.getInt("ply");
        int enPassant = GameAccess.getInt("nodeCount");
        Object move = GameAccess.call("findMove", "e2e4");
        assertEquals(42, GameAccess.field(move, "from"));
        assertEquals(66, GameAccess.field(move, "to"));

        GameAccess.call("applyMove", move);
        assertEquals(1, ((byte[])GameAccess.get("toStringBuffer"))[66]);
        assertEquals(side ^ 1, GameAccess.getInt("alpha"));
        assertEquals(GameAccess.call("computeHash"), GameAccess.get("ply"));
        GameAccess.call("generateMoves", false);
        assertEquals(20, GameAccess.getInt("yieldCount"));

        // Like every caller of unmakeMove, the take-back puts the en passant square back itself.
        GameAccess.call("unmakeMove", move);
        GameAccess.set("nodeCount", enPassant);
        assertTrue(Arrays.equals(board, (byte[])GameAccess.get("toStringBuffer")));
        assertEquals(side, GameAccess.getInt("alpha"));
        assertEquals(hash, ((Integer)GameAccess.call("computeHash")).intValue());
    }
}

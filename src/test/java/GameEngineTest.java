import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class GameEngineTest
{
    /** The start position in the 12x12 layout: 0 border, 13 empty, odd codes white. */
    static byte[] startPosition()
    {
        byte b[] = new byte[144];
        int back[] = { 7, 3, 11, 9, 5, 11, 3, 7 };
        for(int file = 0; file < 8; file++)
        {
            for(int rank = 2; rank < 6; rank++)
                b[26 + rank * 12 + file] = 13;
            b[26 + file] = (byte)back[file];
            b[38 + file] = 1;
            b[98 + file] = 2;
            b[110 + file] = (byte)(back[file] + 1);
        }
        return b;
    }

    /** The step offsets that loading writes before any move is generated. */
    static void stepTables()
    {
        System.arraycopy(new int[] { 12, -12, 1, -1 }, 0, (int[])GameAccess.get("castleFlags"), 0, 4);
        System.arraycopy(new int[] { 11, -11, 13, -13 }, 0, (int[])GameAccess.get("castleSquares"), 0, 4);
        System.arraycopy(new int[] { 10, -10, 14, -14, 23, -23, 25, -25 }, 0, (int[])GameAccess.get("directions"), 0, 8);
    }

    @Test
    public void startPositionHasTwentyMovesAndATakeBackRestoresIt()
    {
        stepTables();
        GameAccess.call("loadPosition", (Object)startPosition());
        GameAccess.call("generateMoves", false);
        assertEquals(20, GameAccess.getInt("yieldCount"));

        byte board[] = ((byte[])GameAccess.get("toStringBuffer")).clone();
        int side = GameAccess.getInt("alpha");
        int hash = GameAccess.getInt("ply");
        int enPassant = GameAccess.getInt("nodeCount");
        Move move = (Move)GameAccess.call("findMove", "e2e4");
        assertEquals(42, move.from);
        assertEquals(66, move.to);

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

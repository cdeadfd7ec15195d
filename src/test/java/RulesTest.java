/*
 * Checks castling, en passant and the game's end rules by writing positions straight into the
 * game's 12-by-12 board array and comparing the legal moves it formats as coordinate strings such
 * as e1g1. A test loads a position, plays moves by those strings, then reads board squares or
 * fields such as endReason. Each play regenerates the move list, so moves() and the end reason
 * describe the side now to move.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The chess rules the game rests on, through its own position loading, move generation and
 * status, called with the game's loop held.
 */
public class RulesTest
{
    @Before
    public void hold()
    {
        GameAccess.hold(true);
    }

    @After
    public void letGo()
    {
        GameAccess.hold(false);
    }

    /**
     * Maps a square name to its index in the 144-cell board, which has two border rows and columns
     * round the 8 by 8 squares: a1 gives 12*2+0+2 = 26 and h8 gives 12*9+7+2 = 117.
     */
    static int square(String name)
    {
        return 12 * (name.charAt(1) - '0' + 1) + name.charAt(0) - 'a' + 2;
    }

    /** Loads a position from piece lists such as "Ke1 Ra1" (White) and "ke8" (Black). */
    static void position(String white, String black, boolean whiteToMove)
    {
        // Cells left at 0 form the border; the loop fills the 64 playable cells, those from 26 to
        // 117 whose column offset is under 8, with 13, the empty code the castling asserts check.
        byte board[] = new byte[144];
        for(int i = 26; i < 118; i++)
            if((i - 26) % 12 < 8)
                board[i] = 13;
        // A piece's code is its index in this string plus one, so White's R is 7 and Black's k is
        // 6; Black's letters are lowercased first, so both lists may be written in capitals.
        // Example: Ra1 puts 7 at 26.
        String codes = "PpNnKkRrQqBb";
        for(String list : new String[] { white, black })
            for(String piece : list.split(" "))
                board[square(piece.substring(1))] = (byte)(codes.indexOf(list == white ? piece.charAt(0) : Character.toLowerCase(piece.charAt(0))) + 1);
        GameAccess.call("loadPosition", (Object)board);
        // The king squares are filled in from codes 5 and 6 after loading, so Ke1 sets
        // whiteKingSquare to 30.
        for(int i = 26; i < 118; i++)
        {
            if(board[i] == 5)
                GameAccess.set("whiteKingSquare", i);
            if(board[i] == 6)
                GameAccess.set("blackKingSquare", i);
        }
        GameAccess.set("whiteToMove", whiteToMove ? 1 : 0);
        GameAccess.call("generateMoves", true);
    }

    static List<String> moves()
    {
        List<String> out = new ArrayList<String>();
        int list[] = (int[])GameAccess.get("moveList");
        // One move object, made by decoding the first entry, is reused by unpackMove for every
        // entry.
        Object move = GameAccess.call("decodeMove", list[0]);
        for(int i = 0; i < GameAccess.getInt("moveListLength"); i++)
            out.add((String)GameAccess.call("formatMove", GameAccess.call("unpackMove", list[i], move)));
        return out;
    }

    static void play(String move)
    {
        // Regenerating after the move lets moves() and endReason describe the reply side.
        GameAccess.call("applyMove", GameAccess.call("findMove", move));
        GameAccess.call("generateMoves", true);
    }

    static byte at(String name)
    {
        return ((byte[])GameAccess.get("board"))[square(name)];
    }

    @Test
    public void castlingBothWaysUnlessThroughCheckOrAfterTheKingMoved()
    {
        position("Ke1 Ra1 Rh1 Pa2 Ph2", "Ke8 Ra8 Rh8 Pa7 Ph7", true);
        assertTrue(moves().contains("e1g1"));
        assertTrue(moves().contains("e1c1"));
        play("e1g1");
        assertEquals(5, at("g1"));
        assertEquals(7, at("f1"));
        assertEquals(13, at("h1"));
        assertTrue(moves().contains("e8c8"));
        play("e8c8");
        assertEquals(6, at("c8"));
        assertEquals(8, at("d8"));
        assertEquals(13, at("a8"));

        // Black's rook on f8 covers f1, which the king crosses for e1g1, while the queen side path
        // stays free.
        position("Ke1 Ra1 Rh1", "Ke8 Rf8", true);
        assertFalse("f1 is attacked", moves().contains("e1g1"));
        assertTrue(moves().contains("e1c1"));

        // The king goes out and back, with pawn moves between, so the king stands on e1 again but
        // both castlings are gone.
        position("Ke1 Ra1 Rh1", "Ke8 Pa7", true);
        play("e1e2");
        play("a7a6");
        play("e2e1");
        play("a6a5");
        assertFalse(moves().contains("e1g1"));
        assertFalse(moves().contains("e1c1"));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoublePush()
    {
        // White's pawn waits on e5, so after the double push e5d6 is flagged en passant, empties
        // d5 and lands as code 1 on d6.
        position("Ke1 Pe5", "Ke8 Pd7 Ph7", false);
        play("d7d5");
        assertTrue(moves().contains("e5d6"));
        Object move = GameAccess.call("findMove", "e5d6");
        assertEquals(1, GameAccess.field(move, "enPassant"));
        play("e5d6");
        assertEquals(13, at("d5"));
        assertEquals(1, at("d6"));

        // After one pair of other moves the capture is no longer offered.
        position("Ke1 Pe5", "Ke8 Pd7 Ph7", false);
        play("d7d5");
        play("e1f1");
        play("h7h6");
        assertFalse(moves().contains("e5d6"));
    }

    @Test
    public void stalemateFiftyMovesAndBareKingsEndTheGame()
    {
        // Black's king on e8 has no legal move and is not in check, so generating moves already
        // ends the game with reason 1.
        position("Ke6 Pe7", "Ke8", false);
        assertEquals(0, GameAccess.getInt("moveListLength"));
        assertEquals(1, GameAccess.getInt("endReason"));

        position("Ke1 Nb1", "Ke8 Pa7", true);
        assertEquals(0, GameAccess.getInt("endReason"));
        // A knight move with the count at 100 gives reason 4; the count is set to 100 again so the
        // pawn move's reset to 0 can be seen.
        GameAccess.set("fiftyMoveCount", 100);
        play("b1c3");
        assertEquals(4, GameAccess.getInt("endReason"));
        GameAccess.set("fiftyMoveCount", 100);
        play("a7a6");
        assertEquals("a pawn move starts the count again", 0, GameAccess.getInt("fiftyMoveCount"));

        // Once the king takes the queen on d2 only king and knight face a lone king, giving reason
        // 6.
        position("Ke1 Nb1", "Ke8 Qd8", true);
        play("b1c3");
        play("d8d2");
        play("e1d2");
        assertEquals(6, GameAccess.getInt("endReason"));
    }
}

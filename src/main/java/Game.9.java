/*
 * Implements a chess engine and a few screen helpers for a 176x220 MIDP game canvas, with all
 * state kept in static fields that every method shares. The position lives in a 12x12 byte mailbox
 * whose two-square border of zeros stops move generation, and pieceSquares and groupLinks keep a
 * piece list and its inverse map in step with it. collectMoves walks the piece list for the side
 * to move and hands each piece to addPawnMove, addKnightMove, addSpecialMove or addRayMoves, which
 * append moves through setMoveFields at offset plus count and return the new count. applyMove then
 * plays one Move, updating board, per-square flags, piece list, counters and an XOR-maintained
 * hash, after pushing the previous hash on moveStack. The drawing helpers paint through the shared
 * graphics field, which must be set before they run.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so the engine holds a single position and the UI a single drawing target.
 */
class Game extends GameCanvas implements Runnable {

    static Game            instance;
    static Random          random          = new Random();
    private static String  tag             = "x.x.x";
    private static String  setupName       = "CMSetup";
    static int             launchRetryCount;
    static BitmapFont      bodyFont, titleFont, smallFont, accentFont;
    /**
     * fonts[1] supplies the ten board frames and is set to null once they are cached in
     * backBuffer.
     */
    static BitmapFont[]    fonts;
    static boolean         stopRequested   = false;
    static boolean         finished        = false;
    static boolean         firstRun        = true;
    static int             menuIndex       = 0;
    /**
     * 12x12 mailbox: 0 marks the two-square border, 13 an empty square, odd codes 1..11 one side
     * and even codes 2..12 the other. The playing area runs from index 26 (row 2, column 2) to 117
     * (row 9, column 9), so a rank step is ±12 and a file step ±1.
     */
    static byte[]          board           = new byte[144];
    static int[]           moveHistory2    = new int[512];
    static int             moveIndex       = 0;
    /**
     * Index at which applyMove stores the old drawCounter in groupOwner; applyMove itself does not
     * advance it.
     */
    static int             plyIndex;
    /**
     * Holds the running hash key: applyMove pushes it on moveStack and then XORs piece, square, en
     * passant, side and castling keys into it.
     */
    static int             currentPly;
    /**
     * 0 means no en passant target; after a double pawn push it holds the skipped square. It also
     * indexes enPassantKeys, so entry 0 is XORed in and out while no target exists.
     */
    static int             enPassantSquare;
    /**
     * Nonzero makes collectMoves generate moves for the odd-coded pieces, zero for the even-coded
     * ones; every exit path of applyMove flips it.
     */
    static int             sideToMove;
    /**
     * Set to castle code 1 or 2 when the odd-coded king castles.
     */
    static int             player;
    /**
     * Set to castle code 3 or 4 when the even-coded king castles.
     */
    static int             blackCastleType;
    /**
     * Counts consecutive quiet non-pawn moves; a pawn move or a capture resets it to 0.
     */
    static int             drawCounter;
    /**
     * Next free slot in moveStack; applyMove post-increments it.
     */
    static int             stackTop;
    /**
     * Decremented in applyMove only when the captured code is neither a pawn nor empty, so pawn
     * captures and en passant leave it unchanged.
     */
    static int             pieceCount;
    static int             pieceListSize;
    /**
     * While set, the generators drop quiet moves and castling, keeping captures, en passant
     * captures and single pawn pushes from the rank where rankOf gives 7 (odd side) or 2 (even
     * side).
     */
    static boolean         inCheck;
    /**
     * Receives the destination square of every odd-coded king move.
     */
    static int             castleCount;
    /**
     * Receives the destination square of every even-coded king move.
     */
    static int             blackKingSquare;
    /**
     * Piece list used from index 1 to pieceListSize; an entry of 0 is a captured piece that
     * collectMoves skips. Index 0 is scratch: applyMove writes it when the target square's
     * groupLinks entry is 0.
     */
    static int[]           pieceSquares;

    // zobrist hashing
    static int[][]         zobristTable;
    /**
     * Indexed by square, with index 0 standing for no target.
     */
    static int[]           enPassantKeys;
    /**
     * hashKeyA and hashKeyB are indexed by 1 while the odd side's rook square 33 (A) or 26 (B) is
     * untouched and by 0 otherwise, so XORing the current entry out and the new one in moves the
     * hash between castling states.
     */
    static int[]           hashKeyA;
    static int[]           hashKeyB;
    /**
     * Same scheme for the even side, keyed on the rook squares 117 and 110.
     */
    static int[]           blackCastleKeysA;
    static int[]           blackCastleKeysB;
    /**
     * applyMove XORs both entries on every move, so each ply flips the hash by entry 0 XOR entry
     * 1.
     */
    static int[]           defenseCounts;

    /**
     * Per-square counter: applyMove increments it for each square a piece leaves or lands on, so 0
     * means nothing has touched that square. Castling rights are read from it at 30, 33, 26 and
     * 114, 117, 110.
     */
    static int[]           flags;
    /**
     * Maps a board square to its slot in pieceSquares, 0 for none; applyMove keeps the two maps
     * inverse to each other.
     */
    static int[]           groupLinks;
    /**
     * Indexed by plyIndex; holds drawCounter as it was before applyMove changed it.
     */
    static int[]           groupOwner;
    /**
     * Stack of hash keys, pushed at stackTop before each move alters currentPly.
     */
    static int[]           moveStack;
    /**
     * 64x64 table indexed by a pair of playing squares, as addressed by evalAt and addEval.
     */
    static short[]         evalTable;

    // ui
    static Graphics        graphics;
    /**
     * Null until drawCachedBoard manages to allocate it.
     */
    static Image           backBuffer;

    // renders a screen with dither pattern, then draws screen content
    private static final void drawScreen(int screen) {
        // MIDP ignores the high byte of the color. One two-pixel diagonal stroke in every 2x2 cell
        // over the 176x220 area produces the dither.
        graphics.setColor(0xFFFFCC77);
        for (int row = 0; row < 220; row += 2)
            for (int col = 0; col < 176; col += 2)
                graphics.drawLine(col, row, col + 1, row + 1);
        // Screens 1 and 2 add a corner mark; any other value leaves only the dither.
        switch (screen) {
            case 1: // indicator in the bottom-left corner
                graphics.setColor(0xFF0031B5);
                graphics.fillRect(0, 212, 10, 220);
                graphics.setColor(0xFF93A7FF);
                graphics.drawRect(0, 212, 10, 220);
                graphics.setColor(0xFFFFFFFF);
                // Three white lines, 5, 3 and 1 pixels wide, form a small downward triangle.
                graphics.drawLine(7, 215, 3, 215);
                graphics.drawLine(6, 216, 4, 216);
                graphics.drawLine(5, 217, 5, 217);
                break;
            case 2:
                // Passes 1 and -1 to drawIndicator.
                drawIndicator(1, -1);
                break;
            default:
                break;
        }
    }

    // renders a centered message
    private static void drawMessage(String text) {
        // Measures with accentFont first; measureText leaves its result in the static textWidth
        // and textHeight.
        BitmapFont font = accentFont;
        font.measureText(text);
        // Text wider than 168 pixels falls back to smallFont, but the box height below still comes
        // from the accentFont measurement.
        if (BitmapFont.textWidth > 168) font = smallFont;
        // The box spans the text height plus 20 pixels above and below, centred on y 88; a
        // 30-pixel-high text gives 53 to 123.
        drawMessageBox(88 - BitmapFont.textHeight / 2 - 20, 88 + BitmapFont.textHeight / 2 + 20);
        // Both fonts get their palette index set, whichever one draws.
        smallFont.setPaletteIndex(0);
        accentFont.setPaletteIndex(2);
        font.drawMultilineText(graphics, text, 88, 88, 3);
    }

    /**
     * Returns the newline count plus one, so an empty string counts as one line and a string with
     * one newline as two.
     */
    private static int countLines(String text) {
        int lines = 1;
        for (int i = 0, len = text.length(); i < len; i++)
            if (text.charAt(i) == '\n') lines++;
        return lines;
    }

    // draws the board background, caching it in an off-screen image when memory allows
    private static final void drawCachedBoard() {
        // Only while no cache exists is one attempted; System.gc() runs first to free room for the
        // 176x220 image.
        if (backBuffer == null) {
            System.gc();
            // If createImage throws an Exception, backBuffer stays null and every call takes the
            // direct drawing path.
            try {
                backBuffer = Image.createImage(176, 220);
            } catch (Exception e) {
            }
            if (backBuffer != null) {
                // Ten 22-pixel-wide frames of fonts[1] tile the top of the image from x 0 to 198.
                for (int col = 0; col < 10; col++)
                    fonts[1].drawFrame(backBuffer.getGraphics(), col, 0, col * 22, 0);
                // fonts[1] is dropped once copied, so from then on only the cached image can draw
                // the board; the direct path below depends on backBuffer staying set after this.
                fonts[1] = null;
                System.gc();
            }
        }
        if (backBuffer != null) graphics.drawImage(backBuffer, 0, 0, 0);
        else {
            // Without a cache the same ten frames are drawn straight to the screen on each call.
            for (int col = 0; col < 10; col++)
                fonts[1].drawFrame(graphics, col, 0, col * 22, 0);
        }
    }

    // looks up the evaluation entry for a pair of board squares
    private static final int evalAt(int x, int y) {
        // Turns a 12-wide mailbox index into 0..63: after subtracting 26, x/12 gives the row and
        // x%12 the column. Square 38 gives 12, then 1*8+0 = 8; square 33 gives 7.
        x -= 26;
        int col = (x / 12) * 8 + (x % 12);
        y -= 26;
        int row = (y / 12) * 8 + (y % 12);
        // The first square's 0..63 value fills the low six bits and the second's the high six, so
        // the index ranges 0..4095.
        return evalTable[col + (row << 6)];
    }

    // adds delta to the evaluation entry for a pair of board squares
    private static final void addEval(int x, int y, int delta) {
        x -= 26;
        int col = (x / 12) * 8 + (x % 12);
        y -= 26;
        int row = (y / 12) * 8 + (y % 12);
        // The compound assignment narrows to short, so totals beyond -32768..32767 wrap.
        evalTable[col + (row << 6)] += (short)delta;
    }

    /**
     * Appends moves for the side chosen by sideToMove to the shared buffer starting at slot offset
     * + count and returns the new count. Each helper takes and returns count, so the order of
     * calls fixes the order of moves in the buffer. It does not test whether a move leaves the
     * mover's own king attacked.
     */
    private static final int collectMoves(int offset, int count) {
        if (sideToMove != 0) {
            for (int i = 1; i <= pieceListSize; i++) {
                // Zero marks a captured piece whose slot stays in the list.
                int sq = pieceSquares[i];
                if (sq == 0) continue;
                switch (board[sq]) {
                    case 1: // pawn
                        // The double push needs both squares ahead empty; the odd side moves
                        // toward higher indices and starts where rankOf gives 2.
                        if (rankOf(sq) == 2 && board[sq + 24] == 13 && board[sq + 12] == 13 && !inCheck)
                            count = addPawnMove(offset, count, sq, sq + 24, false);
                        // Diagonal captures at +13 and +11: an even nonzero code is an enemy
                        // piece, and the border value 0 is excluded.
                        if (board[sq + 13] % 2 == 0 && board[sq + 13] != 0)
                            count = addPawnMove(offset, count, sq, sq + 13, false);
                        if (board[sq + 11] % 2 == 0 && board[sq + 11] != 0)
                            count = addPawnMove(offset, count, sq, sq + 11, false);
                        // The en passant target square is empty, so it is tested apart from the
                        // capture checks above.
                        if (enPassantSquare == sq + 13) count = addPawnMove(offset, count, sq, sq + 13, true);
                        if (enPassantSquare == sq + 11) count = addPawnMove(offset, count, sq, sq + 11, true);
                        // Single push; under inCheck only a push from rank 7, which promotes, is
                        // kept.
                        if (board[sq + 12] == 13 && (rankOf(sq) == 7 || !inCheck))
                            count = addPawnMove(offset, count, sq, sq + 12, false);
                        break;
                    // Knight offsets ±10, ±14, ±23, ±25 on a 12-wide board; the two-square border
                    // keeps every jump inside the array, e.g. 26 - 25 = 1 and 117 + 25 = 142.
                    case 3: // knight
                        count = addKnightMove(offset, count, sq, sq + 10);
                        count = addKnightMove(offset, count, sq, sq - 10);
                        count = addKnightMove(offset, count, sq, sq + 14);
                        count = addKnightMove(offset, count, sq, sq - 14);
                        count = addKnightMove(offset, count, sq, sq + 23);
                        count = addKnightMove(offset, count, sq, sq - 23);
                        count = addKnightMove(offset, count, sq, sq + 25);
                        count = addKnightMove(offset, count, sq, sq - 25);
                        break;
                    case 5: // king
                        // The eight king steps; castle code 0 marks an ordinary move.
                        count = addSpecialMove(offset, count, sq, sq + 13, 0);
                        count = addSpecialMove(offset, count, sq, sq - 13, 0);
                        count = addSpecialMove(offset, count, sq, sq + 11, 0);
                        count = addSpecialMove(offset, count, sq, sq - 11, 0);
                        count = addSpecialMove(offset, count, sq, sq + 12, 0);
                        count = addSpecialMove(offset, count, sq, sq - 12, 0);
                        count = addSpecialMove(offset, count, sq, sq + 1, 0);
                        count = addSpecialMove(offset, count, sq, sq - 1, 0);
                        // Castling needs the king on 30 with flags 0 on the king and rook squares,
                        // the rook code still on its square, the squares between empty and inCheck
                        // clear.
                        if (sq == 30 && flags[30] == 0 && !inCheck) {
                            if (flags[33] == 0 && board[33] == 7 && board[31] == 13 && board[32] == 13)
                                count = addSpecialMove(offset, count, sq, sq + 2, 1); // kingside castle
                            if (flags[26] == 0 && board[26] == 7 && board[27] == 13 && board[28] == 13 && board[29] == 13)
                                count = addSpecialMove(offset, count, sq, sq - 2, 2); // queenside castle
                        }
                        break;
                    case 7: // rook
                        // Rooks slide ±12 and ±1, bishops ±13 and ±11, queens both sets;
                        // addRayMoves walks each direction.
                        count = addRayMoves(offset, count, sq, sq + 12);
                        count = addRayMoves(offset, count, sq, sq - 12);
                        count = addRayMoves(offset, count, sq, sq + 1);
                        count = addRayMoves(offset, count, sq, sq - 1);
                        break;
                    case 9: // queen
                        count = addRayMoves(offset, count, sq, sq + 13);
                        count = addRayMoves(offset, count, sq, sq - 13);
                        count = addRayMoves(offset, count, sq, sq + 11);
                        count = addRayMoves(offset, count, sq, sq - 11);
                        count = addRayMoves(offset, count, sq, sq + 12);
                        count = addRayMoves(offset, count, sq, sq - 12);
                        count = addRayMoves(offset, count, sq, sq + 1);
                        count = addRayMoves(offset, count, sq, sq - 1);
                        break;
                    case 11: // bishop
                        count = addRayMoves(offset, count, sq, sq + 13);
                        count = addRayMoves(offset, count, sq, sq - 13);
                        count = addRayMoves(offset, count, sq, sq + 11);
                        count = addRayMoves(offset, count, sq, sq - 11);
                        break;
                }
            }
        } else {
            // Mirror of the branch above for even codes: pawns move toward lower indices,
            // double-push where rankOf gives 7 and promote from 2.
            for (int i = 1; i <= pieceListSize; i++) {
                int sq = pieceSquares[i];
                if (sq == 0) continue;
                switch (board[sq]) {
                    case 2: // pawn
                        if (rankOf(sq) == 7 && board[sq - 24] == 13 && board[sq - 12] == 13 && !inCheck)
                            count = addPawnMove(offset, count, sq, sq - 24, false);
                        // An odd code other than 13 is an enemy piece; the border value 0 is even,
                        // so it never matches.
                        if (board[sq - 13] % 2 == 1 && board[sq - 13] != 13)
                            count = addPawnMove(offset, count, sq, sq - 13, false);
                        if (board[sq - 11] % 2 == 1 && board[sq - 11] != 13)
                            count = addPawnMove(offset, count, sq, sq - 11, false);
                        if (enPassantSquare == sq - 13) count = addPawnMove(offset, count, sq, sq - 13, true);
                        if (enPassantSquare == sq - 11) count = addPawnMove(offset, count, sq, sq - 11, true);
                        if (board[sq - 12] == 13 && (rankOf(sq) == 2 || !inCheck))
                            count = addPawnMove(offset, count, sq, sq - 12, false);
                        break;
                    case 4: // knight
                        count = addKnightMove(offset, count, sq, sq + 10);
                        count = addKnightMove(offset, count, sq, sq - 10);
                        count = addKnightMove(offset, count, sq, sq + 14);
                        count = addKnightMove(offset, count, sq, sq - 14);
                        count = addKnightMove(offset, count, sq, sq + 23);
                        count = addKnightMove(offset, count, sq, sq - 23);
                        count = addKnightMove(offset, count, sq, sq + 25);
                        count = addKnightMove(offset, count, sq, sq - 25);
                        break;
                    case 6: // king
                        count = addSpecialMove(offset, count, sq, sq + 13, 0);
                        count = addSpecialMove(offset, count, sq, sq - 13, 0);
                        count = addSpecialMove(offset, count, sq, sq + 11, 0);
                        count = addSpecialMove(offset, count, sq, sq - 11, 0);
                        count = addSpecialMove(offset, count, sq, sq + 12, 0);
                        count = addSpecialMove(offset, count, sq, sq - 12, 0);
                        count = addSpecialMove(offset, count, sq, sq + 1, 0);
                        count = addSpecialMove(offset, count, sq, sq - 1, 0);
                        // The even king castles from 114 with rooks on 117 and 110, using castle
                        // codes 3 and 4.
                        if (sq == 114 && flags[114] == 0 && !inCheck) {
                            if (flags[117] == 0 && board[117] == 8 && board[115] == 13 && board[116] == 13)
                                count = addSpecialMove(offset, count, sq, sq + 2, 3); // kingside castle
                            if (flags[110] == 0 && board[110] == 8 && board[111] == 13 && board[112] == 13 && board[113] == 13)
                                count = addSpecialMove(offset, count, sq, sq - 2, 4); // queenside castle
                        }
                        break;
                    case 8: // rook
                        count = addRayMoves(offset, count, sq, sq + 12);
                        count = addRayMoves(offset, count, sq, sq - 12);
                        count = addRayMoves(offset, count, sq, sq + 1);
                        count = addRayMoves(offset, count, sq, sq - 1);
                        break;
                    case 10: // queen
                        count = addRayMoves(offset, count, sq, sq + 13);
                        count = addRayMoves(offset, count, sq, sq - 13);
                        count = addRayMoves(offset, count, sq, sq + 11);
                        count = addRayMoves(offset, count, sq, sq - 11);
                        count = addRayMoves(offset, count, sq, sq + 12);
                        count = addRayMoves(offset, count, sq, sq - 12);
                        count = addRayMoves(offset, count, sq, sq + 1);
                        count = addRayMoves(offset, count, sq, sq - 1);
                        break;
                    case 12: // bishop
                        count = addRayMoves(offset, count, sq, sq + 13);
                        count = addRayMoves(offset, count, sq, sq - 13);
                        count = addRayMoves(offset, count, sq, sq + 11);
                        count = addRayMoves(offset, count, sq, sq - 11);
                        break;
                }
            }
        }
        return count;
    }

    /**
     * Adds one king step. Off-board targets are dropped, empty targets are dropped under inCheck,
     * and a nonzero special code is stored with captured 13 because castling only lands on empty
     * squares.
     */
    private static final int addSpecialMove(int offset, int count, int from, int to, int special) {
        if (board[to] == 0) return count;
        if (board[to] == 13 && inCheck) return count;
        if (special != 0) {
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)special, (byte)0, (byte)0);
            return count + 1;
        }
        if (board[to] == 13) {
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
            return count + 1;
        }
        // Equal parity means a friendly piece, so nothing is added.
        if (board[to] % 2 != board[from] % 2) {
            setMoveFields(offset + count, (byte)from, (byte)to, board[to], (byte)0, (byte)0, (byte)0);
            return count + 1;
        }
        return count;
    }

    /**
     * Same rules as addSpecialMove without the castling case.
     */
    private static final int addKnightMove(int offset, int count, int from, int to) {
        if (board[to] == 0) return count;
        if (board[to] == 13 && inCheck) return count;
        if (board[to] == 13) {
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
            return count + 1;
        }
        if (board[to] % 2 != board[from] % 2) {
            setMoveFields(offset + count, (byte)from, (byte)to, board[to], (byte)0, (byte)0, (byte)0);
            return count + 1;
        }
        return count;
    }

    /**
     * Adds the pawn move or moves for one target; collectMoves has already checked that the target
     * suits a push or capture, so only the border is tested here.
     */
    private static final int addPawnMove(int offset, int count, int from, int to, boolean enPassant) {
        if (board[to] == 0) return count;
        // The target square is empty, so the captured code is the opponent's pawn, 2 for an odd
        // mover and 1 otherwise, and the last field marks en passant.
        if (enPassant) {
            if (board[from] == 1) {
                setMoveFields(offset + count, (byte)from, (byte)to, (byte)2, (byte)0, (byte)0, (byte)1);
                return count + 1;
            }
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)1, (byte)0, (byte)0, (byte)1);
            return count + 1;
        }
        byte captured = board[to];
        // pawn about to promote: one move per promotion piece
        if (board[from] == 1 && rankOf(from) == 7) {
            // Odd pawn: promotion codes 9, 7, 3 and 11 in that order, each carrying the same
            // captured code.
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)9, (byte)0);
            count++;
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)7, (byte)0);
            count++;
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)3, (byte)0);
            count++;
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)11, (byte)0);
            count++;
            return count;
        }
        // Even pawn on rank 2 promotes to 10, 8, 4 and 12 in the same order.
        if (board[from] == 2 && rankOf(from) == 2) {
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)10, (byte)0);
            count++;
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)8, (byte)0);
            count++;
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)4, (byte)0);
            count++;
            setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)12, (byte)0);
            count++;
            return count;
        }
        // Ordinary push or capture with no promotion.
        setMoveFields(offset + count, (byte)from, (byte)to, (byte)captured, (byte)0, (byte)0, (byte)0);
        return count + 1;
    }

    /**
     * Walks from from in steps of to - from, adding each empty square unless inCheck, and stops
     * after an enemy capture, at a friendly piece or at the border.
     */
    private static final int addRayMoves(int offset, int count, int from, int to) {
        if (board[to] == 0) return count;
        int step = to - from;
        boolean blocked = false;
        // Example: a rook on 26 stepping +1 with 27 and 28 empty and a friendly piece on 29 adds
        // 27 and 28 and stops at 29. Under inCheck empty squares are skipped but the walk
        // continues, so captures further along are still found.
        do {
            if (board[to] == 13) {
                if (!inCheck) {
                    setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
                    count++;
                }
                to += step;
            } else if (board[to] % 2 != board[from] % 2) {
                setMoveFields(offset + count, (byte)from, (byte)to, board[to], (byte)0, (byte)0, (byte)0);
                count++;
                blocked = true;
            } else {
                blocked = true;
            }
        } while (!blocked && board[to] != 0);
        return count;
    }

    /**
     * Plays move on the shared position and returns the same object with capturedIndex filled in.
     * board[from] is read as the mover and board[to] as the captured code, so hash, counters and
     * piece list are updated before those squares are overwritten; the move must fit the current
     * position.
     */
    private static final Move applyMove(Move move) {
        byte from = move.from;
        byte to = move.to;
        byte captured = move.captured;
        byte castle = move.castle;
        byte promotion = move.promotion;
        byte enPassant = move.enPassant;
        // Saves the key before any XOR so it can be restored from moveStack.
        moveStack[stackTop++] = currentPly;

        // update zobrist hash for the move
        currentPly ^= zobristTable[board[from]][from];
        currentPly ^= zobristTable[board[to]][to];
        currentPly ^= zobristTable[board[from]][to];
        // Clears the old en passant key and flips the side component; only a double push sets a
        // new target below.
        currentPly ^= enPassantKeys[enPassantSquare];
        currentPly ^= defenseCounts[0];
        currentPly ^= defenseCounts[1];
        enPassantSquare = 0;

        // The old drawCounter is saved before it changes.
        groupOwner[plyIndex] = drawCounter;
        if (board[from] != 1 && board[from] != 2 && board[to] == 13) drawCounter++;
        else drawCounter = 0;
        // capturedIndex keeps the list slot of the captured piece, 0 when to was empty; the
        // mover's slot then follows it to to.
        move.capturedIndex = (byte)groupLinks[to];
        pieceSquares[groupLinks[to]] = 0;
        pieceSquares[groupLinks[from]] = to;
        groupLinks[to] = groupLinks[from];
        groupLinks[from] = 0;
        // board[to] still holds the captured code here, so pieceCount only falls for non-pawn
        // captures.
        switch (board[to]) {
            case 1:
            case 2:
            case 13:
                break;
            default:
                pieceCount--;
                break;
        }
        if (board[from] == 1) {
            // Swaps the pawn key on to for the promoted piece's key.
            if (promotion != 0) {
                currentPly ^= zobristTable[board[from]][to];
                currentPly ^= zobristTable[promotion][to];
                board[to] = (byte)promotion;
                board[from] = 13;
                flags[to]++;
                flags[from]++;
                sideToMove ^= 1;
                return move;
            }
            // The captured pawn sits one rank behind to; its key, square and list slot are cleared
            // and capturedIndex is overwritten with its slot.
            if (enPassant != 0) {
                currentPly ^= zobristTable[2][to - 12];
                board[to] = 1;
                board[from] = 13;
                board[to - 12] = 13;
                flags[to]++;
                flags[from]++;
                flags[to - 12]++;
                sideToMove ^= 1;
                move.capturedIndex = (byte)groupLinks[to - 12];
                pieceSquares[groupLinks[to - 12]] = 0;
                groupLinks[to - 12] = 0;
                return move;
            }
            // A two-rank push sets the skipped square as the new en passant target and hashes it
            // in; 38 to 62 sets 50.
            if (to == from + 24) {
                enPassantSquare = from + 12;
                currentPly ^= enPassantKeys[enPassantSquare];
            }
            board[to] = 1;
            board[from] = 13;
            flags[to]++;
            flags[from]++;
            sideToMove ^= 1;
            return move;
        }
        // Same steps for the even pawn, with the en passant victim at to + 12 and the skipped
        // square at from - 12.
        if (board[from] == 2) {
            if (promotion != 0) {
                currentPly ^= zobristTable[board[from]][to];
                currentPly ^= zobristTable[promotion][to];
                board[to] = (byte)promotion;
                board[from] = 13;
                flags[to]++;
                flags[from]++;
                sideToMove ^= 1;
                return move;
            }
            if (enPassant != 0) {
                currentPly ^= zobristTable[1][to + 12];
                board[to] = 2;
                board[from] = 13;
                board[to + 12] = 13;
                flags[to]++;
                flags[from]++;
                flags[to + 12]++;
                sideToMove ^= 1;
                move.capturedIndex = (byte)groupLinks[to + 12];
                pieceSquares[groupLinks[to + 12]] = 0;
                groupLinks[to + 12] = 0;
                return move;
            }
            if (to == from - 24) {
                enPassantSquare = from - 12;
                currentPly ^= enPassantKeys[enPassantSquare];
            }
            board[to] = 2;
            board[from] = 13;
            flags[to]++;
            flags[from]++;
            sideToMove ^= 1;
            return move;
        }
        // Reached by any piece other than a pawn or king.
        if (board[from] != 5 && board[from] != 6) {
            board[to] = board[from];
            board[from] = 13;
            // a rook move may change the castling rights in the hash
            if (flags[30] == 0 && board[to] == 7) {
                // Only rook moves while the odd king is untouched get here: the castle keys are
                // XORed out, flags updated, then XORed in again. If flags[33] and flags[26] stay
                // as they were the pairs cancel; a rook leaving 33 moves key A from entry 1 to 0.
                currentPly ^= hashKeyA[flags[33] == 0 ? 1 : 0];
                currentPly ^= hashKeyB[flags[26] == 0 ? 1 : 0];
                flags[to]++;
                flags[from]++;
                currentPly ^= hashKeyA[flags[33] == 0 ? 1 : 0];
                currentPly ^= hashKeyB[flags[26] == 0 ? 1 : 0];
            } else if (flags[114] == 0 && board[to] == 8) {
                currentPly ^= blackCastleKeysA[flags[117] == 0 ? 1 : 0];
                currentPly ^= blackCastleKeysB[flags[110] == 0 ? 1 : 0];
                flags[to]++;
                flags[from]++;
                currentPly ^= blackCastleKeysA[flags[117] == 0 ? 1 : 0];
                currentPly ^= blackCastleKeysB[flags[110] == 0 ? 1 : 0];
            } else {
                flags[to]++;
                flags[from]++;
            }
            sideToMove ^= 1;
            return move;
        }
        // While flags[30] is 0 the king has not moved, so both castle rights go: the current
        // entries are XORed out and entry 0 of each table in.
        if (board[from] == 5) {
            if (flags[30] == 0) {
                currentPly ^= hashKeyA[flags[33] == 0 ? 1 : 0];
                currentPly ^= hashKeyB[flags[26] == 0 ? 1 : 0];
                currentPly ^= hashKeyA[0];
                currentPly ^= hashKeyB[0];
            }
            castleCount = to;
            board[to] = 5;
            board[from] = 13;
            flags[to]++;
            flags[from]++;
            sideToMove ^= 1;
            // Castle 1 moves the rook from 33 to 31 and castle 2 from 26 to 29, updating hash,
            // flags and piece list; the king is already placed above.
            if (castle == 1) {
                currentPly ^= zobristTable[7][33];
                currentPly ^= zobristTable[7][31];
                board[33] = 13;
                board[31] = 7;
                flags[33]++;
                flags[31]++;
                player = 1;
                pieceSquares[groupLinks[33]] = 31;
                groupLinks[31] = groupLinks[33];
                groupLinks[33] = 0;
                return move;
            }
            if (castle == 2) {
                currentPly ^= zobristTable[7][26];
                currentPly ^= zobristTable[7][29];
                board[26] = 13;
                board[29] = 7;
                flags[26]++;
                flags[29]++;
                player = 2;
                pieceSquares[groupLinks[26]] = 29;
                groupLinks[29] = groupLinks[26];
                groupLinks[26] = 0;
                return move;
            }
            return move;
        }
        // Only the even king reaches here; its castle keys change the same way while flags[114] is
        // 0.
        if (flags[114] == 0) {
            currentPly ^= blackCastleKeysA[flags[117] == 0 ? 1 : 0];
            currentPly ^= blackCastleKeysB[flags[110] == 0 ? 1 : 0];
            currentPly ^= blackCastleKeysA[0];
            currentPly ^= blackCastleKeysB[0];
        }
        blackKingSquare = to;
        board[to] = 6;
        board[from] = 13;
        flags[to]++;
        flags[from]++;
        sideToMove ^= 1;
        // Castle 3 moves the rook from 117 to 115 and castle 4 from 110 to 113.
        if (castle == 3) {
            currentPly ^= zobristTable[8][117];
            currentPly ^= zobristTable[8][115];
            board[117] = 13;
            board[115] = 8;
            flags[117]++;
            flags[115]++;
            blackCastleType = 3;
            pieceSquares[groupLinks[117]] = 115;
            groupLinks[115] = groupLinks[117];
            groupLinks[117] = 0;
            return move;
        }
        if (castle == 4) {
            currentPly ^= zobristTable[8][110];
            currentPly ^= zobristTable[8][113];
            board[110] = 13;
            board[113] = 8;
            flags[110]++;
            flags[113]++;
            blackCastleType = 4;
            pieceSquares[groupLinks[110]] = 113;
            groupLinks[113] = groupLinks[110];
            groupLinks[110] = 0;
            return move;
        }
        return move;
    }

}

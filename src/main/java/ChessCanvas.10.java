/*
 * Scores chess positions, tracks the game and formats moves, with all state held in static fields
 * that every method shares. loadBoard must run first. It fills the board from a layout, rebuilds
 * the piece list and its reverse index, clears the moved flags and counters, and seeds the hash
 * history that the repetition checks scan. The two evaluators read the piece list and board,
 * rebuild per-file pawn tables, and return a score signed for the side to move. moveToString turns
 * a move into coordinate text. findMoveByString matches input text against the generated move list
 * through that text, and showGameResult maps the final result code to a message and an animation.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

class ChessCanvas extends GameCanvas implements Runnable {

    static Random random = new Random();
    private static String studioText = "NorthwindPlay";
    static BitmapFont titleFont;
    static BitmapFont menuFont;
    static BitmapFont smallFont;
    static boolean timerEnabled = false;
    static boolean gameEnded = false;
    static boolean animating = false;
    static int state = 0;
    static boolean flipBoard = false;
    static boolean useOpeningBook = true;
    static int frame = 0;
    static int depthLimit = 2;
    static int moveDepth = 1;
    static int maxPly = 10;
    static int repeatCount = 0;
    /**
     * Twelve entries, but loadBoard zeroes every one of them, so these starting values last only
     * until the first load.
     */
    static int[] capturedCounts = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
    /**
     * Indexed by square. loadBoard fills all 144 entries from a layout and scans only squares 26
     * to 117 for pieces, treating both 0 and 13 as not a piece.
     */
    static byte[] board = new byte[144];
    /**
     * Second copy of the loaded layout, written together with board in loadBoard.
     */
    static byte[] boardCopy = new byte[144];
    static int moveCount = 0;
    /**
     * Encoded moves, of which only the first moveCount are valid; findMoveByString decodes each
     * one through decodeMoveInto.
     */
    static int[] moveList = new int[512];
    static int capturedCount = 0;
    /**
     * isInCapturedPieces reads only the first capturedCount entries.
     */
    static byte[] capturedPieces = new byte[48];
    /**
     * Window size the repetition checks use to split recent history entries from older ones.
     */
    static int searchPly;
    /**
     * Hash of the current position; loadBoard sets it with computeHash and stores it as
     * hashHistory[0].
     */
    static int currentHash;
    static int enPassantSquare;
    /**
     * A value of 1 returns the evaluators' white-positive score unchanged; any other value negates
     * it.
     */
    static int sideToMove;
    static int whiteCastled;
    static int blackCastled;
    /**
     * The repetition checks never search further back than this many history entries.
     */
    static int halfMoveClock;
    /**
     * Index of the current position in hashHistory; loadBoard starts it at 0.
     */
    static int historyCount;
    /**
     * 0 while play goes on; values 1 to 7 select the message and animation in showGameResult.
     */
    static int gameResult;
    static int materialLevel;
    /**
     * Compared with materialLevel in evaluatePosition; loadBoard sets it to 14.
     */
    static int nonPawnCount;
    /**
     * Number of live entries in pieceSquares, which is used from index 1.
     */
    static int squareCount;
    static boolean capturesOnly;
    static int whiteKingSquare;
    static int blackKingSquare;
    /**
     * Square of each piece in slots 1 to squareCount; the evaluators skip any slot holding 0, and
     * loadBoard keeps slot 0 at 0.
     */
    static int[] pieceSquares;
    /**
     * Per-square flags, cleared by loadBoard; the evaluators test fixed entries of this array.
     */
    static int[] movedFlags;
    /**
     * Reverse of pieceSquares: maps a square to its slot, or to 0 when no piece stands there.
     */
    static int[] pieceIndex;
    /**
     * Returned by findMoveByString when no move text matches.
     */
    static Move emptyMove;
    static int historyIndex;
    static int historyLength;
    static int baseOffset;
    /**
     * Position hashes by history index. The checks compare entries an even distance apart, so they
     * only match positions with the same side to move.
     */
    static int[] hashHistory;
    static byte[] halfMoveHistory;
    static int[] rankMirror;
    static byte[] bishopBonus;
    static byte[] knightBonus;
    static byte[] whitePawnBonus;
    static byte[] blackPawnBonus;
    static byte[] whiteKingBonus;
    static byte[] blackKingBonus;
    static byte playerColor;
    static long clockBase;
    static long bestTime;
    static boolean aborted;
    static boolean abortRequested;
    static byte playMode;
    static long lastPaintTime;
    static boolean boardRedrawPending;
    /**
     * Scratch tables that each evaluator call rebuilds. They have 11 slots indexed by file plus
     * one.
     */
    static int[] blackPawnCount;
    static int[] whitePawnCount;
    static int[] whitePawnMinRank;
    static int[] blackPawnMaxRank;

    /**
     * Static evaluation of the current position. The score is counted for white
     * and returned from the point of view of the side to move.
     */
    private static final long evaluatePosition() {
        // Odd piece codes add to this total and even codes subtract, so one running sum covers
        // both colours.
        long score = 0L;
        // Per-file pawn statistics; files are shifted by one so that both neighbouring files always exist.
        for (int file = 0; file < 11; ++file) {
            blackPawnCount[file] = 0;
            whitePawnCount[file] = 0;
            // The start values 7 and 2 mark a file with no pawns. A real white rank replaces 7
            // only if lower and a black rank replaces 2 only if higher, so the backward and passed
            // tests below compare against these defaults on empty files.
            whitePawnMinRank[file] = 7;
            blackPawnMaxRank[file] = 2;
        }

        // This first pass only gathers counts and extreme ranks. The scoring pass needs the
        // complete tables because every pawn looks at its neighbouring files.
        for (int n = 1; n <= squareCount; ++n) {
            int square = pieceSquares[n];
            if (square != 0) {
                // Adding one keeps file-1 and file+1 inside the 11-slot tables for every real
                // file.
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                if (board[square] == 1) {
                    ++whitePawnCount[file];
                    if (rank < whitePawnMinRank[file]) {
                        whitePawnMinRank[file] = rank;
                    }
                } else if (board[square] == 2) {
                    ++blackPawnCount[file];
                    if (rank > blackPawnMaxRank[file]) {
                        blackPawnMaxRank[file] = rank;
                    }
                }
            }
        }

        for (int n = 1; n <= squareCount; ++n) {
            int square = pieceSquares[n];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                // Codes outside 1 to 12, such as 13, fall to default and add nothing.
                switch (board[square]) {
                    case 1: {
                        int isolated = 0;
                        int backward = 0;
                        score += 100L + whitePawnBonus[square];
                        // Example: a white pawn on rank 4 with no pawns on either neighbouring
                        // file sees minimum rank 7 on both sides. It is backward (-5) and isolated
                        // (-3), and with no black pawn on its own file it loses 4 and 8 more, 20
                        // in all.
                        if (whitePawnMinRank[file + 1] > rank && whitePawnMinRank[file - 1] > rank) {
                            score -= 5L;
                            backward = 1;
                            if (whitePawnCount[file + 1] == 0 && whitePawnCount[file - 1] == 0) {
                                score -= 3L;
                                isolated = 1;
                            }
                        }

                        if (blackPawnCount[file] == 0) {
                            if (backward != 0) {
                                score -= 4L;
                            }

                            if (isolated != 0) {
                                score -= 8L;
                            }
                        }

                        // Each pawn on a file holding n white pawns pays 2*(n-1), so the whole
                        // file pays 2*n*(n-1); two pawns together cost 4.
                        if (whitePawnCount[file] > 1) {
                            score -= 2 * (whitePawnCount[file] - 1);
                        }

                        // Passed pawn
                        if (blackPawnCount[file] == 0 && rank >= blackPawnMaxRank[file - 1] && rank >= blackPawnMaxRank[file + 1]) {
                            // Neighbouring files without black pawns keep the default 2, so a
                            // white pawn on rank 2 or above passes those tests. The square's table
                            // bonus is then counted twice more, and the flat 15 is added only for
                            // a pawn that isn't isolated.
                            score += 2 * whitePawnBonus[square];
                            if (isolated == 0) {
                                score += 15L;
                            }
                        }
                        break;
                    }
                    case 2: {
                        int isolated = 0;
                        int backward = 0;
                        // Code 2 mirrors code 1 with the signs swapped and the rank comparisons
                        // reversed against blackPawnMaxRank.
                        score -= 100L + blackPawnBonus[square];
                        if (blackPawnMaxRank[file + 1] < rank && blackPawnMaxRank[file - 1] < rank) {
                            score += 5L;
                            backward = 1;
                            if (blackPawnCount[file + 1] == 0 && blackPawnCount[file - 1] == 0) {
                                score += 3L;
                                isolated = 1;
                            }
                        }

                        if (whitePawnCount[file] == 0) {
                            if (backward != 0) {
                                score += 4L;
                            }

                            if (isolated != 0) {
                                score += 8L;
                            }
                        }

                        if (blackPawnCount[file] > 1) {
                            score += 2 * (blackPawnCount[file] - 1);
                        }

                        // Passed pawn
                        if (whitePawnCount[file] == 0 && rank <= whitePawnMinRank[file - 1] && rank <= whitePawnMinRank[file + 1]) {
                            score -= 2 * blackPawnBonus[square];
                            if (isolated == 0) {
                                score -= 15L;
                            }
                        }
                        break;
                    }
                    // Codes 3/4 and 11/12 add a fixed value plus a per-square table entry; codes
                    // 9/10 add only the fixed 900.
                    case 3:
                        score += 310L + knightBonus[square];
                        break;
                    case 4:
                        score -= 310L + knightBonus[square];
                        break;
                    case 5:
                        score += whiteKingBonus[square];
                        // whiteCastled earns 20. Otherwise a set movedFlags[30], the square
                        // loadBoard gives whiteKingSquare, costs 7, plus 8 more when the king's
                        // file holds no white pawn.
                        if (whiteCastled != 0) {
                            score += 20L;
                        } else if (movedFlags[30] != 0) {
                            score -= 7L;
                            if (whitePawnCount[file] == 0) {
                                score -= 8L;
                            }
                        }

                        // Pawn shield in front of the king
                        if (rank < whitePawnMinRank[file] && whitePawnCount[file] != 0) {
                            // Example: with the king on rank 1 and the nearest white pawn on its
                            // file at rank 2, the cost is 8*(2-1-1)=0; a pawn on rank 3 costs 8;
                            // no pawn ahead costs the flat 12. The two neighbouring files use
                            // weight 7 instead.
                            score -= 8 * (whitePawnMinRank[file] - rank - 1);
                        } else {
                            score -= 12L;
                        }

                        if (rank < whitePawnMinRank[file + 1] && whitePawnCount[file + 1] != 0) {
                            score -= 7 * (whitePawnMinRank[file + 1] - rank - 1);
                        } else {
                            score -= 12L;
                        }

                        if (rank < whitePawnMinRank[file - 1] && whitePawnCount[file - 1] != 0) {
                            score -= 7 * (whitePawnMinRank[file - 1] - rank - 1);
                        } else {
                            score -= 12L;
                        }
                        break;
                    // Code 6 mirrors code 5, using movedFlags[114], the square loadBoard gives
                    // blackKingSquare.
                    case 6:
                        score -= blackKingBonus[square];
                        if (blackCastled != 0) {
                            score -= 20L;
                        } else if (movedFlags[114] != 0) {
                            score += 7L;
                            if (blackPawnCount[file] == 0) {
                                score += 8L;
                            }
                        }

                        // Pawn shield in front of the king
                        if (rank > blackPawnMaxRank[file] && blackPawnCount[file] != 0) {
                            score += 8 * (rank - blackPawnMaxRank[file] - 1);
                        } else {
                            score += 12L;
                        }

                        if (rank > blackPawnMaxRank[file + 1] && blackPawnCount[file + 1] != 0) {
                            score += 7 * (rank - blackPawnMaxRank[file + 1] - 1);
                        } else {
                            score += 12L;
                        }

                        if (rank > blackPawnMaxRank[file - 1] && blackPawnCount[file - 1] != 0) {
                            score += 7 * (rank - blackPawnMaxRank[file - 1] - 1);
                        } else {
                            score += 12L;
                        }
                        break;
                    case 7:
                        // Code 7 earns 8 more on rank 7, 5 on a file with no white pawns, and
                        // another 3 when that file has no black pawns either.
                        score += 500L;
                        if (rank == 7) {
                            score += 8L;
                        }

                        if (whitePawnCount[file] == 0) {
                            score += 5L;
                            if (blackPawnCount[file] == 0) {
                                score += 3L;
                            }
                        }
                        break;
                    case 8:
                        score -= 500L;
                        if (rank == 2) {
                            score -= 8L;
                        }

                        if (blackPawnCount[file] == 0) {
                            score -= 5L;
                            if (whitePawnCount[file] == 0) {
                                score -= 3L;
                            }
                        }
                        break;
                    case 9:
                        score += 900L;
                        break;
                    case 10:
                        score -= 900L;
                        break;
                    case 11:
                        score += 325L + bishopBonus[square];
                        break;
                    case 12:
                        score -= 325L + bishopBonus[square];
                        break;
                    default:
                        break;
                }
            }
        }

        // Four fixed checks, each pairing a zero movedFlags entry with a square that doesn't hold
        // 13. The first two cost white 5 each and the last two cost black 5 each.
        if (movedFlags[41] == 0 && board[53] != 13) {
            score -= 5L;
        }

        if (movedFlags[42] == 0 && board[54] != 13) {
            score -= 5L;
        }

        if (movedFlags[101] == 0 && board[89] != 13) {
            score += 5L;
        }

        if (movedFlags[102] == 0 && board[90] != 13) {
            score += 5L;
        }

        int whiteKingFile = fileOf(whiteKingSquare) + 1;
        int blackKingFile = fileOf(blackKingSquare) + 1;
        // Kings more than two files apart: weigh the pawns facing each king.
        if (whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
            score -= 3 * (rankMirror[blackPawnMaxRank[whiteKingFile]] - 2);
            score -= 3 * (rankMirror[blackPawnMaxRank[whiteKingFile + 1]] - 2);
            score -= 3 * (rankMirror[blackPawnMaxRank[whiteKingFile - 1]] - 2);
            score += 3 * (whitePawnMinRank[blackKingFile] - 2);
            score += 3 * (whitePawnMinRank[blackKingFile + 1] - 2);
            score += 3 * (whitePawnMinRank[blackKingFile - 1] - 2);
            if (blackPawnCount[whiteKingFile] == 0) {
                score -= 8L;
            }

            if (blackPawnCount[whiteKingFile + 1] == 0) {
                score -= 6L;
            }

            if (blackPawnCount[whiteKingFile - 1] == 0) {
                score -= 6L;
            }

            if (whitePawnCount[blackKingFile] == 0) {
                score += 8L;
            }

            if (whitePawnCount[blackKingFile + 1] == 0) {
                score += 6L;
            }

            if (whitePawnCount[blackKingFile - 1] == 0) {
                score += 6L;
            }
        }

        // When materialLevel is below nonPawnCount, a lead of more than 90 either way grows by 10
        // more; scores from -90 to 90 are unchanged.
        if (materialLevel < nonPawnCount) {
            if (score > 90L) {
                score += 10L;
            } else if (score < -90L) {
                score -= 10L;
            }
        }

        return sideToMove == 1 ? score : -score;
    }

    /**
     * Variant of evaluatePosition() with smaller positional weights.
     */
    private static final long evaluatePositionLight() {
        // Uses the same two passes and pawn tables as evaluatePosition. It differs in the smaller
        // pawn and king weights, a king-file block counted once per term, a queen development
        // term, and no material-level adjustment at the end.
        long score = 0L;
        for (int file = 0; file < 11; ++file) {
            blackPawnCount[file] = 0;
            whitePawnCount[file] = 0;
            whitePawnMinRank[file] = 7;
            blackPawnMaxRank[file] = 2;
        }

        for (int n = 1; n <= squareCount; ++n) {
            int square = pieceSquares[n];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                if (board[square] == 1) {
                    ++whitePawnCount[file];
                    if (rank < whitePawnMinRank[file]) {
                        whitePawnMinRank[file] = rank;
                    }
                } else if (board[square] == 2) {
                    ++blackPawnCount[file];
                    if (rank > blackPawnMaxRank[file]) {
                        blackPawnMaxRank[file] = rank;
                    }
                }
            }
        }

        for (int n = 1; n <= squareCount; ++n) {
            int square = pieceSquares[n];
            if (square != 0) {
                int file = fileOf(square) + 1;
                int rank = rankOf(square);
                switch (board[square]) {
                    case 1: {
                        int isolated = 0;
                        int backward = 0;
                        score += 100L + whitePawnBonus[square];
                        if (whitePawnMinRank[file + 1] > rank && whitePawnMinRank[file - 1] > rank) {
                            // A backward white pawn still on rank 2 escapes the 3-point penalty
                            // but stays marked backward for the open-file terms below.
                            if (rank != 2) {
                                score -= 3L;
                            }
                            backward = 1;
                            if (whitePawnCount[file + 1] == 0 && whitePawnCount[file - 1] == 0) {
                                score -= 2L;
                                isolated = 1;
                            }
                        }

                        if (blackPawnCount[file] == 0) {
                            if (backward != 0) {
                                score -= 3L;
                            }

                            if (isolated != 0) {
                                score -= 5L;
                            }
                        }

                        if (whitePawnCount[file] > 1) {
                            score -= 2 * (whitePawnCount[file] - 1);
                        }

                        if (blackPawnCount[file] == 0 && rank >= blackPawnMaxRank[file - 1] && rank >= blackPawnMaxRank[file + 1]) {
                            // The passed bonus counts the table value once rather than twice, plus
                            // 10 instead of 15 when the pawn isn't isolated.
                            score += whitePawnBonus[square];
                            if (isolated == 0) {
                                score += 10L;
                            }
                        }
                        break;
                    }
                    case 2: {
                        int isolated = 0;
                        int backward = 0;
                        score -= 100L + blackPawnBonus[square];
                        if (blackPawnMaxRank[file + 1] < rank && blackPawnMaxRank[file - 1] < rank) {
                            if (rank != 7) {
                                score += 3L;
                            }
                            backward = 1;
                            if (blackPawnCount[file + 1] == 0 && blackPawnCount[file - 1] == 0) {
                                score += 2L;
                                isolated = 1;
                            }
                        }

                        if (whitePawnCount[file] == 0) {
                            if (backward != 0) {
                                score += 3L;
                            }

                            if (isolated != 0) {
                                score += 5L;
                            }
                        }

                        if (blackPawnCount[file] > 1) {
                            score += 2 * (blackPawnCount[file] - 1);
                        }

                        if (whitePawnCount[file] == 0 && rank <= whitePawnMinRank[file - 1] && rank <= whitePawnMinRank[file + 1]) {
                            score -= blackPawnBonus[square];
                            if (isolated == 0) {
                                score -= 10L;
                            }
                        }
                        break;
                    }
                    case 3:
                        score += 310L + knightBonus[square];
                        break;
                    case 4:
                        score -= 310L + knightBonus[square];
                        break;
                    case 5:
                        score += whiteKingBonus[square];
                        if (whiteCastled != 0) {
                            score += 12L;
                        } else if (movedFlags[30] != 0) {
                            score -= 4L;
                            if (whitePawnCount[file] == 0) {
                                score -= 6L;
                            }
                        }

                        if (rank < whitePawnMinRank[file] && whitePawnCount[file] != 0) {
                            score -= 5 * (whitePawnMinRank[file] - rank - 1);
                        } else {
                            score -= 8L;
                        }

                        if (rank < whitePawnMinRank[file + 1] && whitePawnCount[file + 1] != 0) {
                            score -= 4 * (whitePawnMinRank[file + 1] - rank - 1);
                        } else {
                            score -= 8L;
                        }

                        if (rank < whitePawnMinRank[file - 1] && whitePawnCount[file - 1] != 0) {
                            score -= 4 * (whitePawnMinRank[file - 1] - rank - 1);
                        } else {
                            score -= 8L;
                        }
                        break;
                    case 6:
                        score -= blackKingBonus[square];
                        if (blackCastled != 0) {
                            score -= 12L;
                        } else if (movedFlags[114] != 0) {
                            score += 4L;
                            if (blackPawnCount[file] == 0) {
                                score += 6L;
                            }
                        }

                        if (rank > blackPawnMaxRank[file] && blackPawnCount[file] != 0) {
                            score += 5 * (rank - blackPawnMaxRank[file] - 1);
                        } else {
                            score += 8L;
                        }

                        if (rank > blackPawnMaxRank[file + 1] && blackPawnCount[file + 1] != 0) {
                            score += 4 * (rank - blackPawnMaxRank[file + 1] - 1);
                        } else {
                            score += 8L;
                        }

                        if (rank > blackPawnMaxRank[file - 1] && blackPawnCount[file - 1] != 0) {
                            score += 4 * (rank - blackPawnMaxRank[file - 1] - 1);
                        } else {
                            score += 8L;
                        }
                        break;
                    case 7:
                        score += 500L;
                        if (rank == 7) {
                            score += 8L;
                        }

                        if (whitePawnCount[file] == 0) {
                            score += 5L;
                            if (blackPawnCount[file] == 0) {
                                score += 3L;
                            }
                        }
                        break;
                    case 8:
                        score -= 500L;
                        if (rank == 2) {
                            score -= 8L;
                        }

                        if (blackPawnCount[file] == 0) {
                            score -= 5L;
                            if (whitePawnCount[file] == 0) {
                                score -= 3L;
                            }
                        }
                        break;
                    case 9:
                        score += 900L;
                        // Queen left its square while minor pieces are still undeveloped
                        if (square != 29 && (movedFlags[28] == 0 || movedFlags[27] == 0 || movedFlags[31] == 0 || movedFlags[32] == 0)) {
                            // These 4 points apply whenever code 9 stands anywhere but square 29
                            // while any of movedFlags 27, 28, 31 or 32 is still zero.
                            score -= 4L;
                        }
                        break;
                    case 10:
                        score -= 900L;
                        if (square != 113 && (movedFlags[112] == 0 || movedFlags[111] == 0 || movedFlags[115] == 0 || movedFlags[116] == 0)) {
                            score += 4L;
                        }
                        break;
                    case 11:
                        score += 325L + bishopBonus[square];
                        break;
                    case 12:
                        score -= 325L + bishopBonus[square];
                        break;
                    default:
                        break;
                }
            }
        }

        // Same four checks as in evaluatePosition, weighted 7 instead of 5.
        if (movedFlags[41] == 0 && board[53] != 13) {
            score -= 7L;
        }

        if (movedFlags[42] == 0 && board[54] != 13) {
            score -= 7L;
        }

        if (movedFlags[101] == 0 && board[89] != 13) {
            score += 7L;
        }

        if (movedFlags[102] == 0 && board[90] != 13) {
            score += 7L;
        }

        int whiteKingFile = fileOf(whiteKingSquare) + 1;
        int blackKingFile = fileOf(blackKingSquare) + 1;
        if (whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
            // Each term here counts once rather than three times, and the empty-file amounts are 6
            // and 4 instead of 8 and 6.
            score -= rankMirror[blackPawnMaxRank[whiteKingFile]] - 2;
            score -= rankMirror[blackPawnMaxRank[whiteKingFile + 1]] - 2;
            score -= rankMirror[blackPawnMaxRank[whiteKingFile - 1]] - 2;
            score += whitePawnMinRank[blackKingFile] - 2;
            score += whitePawnMinRank[blackKingFile + 1] - 2;
            score += whitePawnMinRank[blackKingFile - 1] - 2;
            if (blackPawnCount[whiteKingFile] == 0) {
                score -= 6L;
            }

            if (blackPawnCount[whiteKingFile + 1] == 0) {
                score -= 4L;
            }

            if (blackPawnCount[whiteKingFile - 1] == 0) {
                score -= 4L;
            }

            if (whitePawnCount[blackKingFile] == 0) {
                score += 6L;
            }

            if (whitePawnCount[blackKingFile + 1] == 0) {
                score += 4L;
            }

            if (whitePawnCount[blackKingFile - 1] == 0) {
                score += 4L;
            }
        }

        // The result goes straight back without the material-level adjustment that
        // evaluatePosition applies.
        return sideToMove == 1 ? score : -score;
    }

    private static final String moveToString(Move move) {
        // Writes each square as a file letter plus a rank digit. Both squares need rank and file
        // within 1 to 8; otherwise the fixed text xxxx comes back.
        byte piece = move.promotion;
        byte from = move.from;
        byte to = move.to;
        if (rankOf(from) >= 1 && rankOf(from) <= 8 && fileOf(from) >= 1 && fileOf(from) <= 8
                && rankOf(to) >= 1 && rankOf(to) <= 8 && fileOf(to) >= 1 && fileOf(to) <= 8) {
            // 97 is the character a, so file 1 maps to a. For example, file 5 rank 2 to file 5
            // rank 4 gives e2e4.
            char fromFile = (char) ((fileOf(from) + 97) - 1);
            char toFile = (char) ((fileOf(to) + 97) - 1);
            String text = "" + fromFile + rankOf(from) + toFile + rankOf(to);
            if (piece != 0) {
                // Text id of the promotion piece
                int textId = -1;
                // Each pair of codes shares one text id, so both colours get the same suffix; an
                // unlisted code leaves textId at -1 and adds nothing.
                switch (piece) {
                    case 9:
                    case 10:
                        textId = 38;
                        break;
                    case 7:
                    case 8:
                        textId = 37;
                        break;
                    case 11:
                    case 12:
                        textId = 36;
                        break;
                    case 3:
                    case 4:
                        textId = 35;
                        break;
                }

                if (textId >= 0) {
                    text = text + lookupText(1, textId);
                }
            }

            return text;
        } else {
            return "xxxx";
        }
    }

    private static final void loadBoard(byte[] source) {
        // source must hold at least 144 bytes, and movedFlags, pieceSquares, pieceIndex, halfMoveHistory
        // and hashHistory must already be allocated, because their fields have no initializer.
        for (int i = 0; i < 144; ++i) {
            board[i] = boardCopy[i] = source[i];
        }

        // Clearing every flag makes all the moved-flag tests in the evaluators start from zero.
        for (int i = 0; i <= 143; ++i) {
            movedFlags[i] = 0;
        }

        sideToMove = 1;
        enPassantSquare = 0;
        // The king squares are set to 30 and 114 whatever the layout holds.
        whiteKingSquare = 30;
        blackKingSquare = 114;
        whiteCastled = 0;
        blackCastled = 0;
        halfMoveClock = 0;
        halfMoveHistory[0] = 0;
        historyCount = 0;
        gameResult = 0;
        capturesOnly = false;
        nonPawnCount = 14;
        aborted = false;
        abortRequested = false;
        historyLength = 0;
        baseOffset = 0;
        historyIndex = 0;

        // This zeroes capturedCounts rather than restoring its declared starting values.
        for (int i = 0; i < capturedCounts.length; ++i) {
            capturedCounts[i] = 0;
        }
        pieceSquares[0] = 0;
        squareCount = 0;
        // Each piece gets the next slot in square order, pieceIndex records the way back, and
        // squareCount ends equal to the number of pieces. Entries of pieceIndex outside 26 to 117
        // are left untouched.
        for (int square = 26; square < 118; ++square) {
            if (board[square] != 0 && board[square] != 13) {
                pieceSquares[++squareCount] = square;
                pieceIndex[square] = squareCount;
            } else {
                pieceIndex[square] = 0;
            }
        }

        // The hash is computed only after the board, piece list and indexes are rebuilt, so it
        // matches the loaded position. It becomes the entry at historyCount 0 that the repetition
        // checks compare against.
        initIndexes();
        clockBase = 0L;
        bestTime = 0L;
        currentHash = computeHash();
        hashHistory[0] = currentHash;
    }

    private static final boolean isRepeatedPosition() {
        // Runs two tests, both limited to entries an even distance behind historyCount and no
        // further back than halfMoveClock entries. A single match inside the recent searchPly
        // window counts as a repetition at once; further back, two matches are needed.
        int repeats = 0;
        repeatCount = 0;
        if (halfMoveClock >= 4) {
            int start;
            // start is the later of the two limits. Example: historyCount 20, halfMoveClock 8 and
            // searchPly 3 give start = max(18, 12) = 18, so only index 18 is checked.
            if (historyCount - searchPly + 1 < historyCount - halfMoveClock) {
                start = historyCount - halfMoveClock;
            } else {
                start = historyCount - searchPly + 1;
            }

            for (int index = historyCount - 2; index >= 0 && index >= start; index -= 2) {
                if (currentHash == hashHistory[index]) {
                    return true;
                }
            }
        }

        if (halfMoveClock >= 6) {
            // Subtracting searchPly%2 keeps the offset even. With the numbers above, first =
            // 20-3-1 = 16 and start = 12, so indices 16, 14 and 12 are checked.
            int first = historyCount - searchPly - searchPly % 2;
            int start = historyCount - halfMoveClock;

            for (int index = first; index >= 0 && index >= start; index -= 2) {
                if (currentHash == hashHistory[index]) {
                    ++repeats;
                }
                if (repeats >= 2) {
                    return true;
                }
            }
        }

        // repeatCount keeps the older-match count only when no repetition is found; both true
        // returns leave it at the 0 set on entry.
        repeatCount = repeats;
        return false;
    }

    private static final boolean hasRepeatedPositions() {
        // Repeats the second test of isRepeatedPosition: it returns true when two same-side
        // entries beyond the cycle window, within halfMoveClock entries, match the current hash.
        // It leaves repeatCount unchanged.
        int repeats = 0;
        if (halfMoveClock >= 6) {
            int first = historyCount - searchPly - searchPly % 2;
            int start = historyCount - halfMoveClock;

            for (int index = first; index >= 0 && index >= start; index -= 2) {
                if (currentHash == hashHistory[index]) {
                    ++repeats;
                }

                if (repeats >= 2) {
                    return true;
                }
            }
        }

        return false;
    }

    private static final boolean isValidMoveString(String moveStr) {
        // Checks only the shape of the first four characters: lowercase letter, digit 1 to 9,
        // lowercase letter, digit 1 to 9. Fewer than four characters makes charAt throw
        // StringIndexOutOfBoundsException.
        return moveStr.charAt(0) > 96 && moveStr.charAt(0) < 123
                && moveStr.charAt(1) > 48 && moveStr.charAt(1) < 58
                && moveStr.charAt(2) > 96 && moveStr.charAt(2) < 123
                && moveStr.charAt(3) > 48 && moveStr.charAt(3) < 58;
    }

    private static final Move findMoveByString(String moveStr) {
        // One Move object is reused: decodeMoveInto overwrites it for each candidate, and the
        // matching one is returned as it stands.
        Move move = new Move();

        for (int i = 0; i < moveCount; ++i) {
            // indexOf(...) == 0 is a prefix match, so four-character input for a promotion returns
            // the first matching entry in moveList order, while adding the suffix text selects a
            // particular piece.
            if (moveToString(decodeMoveInto(moveList[i], move)).indexOf(moveStr) == 0) {
                return move;
            }
        }

        // When nothing matches, the shared emptyMove object comes back instead of null.
        return emptyMove;
    }

    private static final void showGameResult() {
        // Maps gameResult values 1 to 7 to text ids; any other value leaves -1, which still goes
        // to setStatus.
        int textId = -1;

        switch (gameResult) {
            case 1:
                textId = 47;
                break;
            case 2:
                textId = 45;
                // Results 2 and 3 pick animation 7 only when playerColor is 0 or 1 respectively,
                // playMode isn't 1 and no animation is running; otherwise they pick 6.
                if (playerColor == 0 && playMode != 1 && !animating) {
                    setAnimation(7);
                } else {
                    setAnimation(6);
                }
                break;
            case 3:
                textId = 46;
                if (playerColor == 1 && playMode != 1 && !animating) {
                    setAnimation(7);
                } else {
                    setAnimation(6);
                }
                break;
            case 4:
                textId = 48;
                break;
            case 5:
                textId = 49;
                break;
            case 6:
                textId = 50;
                break;
            case 7:
                textId = 89;
                break;
            default:
                break;
        }

        lastPaintTime = System.currentTimeMillis();
        // While animating, the status uses 3000 with a last argument of 36 for result 0 or 6
        // otherwise. Without animation, boardRedrawPending and gameEnded are set first and the status
        // uses 4000 with 6.
        if (animating) {
            setStatus(textId, 112, 3000, gameResult == 0 ? 36 : 6);
        } else {
            boardRedrawPending = true;
            gameEnded = true;
            setStatus(textId, 112, 4000, 6);
        }
    }

    private static final boolean isInCapturedPieces(int value) {
        // Linear scan of the first capturedCount entries; a count of 0 returns false straight
        // away.
        for (int i = 0; i < capturedCount; i++) {
            if (capturedPieces[i] == value) {
                return true;
            }
        }

        return false;
    }

}

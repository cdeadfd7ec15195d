/*
 * Keeps one chess position on a 144-cell board in static fields and lets it move backwards and
 * forwards through a recorded game. unmakeMove restores a single move. undoMove and redoMove step
 * historyIndex through the packed moves in moveHistory, and in step with it they adjust capture
 * counts, move texts, drawCounter snapshots and the side to move. isSquareAttacked is the shared
 * test behind both leavesKingSafe and inCheck, and it reads the king squares that unmakeMove
 * restores. evaluatePosition picks one of three scorers according to pieceCount, and scorePosition
 * adds pawn-structure terms to material. Every method works on the same shared static state.
 */
import javax.microedition.lcdui.game.GameCanvas;

// Chess board state with move take-back, undo/redo of the game record, attack detection and position scoring.
class Game extends GameCanvas implements Runnable {

    /**
     * board is 12 by 12, and scans step outward until they reach a cell holding 0, so the edge
     * cells must stay 0. A scan passes over cells holding 13. levelScore and levelTable are
     * indexed by piece code; levelScore is positive for odd codes and negative for even ones, for
     * example 7 gives 500 and 8 gives -500. moveCounts is indexed by captured code minus one.
     * compressedBuffer keeps drawCounter once per history index.
     */
    private static String versionProperty = "MIDlet-Version"; static GameMidlet midlet; static boolean dirty = false; static boolean drawn = false; static boolean lineFlag = false; static boolean checkFlag = true; static boolean fillFlag = false; static boolean gameOver = false; static boolean pendingGet = false; static boolean bytesFlag = false; static boolean controlOn = true; static int displayState = 0; static int recordIndex = 0; static int store; static byte resourceTag = 0; static int lastIndex = -1; static boolean indexFlag = false; static int storeCount = 0; static int depthLimit = 3; static short[] cellScores = new short[81]; static short[] levelScore = { 0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0 }; static int[] moveCounts = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 }; static int[] levelTable = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 }; static byte[] board = new byte[144]; static int moveCount = 0; static int[] moveHistory2 = new int[512]; static int moveIndex = 0; static int bitmapOffset; static int[][] attackMap = new int[15][15]; static long[] bestScores = new long[15]; static Move[] bestCells = new Move[15]; static int currentPly; static int lastMove; static int sideToMove; static int whiteCastled; static int blackCastled; static int drawCounter; static int halfMoveCount; static int gameState; static int candidateCount; static int pieceCount; static int occupiedCount; static int whiteKingSquare; static int accentColor; static int[] pieceSquares; static int[] rookOffsets; static int[] bishopOffsets; static int[] castleRights; static int[] flags; static int[] groupLinks; static int[] groupOwner; static Move currentMove; static String moveText2; static String blackText; static String firstBuffer; static String blackMoveText; static int[] moveHistory; static int historyIndex; static int historyLength; static int[] moveStack; static byte[] compressedBuffer; static byte[] blackScores; static byte[] pieceBonus; static byte[] bishopTiles; static byte[] blackBonus; static byte[] blackTiles; static byte[][] influenceTable; static byte sideToMove2; static byte blinkPhase; static int pressCount; static int releaseCount; static boolean gameOver2; static byte autoPlay; static boolean isUndoing; static boolean isRedoing; static int[] blackFileCount; static int[] blackGroups; static int[] weights; static int[] blackEdge; static boolean candidatesLeft; static boolean hintShown; static boolean busy; static byte lastColor; static boolean isRunning;
    // Takes a move back: the moved piece returns to its origin square and whatever it captured is restored.
    private static final Move unmakeMove(Move move) { byte enPassant = move.enPassant; byte from = move.from; byte to = move.to; byte captured = move.captured; byte promotion = move.promotion; byte castle = move.castling; halfMoveCount--; drawCounter = groupOwner[bitmapOffset]; groupLinks[from] = groupLinks[to]; groupLinks[to] = move.capturedIndex; pieceSquares[groupLinks[to]] = to; pieceSquares[groupLinks[from]] = from; switch (captured) { case 1: case 2: case 13: { break; } default: { pieceCount++; break; } } if (board[to] == 1) { if (enPassant != 0) { int epSquare = to - 12; board[to] = 13; board[from] = 1; board[epSquare] = 2; flags[to]--; flags[from]--; flags[epSquare]--; sideToMove ^= 1; groupLinks[epSquare] = move.capturedIndex; pieceSquares[move.capturedIndex] = epSquare; groupLinks[to] = 0; return move; } board[to] = captured; board[from] = 1; flags[to]--; flags[from]--; sideToMove ^= 1; return move; } if (board[to] == 2) { if (enPassant != 0) { int epSquare = to + 12; board[to] = 13; board[from] = 2; board[epSquare] = 1; flags[to]--; flags[from]--; flags[epSquare]--; sideToMove ^= 1; groupLinks[epSquare] = move.capturedIndex; pieceSquares[move.capturedIndex] = epSquare; groupLinks[to] = 0; return move; } board[to] = captured; board[from] = 2; flags[to]--; flags[from]--; sideToMove ^= 1; return move; } if (board[to] != 5 && board[to] != 6 && promotion == 0) { board[from] = board[to]; board[to] = captured; flags[to]--; flags[from]--; sideToMove ^= 1; return move; } if (promotion != 0) { if ((board[to] % 2) != 0) { board[to] = captured; board[from] = 1; flags[to]--; flags[from]--; sideToMove ^= 1; return move; } board[to] = captured; board[from] = 2; flags[to]--; flags[from]--; sideToMove ^= 1; return move; } if (board[to] == 5) { whiteKingSquare = from; board[to] = captured; board[from] = 5; flags[to]--; flags[from]--; sideToMove ^= 1; if (castle == 1) { board[0x21] = 0x07; board[0x1F] = 0x0D; flags[0x21]--; flags[0x1F]--; whiteCastled = 0; groupLinks[0x21] = groupLinks[0x1F]; groupLinks[0x1F] = 0; pieceSquares[groupLinks[0x21]] = 0x21; return move; } else if (castle == 2) { board[0x1A] = 0x07; board[0x1D] = 0x0D; flags[0x1A]--; flags[0x1D]--; whiteCastled = 0; groupLinks[0x1A] = groupLinks[0x1D]; groupLinks[0x1D] = 0; pieceSquares[groupLinks[0x1A]] = 0x1A; return move; } return move; } accentColor = from; board[to] = captured; board[from] = 6; flags[to]--; flags[from]--; sideToMove ^= 1; if (castle == 3) { board[0x75] = 0x08; board[0x73] = 0x0D; flags[0x75]--; flags[0x73]--; blackCastled = 0; groupLinks[0x75] = groupLinks[0x73]; groupLinks[0x73] = 0; pieceSquares[groupLinks[0x75]] = 0x75; return move; } else if (castle == 4) { board[0x6E] = 0x08; board[0x71] = 0x0D; flags[0x6E]--; flags[0x71]--; blackCastled = 0; groupLinks[0x6E] = groupLinks[0x71]; groupLinks[0x71] = 0; pieceSquares[groupLinks[0x6E]] = 0x6E; return move; } return move; }
    /**
     * For a castling move, each of the four castling values has three squares that must all be
     * free of attack. Any other nonzero castling value returns false. For an ordinary move the
     * test runs after the move, so sideToMove already names the opponent, and the mover's king is
     * the one checked. When busy is set and lastColor is 6 or 0, the test is skipped and the move
     * passes.
     */
    private static final boolean leavesKingSafe(Move move) { byte cc = move.castling; if (cc != 0) { if (cc == 1) { if (isSquareAttacked(0x1E, 0)) return false; if (isSquareAttacked(0x1F, 0)) return false; if (isSquareAttacked(0x20, 0)) return false; return true; } else if (cc == 2) { if (isSquareAttacked(0x1E, 0)) return false; if (isSquareAttacked(0x1D, 0)) return false; if (isSquareAttacked(0x1C, 0)) return false; return true; } else if (cc == 3) { if (isSquareAttacked(0x72, 1)) return false; if (isSquareAttacked(0x73, 1)) return false; if (isSquareAttacked(0x74, 1)) return false; return true; } else if (cc == 4) { if (isSquareAttacked(0x72, 1)) return false; if (isSquareAttacked(0x71, 1)) return false; if (isSquareAttacked(0x70, 1)) return false; return true; } else { return false; } } else { if (busy && (lastColor == 6 || lastColor == 0)) return true; if ((sideToMove % 2) == 1) { if (isSquareAttacked(accentColor, 1)) return false; return true; } else { if (isSquareAttacked(whiteKingSquare, 0)) return false; return true; } } }
    /**
     * sideToMove 1 means the side owning whiteKingSquare has just been moved against, so that
     * square is checked for attackers of side 0. Otherwise accentColor is checked for attackers of
     * side 1.
     */
    private static final boolean inCheck() { if (sideToMove == 1) { if (isSquareAttacked(whiteKingSquare, 0)) return true; } else if (isSquareAttacked(accentColor, 1)) return true; return false; }
    /**
     * An odd side looks for odd piece codes and an even side for even codes. Each ray stops at the
     * first cell that is neither 13 nor 0, and the loop also ends on a 0 edge cell. A king code is
     * matched only on the first step of a ray. A pawn code is matched only on a first diagonal
     * step whose direction index has the right parity, so pawns attack in one vertical direction
     * only. The eight castleRights offsets are tested for a single code, 3 or 4.
     */
    private static final boolean isSquareAttacked(int sq, int side) { if ((side % 2) != 0) { for (int d = 0; d < 4; d++) { int sq2 = sq + rookOffsets[d]; if (board[sq2] == 5) return true; for ( ; board[sq2] != 0; sq2 += rookOffsets[d]) { if (board[sq2] == 7 || board[sq2] == 9) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 4; d++) { int sq2 = sq + bishopOffsets[d]; if (board[sq2] == 1 && (d % 2) != 0) return true; if (board[sq2] == 5) return true; for ( ; board[sq2] != 0; sq2 += bishopOffsets[d]) { if (board[sq2] == 11 || board[sq2] == 9) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 8; d++) { int sq2 = sq + castleRights[d]; if (board[sq2] == 3) return true; } return false; } else { for (int d = 0; d < 4; d++) { int sq2 = sq + rookOffsets[d]; if (board[sq2] == 6) return true; for ( ; board[sq2] != 0; sq2 += rookOffsets[d]) { if (board[sq2] == 8 || board[sq2] == 10) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 4; d++) { int sq2 = sq + bishopOffsets[d]; if (board[sq2] == 2 && (d % 2) == 0) return true; if (board[sq2] == 6) return true; for ( ; board[sq2] != 0; sq2 += bishopOffsets[d]) { if (board[sq2] == 12 || board[sq2] == 10) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 8; d++) { int sq2 = sq + castleRights[d]; if (board[sq2] == 4) return true; } return false; } }

    /**
     * Two moves count as equal only when all seven stored fields match. capturedIndex is part of
     * the test, so the same from, to and capture with a different piece-list slot counts as a
     * different move.
     */
    private static final boolean isSameState(Move a, Move b) { if (a.from == b.from && a.to == b.to && a.captured == b.captured && a.castling == b.castling && a.promotion == b.promotion && a.enPassant == b.enPassant && a.capturedIndex == b.capturedIndex) return true; return false; }

    /**
     * historyLength is cut back to historyIndex, so any redo tail past the current point is
     * dropped. The old length is kept in releaseCount first. blinkPhase becomes the colour
     * opposite sideToMove2, and drawCounter is saved in pressCount.
     */
    private static final void finishTurn() { int side = sideToMove2; side = (byte) ((side + 1) % 2); blinkPhase = (byte) side; refreshPlayers(); releaseCount = historyLength; historyLength = historyIndex; pressCount = drawCounter; gameOver2 = true; displayState = 6; }

    /**
     * isUndoing makes each undoMove skip its own history rebuild and move generation, so both run
     * only once here after the loop. With no moves recorded, the method only calls startGame and
     * the position is left as it is.
     */
    private static final void undoAll() { if (historyIndex == 0) { startGame(103, 48, 2000, 6); return; } isUndoing = true; while (historyIndex > 0) undoMove(); isUndoing = false; resetHistoryTable(); generateMoves(false); }

    /**
     * The top two moveStack entries are read before historyIndex drops and written back at the
     * end, so currentPly ends up equal to the old top entry. If a move remains below the undone
     * one, it is unmade and applied again, so applyMove was last run on the move that now ends the
     * game. The text of the move two plies back goes into firstBuffer or blackMoveText, according
     * to sideToMove2. drawCounter is read back from compressedBuffer at the new index. For
     * example, undoing from index 5 restores the value that redoMove stored on reaching 5.
     */
    private static final void undoMove() { if (historyIndex == 0) { startGame(103, 48, 2000, 6); return; } refreshPlayers(); gameOver = false; gameState = 0; int prevFirstText = moveStack[historyIndex - 1]; int prevSecondText = (historyIndex > 1) ? moveStack[historyIndex - 2] : 0; historyIndex--; currentMove = decodeCell(moveHistory[historyIndex]); unmakeMove(currentMove); if (currentMove.captured != 13 && currentMove.captured != 0) moveCounts[currentMove.captured - 1]--; if (historyIndex != 0) { currentMove = decodeCell(moveHistory[historyIndex - 1]); unmakeMove(currentMove); applyMove(currentMove); if (historyIndex > 1) { currentMove = decodeCell(moveHistory[historyIndex - 2]); moveText2 = "" + describeMove(currentMove); moveText2 = "" + formatMoveText(moveText2, currentMove); } else { moveText2 = "      "; } if (sideToMove2 != 0) { firstBuffer = moveText2; } else { blackMoveText = moveText2; } } else { lastMove = 0; moveText2 = "      "; firstBuffer = moveText2; blackMoveText = moveText2; } if (!isUndoing) { resetHistoryTable(); hintShown = true; int colorSave = sideToMove2; sideToMove2 = blinkPhase; for (int i = 0; i < historyIndex; i++) { if (candidatesLeft) chooseMove(decodeCell(moveHistory[i])); } sideToMove2 = (byte) colorSave; hintShown = false; refreshBoard(); generateMoves(false); } displayState = 6; if (blinkPhase != sideToMove2) blackText = moveText2; int side = sideToMove2; side = (byte) ((side + 1) % 2); sideToMove2 = (byte) side; pendingGet = false; currentMove = null; if (autoPlay == 1) afterMove(); drawCounter = compressedBuffer[historyIndex]; if (historyIndex > 0) { moveStack[historyIndex - 1] = prevSecondText; } moveStack[historyIndex] = prevFirstText; currentPly = prevFirstText; }

    /**
     * Every move except the last is replayed with isRedoing and hintShown set, which suppresses
     * the per-move refresh, generation and game-end checks. The final redoMove then runs those
     * once, on the finished position.
     */
    private static final void redoAll() { if (historyIndex == historyLength) { startGame(104, 48, 2000, 6); return; } isRedoing = true; hintShown = true; while (historyIndex < historyLength - 1) redoMove(); hintShown = false; isRedoing = false; if (historyIndex < historyLength) redoMove(); }

    /**
     * The move is packed again after applyMove and written back into moveHistory, so any fields
     * applyMove fills in are kept in the record. chooseMove is called with blinkPhase standing in
     * as the side to move, and sideToMove2 is then put back. A captured code other than 0 or 13
     * adds one to moveCounts at that code minus one, mirroring the decrement in undoMove.
     * drawCounter is stored as a byte at the index reached after the increment, which is the slot
     * undoMove reads back.
     */
    private static final void redoMove() { if (historyIndex == historyLength) { startGame(104, 48, 2000, 6); return; } refreshPlayers(); currentMove = decodeCell(moveHistory[historyIndex]); applyMove(currentMove); moveHistory[historyIndex] = packMove(currentMove); int colorSave = sideToMove2; sideToMove2 = blinkPhase; if (candidatesLeft) chooseMove(currentMove); sideToMove2 = (byte) colorSave; if (!isRedoing) { refreshBoard(); generateMoves(!busy); } moveText2 = "" + describeMove(currentMove); moveText2 = "" + formatMoveText(moveText2, currentMove); if (sideToMove2 == 0) { firstBuffer = moveText2; } else { blackMoveText = moveText2; } if (currentMove.captured != 13 && currentMove.captured != 0) moveCounts[currentMove.captured - 1]++; historyIndex++; compressedBuffer[historyIndex] = (byte) drawCounter; if (blinkPhase != sideToMove2) blackText = moveText2; int side = sideToMove2; side = (byte) ((side + 1) % 2); sideToMove2 = (byte) side; pendingGet = false; displayState = 6; currentMove = null; if (autoPlay == 1) afterMove(); if (!isRedoing && !busy) { if (gameState != 0) { handleGameEnd(); } else if (historyIndex == historyLength && bytesFlag) { isRunning = false; } checkGameOver(); } }

    /**
     * Material and square terms are summed over the piece-list slots 1 to occupiedCount. Each slot
     * adds levelScore and influenceTable, both indexed by the piece code on its square. The total
     * is then given from the view of the side to move: it keeps its sign when sideToMove is 1 and
     * is negated otherwise.
     */
    private static final long evaluate() { long total = 0; for (int i = 1; i <= occupiedCount; i++) { int sq = pieceSquares[i]; total += levelScore[board[sq]] + influenceTable[board[sq]][sq]; } if (sideToMove == 1) return total; return -total; }
    /**
     * unmakeMove adds one to pieceCount for each restored capture whose code is not 1, 2 or 13. A
     * count of 12 or more selects evaluateOpening, 4 or fewer selects scorePosition, and 5 to 11
     * selects evaluateMiddlegame.
     */
    private static final long evaluatePosition() { if (pieceCount > 11) return evaluateOpening(); if (pieceCount < 5) return scorePosition(); return evaluateMiddlegame(); }
    // Material plus pawn-structure scoring; the first pass records per-file pawn counts and the most advanced pawn ranks.
    private static final long scorePosition() { long score = 0; for (int i = 0; i < 11; i++) { blackFileCount[i] = 0; blackGroups[i] = 0; weights[i] = 7; blackEdge[i] = 2; } for (int i = 1; i <= occupiedCount; i++) { int sq = pieceSquares[i]; if (sq == 0) continue; int col = fileOf(sq) + 1; int row = rankOf(sq); if (board[sq] == 1) { blackGroups[col]++; if (row < weights[col]) weights[col] = row; } else if (board[sq] == 2) { blackFileCount[col]++; if (row > blackEdge[col]) blackEdge[col] = row; } } for (int i = 1; i <= occupiedCount; i++) { int sq = pieceSquares[i]; if (sq == 0) continue; int col = fileOf(sq) + 1; int row = rankOf(sq); switch (board[sq]) { case 7: score += 500L; if (row == 7) score += 12; if (blackGroups[col] == 0) { score += 5; if (blackFileCount[col] == 0) score += 3; } break; case 8: score -= 500L; if (row == 2) score -= 12; if (blackFileCount[col] == 0) { score -= 5; if (blackGroups[col] == 0) score -= 3; } break; case 1: { boolean open = false, blocked = false; score += 100L + bishopTiles[sq]; if (weights[col + 1] > row && weights[col - 1] > row) { score -= 8L; blocked = true; if (blackGroups[col + 1] == 0 && blackGroups[col - 1] == 0) { score -= 5L; open = true; } } if (blackFileCount[col] == 0) { if (blocked) score -= 3L; if (open) score -= 5L; } if (blackGroups[col] > 1) score -= 3 * (blackGroups[col] - 1); if (blackFileCount[col] == 0 && row >= blackEdge[col - 1] && row >= blackEdge[col + 1]) { score += 3L * bishopTiles[sq]; if (!open) score += 18L; } break; } case 2: { boolean open = false, blocked = false; score -= 100L + blackBonus[sq]; if (blackEdge[col + 1] < row && blackEdge[col - 1] < row) { score += 8L; blocked = true; if (blackFileCount[col + 1] == 0 && blackFileCount[col - 1] == 0) { score += 5L; open = true; } } if (blackGroups[col] == 0) { if (blocked) score += 3L; if (open) score += 5L; } if (blackFileCount[col] > 1) score += 3 * (blackFileCount[col] - 1); if (blackGroups[col] == 0 && row <= weights[col - 1] && row <= weights[col + 1]) { score -= 3L * blackBonus[sq]; if (!open) score -= 18L; } break; } case 3: score += 310L + pieceBonus[sq]; break; case 4: score -= 310L + pieceBonus[sq]; break; case 9: score += 900L; break; case 10: score -= 900L; break; case 5: score += blackTiles[sq]; break; case 6: score -= blackTiles[sq]; break; case 11: score += 325L + blackScores[sq]; break; case 12: score -= 325L + blackScores[sq]; break; default: break; } } if (candidateCount < pieceCount) { if (score > 90) score += 10; else if (score < -90) score -= 10; } if (sideToMove == 1) return score; return -score; }

}

/*
 * Holds the shared static state of a board game canvas and the routines that score positions,
 * print and look up moves, and detect repeated positions. loadPosition must run first: it fills
 * board and boardCopy, clears flags, builds the pieceSquares list with its groupLinks reverse
 * index, and stores the first position hash. The evaluators and the repetition checks then read
 * that state. evaluateFull and evaluateQuick both rebuild the same per-file scratch tables on
 * every call, so neither may run while the other is in progress. Moves are kept packed in
 * moveHistory2, and findMove and hasMove scan its first currentPlayer entries.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {

	static Random random = new Random();
	static int closeRecord;
	static BitmapFont smallFont;
	static BitmapFont largeFont;
	static BitmapFont digitFont;
	static boolean drawPending = false;
	static boolean gameOver = false;
	static boolean needsRedraw = false;
	static boolean timedMode = false;
	static int lastRecord = 0;
	static byte turnFlag = 0;
	static boolean pausedFlag = false;
	static int repeatCount = 0;
	/**
	 * loadPosition overwrites every entry with zero, so these starting values last only until the
	 * first position is loaded.
	 */
	static int[] skipSteps = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
	/**
	 * Indexed directly by square number; loadPosition copies all 144 entries into both arrays, and
	 * codes 1 to 12 are the ones the evaluators score.
	 */
	static byte[] board = new byte[144];
	static byte[] boardCopy = new byte[144];
	static int currentPlayer = 0;
	/**
	 * Packed moves: bits 0 to 7 hold the from square and bits 8 to 15 the to square; only the
	 * first currentPlayer entries are ever read.
	 */
	static int[] moveHistory2 = new int[512];
	static int moveIndex = 0;
	/**
	 * isAlive scans only the first moveIndex bytes, so moveIndex must stay at or below 48.
	 */
	static byte[] bitmapData = new byte[48];
	static int bitmapOffset;
	static int currentPly;
	static int lastMove;
	static int sideToMove;
	static int blackCaptures;
	static int enPassantFile;
	static int drawCounter;
	static int plyCount;
	static int gameState;
	static int candidateCount;
	static int difficulty;
	static int occupiedCount;
	static boolean inCheck;
	static int frameCount;
	static int accentColor;
	/**
	 * pieceSquares[1..occupiedCount] lists occupied squares, and the evaluators skip a zero entry;
	 * groupLinks maps a square back to its slot in that list, or to 0.
	 */
	static int[] pieceSquares;
	static int[] flags;
	static int[] groupLinks;
	static Move bestCell;
	static int fiCount;
	static int jiCount;
	static int historyBase;
	/**
	 * Position hashes by ply: moveStack[0] gets the hash computed in loadPosition, and the
	 * repetition checks compare currentPly against entries at even distances back from plyCount.
	 */
	static int[] moveStack;
	static byte[] compressedBuffer;
	static int[] rankWeights;
	static byte[] blackScores;
	static byte[] pieceBonus;
	static byte[] bishopTiles;
	static byte[] blackBonus;
	static byte[] pawnTiles;
	static byte[] blackAttack;
	static byte blinkPhase;
	static long clockC;
	static long clockD;
	static boolean isReplaying;
	static boolean forcedWin;
	static byte autoPlay;
	static long audioPosition;
	static boolean inGame;
	/**
	 * Per-file scratch tables of 11 slots indexed by fileOf plus one, so with fileOf between 0 and
	 * 8 the left and right neighbour slots stay in range; both evaluators reset and refill them.
	 */
	static int[] blackFileCount;
	static int[] blackGroups;
	static int[] weights;
	static int[] blackEdge;

	// Scores the position for side 1 and negates the result when the other side is to move.
	private static final long evaluateFull() {
		// weights starts at 7 and blackEdge at 2 on every file, so a file with no code-1 entry
		// reads as lowest rank 7 and a file with no code-2 entry as highest rank 2 in the
		// comparisons below.
		long score = 0L;
		for (int k = 0; k < 11; k++) {
			blackFileCount[k] = 0;
			blackGroups[k] = 0;
			weights[k] = 7;
			blackEdge[k] = 2;
		}
		// First pass counts code-1 entries per file into blackGroups, keeping their lowest rank in
		// weights, and code-2 entries into blackFileCount, keeping their highest rank in
		// blackEdge; the second pass needs these totals complete, so the loops cannot be merged.
		for (int p = 1; p <= occupiedCount; p++) {
			int piece = pieceSquares[p];
			if (piece != 0) {
				int file = fileOf(piece) + 1;
				int rank = rankOf(piece);
				if (board[piece] == 1) {
					blackGroups[file]++;
					if (rank < weights[file]) { weights[file] = rank; }
				} else if (board[piece] == 2) {
					blackFileCount[file]++;
					if (rank > blackEdge[file]) { blackEdge[file] = rank; }
				}
			}
		}
		for (int p = 1; p <= occupiedCount; p++) {
			int piece = pieceSquares[p];
			if (piece != 0) {
				int file = fileOf(piece) + 1;
				int rank = rankOf(piece);
				switch (board[piece]) {
				case 1: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					score = score + 100L + bishopTiles[piece];
					// Worked case: a code-1 entry on rank 4 with no code-1 entries on either
					// neighbouring file sees weights of 7 on both sides, so it loses 5, then 3
					// more because both neighbour counts are 0; if its own file has no code-2
					// entry it loses 4 and 8 more, 20 in all.
					if (weights[file + 1] > rank && weights[file - 1] > rank) {
						score -= 5L;
						passedFlag = 1;
						if (blackGroups[file + 1] == 0 && blackGroups[file - 1] == 0) {
							score -= 3L;
							isolatedFlag = 1;
						}
					}
					if (blackFileCount[file] == 0) {
						if (passedFlag != 0) { score -= 4L; }
						if (isolatedFlag != 0) { score -= 8L; }
					}
					// Each extra code-1 entry on the same file costs 2, so three on one file cost
					// 4 for each of them.
					if (blackGroups[file] > 1) { score -= 2 * (blackGroups[file] - 1); }
					// The table value is added a second time when this file has no code-2 entry
					// and neither neighbouring file has one beyond this rank; the extra 15 is
					// skipped when isolatedFlag was set.
					if (blackFileCount[file] == 0 && rank >= blackEdge[file - 1] && rank >= blackEdge[file + 1]) {
						score += 2 * bishopTiles[piece];
						if (isolatedFlag == 0) { score += 15L; }
					}
					break;
				}
				case 2: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					// Mirror of case 1 with the signs reversed: it reads the code-2 tables where
					// case 1 reads the code-1 ones and compares ranks the other way.
					score = score - 100L - blackBonus[piece];
					if (blackEdge[file + 1] < rank && blackEdge[file - 1] < rank) {
						score += 5L;
						passedFlag = 1;
						if (blackFileCount[file + 1] == 0 && blackFileCount[file - 1] == 0) {
							score += 3L;
							isolatedFlag = 1;
						}
					}
					if (blackGroups[file] == 0) {
						if (passedFlag != 0) { score += 4L; }
						if (isolatedFlag != 0) { score += 8L; }
					}
					if (blackFileCount[file] > 1) { score += 2 * (blackFileCount[file] - 1); }
					if (blackGroups[file] == 0 && rank <= weights[file - 1] && rank <= weights[file + 1]) {
						score -= 2 * blackBonus[piece];
						if (isolatedFlag == 0) { score -= 15L; }
					}
					break;
				}
				case 3:
					score = score + 310L + pieceBonus[piece];
					break;
				case 4:
					score = score - 310L - pieceBonus[piece];
					break;
				case 5: {
					// Three file checks follow, own file then right then left: where a code-1
					// entry lies at a higher rank the penalty grows with the gap, otherwise a flat
					// 12 applies; with rank 1 and weights[file] of 3 the own-file term is
					// 8*(3-1-1) = 8.
					long adjusted = score + pawnTiles[piece];
					// blackCaptures takes priority, so flags[30] is consulted only when it is
					// zero.
					if (blackCaptures != 0) { adjusted += 20L; } else if (flags[30] != 0) {
						adjusted -= 7L;
						if (blackGroups[file] == 0) { adjusted -= 8L; }
					}
					long afterFile;
					if (rank < weights[file] && blackGroups[file] != 0) {
						afterFile = adjusted - 8 * (weights[file] - rank - 1);
					} else { afterFile = adjusted - 12L; }
					long afterNeighbor;
					if (rank < weights[file + 1] && blackGroups[file + 1] != 0) {
						afterNeighbor = afterFile - 7 * (weights[file + 1] - rank - 1);
					} else { afterNeighbor = afterFile - 12L; }
					if (rank < weights[file - 1] && blackGroups[file - 1] != 0) {
						score = afterNeighbor - 7 * (weights[file - 1] - rank - 1);
					} else { score = afterNeighbor - 12L; }
					break;
				}
				case 6: {
					long adjusted = score - blackAttack[piece];
					if (enPassantFile != 0) { adjusted -= 20L; } else if (flags[114] != 0) {
						adjusted += 7L;
						if (blackFileCount[file] == 0) { adjusted += 8L; }
					}
					long afterFile;
					if (rank > blackEdge[file] && blackFileCount[file] != 0) {
						afterFile = adjusted + 8 * (rank - blackEdge[file] - 1);
					} else { afterFile = adjusted + 12L; }
					long afterNeighbor;
					if (rank > blackEdge[file + 1] && blackFileCount[file + 1] != 0) {
						afterNeighbor = afterFile + 7 * (rank - blackEdge[file + 1] - 1);
					} else { afterNeighbor = afterFile + 12L; }
					if (rank > blackEdge[file - 1] && blackFileCount[file - 1] != 0) {
						score = afterNeighbor + 7 * (rank - blackEdge[file - 1] - 1);
					} else { score = afterNeighbor + 12L; }
					break;
				}
				case 7:
					score += 500L;
					if (rank == 7) { score += 8L; }
					if (blackGroups[file] == 0) {
						score += 5L;
						if (blackFileCount[file] == 0) { score += 3L; }
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) { score -= 8L; }
					if (blackFileCount[file] == 0) {
						score -= 5L;
						if (blackGroups[file] == 0) { score -= 3L; }
					}
					break;
				case 9:
					score += 900L;
					break;
				case 10:
					score -= 900L;
					break;
				case 11:
					score = score + 325L + blackScores[piece];
					break;
				case 12:
					score = score - 325L - blackScores[piece];
					break;
				}
			}
		}
		// Each clear flag whose matching board square does not hold 13 costs 5 here and 7 in
		// evaluateQuick.
		if (flags[41] == 0 && board[53] != 13) { score -= 5L; }
		if (flags[42] == 0 && board[54] != 13) { score -= 5L; }
		if (flags[101] == 0 && board[89] != 13) { score += 5L; }
		if (flags[102] == 0 && board[90] != 13) { score += 5L; }

		// frameCount and accentColor are squares, set to 30 and 114 by loadPosition; the
		// three-file block around each is scored only when their files are more than 2 apart, so
		// files 2 and 6 qualify but 3 and 5 do not.
		int fileA = fileOf(frameCount) + 1;
		int fileB = fileOf(accentColor) + 1;
		if (fileA - fileB > 2 || fileB - fileA > 2) {
			// blackEdge values pass through rankWeights before 2 is subtracted, while weights
			// values are used directly, so rankWeights must cover every value blackEdge can hold.
			score = score - 3 * (rankWeights[blackEdge[fileA]] - 2)
					  - 3 * (rankWeights[blackEdge[fileA + 1]] - 2)
					  - 3 * (rankWeights[blackEdge[fileA - 1]] - 2)
					  + 3 * (weights[fileB] - 2)
					  + 3 * (weights[fileB + 1] - 2)
					  + 3 * (weights[fileB - 1] - 2);
			if (blackFileCount[fileA] == 0) { score -= 8L; }
			if (blackFileCount[fileA + 1] == 0) { score -= 6L; }
			if (blackFileCount[fileA - 1] == 0) { score -= 6L; }
			if (blackGroups[fileB] == 0) { score += 8L; }
			if (blackGroups[fileB + 1] == 0) { score += 6L; }
			if (blackGroups[fileB - 1] == 0) { score += 6L; }
		}
		// While candidateCount is below difficulty (14 after loadPosition), a lead beyond 90
		// either way is widened by 10, so 95 becomes 105 and -120 becomes -130.
		if (candidateCount < difficulty) {
			if (score > 90L) { score += 10L; }
			else if (score < -90L) { score -= 10L; }
		}
		// Positive scores favour side 1; the negation puts the result in the view of the side to
		// move.
		if (sideToMove == 1) { return score; }
		return -score;
	}

	// Lighter-weighted variant of evaluateFull, also returned from the side to move's view.
	private static final long evaluateQuick() {
		// Builds the same per-file tables as evaluateFull, then scores with smaller penalties and
		// bonuses, no widening of large leads, and extra terms for codes 9 and 10.
		long score = 0L;
		for (int k = 0; k < 11; k++) {
			blackFileCount[k] = 0;
			blackGroups[k] = 0;
			weights[k] = 7;
			blackEdge[k] = 2;
		}
		for (int p = 1; p <= occupiedCount; p++) {
			int piece = pieceSquares[p];
			if (piece != 0) {
				int file = fileOf(piece) + 1;
				int rank = rankOf(piece);
				if (board[piece] == 1) {
					blackGroups[file]++;
					if (rank < weights[file]) { weights[file] = rank; }
				} else if (board[piece] == 2) {
					blackFileCount[file]++;
					if (rank > blackEdge[file]) { blackEdge[file] = rank; }
				}
			}
		}
		for (int p = 1; p <= occupiedCount; p++) {
			int piece = pieceSquares[p];
			if (piece != 0) {
				int file = fileOf(piece) + 1;
				int rank = rankOf(piece);
				switch (board[piece]) {
				case 1: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					score = score + 100L + bishopTiles[piece];
					if (weights[file + 1] > rank && weights[file - 1] > rank) {
						// Unlike evaluateFull, an entry on rank 2 skips this 3-point deduction but
						// still sets passedFlag, so the later file penalties still apply to it.
						if (rank != 2) { score -= 3L; }
						passedFlag = 1;
						if (blackGroups[file + 1] == 0 && blackGroups[file - 1] == 0) {
							score -= 2L;
							isolatedFlag = 1;
						}
					}
					if (blackFileCount[file] == 0) {
						if (passedFlag != 0) { score -= 3L; }
						if (isolatedFlag != 0) { score -= 5L; }
					}
					if (blackGroups[file] > 1) { score -= 2 * (blackGroups[file] - 1); }
					if (blackFileCount[file] == 0 && rank >= blackEdge[file - 1] && rank >= blackEdge[file + 1]) {
						score += bishopTiles[piece];
						if (isolatedFlag == 0) { score += 10L; }
					}
					break;
				}
				case 2: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					score = score - 100L - blackBonus[piece];
					if (blackEdge[file + 1] < rank && blackEdge[file - 1] < rank) {
						if (rank != 2) { score += 3L; }
						passedFlag = 1;
						if (blackFileCount[file + 1] == 0 && blackFileCount[file - 1] == 0) {
							score += 2L;
							isolatedFlag = 1;
						}
					}
					if (blackGroups[file] == 0) {
						if (passedFlag != 0) { score += 3L; }
						if (isolatedFlag != 0) { score += 5L; }
					}
					if (blackFileCount[file] > 1) { score += 2 * (blackFileCount[file] - 1); }
					if (blackGroups[file] == 0 && rank <= weights[file - 1] && rank <= weights[file + 1]) {
						score -= blackBonus[piece];
						if (isolatedFlag == 0) { score -= 10L; }
					}
					break;
				}
				case 3:
					score = score + 310L + pieceBonus[piece];
					break;
				case 4:
					score = score - 310L - pieceBonus[piece];
					break;
				case 5: {
					long adjusted = score + pawnTiles[piece];
					if (blackCaptures != 0) { adjusted += 12L; } else if (flags[30] != 0) {
						adjusted -= 4L;
						if (blackGroups[file] == 0) { adjusted -= 6L; }
					}
					long afterFile;
					if (rank < weights[file] && blackGroups[file] != 0) {
						afterFile = adjusted - 5 * (weights[file] - rank - 1);
					} else { afterFile = adjusted - 8L; }
					long afterNeighbor;
					if (rank < weights[file + 1] && blackGroups[file + 1] != 0) {
						afterNeighbor = afterFile - 4 * (weights[file + 1] - rank - 1);
					} else { afterNeighbor = afterFile - 8L; }
					if (rank < weights[file - 1] && blackGroups[file - 1] != 0) {
						score = afterNeighbor - 4 * (weights[file - 1] - rank - 1);
					} else { score = afterNeighbor - 8L; }
					break;
				}
				case 6: {
					long adjusted = score - blackAttack[piece];
					if (enPassantFile != 0) { adjusted -= 12L; } else if (flags[114] != 0) {
						adjusted += 4L;
						if (blackFileCount[file] == 0) { adjusted += 6L; }
					}
					long afterFile;
					if (rank > blackEdge[file] && blackFileCount[file] != 0) {
						afterFile = adjusted + 5 * (rank - blackEdge[file] - 1);
					} else { afterFile = adjusted + 8L; }
					long afterNeighbor;
					if (rank > blackEdge[file + 1] && blackFileCount[file + 1] != 0) {
						afterNeighbor = afterFile + 4 * (rank - blackEdge[file + 1] - 1);
					} else { afterNeighbor = afterFile + 8L; }
					if (rank > blackEdge[file - 1] && blackFileCount[file - 1] != 0) {
						score = afterNeighbor + 4 * (rank - blackEdge[file - 1] - 1);
					} else { score = afterNeighbor + 8L; }
					break;
				}
				case 7:
					score += 500L;
					if (rank == 7) { score += 8L; }
					if (blackGroups[file] == 0) {
						score += 5L;
						if (blackFileCount[file] == 0) { score += 3L; }
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) { score -= 8L; }
					if (blackFileCount[file] == 0) {
						score -= 5L;
						if (blackGroups[file] == 0) { score -= 3L; }
					}
					break;
				case 9:
					score += 900L;
					// Code 9 on any square other than 29 loses 4 when any of flags 27, 28, 31 or
					// 32 is clear; code 10 mirrors this with square 113 and flags 111, 112, 115
					// and 116.
					if (piece != 29 && (flags[28] == 0 || flags[27] == 0
							|| flags[31] == 0 || flags[32] == 0)) {
						score -= 4L;
					}
					break;
				case 10:
					score -= 900L;
					if (piece != 113 && (flags[112] == 0 || flags[111] == 0
							|| flags[115] == 0 || flags[116] == 0)) {
						score += 4L;
					}
					break;
				case 11:
					score = score + 325L + blackScores[piece];
					break;
				case 12:
					score = score - 325L - blackScores[piece];
					break;
				}
			}
		}
		if (flags[41] == 0 && board[53] != 13) { score -= 7L; }
		if (flags[42] == 0 && board[54] != 13) { score -= 7L; }
		if (flags[101] == 0 && board[89] != 13) { score += 7L; }
		if (flags[102] == 0 && board[90] != 13) { score += 7L; }

		int fileA = fileOf(frameCount) + 1;
		int fileB = fileOf(accentColor) + 1;
		if (fileA - fileB > 2 || fileB - fileA > 2) {
			// Same shape as in evaluateFull, but no term is multiplied by 3, so each of the six
			// rank differences counts once.
			score = score - (rankWeights[blackEdge[fileA]] - 2)
					  - (rankWeights[blackEdge[fileA + 1]] - 2)
					  - (rankWeights[blackEdge[fileA - 1]] - 2)
					  + (weights[fileB] - 2)
					  + (weights[fileB + 1] - 2)
					  + (weights[fileB - 1] - 2);
			if (blackFileCount[fileA] == 0) { score -= 6L; }
			if (blackFileCount[fileA + 1] == 0) { score -= 4L; }
			if (blackFileCount[fileA - 1] == 0) { score -= 4L; }
			if (blackGroups[fileB] == 0) { score += 6L; }
			if (blackGroups[fileB + 1] == 0) { score += 4L; }
			if (blackGroups[fileB - 1] == 0) { score += 4L; }
		}
		if (sideToMove == 1) { return score; }
		return -score;
	}

	private static final String formatMove(Move move) {
		byte kind = move.kind;
		byte from = move.from;
		byte to = move.to;
		// Any square whose rank or file falls outside 1 to 8 gives the fixed text xxxx instead of
		// a partial string.
		if (rankOf(from) < 1 || rankOf(from) > 8 || fileOf(from) < 1 || fileOf(from) > 8
				|| rankOf(to) < 1 || rankOf(to) > 8 || fileOf(to) < 1 || fileOf(to) > 8) {
			return "xxxx";
		}
		// File 1 maps to character 97, 'a', so a move from file 5 rank 2 to file 5 rank 4 prints
		// as e2e4.
		char fromFile = (char)(fileOf(from) + 97 - 1);
		char toFile = (char)(fileOf(to) + 97 - 1);
		String text = "" + fromFile + rankOf(from) + toFile + rankOf(to);
		// Kind 0 adds nothing; each listed kind pair appends one entry from lookupString table 1,
		// and any other kind leaves suffix at -1 and the text unchanged.
		if (kind != 0) {
			int suffix = -1;
			if (kind == 9 || kind == 10) { suffix = 38; }
			else if (kind == 7 || kind == 8) { suffix = 37; }
			else if (kind == 11 || kind == 12) { suffix = 36; }
			else if (kind == 3 || kind == 4) { suffix = 35; }
			if (suffix >= 0) { text = text + lookupString(1, suffix); }
		}
		return text;
	}

	/**
	 * Resets all game state from a position array; bs must hold at least 144 values and flags at
	 * least 144 slots.
	 */
	private static final void loadPosition(byte[] bs) {
		for (int k = 0; k < 144; k++) {
			board[k] = boardCopy[k] = bs[k];
		}
		for (int k = 0; k <= 143; k++) { flags[k] = 0; }
		sideToMove = 1;
		lastMove = 0;
		frameCount = 30;
		accentColor = 114;
		blackCaptures = 0;
		enPassantFile = 0;
		drawCounter = 0;
		compressedBuffer[0] = 0;
		plyCount = 0;
		gameState = 0;
		inCheck = false;
		difficulty = 14;
		isReplaying = false;
		forcedWin = false;
		jiCount = 0;
		historyBase = 0;
		fiCount = 0;
		for (int k = 0; k < skipSteps.length; k++) { skipSteps[k] = 0; }
		pieceSquares[0] = 0;
		occupiedCount = 0;
		// Only squares 26 to 117 are scanned: each entry other than 0 and 13 is appended to
		// pieceSquares from slot 1 and its slot is recorded in groupLinks, so
		// groupLinks[pieceSquares[i]] == i for every listed square.
		for (int k = 26; k < 118; k++) {
			if (board[k] != 0 && board[k] != 13) {
				pieceSquares[++occupiedCount] = k;
				groupLinks[k] = occupiedCount;
			} else { groupLinks[k] = 0; }
		}
		seedRandom();
		clockC = 0L;
		clockD = 0L;
		// The hash is taken after the board and list are rebuilt and after seedRandom runs, and it
		// is stored as moveStack[0], the oldest entry the repetition checks can reach.
		currentPly = computeHash();
		moveStack[0] = currentPly;
	}

	// Looks back through the stored position hashes for a repetition of the current one.
	private static final boolean checkRepeat() {
		// Returns true at once on a single earlier match within a recent window, or on two matches
		// further back; otherwise repeatCount holds the number of matches the second scan found.
		int repeats = 0;
		repeatCount = 0;
		if (drawCounter >= 4) {
			int limit;
			// limit is the larger of plyCount - bitmapOffset + 1 and plyCount - drawCounter; with
			// plyCount 20, drawCounter 6 and bitmapOffset 3, limit is 18, so only moveStack[18] is
			// compared.
			if (plyCount - bitmapOffset + 1 < plyCount - drawCounter) {
				limit = plyCount - drawCounter;
			} else { limit = plyCount - bitmapOffset + 1; }
			// Stepping back by 2 compares only entries whose ply has the same parity as plyCount.
			for (int back = plyCount - 2; back >= 0 && back >= limit; back -= 2) {
				if (currentPly == moveStack[back]) { return true; }
			}
		}
		if (drawCounter >= 6) {
			// Subtracting bitmapOffset % 2 makes the distance back even, so start keeps plyCount's
			// parity; in the example above start is 20 - 3 - 1 = 16, and the scan covers 16 and
			// 14, both of which must match.
			int start = plyCount - bitmapOffset - bitmapOffset % 2;
			int lowest = plyCount - drawCounter;
			for (int back = start; back >= 0 && back >= lowest; back -= 2) {
				if (currentPly == moveStack[back]) { repeats++; }
				if (repeats >= 2) { return true; }
			}
		}
		// repeatCount stays 0 whenever the second scan did not run.
		repeatCount = repeats;
		return false;
	}

	/**
	 * Runs only the two-match scan of checkRepeat, with the same bounds, and leaves repeatCount
	 * untouched.
	 */
	private static final boolean isRepeated() {
		int repeats = 0;
		if (drawCounter >= 6) {
			int start = plyCount - bitmapOffset - bitmapOffset % 2;
			int lowest = plyCount - drawCounter;
			for (int back = start; back >= 0 && back >= lowest; back -= 2) {
				if (currentPly == moveStack[back]) { repeats++; }
				if (repeats >= 2) { return true; }
			}
		}
		return false;
	}

	private static final boolean isValidNotation(String text) {
		// Checks the first four characters as lowercase letter, digit 1 to 9, lowercase letter,
		// digit; '`' and '{' bound the letters and '0' and ':' bound the digits. A string shorter
		// than four characters throws from charAt instead of returning false.
		return text.charAt(0) > '`' && text.charAt(0) < '{'
				&& text.charAt(1) > '0' && text.charAt(1) < ':'
				&& text.charAt(2) > '`' && text.charAt(2) < '{'
				&& text.charAt(3) > '0' && text.charAt(3) < ':';
	}

	// Returns the listed move whose notation starts with text, or bestCell if none does.
	private static final Move findMove(String text) {
		int unused = 0;
		// One Move object is refilled for every entry, and that scratch instance is what gets
		// returned; since indexOf must be 0, text such as e2 selects the first listed move whose
		// notation begins with e2.
		Move move = new Move();
		for (int k = 0; k < currentPlayer; k++) {
			if (formatMove(unpackMove(moveHistory2[k], move)).indexOf(text) == 0) {
				return move;
			}
		}
		Object placeholder = null;
		return bestCell;
	}

	private static final void flushBuffer() {
		// gameState 0, or any value not listed, leaves target at -1, and startGame is still
		// called.
		int target = -1;
		switch (gameState) {
		case 1:
			target = 47;
			break;
		case 2:
			target = 45;
			// In states 2 and 3, setMode(7) is chosen only when blinkPhase is 0 or 1 respectively,
			// autoPlay is not 1 and timedMode is off; every other combination picks 6.
			if (blinkPhase == 0 && autoPlay != 1 && !timedMode) { setMode(7); }
			else { setMode(6); }
			break;
		case 3:
			target = 46;
			if (blinkPhase == 1 && autoPlay != 1 && !timedMode) { setMode(7); }
			else { setMode(6); }
			break;
		case 4:
			target = 48;
			break;
		case 5:
			target = 49;
			break;
		case 6:
			target = 50;
			break;
		case 7:
			target = 89;
			break;
		default:
			break;
		}
		// The time is stored before startGame, so it marks when this call began.
		audioPosition = System.currentTimeMillis();
		if (timedMode) {
			// Timed mode passes 3000, and passes 36 only for gameState 0; otherwise inGame and
			// gameOver are set first, then startGame gets 4000 and 6.
			startGame(target, 112, 3000, gameState == 0 ? 36 : 6);
		} else {
			inGame = true;
			gameOver = true;
			startGame(target, 112, 4000, 6);
		}
	}

	private static final boolean isAlive(int piece) {
		// Linear scan of the first moveIndex entries; with moveIndex 0 it always returns false.
		for (int k = 0; k < moveIndex; k++) {
			if (bitmapData[k] == piece) { return true; }
		}
		return false;
	}

	private static final boolean hasMove(int from, int to) {
		// An entry of 68 * 256 + 52 matches from 52 and to 68; bits above the second byte are
		// ignored.
		for (int k = 0; k < currentPlayer; k++) {
			if (from == (moveHistory2[k] & 255)
					&& to == (moveHistory2[k] >> 8 & 255)) {
				return true;
			}
		}
		return false;
	}

}

/*
 * Holds the chess engine and level logic as static state shared by every method and by the thread
 * that clears busy. Moves pass through three packed forms: a Move object, a 32-bit int built by
 * encodeMove and read by decodeMove, and a transposition-table entry split across four arrays
 * indexed by currentHash & hashMask. generateMoves stacks a move level, filters pseudo-moves by
 * making and unmaking each, and then sets endReason through updateGameResult. loadLevelTable
 * must run before loadLevel2, because loadLevel2 jumps to the offsets in recordOffsets and
 * reads the blocks that the table loader skipped.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so all canvases share one board, one search stack and one hash table;
 * busy and pauseRequested let the UI thread wait for a search to finish.
 */
class ChessCanvas extends GameCanvas implements Runnable {

	static Random random = new Random();

	private static String versionKey = "MIDlet-Version";

	private static String creditText = "\u25ce 2004 Acme Studios.\nAll Rights Reserved.\nAcme Studios\nand the Acme Studios logo\nare trademarks of Acme Studios\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Contoso Games\nin the US\nand/or other countries.";

	static int recordCount;

	static BitmapFont smallFont;

	static BitmapFont largeFont;

	static boolean paused = false;

	static volatile boolean busy = false;

	static boolean pauseRequested = false;

	static boolean firstRun = true;

	static boolean animating = false;

	static boolean resumed = false;

	static int state = 0;

	static int returnState = 0;

	static int selectedIndex = -1;

	static int moveCounter = 0;

	static int fieldCount = 3;

	static int sideFlag = 1;

	static int gameMode = 2;

	static int turnCount = 1;

	static int maxLevels = 10;

	static int[] pieceValues = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955,
			955, 325, 325, 0 };

	/**
	 * The value 13 marks a square with no piece: the second pass of generateMoves and the capture
	 * tests in the move codecs all treat 13 as empty.
	 */
	static byte[] boardCopy = new byte[144];

	static byte[] boardSaved = new byte[144];

	static int moveTotal = 0;

	/**
	 * Holds the encoded legal moves from the first pass of generateMoves, with moveTotal as the
	 * fill count.
	 */
	static int[] colorCache = new int[512];

	static int bestFrom = 0;

	/**
	 * Holds the occupied target squares from the second pass of generateMoves, with bestFrom as
	 * the fill count; one square can appear several times.
	 */
	static byte[] captureList = new byte[48];

	static int mateScoreOffset;

	static int[][] attackMap = new int[15][15];

	static short[] captureSquares = new short[15];

	static long[] timers = new long[15];

	static long[] betaScores = new long[15];

	static Move[] bestMoves = new Move[15];

	static Move[] redoStack = new Move[15];

	static Move[] buttonItems = new Move[15];

	static int hashMask;

	static int currentHash;

	static int enPassantSquare;

	static int sideToMove;

	static int rootCount;

	static int fiftyMoveCount;

	static int historyCount;

	static int endReason;

	static int rootIndex;

	static int nonPawnCount;

	static int squareCount;

	static int[] pieceSquares;

	static Move emptyMove;

	static Move engineMove;

	static int[] historyMoves;

	static int historyIndex;

	static int historyLength;

	static int baseOffset;

	static short[] gridCells;

	static byte[] startPosition;

	static long bestRootScore;

	static byte activeSide;

	static long whiteTime;

	static long blackClock;

	static boolean abortRequested;

	// a timestamp in milliseconds
	static long lastPaintTime;

	static int dirtyFlags;

	static long baseTime;

	static long incrementTime;

	static boolean autoMove;

	static boolean puzzleMode;

	static int hashResult;

	/**
	 * Transposition table entries: the full hash stamp, then in hashDepth the bound in bits 0-2
	 * and the depth in bits 3-7, then in hashScoreTable the score in bits 8-31 with move extras in
	 * bits 0-7, then the packed squares and flags in hashMoveTable.
	 */
	static int[] hashStampTable;

	static byte[] hashDepth;

	static int[] hashScoreTable;

	static short[] hashMoveTable;

	static int stackDepth;

	static int[] moveStart;

	static int[] moveCountStack;

	static Move[] movePool;

	static int movePoolPeak;

	static int boardIndex2;

	static int levelCount;

	static int[] recordOffsets;

	static byte[][] leftValues;

	static byte[][] levelSetups;

	static byte[][] levelScripts;

	static byte[] dialogText;

	static byte[] hintText;

	static byte[] bookText;

	static byte[] iconD;

	static int dialogIndex;

	static int advicePageCount;

	static byte[] adviceText;

	static int adviceCount;

	static byte[][] adviceTexts;

	static short[] adviceIds;

	static boolean autoPlay;

	static byte[] pieceWeights;

	static byte[] sideWeights;

	static String introText;

	static int inputMask;

	static long idleTimeout;

	static long holdTime;

	// Looks up the transposition table for the current position; returns a cut-off score or 0.
	private static final long probeHash(long alpha, long beta, int depth, int ply, Move move) {
		int slot;
		long score;
		// Reset first, so a caller that gets 0 on a miss also sees hashResult 0. A real exact
		// score of 0 can only be told from a miss by hashResult 2.
		hashResult = 0;
		// The do-while(false) is a block that can be left with break; every break falls through to
		// the return of 0.
		do {
			slot = currentHash & hashMask;
			// A different stamp means the slot is empty or holds another position that maps to it,
			// so no cut-off is possible.
			if (hashStampTable[slot] != currentHash)
				break;
			readHashMove(slot, move);
			// The arithmetic shift discards the 8 move-extra bits and keeps the sign of the 24-bit
			// score.
			long stored = (long) (hashScoreTable[slot]) >> 8;
			int storedDepth = getHashDepth(slot);
			int bound = (hashDepth[slot]) & 0x7;
			// Scores near mate were pushed further from zero by mateScoreOffset in storeHash, so
			// they are pulled back here. For example, 999950 stored with offset 3 becomes 999953
			// and reads back as 999950 when the offset is the same.
			if (Math.abs(stored) > 999900L) {
				if (stored > 0L)
					stored -= mateScoreOffset;
				else
					stored += mateScoreOffset;
			}
			// This is only a hint for the caller: an upper-bound entry at most two plies too
			// shallow that is still below beta.
			if (storedDepth >= depth - 2 && stored < beta && bound == 3)
				hashResult = 1;
			if (storedDepth >= depth) {
				score = stored;
				// Bound 2 returns the stored score as it is; bound 4 cuts off with beta when
				// stored >= beta; bound 3 cuts off with alpha when stored <= alpha.
				switch (bound) {
				default:
					break;
				case 2:
					hashResult = 2;
					return score;
				case 4:
					if (stored >= beta) {
						hashResult = 4;
						return beta;
					}
					break;
				case 3:
					if (stored <= alpha) {
						hashResult = 3;
						return alpha;
					}
					break;
				}
				break;
			}
			break;
		} while (false);
		score = 0L;
		return score;
	}

	// Stores the score, depth, bound type and move of the current position in the transposition table.
	private static final void storeHash(long alpha, int depth, long score, int bound, Move move) {
		int slot = currentHash & hashMask;
		// Depth-preferred replacement: a slot is overwritten only by an equal or deeper search,
		// even when it belongs to another position.
		if (depth >= getHashDepth(slot)) {
			if (Math.abs(score) > 999900L) {
				if (score > 0L)
					score += mateScoreOffset;
				else
					score -= mateScoreOffset;
			}
			hashStampTable[slot] = currentHash;
			setHashDepth(slot, depth);
			// Only 24 bits hold the score (about ±8.3 million), and the low byte written by the
			// previous move is kept here because writeHashMove overwrites it right after.
			hashScoreTable[slot] = (hashScoreTable[slot]) & 255 | ((int) score) << 8;
			writeHashMove(slot, move);
			hashDepth[slot] = (byte) (hashDepth[slot] & 248 | bound & 7);
		}
	}

	private static final int getHashDepth(int slot) {
		// Five depth bits, so stored depths run from 0 to 31.
		return hashDepth[slot] >> 3 & 31;
	}

	private static final void setHashDepth(int slot, int depth) {
		hashDepth[slot] = (byte) (hashDepth[slot] & 3 | depth << 3);
	}

	private static final void readHashMove(int slot, Move move) {
		// A zero move word is the marker written by writeHashMove for a move equal to emptyMove.
		if (hashMoveTable[slot] == 0) {
			move.copyFrom(emptyMove);
		} else {
			move.captureIndex = (byte) 0;
			// Squares are stored minus 26 in seven bits, so only squares 26 through 153
			// round-trip.
			move.from = (byte) (((hashMoveTable[slot]) & 127) + 26);
			move.to = (byte) (((hashMoveTable[slot]) >> 7 & 127) + 26);
			// Bit 15 marks a castling entry: the castling value comes from bits 4-7 of the score
			// word, and captured is forced to the empty code 13.
			if (((hashMoveTable[slot]) & 32768) != 0) {
				move.captured = (byte) 13;
				move.promotion = (byte) 0;
				move.castling = (byte) (hashScoreTable[slot] >> 4 & 15);
				move.flag = (byte) 0;
			} else {
				move.flag = (byte) ((hashMoveTable[slot]) >> 14 & 1);
				move.captured = (byte) ((hashScoreTable[slot]) & 15);
				move.promotion = (byte) (hashScoreTable[slot] >> 4 & 15);
				move.castling = (byte) 0;
			}
		}
	}

	private static final void writeHashMove(int slot, Move move) {
		// Storing 0 for emptyMove lets readHashMove rebuild it without packing any fields.
		if (sameMove(move, emptyMove))
			hashMoveTable[slot] = (short) 0;
		else {
			hashMoveTable[slot] = (short) (move.from - 26 & 127);
			(hashMoveTable[slot]) |= (short) ((move.to - 26 & 127) << 7);
			// Clears the low byte of the score word so that the captured, promotion or castling
			// nibbles below can be ORed in.
			hashScoreTable[slot] = hashScoreTable[slot] & ~Byte.MAX_VALUE & ~255;
			if (move.castling != 0) {
				(hashMoveTable[slot]) |= 32768;
				hashScoreTable[slot] = (hashScoreTable[slot]) | (move.castling << 4 | move.captured & 15);
			} else {
				(hashMoveTable[slot]) |= (short) (move.flag << 14);
				hashScoreTable[slot] = (hashScoreTable[slot]) | (move.promotion << 4 | move.captured & 15);
			}
		}
	}

	private static final Move decodeMove(int encodedMove) {
		Move move = new Move();
		// Layout: bits 0-7 from, bits 8-15 to, bits 16-19 captured, bits 20-23 promotion, bits
		// 24-28 captureIndex minus one, bits 29-31 castling. For example, from 50 and to 62 with
		// nothing else encode as 50 | 62<<8 = 15922.
		move.from = (byte) (encodedMove & 255);
		move.to = (byte) (encodedMove >> 8 & 255);
		move.captured = (byte) (encodedMove >> 16 & 15);
		move.promotion = (byte) (encodedMove >> 20 & 15);
		move.flag = (byte) 0;
		// encodeMove writes 15 into the promotion nibble when flag is 1, so 15 here means flag set
		// with no promotion.
		if (move.promotion == 15) {
			move.promotion = (byte) 0;
			move.flag = (byte) 1;
		}
		// captureIndex is stored minus one, and only for real captures (captured not 0 and not
		// 13), so its range is 1 through 32.
		move.captureIndex = (byte) ((move.captured != 13 && move.captured != 0) ? ((encodedMove >> 24 & 31) + 1)
				: 0);
		move.castling = (byte) (encodedMove >> 29 & 7);
		return move;
	}

	private static final Move decodeMoveInto(int encodedMove, Move move) {
		// Same layout as decodeMove, but it fills the caller's Move instead of allocating a new
		// one; captureIndex follows the same capture rule.
		move.from = (byte) (encodedMove & 255);
		move.to = (byte) (encodedMove >> 8 & 255);
		move.captured = (byte) (encodedMove >> 16 & 15);
		move.promotion = (byte) (encodedMove >> 20 & 15);
		move.flag = (byte) 0;
		if (move.promotion == 15) {
			move.promotion = (byte) 0;
			move.flag = (byte) 1;
		}
		move.captureIndex = (byte) ((move.captured != 13 && move.captured != 0) ? ((encodedMove >> 24 & 31) + 1)
				: 0);
		move.castling = (byte) (encodedMove >> 29 & 7);
		return move;
	}

	private static final int encodeMove(Move move) {
		// -flag & 15 is 15 when flag is 1 and 0 when flag is 0, and it is ORed over the promotion
		// nibble. A castling value of 4 or more lands in the sign bit, which decoding masks back
		// out with & 7.
		return move.from | move.to << 8 | move.captured << 16 | move.promotion << 20
				| ((move.captured != 13 && move.captured != 0) ? move.captureIndex - 1 : 0) << 24 | move.castling << 29
				| (-move.flag & 15) << 20;
	}

	// First pass collects the legal moves of the side to move, second pass the occupied target squares of the other side.
	private static final void generateMoves(boolean evaluateResult) {
		int pass = 0;
		// The board is snapshotted into boardSaved before any move is made.
		System.arraycopy(boardCopy, 0, boardSaved, 0, 144);
		int savedEnPassant = enPassantSquare;
		int savedSide = sideToMove;
		int savedHash = currentHash;

		moveTotal = 0;
		bestFrom = 0;
		for (pass = 0; pass < 2; pass++) {
			// Each pass pushes its own level, so its moves sit in movePool above any moves the
			// caller still has on lower levels.
			pushMoveLevel();
			int count = generatePseudoMoves(getMoveStart(), 0);
			addMoveCount(count);
			for (int index = 0; index < count; index++) {
				int legal = 0;
				// Legality is judged on the position after the move, then the move is unmade
				// before the next one is tried.
				makeMove(getMove(index));
				if (isMoveLegal(getMove(index)))
					legal = 1;
				unmakeMove(getMove(index));
				if (pass == 0) {
					if (legal != 0) {
						colorCache[moveTotal] = encodeMove(getMove(index));
						moveTotal++;
					}
				} else if (boardCopy[getMove(index).to] != 13) {
					captureList[bestFrom] = getMove(index).to;
					bestFrom++;
				}
			}
			popMoveLevel();
			// Flipping after each pass makes the second pass generate for the opponent; the two
			// flips cancel out, and the restore below repeats it along with the hash and en
			// passant state.
			sideToMove = (sideToMove ^ 1);
		}
		currentHash = savedHash;
		enPassantSquare = savedEnPassant;
		sideToMove = savedSide;
		if (evaluateResult)
			updateGameResult(moveTotal);
	}

	private static final void updateGameResult(int moveCount) {
		// endReason codes: 1 means no moves and not in check, 2 or 3 mean no moves while in
		// check (chosen by sideToMove, and formatted with "#"). Otherwise 5, 6 and 4 are tried in
		// turn, and a later match overwrites an earlier one.
		if (moveCount == 0) {
			if (isInCheck())
				if (sideToMove == 1)
					endReason = 2;
				else
					endReason = 3;
			else
				endReason = 1;
		} else {
			if (isRepetitionDraw())
				endReason = 5;
			if (isEndgame())
				endReason = 6;
			if (fiftyMoveCount > 100)
				endReason = 4;
		}
	}

	private static final int squarePixelY(int square) {
		// Example: square 9 is in row 1, giving 120 - 2*12 + 2 + 1 = 99.
		return 120 - ((square >> 3) + 1) * 12 + 2 + square % 8;
	}

	private static final void waitUntilIdle() {
		pauseRequested = true;
		// Spins until another thread clears busy, as isSideLosing does after its search; if
		// nothing clears it, this never returns.
		while (busy)
			Thread.yield();
		pauseRequested = false;
	}

	private static final void resetSearch() {
		for (int row = 0; row < 15; row++) {
			for (int column = 0; column < 15; column++)
				attackMap[row][column] = 0;
		}
		// gridCells must hold at least 4096 entries.
		for (int cell = 0; cell < 4096; cell++)
			gridCells[cell] = (short) 0;
		// bestMoves, redoStack and buttonItems must already hold Move objects, since copyFrom is
		// called on each slot.
		for (int ply = 0; ply < 15; ply++) {
			timers[ply] = -1000000L;
			betaScores[ply] = -1000000L;
			bestMoves[ply].copyFrom(emptyMove);
			redoStack[ply].copyFrom(emptyMove);
			buttonItems[ply].copyFrom(emptyMove);
		}
	}

	private static final int pushMoveLevel() {
		// A new level starts right after the moves of the current one: a level starting at 40 with
		// 25 moves puts the next level at 65.
		moveStart[stackDepth + 1] = moveStart[stackDepth]
				+ moveCountStack[stackDepth];
		stackDepth++;
		return moveStart[stackDepth];
	}

	private static final void popMoveLevel() {
		// Zeroing the count lets a later push at this depth start from an empty level.
		moveCountStack[stackDepth] = 0;
		stackDepth--;
	}

	private static final void addMoveCount(int count) {
		moveCountStack[stackDepth] += count;
		// movePoolPeak is a high-water mark of the movePool slots ever used.
		if (moveStart[stackDepth] + moveCountStack[stackDepth] > movePoolPeak)
			movePoolPeak = moveStart[stackDepth] + moveCountStack[stackDepth];
	}

	private static final int getMoveStart() {
		return moveStart[stackDepth];
	}

	private static final Move getMove(int index) {
		// The index is relative to the current level's start; setMove below takes an absolute
		// index and leaves captureIndex untouched.
		return movePool[moveStart[stackDepth] + index];
	}

	private static void setMove(int index, byte from, byte to,
			byte captured, byte castling, byte promotion, byte flag) {
		movePool[index].from = from;
		movePool[index].to = to;
		movePool[index].captured = captured;
		movePool[index].castling = castling;
		movePool[index].promotion = promotion;
		movePool[index].flag = flag;
	}

	private static final void clearLevelData() {
		recordOffsets = null;
		leftValues = null;
		levelSetups = null;
		levelScripts = null;
		dialogText = null;
		hintText = null;
		bookText = null;
		iconD = null;
		System.gc();
	}

	public static final void loadLevelTable() {
		int consumed = 0;
		int spare = 0;
		try {
			byte[] data = loadResource(4, false);
			int pos = 0;
			// Words are little-endian: bytes 0x10, 0x02 give 16 + 2*256 = 528.
			levelCount = ((data[pos++] & 255) + (data[pos++] & 255) * 256);
			consumed += 2;
			// The tables are allocated only on the first call, and later calls refill them.
			if (recordOffsets == null) {
				recordOffsets = new int[levelCount];
				levelSetups = new byte[levelCount][];
				leftValues = new byte[levelCount][];
				levelScripts = new byte[levelCount][];
			}
			for (int level = 0; level < levelCount; level++) {
				recordOffsets[level] = ((data[pos++] & 255) + (data[pos++] & 255) * 256);
				consumed += 2;
			}
			for (int level = 0; level < levelCount; level++) {
				// consumed tracks the absolute position reached so far, so this converts the
				// stored absolute offset into a forward step. With two levels the header is 2 + 4
				// = 6 bytes, so a first offset of 6 gives a step of 0.
				pos += recordOffsets[level] - consumed;
				int offset = recordOffsets[level];
				// The first four length-prefixed blocks of each record are skipped here;
				// loadLevel2 reads them.
				for (int skip = 0; skip < 4; skip++) {
					int skipLength = (data[pos++] & 255) + (data[pos++] & 255) * 256;
					pos += skipLength;
					offset += skipLength + 2;
				}
				int length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				leftValues[level] = new byte[length];
				for (int k = 0; k < length; k++)
					leftValues[level][k] = data[pos++];
				offset += length + 2;
				TextData.decode(leftValues[level]);
				length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				levelSetups[level] = new byte[length];
				for (int k = 0; k < length; k++)
					levelSetups[level][k] = data[pos++];
				offset += length + 2;
				TextData.decode(levelSetups[level]);
				length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				levelScripts[level] = new byte[length];
				for (int k = 0; k < length; k++)
					levelScripts[level][k] = data[pos++];
				offset += length + 2;
				TextData.decode(levelScripts[level]);
				// At this point offset equals the absolute end of the record, which keeps the next
				// jump relative to it.
				consumed = offset;
			}
			data = null;
			System.gc();
		} catch (Exception exception) {
			return;
		}
	}

	public static final void loadLevel2(int level) {
		if (level >= 0 && level < levelCount) {
			int unusedA = 0;
			int unusedB = 0;
			try {
				byte[] data = loadResource(4, false);
				int pos = 0;
				// This relies on loadLevelTable having filled recordOffsets; if it has not, the
				// resulting exception is caught below and the level stays unloaded.
				int offset = recordOffsets[level];
				boardIndex2 = level;
				pos += offset;
				animating = true;
				loadPosition(startPosition);
				int length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				dialogText = new byte[length];
				for (int k = 0; k < length; k++)
					dialogText[k] = data[pos++];
				offset += length + 2;
				length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				hintText = new byte[length];
				for (int k = 0; k < length; k++)
					hintText[k] = data[pos++];
				offset += length + 2;
				length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				bookText = new byte[length];
				for (int k = 0; k < length; k++)
					bookText[k] = data[pos++];
				length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				iconD = new byte[length];
				for (int k = 0; k < length; k++)
					iconD[k] = data[pos++];
				// These three skipped blocks are the ones loadLevelTable decoded into leftValues,
				// levelSetups and levelScripts.
				for (int skip = 0; skip < 3; skip++) {
					length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
					pos += length;
					offset += length + 2;
				}
				length = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				adviceText = new byte[length];
				for (int k = 0; k < length; k++)
					adviceText[k] = data[pos++];
				advicePageCount = wrapText(adviceText, 166, 185, false);
				historyLength = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				historyIndex = historyLength;
				// Each entry is a little-endian 4-byte int, and historyMoves must have room for
				// historyLength entries.
				for (int k = 0; k < historyLength; k++) {
					historyMoves[k] = data[pos++] & 255 & 255;
					historyMoves[k] |= (data[pos++] & 255) << 8 & 65280;
					historyMoves[k] |= (data[pos++] & 255) << 16 & 16711680;
					historyMoves[k] |= (data[pos++] & 255) << 24 & -256;
				}
				adviceCount = (data[pos++] & 255) + (data[pos++] & 255) * 256;
				adviceTexts = new byte[adviceCount][];
				adviceIds = new short[adviceCount];
				for (int advice = 0; advice < adviceCount; advice++) {
					int value = (data[pos++] & 255) + (data[pos++] & 255) * 256;
					adviceIds[advice] = (short) value;
					value = (data[pos++] & 255) + (data[pos++] & 255) * 256;
					adviceTexts[advice] = new byte[value];
					for (int k = 0; k < value; k++)
						adviceTexts[advice][k] = data[pos++];
					wrapText(adviceTexts[advice], 166, 185, false);
				}
				resumed = false;
				setupMenu(1);
				initBoard();
				whiteTime = 0L;
				blackClock = 0L;
				state = 32;
				autoPlay = false;
				dialogIndex = 0;
				puzzleMode = false;
				historyIndex = 0;
				activeSide = (byte) 0;
				sideToMove = 1;
				// The hash tables are released here, so they must be allocated again before
				// probeHash or storeHash run.
				hashDepth = null;
				hashStampTable = null;
				hashMoveTable = null;
				hashScoreTable = null;
				data = null;
				System.gc();
			} catch (Exception exception) {
				return;
			}
		}
	}

	private static final int countLines(byte[] bytes) {
		int count = 0;
		if (bytes != null && bytes.length != 0) {
			// A trailing '$' does not open a new page: "ab$cd$" counts 1 + 1 = 2, while null or
			// empty text gives 0.
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == 36 && i != bytes.length - 1)
					count++;
			}
			return count + 1;
		}
		return 0;
	}

	// Marks line breaks ('%') and page breaks ('$') in place; returns the number of pages.
	private static final int wrapText(byte[] bytes, int maxLineWidth, int bottomLimit, boolean useLargeFont) {
		int lineWidth = 0;
		int textHeight = 40;
		int pageBreaks = 0;

		if (bytes == null) {
			return pageBreaks;
		}
		StringBuffer buffer = new StringBuffer();

		// Reading stops at a 0 byte; carriage returns become spaces, and every byte keeps its
		// index, so the breaks below mark the right bytes.
		for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
			if (bytes[i] == 13)
				buffer.append(' ');
			else
				buffer.append((char) (bytes[i] & 0xff));
		}
		String plainText = buffer.toString();
		buffer = null;
		System.gc();
		BitmapFont font;
		if (useLargeFont)
			font = largeFont;
		else
			font = smallFont;
		int start = 0;
		int space = plainText.indexOf(32, start);
		int unusedWidth = -1;
		while (space != -1) {
			int nextSpace = plainText.indexOf(32, space + 1);
			String line;
			if (nextSpace == -1)
				line = plainText.substring(start);
			else
				line = plainText.substring(start, nextSpace);
			// measureText leaves its result in the static BitmapFont.textWidth that is read next.
			font.measureText(line);
			// The candidate line runs from start to the next space; when it is too wide, the break
			// goes at the current space.
			if (BitmapFont.textWidth > maxLineWidth) {
				bytes[space] = '%';
				start = space + 1;
				textHeight = textHeight + 16;
				// The height starts at 40 and grows by 16 per break. With a limit of 185, nine
				// breaks reach 184, and the tenth (200) becomes a page break and resets the height
				// to 40.
				if (textHeight > bottomLimit) {
					bytes[space] = '$';
					pageBreaks++;
					textHeight = 40;
				}
				space = nextSpace;
			} else
				space = nextSpace;
		}
		return pageBreaks + 1;
	}

	private static final boolean findAdvice() {
		if (!animating)
			return false;
		for (int advice = 0; advice < adviceCount; advice++) {
			// Advice ids are matched one behind historyCount.
			if (adviceIds[advice] + 1 == historyCount) {
				advicePageCount = countLines(adviceTexts[advice]);
				dialogIndex = 0;
				// While a status message is up (state 9), the advice state is parked in
				// returnState instead of being switched to at once.
				if (state == 9)
					returnState = 34;
				else {
					state = 34;
					lastPaintTime = System.currentTimeMillis();
				}
				return true;
			}
		}
		return false;
	}

	private static final boolean isEndgame() {
		sideWeights[0] = 0;
		sideWeights[1] = 0;
		for (int piece = 1; piece <= squareCount; piece++) {
			int square = pieceSquares[piece];
			if (square != 0) {
				byte code = boardCopy[square];
				// The low bit of the piece code selects the side, and pieceWeights gives each piece
				// code a weight; both sides below 2 counts as the end case.
				sideWeights[code & 1] += pieceWeights[code];
			}
		}
		if (sideWeights[0] < 2 && sideWeights[1] < 2)
			return true;
		return false;
	}

	// Runs a short search for the given side and reports whether its best score is clearly losing.
	private static final boolean isSideLosing(int side) {
		if (gameMode == 0)
			return baseOffset + historyLength > 0;
		if (autoMove)
			return false;
		int savedSide = sideToMove;
		int savedMode = gameMode;
		// Lowers the mode by one for this probe, with a time budget of baseTime 100 and
		// incrementTime 50. Those two values are not restored afterwards.
		if (gameMode > 2)
			gameMode--;
		baseTime = 100;
		incrementTime = 50;
		sideToMove = side == 0 ? 0 : 1;
		// busy brackets the search, so waitUntilIdle blocks until it is done.
		busy = true;
		engineMove.copyFrom(searchBestMove());
		busy = false;
		gameMode = savedMode;
		sideToMove = savedSide;
		// An aborted search counts as not losing, and the abort flag is consumed here.
		if (abortRequested) {
			abortRequested = false;
			return false;
		}
		if (bestRootScore < -530L)
			return true;
		else
			return false;
	}

	private static final String formatMoveText(String moveText, Move move) {
		String text = moveText.substring(0);
		// The move text needs at least two characters: "e2e4" becomes "e2-e4", or "e2xe4" for a
		// capture.
		if (move.captured != 13 && move.captured != 0)
			text = (text.substring(0, 2)
					+ "x" + text.substring(2));
		else
			text = (text.substring(0, 2)
					+ "-" + text.substring(2));
		// endReason must already be current, for example from generateMoves(true), for the "#"
		// to be right.
		if (endReason == 2 || endReason == 3) text = (text + "#");
		else if (isInCheck()) text = (text + "+");
		return text;
	}

	private static final void setStatus(int message, int messageFlags, int timeout, int nextState) {
		// A negative message keeps the previous introText.
		if (message >= 0) introText = lookupText(1, message);

		// messageFlags goes into inputMask, and its bit 64 sets a 500 hold time; timeout goes
		// into idleTimeout and nextState into returnState.
		inputMask = messageFlags;
		idleTimeout = timeout;
		holdTime = (messageFlags & 64) != 0 ? 500 : 0;
		returnState = nextState;
		lastPaintTime = 0;
		// -1 sets every dirty bit, and the canvas enters state 9.
		dirtyFlags = -1;
		ChessCanvas.state = 9;
	}

	static final String lookupText(int language, int id) {
		return TextData.getString(language, id);
	}
}

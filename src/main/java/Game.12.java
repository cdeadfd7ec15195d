/*
 * Runs a board game against a computer opponent on a 12-by-12 mailbox board of 144 squares, whose
 * inner 8-by-8 area starts at square 26. A level is built from a packed record in a book file, and
 * chooseMove deepens iteratively from depth 1 to searchDepth within a millisecond budget.
 * searchRoot, searchDeep and the quiescence search searchBest share global state: bitmapOffset
 * (the current ply), per-frame move lists with moveScores, the principal-variation table
 * attackMap, killer slots and a Zobrist hash held in currentPly. Each applyMove must be paired
 * with undoMove, followed by restoring lastMove and currentPly.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {
	static Random random = new Random();
	private static String versionKey = "MIDlet-Version";
	static int storeIndex;
	static BitmapFont mainFont;
	static BitmapFont titleFont;
	static BitmapFont smallFont;
	static boolean paused = false;
	static boolean soundOn = false;
	static boolean vibrate = false;
	static boolean exitFlag = false;
	static boolean hasMoves = true;
	static boolean gameOver = false;
	static boolean needsRefresh = false;
	static int delayFrames = 0;
	static int tickCount = 0;
	static int unitCount = 0;
	static byte pieceCode = (byte) 0;
	static boolean hasHint = false;
	static boolean bookEnabled = true;
	static int scoreOffset = 0;
	static int pieceOffset = 0;
	static int searchDepthTmp = 3;
	static int searchDepth = 2;
	static int parity = 0;
	static int timeLimitSec = 10;
	static short[] timeTable = new short[81];
	static int tableCol = 1;
	static int extensionCount = 0;
	static int nullMoveDepth = 0;
	static boolean rootPhase;
	/**
	 * Material value per piece kind, with paired entries for the two colours; kind 13 (an empty
	 * square) and kind 0 are worth 0.
	 */
	static int[] pieceValueTable = new int[]{0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
	static byte[] pieceKind = new byte[144];
	static int[] moveHistory2 = new int[512];
	static int moveHistory2Count = 0;
	static int bitmapOffset;
	/**
	 * Triangular principal-variation table: row p holds the best line found from ply p, starting
	 * at column p, as packed move ints.
	 */
	static int[][] attackMap = new int[15][15];
	/**
	 * Length marker of each attackMap row: the row for ply p holds columns p up to, but not
	 * including, pieceValues[p].
	 */
	static short[] pieceValues = new short[15];
	/**
	 * Scores of the first and second killer moves per ply; they are reset to -1000000 before every
	 * deepening iteration.
	 */
	static long[] bestScores = new long[15];
	static long[] searchTimes = new long[15];
	/**
	 * bestCells, blackPieces and altEntries are the three killer-move slots per ply, from best to
	 * oldest.
	 */
	static Move[] bestCells = new Move[15];
	static Move[] blackPieces = new Move[15];
	static Move[] altEntries = new Move[15];
	static int levelIndex;
	static int colCount;
	static int currentPly;
	static int lastMove;
	static int sideToMove;
	static int blackCaptures;
	static int drawCounter;
	static int historyTop;
	static int gameState;
	static int candidateCount;
	static int difficulty;
	static int occupiedCount;
	static boolean inCheck;
	static int whiteKingSquare;
	static int blackKingSquare;
	static int[] pieceSquares;
	static int[][] zobristTable;
	static int[] enPassantKeys;
	static int[] hashKeyA;
	static int[] hashKeyB;
	static int[] blackCastleKeysA;
	static int[] blackCastleKeysB;
	static int[] sideKeys;
	static int[] flags;
	static Move bestCell;
	static Move rootCell;
	static Move activeState;
	static String blackText;
	static int movesPlayed;
	static int[] moveStack;
	static long bestRootScore;
	static long previousRootScore;
	static byte sideToMove2;
	static byte blinkPhase;
	static boolean searchAborted;
	static boolean forcedWin;
	static long saveTicks;
	static long currentTime;
	static long frameLimit;
	static boolean openingPhase;
	static byte searchMode;
	static long audioPosition;
	static int optionValue;
	static boolean aiThinking;
	static boolean aiReady;
	static boolean candidatesLeft;
	static byte[][] bookData;
	static int pendingType;
	static int pendingRow;
	static int hintLevel;
	static boolean busy;
	static byte lastColor;
	static byte musicCode;
	static byte difficultyCode;
	static int penalty;
	static int selectedEntry;
	static int remainingPicks;
	static byte[] pickedFlags;
	static int probeResult;
	static int[] undoStack;
	static byte[] savedGame;
	static int[] moveHistory3;
	static short[] heightMap;
	static int[] moveScores;

	/**
	 * Queues one settings change. If a change of another kind is already pending, that change is
	 * applied first, so it is never lost; a change of the same kind just overwrites the row and
	 * column.
	 */
	private static final void setPending(int kind, int row, int col) {
		if (pendingType != 0 && pendingType != kind) {
			applyPending();
		}
		pendingType = kind;
		pendingRow = row;
		hintLevel = col;
	}

	/**
	 * Reads the queued byte bookData[pendingRow][hintLevel] into the setting named by pendingType,
	 * then saves settings and clears the queue. An unknown kind clears the queue without saving
	 * and returns false.
	 */
	private static final boolean applyPending() {
		if (pendingType == 0) {
			return false;
		}
		switch (pendingType) {
			case 1:
				pieceOffset = bookData[pendingRow][hintLevel] - 45;
				break;
			case 2:
				hasHint = bookData[pendingRow][hintLevel] == 37;
				break;
			case 3:
				optionValue = bookData[pendingRow][hintLevel] - 22;
				break;
			case 4:
				scoreOffset = bookData[pendingRow][hintLevel] - 25;
				break;
			case 5:
				if (bookData[pendingRow][hintLevel] == 43) {
					// aiReady is raised only on the transition into aiThinking, so repeating the
					// same choice does not set it again.
					if (!aiThinking) {
						aiReady = true;
						aiThinking = true;
					}
					break;
				}
				aiReady = false;
				aiThinking = false;
				break;
			case 6:
				bookEnabled = bookData[pendingRow][hintLevel] == 48;
				break;
			default:
				pendingType = 0;
				return false;
		}
		saveSettings(true);
		pendingType = 0;
		return true;
	}

	private static final void clearPending() {
		pendingType = 0;
	}

	/**
	 * Splits the level number into a search depth and a parity, then looks up the time limit.
	 * Example: searchDepthTmp 5 gives parity 0 and searchDepth 3, so a table time of 20 becomes
	 * 18; with searchDepthTmp 3, searchDepth is 2 and the time is not reduced.
	 */
	private static final void loadDifficulty() {
		parity = (searchDepthTmp + 1) % 2;
		searchDepth = (searchDepthTmp + 1) / 2;
		timeLimitSec = timeTable[(9 * searchDepthTmp) + tableCol];
		if (parity == 0 && searchDepth != 0 && searchDepth != 2) {
			timeLimitSec = (timeLimitSec * 9) / 10;
		}
	}

	private static final void startLevel(int requested) {
		byte[] board = new byte[144];
		// Marks the inner 64 squares as empty (kind 13) while the border stays 0. Row 1, col 2
		// maps to 12 + 26 + 2 = 40.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				board[(row * 12) + 26 + col] = 13;
			}
		}
		penalty = 0;
		// A negative request picks a random entry, preferring entries not yet picked while
		// remainingPicks is above zero.
		if (requested < 0) {
			if (remainingPicks > 0) {
				selectedEntry = random.nextInt();
				if (selectedEntry < 0) {
					selectedEntry = -selectedEntry;
				}
				// Turns r into the index of the (r+1)-th unpicked flag. Example: flags {1,0,0,1,0}
				// with r = 1 stops at k = 2, which is then marked as picked.
				selectedEntry %= remainingPicks;
				int seen = 0;
				int k = 0;
				while (k < pickedFlags.length) {
					if (pickedFlags[k] == (byte) 0) {
						seen++;
					}
					if (seen == selectedEntry + 1) {
						break;
					}
					k++;
				}
				selectedEntry = k;
				pickedFlags[k] = (byte) 1;
				remainingPicks--;
			} else {
				selectedEntry = random.nextInt();
				if (selectedEntry < 0) {
					selectedEntry = -selectedEntry;
				}
				// Once every entry has been picked, any of the 200 entries may repeat.
				selectedEntry %= 200;
			}
		} else {
			selectedEntry = requested;
		}
		// King squares are used when the record names no piece of kind 5 or 6, or when reading the
		// book fails.
		byte fromSquare = (byte) 30;
		byte toSquare = (byte) 114;
		try {
			byte[] bookBytes = readBook(3, false);
			int pos = 0;
			int entry = 0;
			// Each record is a 4-byte header (colour, two square codes, count) followed by count
			// (kind, square) pairs; records before the chosen one are skipped by count * 2 bytes.
			while (entry < 200) {
				byte e0 = bookBytes[pos];
				pos++;
				byte e1 = bookBytes[pos];
				pos++;
				byte e2 = bookBytes[pos];
				pos++;
				byte count = bookBytes[pos];
				pos++;
				if (entry == selectedEntry) {
					lastColor = e0;
					musicCode = e1;
					difficultyCode = e2;
					// Builds a text label from the two square codes. File index 1 becomes 'a', so
					// file 5, rank 2 reads "e2".
					blackText = new StringBuffer().append("").append((char) ((fileIndex(musicCode) + 97) - 1)).append(rankIndex(musicCode)).append((char) ((fileIndex(difficultyCode) + 97) - 1)).append(rankIndex(difficultyCode)).toString();
					for (int m = 0; m < count; m++) {
						byte kind = bookBytes[pos];
						pos++;
						byte sq = bookBytes[pos];
						pos++;
						board[sq] = kind;
						if (kind == (byte) 5) {
							fromSquare = sq;
						} else if (kind == (byte) 6) {
							toSquare = sq;
						}
					}
					break;
				}
				pos += count * 2;
				entry++;
			}
		} catch (Exception e3) {
		}
		needsRefresh = false;
		releaseBuffers();
		// The king squares are assigned both before and after loadBoard, so the values taken from
		// the book are the ones that remain.
		whiteKingSquare = fromSquare;
		blackKingSquare = toSquare;
		busy = true;
		loadBoard(board);
		whiteKingSquare = fromSquare;
		blackKingSquare = toSquare;
		generateMoves(false);
		sideToMove = 1;
		blinkPhase = (byte) 0;
		sideToMove2 = (byte) 0;
		audioPosition = 0;
		delayFrames = 25;
	}

	// Scores the moves of the current frame for ordering: captures, the hash move,
	// the principal-variation move, the position bonus and the killer moves.
	private static final void fillScores(int start, int count, Move best) {
		int k;
		// The move that the previous iteration's principal variation played at this ply.
		Move lastBest = decodeCell(attackMap[1][bitmapOffset]);
		// rootPhase stays true only while the moves searched so far follow the previous principal
		// variation. It is cleared here and set again only when the matching move is found.
		if (rootPhase) {
			rootPhase = false;
			for (int s = 0; s < count; s++) {
				byte from = moveAt(s).from;
				byte to = moveAt(s).to;
				byte piece = moveAt(s).promotion;
				byte kind = moveAt(s).captured;
				if (kind != 13) {
					// Most valuable victim first, least valuable attacker next. Example: a pawn
					// (100) taking a queen (955) scores 955 - 100 + 1000 = 1855, above every quiet
					// move.
					moveScores[start + s] = (pieceValueTable[kind] - pieceValueTable[pieceKind[from]]) + 1000;
				} else {
					moveScores[start + s] = 0;
				}
				if (from == best.from && to == best.to && piece == best.promotion) {
					int i = start + s;
					moveScores[i] = (int) (((long) moveScores[i]) + 990000);
				}
				// The principal-variation move gets the highest bonus and skips the history and
				// killer bonuses.
				if (from == lastBest.from && to == lastBest.to && piece == lastBest.promotion) {
					rootPhase = true;
					k = start + s;
					moveScores[k] = (int) (((long) moveScores[k]) + 1000000);
				} else {
					// The history bonus is shifted right by the iteration depth, so it carries
					// less weight in deeper iterations.
					moveScores[start + s] = moveScores[start + s] + (positionBonus(from, to) >> colCount);
					if (searchMode != 1) {
						if (from == bestCells[bitmapOffset].from && to == bestCells[bitmapOffset].to && piece == bestCells[bitmapOffset].promotion) {
							moveScores[start + s] = moveScores[start + s] + 1000;
						} else if (from == blackPieces[bitmapOffset].from && to == blackPieces[bitmapOffset].to && piece == blackPieces[bitmapOffset].promotion) {
							moveScores[start + s] = moveScores[start + s] + 500;
						} else if (from == altEntries[bitmapOffset].from && to == altEntries[bitmapOffset].to && piece == altEntries[bitmapOffset].promotion) {
							moveScores[start + s] = moveScores[start + s] + 250;
						}
					}
				}
			}
		} else {
			for (int s = 0; s < count; s++) {
				byte from = moveAt(s).from;
				byte to = moveAt(s).to;
				byte piece = moveAt(s).promotion;
				byte kind = moveAt(s).captured;
				if (kind != 13) {
					moveScores[start + s] = (pieceValueTable[kind] - pieceValueTable[pieceKind[from]]) + 1000;
				} else {
					moveScores[start + s] = 0;
				}
				if (from == best.from && to == best.to && piece == best.promotion) {
					int i = start + s;
					// Outside the principal variation, the hash move alone gets 1001000, which
					// ranks it above every capture.
					moveScores[i] = (int) (((long) moveScores[i]) + 1001000L);
				}
				moveScores[start + s] = moveScores[start + s] + (positionBonus(from, to) >> colCount);
				if (from == bestCells[bitmapOffset].from && to == bestCells[bitmapOffset].to && piece == bestCells[bitmapOffset].promotion) {
					moveScores[start + s] = moveScores[start + s] + 1000;
				} else if (from == blackPieces[bitmapOffset].from && to == blackPieces[bitmapOffset].to && piece == blackPieces[bitmapOffset].promotion) {
					moveScores[start + s] = moveScores[start + s] + 500;
				} else if (from == altEntries[bitmapOffset].from && to == altEntries[bitmapOffset].to && piece == altEntries[bitmapOffset].promotion) {
					moveScores[start + s] = moveScores[start + s] + 250;
				}
			}
		}
		Object obj = null;
	}

	// Quiescence search: stands pat on the static score and searches the generated moves only.
	private static final long searchBest(long alpha, long beta, int depth) {
		int idx = 0;
		long bestValue = -1000000L;
		checkTime();
		if ((currentTime - saveTicks < frameLimit || frameLimit <= 0) && !exitFlag && !forcedWin) {
			int allMoves;
			if (depth == 0) {
				return staticScore();
			}
			// Empties this ply's principal-variation row before any moves are tried.
			pieceValues[bitmapOffset] = (short) bitmapOffset;
			int savedL = currentPly;
			int savedM = lastMove;
			long staticEval = staticScore();
			// Stand pat: if the static score already beats beta, no capture sequence is needed to
			// refute this line.
			if (staticEval >= beta) {
				return staticEval;
			}
			if (staticEval > alpha) {
				alpha = staticEval;
			}
			int zero = 0;
			allMoves = 1;
			pushFrame();
			int count = buildMoves(frameStart(), zero);
			addToFrame(count);
			fillScores(frameStart(), count, bestCell);
			while (true) {
				idx = pickMaxIndex(idx, frameStart(), count);
				if (idx == -1) {
					break;
				}
				applyMove(moveAt(idx));
				bitmapOffset++;
				boolean madeMove = false;
				if (isLegalMove(moveAt(idx))) {
					bestValue = -searchBest(-beta, -alpha, depth - 1);
					allMoves = 0;
					madeMove = true;
				}
				bitmapOffset--;
				undoMove(moveAt(idx));
				// The saved en passant square and hash are restored after undoMove, whatever
				// undoMove left in them.
				lastMove = savedM;
				currentPly = savedL;
				if (bestValue > alpha && madeMove) {
					if (bestValue >= beta) {
						recordBest(moveAt(idx), bestValue);
						popFrame();
						return beta;
					}
					alpha = bestValue;
					// Stores this move at the head of the row, then copies the child's line behind
					// it up to the child's length marker.
					attackMap[bitmapOffset][bitmapOffset] = moveKey(moveAt(idx));
					for (int j = bitmapOffset + 1; j < pieceValues[bitmapOffset + 1]; j++) {
						attackMap[bitmapOffset][j] = attackMap[bitmapOffset + 1][j];
					}
					pieceValues[bitmapOffset] = pieceValues[bitmapOffset + 1];
				}
			}
			popFrame();
			// If no generated move was legal, the static score stands.
			if (allMoves != 0) {
				return staticEval;
			}
			return alpha;
		}
		searchAborted = true;
		return 0;
	}

	// Returns the index of the highest remaining score and marks it as taken.
	private static final int pickMaxIndex(int previous, int start, int count) {
		// Taken entries are overwritten with -1 and the comparison is strict, so an entry at -1 or
		// below is never picked again. A return of -1 ends the caller's move loop.
		long best = -1;
		int bestIdx = -1;
		for (int i = 0; i < count; i++) {
			if (((long) moveScores[start + i]) > best) {
				bestIdx = i;
				best = (long) moveScores[start + i];
			}
		}
		if (bestIdx > -1) {
			moveScores[start + bestIdx] = -1;
		}
		return bestIdx;
	}

	private static final long searchDeep(long alpha, long beta, int depth, boolean extend) {
		Move hashMove = new Move();
		int idx = 0;
		int extra = 0;
		int nullCount = 0;
		long bestValue = -1000000L;
		long lowerBound = -1000000L;
		long score = 0;
		int zero = 0;
		checkTime();
		// Stops on time, forced win or exit. Callers test searchAborted and discard the 0.
		if ((currentTime - saveTicks >= frameLimit && frameLimit > 0) || forcedWin || exitFlag) {
			searchAborted = true;
			return 0;
		} else if (isGameEnd() || insufficientMaterial()) {
			Object obj = null;
			long fallback = -2L * evalScore();
			return 0;
		} else {
			// A non-zero probeResult of 2, 3 or 4 returns the probed score at once; 1 only turns
			// off the null move.
			pieceValues[bitmapOffset] = (short) bitmapOffset;
			if (nullMoveDepth >= 1) {
				extend = false;
			} else {
				score = evaluateLeaf(alpha, beta, depth, nullCount, hashMove);
			}
			if (probeResult != 0) {
				switch (probeResult) {
					case 1:
						extend = false;
						break;
					case 2:
						return score;
					case 3:
						return score;
					case 4:
						return score;
					default:
						break;
				}
			}
			pushFrame();
			int savedL = currentPly;
			int savedM = lastMove;
			long alphaIn = alpha;
			if (hasMovesLeft()) {
				// When hasMovesLeft() is true, the depth is extended by one within the first
				// plies, so such lines are not cut off early.
				if (bitmapOffset < searchDepth + 1 || ((bitmapOffset == searchDepth + 1 && searchDepth == 2 && parity == 1) || (bitmapOffset == searchDepth + 1 && bitmapOffset == 2))) {
					extra++;
				}
			} else if (extend && difficulty >= 5 && depth >= 3) {
				// null move: pass the turn and search with a reduced depth
				moveStack[historyTop] = currentPly;
				historyTop++;
				drawCounter++;
				currentPly ^= sideKeys[0];
				currentPly ^= sideKeys[1];
				currentPly ^= enPassantKeys[lastMove];
				currentPly ^= enPassantKeys[0];
				sideToMove ^= 1;
				bitmapOffset++;
				lastMove = 0;
				// Zero-window search with depth reduced by 3 in total. A null move is never
				// followed by another, because extend is passed as false.
				long nullScore = -searchDeep(-beta, (-beta) + 1, (depth - 2) - 1, false);
				lastMove = savedM;
				bitmapOffset--;
				sideToMove ^= 1;
				historyTop--;
				drawCounter--;
				currentPly ^= sideKeys[0];
				currentPly ^= sideKeys[1];
				currentPly ^= enPassantKeys[lastMove];
				currentPly ^= enPassantKeys[0];
				if (searchAborted) {
					popFrame();
					return 0;
				}
				if (nullScore >= beta) {
					popFrame();
					Object obj = null;
					return beta;
				}
				// If passing leads to a score near a mate against this side, the depth is extended
				// by one.
				if (nullScore < -1000000 + (10 * searchDepth)) {
					extra++;
				}
			}
			if (depth + extra == 0) {
				inCheck = true;
				// At the horizon the quiescence search runs with at most searchDepth further
				// plies; inCheck is true for its duration.
				long quiet = searchBest(alpha, beta, searchDepth);
				inCheck = false;
				popFrame();
				Object obj2 = null;
				return quiet;
			}
			int zero2 = 0;
			int one = 1;
			int count = buildMoves(frameStart(), zero2);
			addToFrame(count);
			fillScores(frameStart(), count, hashMove);
			while (true) {
				idx = pickMaxIndex(idx, frameStart(), count);
				if (idx == -1) {
					break;
				}
				applyMove(moveAt(idx));
				bitmapOffset++;
				boolean madeMove = false;
				if (isLegalMove(moveAt(idx))) {
					// The extension is added to every child's depth, not only to the move that
					// caused it.
					bestValue = -searchDeep(-beta, -alpha, (depth - 1) + extra, true);
					one = 0;
					madeMove = true;
				}
				bitmapOffset--;
				undoMove(moveAt(idx));
				lastMove = savedM;
				currentPly = savedL;
				if (searchAborted) {
					popFrame();
					return 0;
				}
				if (bestValue > alpha && madeMove) {
					updateHistory(moveAt(idx).from, moveAt(idx).to, depth);
					if (bestValue >= beta) {
						recordBest(moveAt(idx), bestValue);
						recordNode(alphaIn, depth, bestValue, 4, moveAt(idx));
						popFrame();
						Object obj3 = null;
						return beta;
					}
					alpha = bestValue;
					attackMap[bitmapOffset][bitmapOffset] = moveKey(moveAt(idx));
					for (int j = bitmapOffset + 1; j < pieceValues[bitmapOffset + 1]; j++) {
						attackMap[bitmapOffset][j] = attackMap[bitmapOffset + 1][j];
					}
					pieceValues[bitmapOffset] = pieceValues[bitmapOffset + 1];
				}
			}
			// No legal move: mated (when hasMovesLeft() is true) scores -1000000 plus the ply, so
			// quicker mates rank worse. Otherwise it is a draw scoring 0. Example: mated at ply 3
			// gives -999997.
			if (one != 0) {
				if (hasMovesLeft()) {
					alpha = (long) (-1000000 + bitmapOffset);
				} else {
					alpha = 0;
				}
			} else if (drawCounter > 100) {
				popFrame();
				Object obj4 = null;
				return 0;
			}
			// Kind 2 is passed when alpha rose with the principal-variation move, and kind 3 when
			// nothing beat the original alpha. Cutoffs pass kind 4.
			if (alpha > alphaIn) {
				recordNode(alphaIn, depth, alpha, 2, decodeCell(attackMap[bitmapOffset][bitmapOffset]));
			} else {
				recordNode(alphaIn, depth, alpha, 3, bestCell);
			}
			popFrame();
			Object obj5 = null;
			return alpha;
		}
	}

	/**
	 * Searches every legal root move and returns the best, setting bestRootScore and gameState.
	 * gameState codes: 1 draw by no moves, 2 or 3 mate by side, 4 counter draw, 5 game end, 6
	 * insufficient material.
	 */
	private static final Move searchRoot(long alpha, long beta, int depth) {
		pushFrame();
		Move bestSoFar = bestCell;
		Move hashMove = new Move();
		int idx = 0;
		int extra = 0;
		int nullCount = 0;
		long bestValue = -1000000L;
		long rootAlpha = -1000000L;
		long bestScore = -1000000L;
		extensionCount = 0;
		bitmapOffset = 1;
		if (isGameEnd() || insufficientMaterial()) {
			gameState = 5;
			if (insufficientMaterial()) {
				gameState = 6;
			}
			bestRootScore = -2L * evalScore();
			pieceValues[bitmapOffset] = 0;
			Object obj = null;
			popFrame();
			return bestCell;
		}
		int zero = 0;
		int one = 1;
		rootPhase = true;
		searchAborted = false;
		// Sets candidateCount from difficulty and resets bestCell, its state compared via
		// isSameState.
		candidateCount = difficulty;
		pieceValues[bitmapOffset] = (short) bitmapOffset;
		int savedM = lastMove;
		int savedL = currentPly;
		evaluateLeaf(alpha, beta, depth, nullCount, hashMove);
		if (hasMovesLeft()) {
			extra++;
		}
		int count = buildMoves(frameStart(), zero);
		addToFrame(count);
		fillScores(frameStart(), count, hashMove);
		while (true) {
			idx = pickMaxIndex(idx, frameStart(), count);
			if (idx == -1) {
				break;
			}
			applyMove(moveAt(idx));
			bitmapOffset++;
			boolean madeMove = false;
			if (isLegalMove(moveAt(idx))) {
				extensionCount++;
				bestValue = -searchDeep(-beta, -alpha, (depth - 1) + extra, true);
				one = 0;
				madeMove = true;
			}
			bitmapOffset--;
			undoMove(moveAt(idx));
			lastMove = savedM;
			currentPly = savedL;
			// On abort, the move found so far is kept only when it differs from bestCell or
			// rootCell. An exit returns at once.
			if ((searchAborted || forcedWin) && (!isSameState(bestSoFar, bestCell) || !isSameState(rootCell, bestCell)) || exitFlag) {
				popFrame();
				return bestSoFar;
			}
			// The bestScore test accepts the first legal move even when it does not beat alpha, so
			// bestSoFar is always a legal move once one exists.
			if ((bestValue > alpha || bestValue > bestScore) && madeMove) {
				recordBest(moveAt(idx), bestValue);
				updateHistory(moveAt(idx).from, moveAt(idx).to, depth);
				alpha = bestValue;
				bestSoFar = moveAt(idx);
				bestRootScore = alpha;
				bestScore = bestValue;
				recordNode(rootAlpha, depth, alpha, 2, bestSoFar);
				attackMap[bitmapOffset][bitmapOffset] = moveKey(moveAt(idx));
				for (int j = bitmapOffset + 1; j < pieceValues[bitmapOffset + 1]; j++) {
					attackMap[bitmapOffset][j] = attackMap[bitmapOffset + 1][j];
				}
				pieceValues[bitmapOffset] = pieceValues[bitmapOffset + 1];
			}
		}
		if (one != 0) {
			if (hasMovesLeft()) {
				if (sideToMove == 1) {
					gameState = 2;
				} else {
					gameState = 3;
				}
			} else {
				gameState = 1;
			}
		} else if (drawCounter > 100) {
			gameState = 4;
			bestRootScore = 0;
			Object obj = null;
			popFrame();
			return bestCell;
		}
		// 999998 means the opponent is mated at ply 2, directly after this move: the child returns
		// -1000000 + 2, which is negated here. gameState then names the winner.
		if (bestScore == 999998L) {
			if (sideToMove == 1) {
				gameState = 3;
			} else {
				gameState = 2;
			}
		}
		Object obj = null;
		popFrame();
		return bestSoFar;
	}

	// Iterative deepening within the time limit, after trying the opening book.
	private static final Move chooseMove() {
		Move result;
		int i;
		Move bestSoFar = bestCell;
		new Move();
		rootCell.copyFrom(bestCell);
		previousRootScore = -1000000L;
		// Book moves are tried first; a returned move with from not equal to 0 is played without
		// searching.
		if (openingPhase && movesPlayed > 1 && candidatesLeft) {
			lookupBook(activeState);
		}
		Move book = lookupBook(activeState);
		if (book != null && book.from != (byte) 0) {
			return book;
		}
		if (book == null) {
			book = bestCell;
		}
		// The time limit is given in seconds and frameLimit in milliseconds: 10 seconds gives
		// 10000.
		frameLimit = (long) (timeLimitSec * 1000);
		long start = System.currentTimeMillis();
		currentTime = start;
		saveTicks = start;
		clearBoard();
		colCount = 1;
		while (colCount <= searchDepth) {
			int savedM = lastMove;
			result = searchRoot(-1000000L, 1000000L, colCount);
			lastMove = savedM;
			if (exitFlag) {
				return result;
			}
			// Deepening stops early on abort, on a mate score beyond 999990, or when
			// extensionCount shows only one legal root move.
			if (searchAborted || forcedWin || Math.abs(bestRootScore) > 999990L || extensionCount == 1) {
				// A move from an interrupted iteration is used only if it differs from bestCell
				// and scores above the previous iteration; otherwise the last completed
				// iteration's move is returned.
				if (!isSameState(result, bestCell) && bestRootScore > previousRootScore) {
					rootCell.copyFrom(result);
					result = rootCell;
					previousRootScore = bestRootScore;
					return result;
				}
				if (!isSameState(rootCell, bestCell)) {
					result = rootCell;
					bestRootScore = previousRootScore;
					return result;
				}
				if (searchAborted || forcedWin) {
					return book;
				}
			}
			rootCell.copyFrom(result);
			book = rootCell;
			previousRootScore = bestRootScore;
			// Killer scores are reset after each iteration so that the next iteration refills
			// them.
			for (i = 0; i < 15; i++) {
				bestScores[i] = -1000000L;
				searchTimes[i] = -1000000L;
			}
			colCount++;
		}
		return book;
	}

	// Keeps the two best cutoff moves of the current ply (killer moves).
	private static final void recordBest(Move move, long score) {
		// Shifts the slots down. Example: with scores 50 and 30 stored, a cutoff at 70 makes the
		// order new, old best, old second, and drops the third; a cutoff at 40 replaces only the
		// second.
		if (score > bestScores[bitmapOffset]) {
			searchTimes[bitmapOffset] = bestScores[bitmapOffset];
			bestScores[bitmapOffset] = score;
			altEntries[bitmapOffset].copyFrom(blackPieces[bitmapOffset]);
			blackPieces[bitmapOffset].copyFrom(bestCells[bitmapOffset]);
			bestCells[bitmapOffset].copyFrom(move);
		} else if (score > searchTimes[bitmapOffset]) {
			searchTimes[bitmapOffset] = score;
			altEntries[bitmapOffset].copyFrom(blackPieces[bitmapOffset]);
			blackPieces[bitmapOffset].copyFrom(move);
		}
	}

	// Zobrist hash of pieces, en passant square, castling rights and side to move.
	private static final int computeHash() {
		int i = 1;
		int hash = 0;
		// Slots 1 to occupiedCount of pieceSquares hold the occupied squares.
		while (i <= occupiedCount) {
			int square = pieceSquares[i];
			hash ^= zobristTable[pieceKind[square]][square];
			i++;
		}
		// Each castling key index is 1 only while both flags, the one at the king square (30 or
		// 114) and the one at that side's corner square, are zero.
		return hash ^ enPassantKeys[lastMove] ^ hashKeyA[flags[30] == 0 && flags[33] == 0 ? 1 : 0] ^ hashKeyB[flags[30] == 0 && flags[26] == 0 ? 1 : 0]
				^ blackCastleKeysA[flags[114] == 0 && flags[117] == 0 ? 1 : 0] ^ blackCastleKeysB[flags[114] == 0 && flags[110] == 0 ? 1 : 0] ^ sideKeys[sideToMove];
	}

	private static final void initTables() {
		int one = 1;
		int two = 2;
		// levelIndex becomes 1. The four two-element arrays are allocated once, then zeroed on
		// every call.
		levelIndex = two - 1;
		if (undoStack == null) {
			undoStack = new int[two];
			savedGame = new byte[two];
			moveHistory3 = new int[two];
			heightMap = new short[two];
		}
		for (int i = 0; i < two; i++) {
			undoStack[i] = 0;
			savedGame[i] = (byte) 0;
			moveHistory3[i] = 0;
			heightMap[i] = (short) 0;
		}
	}

	private static final void initRandomTables() {
		int sq;
		// Kinds 0 and 13 hash to zero, so empty and border squares never change the hash.
		for (int i = 0; i < 144; i++) {
			zobristTable[0][i] = 0;
			zobristTable[13][i] = 0;
		}
		int k = 1;
		while (k <= 12) {
			for (sq = 0; sq < 144; sq++) {
				zobristTable[k][sq] = random.nextInt();
			}
			k++;
		}
		// Square 0 means no en passant square and contributes nothing.
		enPassantKeys[0] = 0;
		for (sq = 1; sq < 144; sq++) {
			enPassantKeys[sq] = random.nextInt();
		}
		// random is unseeded, so these keys differ on every run; a hash is only comparable with
		// others from the same run.
		for (int k2 = 0; k2 < 2; k2++) {
			hashKeyA[k2] = random.nextInt();
			hashKeyB[k2] = random.nextInt();
			blackCastleKeysA[k2] = random.nextInt();
			blackCastleKeysB[k2] = random.nextInt();
			sideKeys[k2] = random.nextInt();
		}
	}

	private static final long evaluateLeaf(long alpha, long beta, int depth, int extra, Move scratch) {
		return 0;
	}

	private static final void recordNode(long alpha, int depth, long beta, int kind, Move scratch) {
	}

	// Unpacks a move: from (bits 0-7), to (8-15), captured (16-19), promotion (20-23), 24-28 and 29-31.
	private static final Move decodeCell(int cell) {
		// Bits 24-28 hold capturedSlot minus one, and bits 29-31 hold category. Example: 30 | (42
		// << 8) | (13 << 16) decodes as 30 to 42 with no capture and capturedSlot 0.
		Move move = new Move();
		move.from = (byte) (cell & 255);
		move.to = (byte) ((cell >> 8) & 255);
		move.captured = (byte) ((cell >> 16) & 15);
		move.promotion = (byte) ((cell >> 20) & 15);
		move.special = (byte) 0;
		// A promotion nibble of 15 is a flag: the move gets special = 1 and no promotion piece.
		if (move.promotion == (byte) 15) {
			move.promotion = (byte) 0;
			move.special = (byte) 1;
		}
		move.capturedSlot = move.captured != 13 && move.captured != (byte) 0 ? (byte) (((cell >> 24) & 31) + 1) : (byte) 0;
		move.category = (byte) ((cell >> 29) & 7);
		return move;
	}

}

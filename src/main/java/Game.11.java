/*
 * Keeps the game's shared state in static fields, follows stored move sequences (patterns)
 * alongside play, and drives the menus. loadPatterns reads the sequences as x,y byte pairs, and
 * resetPatterns turns them all on or all off. After that, chooseMove and buildCandidates drop
 * every sequence whose pair at patternPos differs from the move played or chosen, and
 * advancePosition moves that cursor one pair on. countColors and countNextColors then tally what
 * the remaining sequences hold at the cursor. clearPoint opens a menu page by setting its lock
 * flags and current label codes in bookData and cellLocked, and handleKey acts on the code of the
 * item under columnIndex.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {

	/**
	 * Shared source for the random picks in buildCandidates and chooseMove.
	 */
	static Random random = new Random();
	private static String versionKey = "MIDlet-Version";
	private static String vendorName = "SampleVendor";
	static int recordCount;

	static BitmapFont normalFont;
	static BitmapFont smallFont;

	static boolean paused = false;
	static boolean redraw = false;
	static boolean checkLine = false;
	static boolean fullSearch = true;
	static boolean timedRun = false;
	static boolean gameOver = false;
	static boolean hintOn = false;
	static boolean altMode = false;
	static boolean showOptions = false;
	static boolean soundOn = true;
	static int nextScreen = 0;
	static int screenSub = 0;
	static int recordLevel = 0;
	static byte viewMode = 0;
	static int selectedRow = -1;
	static boolean flagA = false;
	static boolean flagB = true;
	static int rowShift = 0;
	static int colShift = 0;
	static int levelOffset = 3;
	static int clipDefault = 1;

	// nine entries per level row
	static short[] levelTable = new short[81];
	/**
	 * Position inside one nine-entry row of levelTable; case 58 of handleKey moves it, and the row
	 * is chosen by the level code in item 3 of the current page.
	 */
	static int clipIndex = 1;

	static int[] timeBounds = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955,
			955, 325, 325, 0 };

	static byte[] screenBuffer = new byte[144];

	static int[] moveHistory2 = new int[512];
	static int moveIndex = 0;
	static int[][] attackMap = new int[15][15];
	static short[] pieceValues = new short[15];
	static long[] bestScores = new long[15];
	static long[] searchTimes = new long[15];
	static Move[] bestCells = new Move[15];
	static Move[] blackPieces = new Move[15];
	static Move[] altEntries = new Move[15];
	static int colCount, currentPly, lastMove, sideToMove, enPassantFile,
			rootPly, gameState, candidateCount, difficulty;
	static Move bestCell, bestMove;
	static int movePosition;
	static int moveTotal;
	static int historyBase;
	static byte sideToMove2, blinkPhase;
	static boolean forcedWin, gameOver2;
	static byte autoPlay;

	static long audioPosition;
	static int optionOffset;
	static int dirtyFlags;
	static boolean inGame;
	static int menuCursor;

	static boolean isLoading;
	static String inputText;
	static char[] messageChars;

	static String buttonLabel;
	static int cursorOffset;
	static boolean canUndo;

	static boolean aiThinking;
	static int[] acCounts;

	static boolean scrolling;

	/**
	 * Each row is a flat run of x,y byte pairs. patternPos indexes the current pair in every row
	 * at once, so it is always even; acSelected[i] says whether row i still agrees with the moves
	 * so far.
	 */
	static byte[][] patterns;
	static boolean[] acSelected;
	static String hintText;
	static Move bestPoint;
	static boolean candidatesLeft;
	static boolean hintShown;
	static int patternPos;
	/**
	 * Flat (value, count) pairs written by countColors; countDistinct is how many pairs are in
	 * use. loadBuffer and loadSlot work the same way for countNextColors.
	 */
	static byte[] countBuf;
	static int countDistinct;
	static int dominantIdx;
	static int maxCount;
	static int secondCount;
	static int thirdCount;
	static int loadSlot;
	static byte[] loadBuffer;
	static int nextMax;
	static int nextSecond;
	static int nextThird;
	static int targetColor;
	static boolean busy2;
	static byte colorCode;
	static byte columnIndex;
	/**
	 * For each menu page, the code of each item; handleKey switches on this code, and clearPoint
	 * rewrites some codes to show the current settings. cellLocked holds a parallel lock flag for
	 * each item.
	 */
	static byte[][] bookData;
	static boolean[][] cellLocked;
	static boolean busy;
	static int stepCount;
	static int level;
	static int[] undoStack;
	static byte[] savedGame;
	static int[] moveHistory3;
	static short[] heightMap;

	/**
	 * Chooses bestMove for the side to move, then narrows the patterns to those that agree with
	 * it. A move that wins at once is taken if one exists, chosen at random among such moves;
	 * otherwise a one-column search with fullSearch off decides. The search and makeMove change
	 * shared statics, so lastMove, sideToMove and currentPly are saved first and restored after
	 * popFrame.
	 */
	private static final void buildCandidates() {
		byte[] winningMoves = new byte[100];
		// The default is bestCell; only the winning-move branch below replaces it directly.
		bestMove = bestCell;
		int lastMoveSnapshot = lastMove;
		int sideToMoveSnapshot = sideToMove;
		int currentPlySnapshot = currentPly;
		// The order matters: the list is generated, then pushed with addToFrame so moveAt(i) can
		// read it. popFrame further down must undo exactly this push.
		prepareMoves();
		int moveCount = moveListGen(activeColor(), 0);
		addToFrame(moveCount);

		// collect the moves that win at once
		int winCount = 0;
		for (int i = 0; i < moveCount; i++) {
			// Each move is played, tested and taken back before the next one is tried, so every
			// test starts from the same position.
			makeMove(moveAt(i));
			if (isWinning(moveAt(i))) {
				winningMoves[winCount++] = (byte) i;
			}
			undoMove(moveAt(i));
		}

		if (winCount != 0) {
			// The sign is dropped so the modulo gives a valid index. For example, pick -7 with
			// winCount 3 gives 7 % 3 = 1, the second winning move.
			int pick = random.nextInt();
			if (pick < 0)
				pick = -pick;
			bestMove = moveAt(winningMoves[pick % winCount]);
		} else {
			// fullSearch is set back to true right after the search, so this shallow mode lasts
			// only for this call.
			colCount = 1;
			fullSearch = false;
			searchRoot(-1000000L, 1000000L, colCount);
			fullSearch = true;
		}
		popFrame();
		currentPly = currentPlySnapshot;
		lastMove = lastMoveSnapshot;
		sideToMove = sideToMoveSnapshot;

		Move played = new Move();
		played.set(bestMove);
		int matches = 0;
		// A row whose current pair is its last one is dropped before it is compared. For example,
		// with length 6 and patternPos 4 the row is turned off here, whereas chooseMove would
		// still match it.
		for (int i = 0; i < patterns.length; i++) {
			if (patternPos >= patterns[i].length - 2)
				acSelected[i] = false;

			if (acSelected[i]) {
				if (played.x == patterns[i][patternPos]
						&& played.y == patterns[i][patternPos + 1]) {
					candidatesLeft = true;
					matches++;
				} else
					acSelected[i] = false;
			}
		}
		// candidatesLeft is cleared only when no active row matched; any match leaves it true.
		if (matches == 0)
			candidatesLeft = false;
		// The cursor moves to the next pair before tallying, so the counts describe the position
		// after bestMove.
		advancePosition();
		countColors();

		if (gameState != 0) {
			flushBuffer();
		}
	}

	/**
	 * Resource 1 holds the move sequences. Any exception while parsing is swallowed, and loading
	 * still goes on to table 2.
	 */
	private static void loadPatterns() {
		try {
			byte[] data = readResource(1, false);
			int pos = 0;
			// 16-bit little-endian pattern count, then for each pattern a
			// 16-bit length followed by that many coordinate pairs
			int count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

			patterns = new byte[count][];
			acSelected = new boolean[count];
			for (int j = 0; j < count; j++) {
				// Example: bytes 0x03 0x00 give len 3, so six bytes (three x,y pairs) are copied
				// and pos moves past them.
				int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

				patterns[j] = new byte[len * 2];
				System.arraycopy(data, pos, patterns[j], 0, len * 2);
				pos += len * 2;
			}
		} catch (Exception e) {
		}

		System.gc();
		// Garbage collection runs on both sides of this read so that the pattern data and table 2
		// are not both waiting to be freed at once.
		TableLoader.loadTable(2, readResource(2, false), null);
		System.gc();
	}

	/**
	 * When historyBase is nonzero, every row is switched off and candidatesLeft becomes false, so
	 * chooseMove returns null at once. When it is zero, every row is on from the first pair. Both
	 * branches clear the hint state, and dominantIdx -1 marks that no single row has been settled
	 * on yet.
	 */
	private final static void resetPatterns() {
		if (historyBase != 0) {
			candidatesLeft = false;
			bestPoint = null;
			patternPos = 0;
			hintText = "";
			for (int i = 0; i < acSelected.length; i++)
				acSelected[i] = false;
			dominantIdx = -1;
			hintShown = false;
		} else {
			candidatesLeft = true;
			bestPoint = null;
			patternPos = 0;
			hintText = "";
			for (int i = 0; i < acSelected.length; i++)
				acSelected[i] = true;
			dominantIdx = -1;
			hintShown = false;
			countColors();
		}
	}

	/**
	 * Steps the cursor one pair forward and drops any row with no bytes left at the new position.
	 * For example, a row of length 6 is dropped once patternPos reaches 6.
	 */
	private final static void advancePosition() {
		patternPos += 2;
		for (int i = 0; i < patterns.length; i++) {
			if (patternPos >= (patterns[i].length))
				acSelected[i] = false;
		}
	}

	/**
	 * Tallies the x byte at the cursor over the active rows, then finds the three largest distinct
	 * counts, with -1 for none. Equal counts share a rank: counts 3,3,2,1 give maxCount 3,
	 * secondCount 2 and thirdCount 1.
	 */
	private final static void countColors() {
		countDistinct = 0;
		maxCount = -1;
		secondCount = -1;
		thirdCount = -1;
		// countBuf holds (value, occurrences) pairs
		for (int i = 0; i < patterns.length; i++) {
			if (acSelected[i]) {
				byte key = patterns[i][patternPos];
				int j = 0;
				for (; j < countDistinct; j++)
					if (countBuf[j * 2] == key) {
						countBuf[j * 2 + 1]++;
						break;
					}
				if (j == countDistinct) {
					countBuf[j * 2] = key;
					countBuf[j * 2 + 1] = 1;
					countDistinct++;
				}
			}
		}

		for (int i = 0; i < countDistinct; i++) {
			byte cnt = countBuf[i * 2 + 1];

			if (maxCount < cnt)
				maxCount = cnt;
		}

		for (int i = 0; i < countDistinct; i++) {
			byte cnt = countBuf[i * 2 + 1];

			if (secondCount < cnt && cnt != maxCount)
				secondCount = cnt;
		}

		for (int i = 0; i < countDistinct; i++) {
			byte cnt = countBuf[i * 2 + 1];

			if (thirdCount < cnt && cnt != maxCount && cnt != secondCount)
				thirdCount = cnt;
		}
	}

	/**
	 * Like countColors, but it only looks at active rows whose x at the cursor equals targetColor,
	 * and it tallies their y bytes. The patternPos bound is checked before patterns[i][patternPos]
	 * is read.
	 */
	private final static void countNextColors() {
		loadSlot = 0;
		nextMax = -1;
		nextSecond = -1;
		nextThird = -1;

		for (int i = 0; i < patterns.length; i++) {
			if (acSelected[i]) {
				if (patternPos < (patterns[i].length)
						&& patterns[i][patternPos] == targetColor) {
					byte key = patterns[i][patternPos + 1];
					int j = 0;
					for (; j < loadSlot; j++)
						if (loadBuffer[j * 2] == key) {
							loadBuffer[j * 2 + 1]++;
							break;
						}
					if (j == loadSlot) {
						loadBuffer[j * 2] = key;
						loadBuffer[j * 2 + 1] = 1;
						loadSlot++;
					}
				}
			}
		}

		for (int i = 0; i < loadSlot; i++) {
			byte cnt = loadBuffer[i * 2 + 1];

			if (nextMax < cnt)
				nextMax = cnt;
		}

		for (int i = 0; i < loadSlot; i++) {
			byte cnt = loadBuffer[i * 2 + 1];

			if (nextSecond < cnt && cnt != nextMax)
				nextSecond = cnt;
		}

		for (int i = 0; i < loadSlot; i++) {
			byte cnt = loadBuffer[i * 2 + 1];

			if (nextThird < cnt && cnt != nextMax && cnt != nextSecond)
				nextThird = cnt;
		}
	}

	/**
	 * Returns null once candidatesLeft is false. If it is the player's turn (sideToMove2 ==
	 * blinkPhase) or autoPlay is 1, the rows are filtered by the given move and bestCell is
	 * returned when none match. Otherwise an active row is picked at random, and the legal move
	 * with its next pair is returned; that is null when no legal move fits. While gameOver2 is
	 * set, no row is dropped and the cursor does not move.
	 */
	private final static Move chooseMove(Move move) {
		if (!candidatesLeft)
			return null;
		bestPoint = null;
		if (sideToMove2 == blinkPhase || autoPlay == 1) {
			// follow the patterns that match the given move
			int finalIdx = -1, lastMatch = -1;
			Move played = new Move();
			played.set(move);
			int matches = 0;
			for (int i = 0; i < patterns.length; i++) {
				if (acSelected[i]) {
					if (played.x == patterns[i][patternPos]
							&& played.y == patterns[i][patternPos + 1]) {
						candidatesLeft = true;
						lastMatch = i;
						matches++;
						// finalIdx remembers a matching row that ends with this pair, so its text
						// can be shown when several rows still match.
						if (patternPos == (patterns[i].length - 2))
							finalIdx = i;
					} else {
						if (!gameOver2)
							acSelected[i] = false;
					}
				}
			}

			if (matches == 0) {
				if (!gameOver2)
					candidatesLeft = false;
				return bestCell;
			} else {
				if (!gameOver2)
					advancePosition();
				// A single match sets the hint from that row only once, because dominantIdx then
				// stops being -1. hintShown keeps any hint already shown from being replaced.
				if (matches == 1) {
					if (dominantIdx == -1) {
						if (!hintShown)
							hintText = lookupString(2, lastMatch);
						dominantIdx = lastMatch;
					}
				} else {
					if (finalIdx != -1) {
						if (!hintShown)
							hintText = lookupString(2, finalIdx);
					}
				}
			}
		} else {
			// pick one of the remaining patterns at random
			int finalIdx = -1;
			int active = 0;
			for (int i = 0; i < patterns.length; i++) {
				if (patternPos >= (patterns[i].length))
					acSelected[i] = false;

				if (acSelected[i]) {
					active++;
				}
			}

			if (active == 0) {
				if (!gameOver2)
					candidatesLeft = false;
				return bestCell;
			}

			// pick is a rank among the active rows, not a row index yet.
			int pick = Math.abs(random.nextInt()) % active;
			// turn the rank among the active patterns into a pattern index
			for (int i = 0; i < patterns.length; i++) {
				// Example: with acSelected {false,true,false,true} and pick 1, row 1 lowers pick
				// to 0 and row 3 then becomes the pick.
				if (acSelected[i]) {
					if (pick == 0) {
						pick = i;
						break;
					}
					pick--;
				}
			}

			// Keeps only the rows whose current pair equals the chosen row's pair, and counts
			// active down to those that remain.
			for (int i = 0; i < patterns.length; i++) {
				if (acSelected[i]) {
					if (patterns[pick][patternPos] == patterns[i][patternPos]
							&& patterns[pick][patternPos + 1] == patterns[i][patternPos + 1]) {
						if (patternPos == (patterns[i].length - 2)) {
							finalIdx = i;
						}
					} else {
						if (!gameOver2) {
							active--;
							acSelected[i] = false;
						}
					}
				}
			}

			// The pair has to be a legal move now. The generated list is pushed and then popped
			// again after the scan; when nothing fits, bestPoint stays null and the cursor stays
			// put.
			prepareMoves();
			int moveCount = moveListGen(activeColor(), 0);
			addToFrame(moveCount);
			for (int m = 0; m < moveCount; m++)
				if (patterns[pick][patternPos] == moveAt(m).x
						&& patterns[pick][patternPos + 1] == moveAt(m).y) {
					bestPoint = moveAt(m);
					break;
				}
			popFrame();

			if (bestPoint != null) {
				if (dominantIdx == -1) {
					if (active == 1) {
						if (!hintShown)
							hintText = lookupString(2, pick);
						dominantIdx = pick;
					} else {
						if (finalIdx != -1) {
							if (!hintShown)
								hintText = lookupString(2, finalIdx);
						}
					}
				}
				if (!gameOver2)
					advancePosition();
			}
		}

		return bestPoint;
	}

	/**
	 * Opens menu page `page` at its first item after clearing any pending text input. A page
	 * outside bookData returns after only those resets. Each page then sets its item locks from
	 * the current game state and rewrites its value items to the codes that handleKey cycles
	 * through.
	 */
	private final static void clearPoint(int page) {
		if (isLoading) {
			isLoading = false;
			inputText = "";
		}
		refreshFlags();

		scrolling = false;
		if (page < 0 || page > bookData.length - 1)
			return;

		colorCode = (byte) page;
		columnIndex = 0;
		{
			if (colorCode == 0) {
				if (busy) {
					// Items 5 and 6 of page 0 are locked while acCounts[0] and acCounts[3] are
					// zero, whatever the mode.
					cellLocked[colorCode][4] = (level > 10);
					cellLocked[colorCode][5] = (acCounts[0] == 0);
					cellLocked[colorCode][6] = (acCounts[3] == 0);
				} else {
					if (altMode) {
						cellLocked[colorCode][4] = true;
						cellLocked[colorCode][5] = (acCounts[0] == 0);
						cellLocked[colorCode][6] = (acCounts[3] == 0);
					} else {
						cellLocked[colorCode][4] = false;
						cellLocked[colorCode][5] = (acCounts[0] == 0);
						cellLocked[colorCode][6] = (acCounts[3] == 0);
					}
				}
			}

			if (colorCode == 2) {
				if (altMode) {
					cellLocked[colorCode][0] = false;
					cellLocked[colorCode][1] = true;
					cellLocked[colorCode][2] = (movePosition == 0);
					cellLocked[colorCode][3] = (movePosition == 0);
					// Items 2 and 3 lock at movePosition 0 and items 4 and 5 at moveTotal, so each
					// pair is usable only while there are moves on that side of the position.
					cellLocked[colorCode][4] = (movePosition == moveTotal);
					cellLocked[colorCode][5] = (movePosition == moveTotal);
					cellLocked[colorCode][6] = true;
					cellLocked[colorCode][7] = true;
					cellLocked[colorCode][8] = true;
				} else if (busy) {
					cellLocked[colorCode][0] = false;
					for (int i = 1; i < cellLocked[colorCode].length; i++)
						cellLocked[colorCode][i] = true;
				} else {
					cellLocked[colorCode][0] = false;
					cellLocked[colorCode][1] = hintOn || gameOver
							|| (sideToMove2 != blinkPhase);
					cellLocked[colorCode][2] = (movePosition == 0);
					cellLocked[colorCode][3] = (movePosition == 0);
					cellLocked[colorCode][4] = (movePosition == moveTotal);
					cellLocked[colorCode][5] = (movePosition == moveTotal);
					cellLocked[colorCode][6] = hintOn || gameOver
							|| (movePosition != moveTotal) || autoPlay == 1;
					cellLocked[colorCode][7] = hintOn || gameOver
							|| sideToMove2 == blinkPhase
							|| (movePosition != moveTotal);
					cellLocked[colorCode][8] = hintOn || gameOver
							|| sideToMove2 != blinkPhase || autoPlay == 1;
				}
			}

			if (colorCode == 3) {
				// Label codes hold the current settings: 22+optionOffset lies in the 22..24 cycle,
				// 25+rowShift in 25..35, and 36 or 37 stands for flagA. These ranges match the
				// cases in handleKey.
				bookData[3][1] = (byte) (22 + optionOffset);
				bookData[3][2] = (byte) (25 + rowShift);
				bookData[3][3] = (byte) (flagA ? 37 : 36);
			}

			if (colorCode == 4) {
				if (busy) {
					cellLocked[colorCode][1] = true;
					cellLocked[colorCode][2] = true;
					cellLocked[colorCode][3] = true;
					cellLocked[colorCode][4] = true;
				} else if (altMode) {
					cellLocked[colorCode][1] = false;
					cellLocked[colorCode][2] = true;
					cellLocked[colorCode][3] = true;
					cellLocked[colorCode][4] = false;
				} else {
					cellLocked[colorCode][1] = false;
					cellLocked[colorCode][2] = false;
					cellLocked[colorCode][3] = false;
					cellLocked[colorCode][4] = false;
				}

				// 43 or 44 for aiThinking, 45+colShift inside 45..47, and 48 or 49 for flagB.
				bookData[4][2] = (byte) (aiThinking ? 43 : 44);
				bookData[4][3] = (byte) (45 + colShift);
				bookData[4][4] = (byte) (flagB ? 48 : 49);
			}
			if (colorCode == 4) {
			}
			if (colorCode == 1) {
				cellLocked[colorCode][0] = true;
				if (autoPlay == 1) {
					cellLocked[colorCode][2] = true;
					cellLocked[colorCode][3] = true;
					cellLocked[colorCode][4] = true;
				} else {
					cellLocked[colorCode][2] = false;
					cellLocked[colorCode][3] = false;
					cellLocked[colorCode][4] = false;
				}
				// 59+autoPlay gives 59 or 60, matching the lock toggle in handleKey, and
				// 64+levelOffset selects a levelTable row in 64..72. clipIndex goes back to its
				// default each time the page opens.
				bookData[1][1] = (byte) (59 + autoPlay);
				bookData[1][2] = (byte) (blinkPhase == 0 ? 62 : 63);
				bookData[1][3] = (byte) (64 + levelOffset);
				clipIndex = clipDefault;
			}
			return;
		}
	}

	/**
	 * x is the key code: 6 or 3 lowers a value item, 8 or 4 raises it, and 5 confirms where a case
	 * checks for it. Action items ignore x, clear busy2 and usually choose the next screen through
	 * nextScreen.
	 */
	private final void handleKey(int x) {
		switch (bookData[colorCode][columnIndex]) {
		case 2:
			busy2 = false;
			altMode = false;
			// Before a new level starts, the buffers and the large per-game arrays are released
			// and collected, after waitForRender returns.
			releaseBuffers();
			waitForRender();
			undoStack = null;
			savedGame = null;
			moveHistory3 = null;
			heightMap = null;

			System.gc();

			startLevel(-1);
			level = 1;
			stepCount = 0;
			audioPosition = 0L;

			nextScreen = 24;
			break;
		case 10:
			if (!hintOn && !gameOver && sideToMove2 == blinkPhase) {
				busy2 = false;

				showHint();
			}
			break;
		case 17:
			if (sideToMove2 == blinkPhase) {
				timedRun = true;
				busy2 = false;
				inGame = true;
				menuCursor = 1;
				// Marks the start time for the timed run.
				audioPosition = System.currentTimeMillis();
				nextScreen = 23;
			}
			break;
		case 1:
			clearPoint(1);
			columnIndex = 1;
			break;
		case 3:
			busy2 = false;
			showOptions = true;
			nextScreen = 12;
			break;
		case 16:
			if (!hintOn && !gameOver && !gameOver2 && sideToMove2 != blinkPhase
					&& movePosition == moveTotal) {
				forcedWin = true;
				busy2 = false;

				nextScreen = 6;
			}
			break;
		case 15:
			if (!hintOn && movePosition == moveTotal) {
				waitForRender();
				restartGame();

				busy2 = false;

				nextScreen = 6;
			}
			break;
		case 8:
			waitForRender();
			busy2 = false;

			nextScreen = 42;
			dirtyFlags = -1;
			break;
		case 5:
			busy2 = false;

			// At ten or more entries in the count for this mode, the startGame path is taken.
			// Otherwise a default name is made ready for editing.
			if (acCounts[busy ? 2 : 1] >= 10) {
				canUndo = true;
				buttonLabel = "";
				messageChars[0] = 0;
				cursorOffset = 0;

				startGame(110, 32, 5000, 16);
			} else {
				canUndo = false;

				// first free default name: prefix followed by a number
				String prefix = lookupString(1, (busy ? 106 : 107));
				// Tries prefix1, prefix2, and so on; findRecord below 0 means the name is free.
				// For example, if prefix1 and prefix2 exist, prefix3 is chosen. The name is then
				// copied into messageChars with a 0 end marker.
				for (int i = 1; true; i++) {

					buttonLabel = prefix + i;
					if (findRecord(buttonLabel) < 0)

						break;
				}
				cursorOffset = buttonLabel.length();
				for (int i = 0; i < cursorOffset; i++)
					messageChars[i] = buttonLabel.charAt(i);
				messageChars[cursorOffset] = 0;
				nextScreen = 16;
			}
			break;

		case 4:
			busy2 = false;

			nextScreen = 12;
			break;
		case 6:

			busy2 = false;

			nextScreen = 19;
			break;
		case 11:
			busy2 = false;
			inGame = true;
			waitForRender();
			beginGame();

			break;
		case 12:
			busy2 = false;
			inGame = true;
			waitForRender();
			resumeGame();

			break;
		case 13:
			busy2 = false;
			inGame = true;
			waitForRender();
			beginReplay();

			break;
		case 14:
			busy2 = false;
			inGame = true;
			waitForRender();
			beginPuzzle();

			if (gameState != 0) {
				flushBuffer();
			}
			break;

		case 22:

		case 23:

		case 24:
			if (x == 6 || x == 3) {
				// Cycles through 22..24 with wrap-around: lowering 22 gives 21, which becomes 24.
				// setPending records which item changed.
				bookData[colorCode][columnIndex]--;

				if (bookData[colorCode][columnIndex] < 22)
					bookData[colorCode][columnIndex] = 24;
				setPending(3, colorCode,
						columnIndex);
			} else if (x == 8 || x == 4) {
				bookData[colorCode][columnIndex]++;

				if (bookData[colorCode][columnIndex] > 24)
					bookData[colorCode][columnIndex] = 22;
				setPending(3, colorCode,
						columnIndex);

			}

			break;
		case 39:
			if (x == 5) {
				busy2 = false;
				nextScreen = 11;
			}
			break;
		case 36:
		case 37:
			// 73 minus the code swaps the two values: 36 gives 37 and 37 gives 36.
			bookData[colorCode][columnIndex] = (byte) (37 + 36
					- bookData[colorCode][columnIndex]);
			setPending(2, colorCode,
					columnIndex);
			break;

		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			if (x == 6 || x == 3) {
				// v is the offset from 25, kept in 0..10. Lowering 25 gives -1, which wraps to 10
				// (code 35); raising 35 gives 11, which wraps to 0.
				int v = (bookData[colorCode][columnIndex] - 25 - 1);
				if (v < 0)
					v = 10;

				bookData[colorCode][columnIndex] = (byte) (25 + v);

				setPending(4, colorCode,
						columnIndex);
			} else if (x == 8 || x == 4) {
				int v = (bookData[colorCode][columnIndex] - 25 + 1);
				if (v >= 11)
					v = 0;

				bookData[colorCode][columnIndex] = (byte) (25 + v);
				setPending(4, colorCode,
						columnIndex);
			}
			break;
		case 52:
			busy2 = false;
			screenSub = 0;
			recordLevel = 5;
			viewMode = 2;
			nextScreen = 38;
			break;
		case 53:
			busy2 = false;
			screenSub = 0;
			recordLevel = 5;
			viewMode = 3;
			nextScreen = 39;
			break;
		case 51:
			busy2 = false;
			screenSub = 0;
			recordLevel = 4;
			viewMode = 1;
			nextScreen = 37;
			break;
		case 59:
			// Toggles between 59 and 60 and locks or unlocks items 2..4 to match, as clearPoint
			// does for autoPlay.
			bookData[colorCode][columnIndex] = (byte) (59 + 1);
			cellLocked[colorCode][2] = true;
			cellLocked[colorCode][3] = true;
			cellLocked[colorCode][4] = true;

			break;

		case 60:
			bookData[colorCode][columnIndex] = (byte) (59);
			cellLocked[colorCode][2] = false;
			cellLocked[colorCode][3] = false;
			cellLocked[colorCode][4] = false;

			break;
		case 43:
		case 44:
			// Any of the four step keys flips between 43 and 44. Key 5 applies the settings and
			// then either flushes or goes to screen 6.
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				bookData[colorCode][columnIndex] = (byte) ((bookData[colorCode][columnIndex] == 44) ? 43
						: 44);
				setPending(5, colorCode,
						columnIndex);
			}
			if (x == 5) {

				refreshFlags();

				busy2 = false;

				if (gameState != 0) {
					flushBuffer();

				} else

				{
					nextScreen = 6;
				}
			}
			break;
		case 45:
		case 46:
		case 47:
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				bookData[colorCode][columnIndex] = (byte) ((x == 6 || x == 3)
						? (bookData[colorCode][columnIndex] - 1)
						: (bookData[colorCode][columnIndex] + 1));
				// Both bounds are checked after the step, so the value wraps within 45..47 in
				// either direction.
				if (bookData[colorCode][columnIndex] > 47)
					bookData[colorCode][columnIndex] = 45;
				if (bookData[colorCode][columnIndex] < 45)
					bookData[colorCode][columnIndex] = 47;

				setPending(1, colorCode,
						columnIndex);
			}
			if (x == 5) {

				refreshFlags();

				busy2 = false;

				if (gameState != 0) {

					flushBuffer();

				} else

				{
					nextScreen = 6;
				}
			}

			break;
		case 48:
		case 49:
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				bookData[colorCode][columnIndex] = (byte) ((bookData[colorCode][columnIndex] == 49) ? 48
						: 49);

				setPending(6, colorCode,
						columnIndex);

			}
			if (x == 5) {

				refreshFlags();

				busy2 = false;

				if (gameState != 0) {

					flushBuffer();

				} else

				{
					nextScreen = 6;
				}
			}

			break;

		case 62:
			bookData[colorCode][columnIndex] = (byte) (62 + 1);
			break;

		case 63:
			bookData[colorCode][columnIndex] = (byte) (62);
			break;
		case 58:
			if (x == 6 || x == 3) {
				// The row starts at 9*(level code-64), for example 18 for code 66. Stepping down
				// from 1 wraps to 8 and then moves back past zero entries; stepping up wraps to 1
				// once the current entry is -1.
				if (clipIndex == 1) {
					clipIndex = (8);
					while (levelTable[9 * (bookData[colorCode][3] - 64)
							+ clipIndex] == 0)
						clipIndex--;
				} else
					clipIndex--;

			} else if (x == 8 || x == 4) {
				if (levelTable[9 * (bookData[colorCode][3] - 64) + clipIndex] == -1) {
					clipIndex = 1;
				} else
					clipIndex++;

			}
			break;
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				bookData[colorCode][columnIndex] = (byte) ((x == 6 || x == 3)
						? (bookData[colorCode][columnIndex] - 1)
						: (bookData[colorCode][columnIndex] + 1));
				if (bookData[colorCode][columnIndex] > 72)
					bookData[colorCode][columnIndex] = 64;
				if (bookData[colorCode][columnIndex] < 64)
					bookData[colorCode][columnIndex] = 72;
				// A new level code wraps within 64..72, and clipIndex is reset from entry 0 of
				// that level's row, which is read through item 3 of the page.
				clipIndex = levelTable[9 * (bookData[colorCode][3] - 64)];
			}

			break;

		default:

		}
	}
}

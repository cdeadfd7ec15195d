/*
 * Runs a board game with move history, puzzles and an options menu on a MIDP GameCanvas, keeping
 * nearly all game, menu and timing state in static fields that every method reads and writes. Key
 * events arrive through keyPressed, which either stores the key for later or passes it to
 * handleKeyCode. From there a key goes to a selection list, to the options menu through
 * handleNumericKey and dispatchAction, or to performAction. Every played move passes through
 * commitMove, which applies it, records its text, history and captures, and then either scores a
 * puzzle attempt or hands the turn to the other side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {
	private static String appVersion = "x.x.x";
	private static String versionProperty = "MIDlet-Version";
	static int recordIndex;
	static BitmapFont headerFont;
	static BitmapFont textFont;
	static BitmapFont[] symbolFonts;
	static boolean paused = false;
	static boolean immediateKeys = false;
	static boolean soundOn = true;
	static boolean reviewMode = false;
	static boolean wrapSelection = false;
	static boolean needsRepaint = true;
	static int screen = 0;
	static boolean vibrationOn = true;
	static int skillLevel = 3;
	static int gameMode = 1;
	static int pageIndex = 1;
	static int outcome = 0;
	static int countdown = 10;
	/**
	 * These three are computed once from levelCount when the class is initialised, so they do not
	 * follow later changes to it.
	 */
	static int thirdLastLevel = Game.levelCount - 3;
	static int secondLastLevel = Game.levelCount - 2;
	static int lastLevel = Game.levelCount - 1;
	static short[] scoreTable = new short[81];
	static int pendingGameMode = 1;
	static int colorIndex = 0;
	static int currentIndex = 0;
	/**
	 * Adjacent indices carry the same magnitude with opposite sign, for example 3 is 310 and 4 is
	 * -310, while indices 0, 5, 6 and 13 are worth nothing.
	 */
	static short[] pieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
	static long frameDelay = 150L;
	/**
	 * Indexed by the captured code minus one, so codes 1 to 12 map to slots 0 to 11; commitMove
	 * never counts codes 0 and 13.
	 */
	static int[] captureCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
	static boolean hintShown;
	/**
	 * Unsigned counterpart of pieceValues, except that indices 9 and 10 hold 955 instead of 900.
	 */
	static int[] materialValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
	static byte[] optionBytes = new byte[144];
	static int tick = 0;
	static int[] moveList = new int[512];
	static int moveCount = 0;
	static Move[] searchLine = new Move[15];
	static Move[] bestLine = new Move[15];
	static int cursorX;
	static int cursorY;
	static int pieceIndex;
	static int castlingRights;
	static int historyMark;
	static int gameState;
	static int selection;
	static Move lastMove;
	static Move previousMove;
	static String moveText;
	static String lastMoveText;
	static String expectedMove;
	static String whiteMoveText;
	static String blackMoveText;
	static int[] moveHistory;
	static int[] timeHistory;
	static int currentPly;
	static int lastPly;
	static int historyBase;
	static int[] evalHistory;
	static byte[] stateHistory;
	static byte[] savedGame;
	static byte sideToMove;
	static byte blinkPhase;
	static long playerTime;
	static long opponentTime;
	static long playerTimeMark;
	static long opponentTimeMark;
	static byte autoPlay;
	static long savedTime;
	static long lastTimeStamp;
	static Graphics graphics;
	static int dirtyFlags;
	static boolean inGame;
	static int flagMaskA;
	static int flagMaskB;
	static boolean busy3;
	static boolean introDone;
	static int idleLimit;
	private static long idleStart;
	private static boolean idleDone;
	static boolean hasSelection;
	static int itemCount;
	static int selectedItem;
	static boolean itemActive;
	static int streak;
	static boolean busy2;
	static byte colorCode;
	static byte columnIndex;
	static byte[][] bookData;
	static boolean[][] disabledOptions;
	static boolean busy;
	static int puzzleScore;
	static int totalScore;
	static int hintsUsed;
	static int level;

	// Draws a checkbox symbol followed by its label; unchecked entries are shifted right.
	private static void drawPanel(int y, int x, int flag, String text, int textX, int textY) {
		// The text palette is reset on every call, because an earlier call may have left it at 5.
		textFont.setPalette(4);
		// A bit set in flagMaskB keeps the symbol at x with the default palettes; otherwise the
		// symbol moves 9 pixels right and is recoloured when the same bit is set in flagMaskA.
		if ((flagMaskB & flag) == 0) {
			x += 9;
			if ((flagMaskA & flag) != 0) {
				symbolFonts[2].setPalette(1);
				textFont.setPalette(5);
			}
		}
		symbolFonts[2].drawChar(graphics, x, y, 191, 0);
		// Only the symbol font is put back to palette 0, so later symbol drawing is not tinted.
		symbolFonts[2].setPalette(0);
		textFont.drawString(graphics, text, textX, textY, 0);
	}

	// Drops the oldest 20 plies from the move history buffers.
	private void trimHistory() {
		dropOldestMoves(20);
		// The time marks are taken before the arrays shift, so they reflect the clocks at the
		// moment of trimming.
		opponentTimeMark = opponentTime;
		playerTimeMark = playerTime;
		// The source range is 20 to 1019, so every history array needs at least 1020 entries; for
		// example lastPly 1000 becomes 980 after the shift.
		System.arraycopy(moveHistory, 20, moveHistory, 0, 1000);
		System.arraycopy(timeHistory, 20, timeHistory, 0, 1000);
		System.arraycopy(evalHistory, 20, evalHistory, 0, 1000);
		System.arraycopy(stateHistory, 20, stateHistory, 0, 1000);
		// historyBase adds up how many plies have been dropped in total.
		historyBase += 20;
		lastPly -= 20;
		currentPly -= 20;
		historyMark -= 20;
	}

	private void commitMove() {
		// waitForRender must finish before makeMove changes the position that a frame may still be
		// drawing.
		waitForRender();
		makeMove(lastMove);
		updateStatus(!busy && !reviewMode);
		if (lastMove.captured != 13 && lastMove.captured != 0) {
			captureCounts[lastMove.captured - 1]++;
			playSound(4);
		} else {
			playSound(2);
		}
		lastMoveText = new StringBuffer().append("").append(moveText).toString();
		if (!busy) {
			lastMoveText = new StringBuffer().append("").append(annotateMove(lastMoveText, lastMove)).toString();
		}
		previousMove = lastMove;
		if (sideToMove == 0) {
			whiteMoveText = lastMoveText;
		} else {
			blackMoveText = lastMoveText;
		}
		// Written at the index before the increment, while stateHistory below is written at the
		// index after it, so stateHistory[n] holds castlingRights after ply n-1.
		moveHistory[currentPly] = encodeMove(lastMove);
		// If the move is played from an earlier ply, the clock restarts from the time stored for
		// the previous ply, and setting lastPly to currentPly below discards the later plies.
		if (currentPly != lastPly) {
			if (currentPly > 0) {
				lastTimeStamp = timeHistory[currentPly - 1];
			} else if (!busy) {
				lastTimeStamp = 0L;
			}
			savedTime = lastTimeStamp;
		}
		storePosition();
		currentPly++;
		stateHistory[currentPly] = (byte) castlingRights;
		lastPly = currentPly;
		moveText = "";
		if (busy) {
			// Puzzle mode: compare the played move with the expected solution
			if (lastMoveText.compareTo(expectedMove) == 0) {
				playSound(9);
				// Example: playerTime 25000 with one hint gives 1000 - 250 - 300 = 450; any result
				// below 100 is raised to 100.
				puzzleScore = 1000 - (int) (playerTime / 100L) - hintsUsed * 300;
				if (puzzleScore < 100) {
					puzzleScore = 100;
				}
				totalScore += puzzleScore;
				dirtyFlags = -1;
				screen = 26;
			} else {
				playSound(10);
				restorePuzzle();
				streak = 0;
				dirtyFlags = -1;
				screen = 28;
			}
			// A puzzle attempt returns here, so it never trims history, switches sides or checks
			// for game over.
			return;
		}
		// Trimming at 1000 plies keeps the next write inside the arrays that trimHistory shifts.
		if (lastPly >= 1000) {
			trimHistory();
		}
		if (autoPlay == 1) {
			runAutoPlay();
		}
		// When gameState is nonzero the reply and the game-over check are skipped; only the side
		// and the activity time are updated.
		if (gameState != 0) {
			flushBuffer();
			refreshPlayers();
			sideToMove = (byte) ((sideToMove + 1) % 2);
			markActive();
			return;
		}
		prepareReply(previousMove);
		refreshPlayers();
		sideToMove = (byte) ((sideToMove + 1) % 2);
		markActive();
		if (isGameOver()) {
			playSound(5);
			showNotice(44, 112, 1000, 6);
		} else {
			screen = 6;
		}
		afterMove();
	}

	private void selectPrevious() {
		if (selectedItem > 0) {
			selectedItem--;
		} else if (wrapSelection) {
			selectedItem = itemCount - 1;
		}
	}

	private void selectNext() {
		if (selectedItem < itemCount - 1) {
			selectedItem++;
		} else if (wrapSelection) {
			selectedItem = 0;
		}
	}

	private void advanceColor(int flag) {
		// Its screen choices are the exact reverse of retreatColor's: here 0 opens 5, 5 opens 4, 4
		// opens 3, 3 opens 2 and 2 opens 0. Page 1 always goes to navigate.
		switch (colorCode) {
			case 0:
				showScreen(5);
				break;
			case 1:
				navigate(flag);
				break;
			case 2:
				showScreen(0);
				break;
			case 3:
				if (columnIndex == 0) {
					refresh(true);
					showScreen(2);
					break;
				}
				navigate(flag);
				break;
			case 4:
				if (columnIndex != 2 && columnIndex != 3 && columnIndex != 4) {
					showScreen(3);
					break;
				}
				navigate(flag);
				break;
			case 5:
				showScreen(4);
				break;
			default:
				break;
		}
	}

	private void retreatColor(int flag) {
		// Reverse of advanceColor: 0 opens 2, 2 opens 3, 3 opens 4, 4 opens 5 and 5 opens 0. Page
		// 3 at column 0 and page 4 outside columns 2 to 4 change screen; other cases navigate.
		switch (colorCode) {
			case 0:
				showScreen(2);
				break;
			case 1:
				navigate(flag);
				break;
			case 2:
				showScreen(3);
				break;
			case 3:
				if (columnIndex == 0) {
					refresh(true);
					showScreen(4);
					break;
				}
				navigate(flag);
				break;
			case 4:
				if (columnIndex != 2 && columnIndex != 3 && columnIndex != 4) {
					showScreen(5);
					break;
				}
				navigate(flag);
				break;
			case 5:
				showScreen(0);
				break;
			default:
				break;
		}
	}

	// Moves to the previous option in the current row, skipping disabled ones.
	private void prevColumn() {
		applyPending();
		// At least one option in the row must be enabled, or this loop never ends.
		do {
			columnIndex--;
			if (columnIndex < 0) {
				columnIndex = (byte) (bookData[colorCode].length - 1);
			}
		} while (disabledOptions[colorCode][columnIndex]);
		// Landing on column 0 always clears itemActive, the same as in nextColumn.
		if (columnIndex == 0) {
			itemActive = false;
		}
	}

	// Moves to the next option in the current row, skipping disabled ones.
	private void nextColumn() {
		applyPending();
		do {
			columnIndex++;
			if (columnIndex >= bookData[colorCode].length) {
				columnIndex = 0;
			}
		} while (disabledOptions[colorCode][columnIndex]);
		if (columnIndex == 0) {
			itemActive = false;
		}
	}

	protected final void keyRepeated(int key) {
		// Routes held keys through keyPressed, so each repeat counts as activity and is handled
		// like a fresh press.
		keyPressed(key);
	}

	protected final void keyReleased(int arg0) {
	}

	private static boolean idleTimedOut() {
		// Short-circuit latch: once 10 seconds have passed since idleStart, the clock is not read
		// again until markActive clears idleDone.
		return idleDone || (idleDone = System.currentTimeMillis() - idleStart > 10000L);
	}

	private void markActive() {
		idleStart = System.currentTimeMillis();
		idleDone = false;
	}

	protected final void keyPressed(int key) {
		markActive();
		if (immediateKeys) {
			handleKeyCode(key);
		} else {
			// While immediateKeys is false the key is only stored in idleLimit and flagged through
			// introDone; it is not handled.
			idleLimit = key;
			introDone = true;
		}
	}

	// Maps a key code to a game action.
	protected final void handleKeyCode(int k) {
		// busy3 stays true for the whole dispatch and is cleared on every return path.
		busy3 = true;
		if (k < 0) {
			k = -k;
		}
		// While a selection list is open, every key except 5 and 6 goes to it, so those two can
		// still confirm.
		if (hasSelection && k != 6 && k != -6 && k != 5 && k != -5) {
			handleSelectionKey(k);
			busy3 = false;
			return;
		}
		if (busy2) {
			handleNumericKey(k);
			busy3 = false;
			return;
		}
		// Keys without a mapping leave tmp at 0, and it is still passed to performAction.
		int tmp = 0;
		switch (k) {
			case -7:
			case 7:
				tmp = 18;
				break;
			case -6:
			case 6:
				if (screen != 7) {
					tmp = 5;
					break;
				}
				tmp = 16;
				break;
			case -5:
			case 5:
				tmp = 5;
				break;
			case -4:
			case 4:
				if (reviewMode) {
					tmp = 8;
					break;
				}
				tmp = 4;
				break;
			case -3:
			case 3:
				if (reviewMode) {
					tmp = 6;
					break;
				}
				tmp = 3;
				break;
			case -2:
			case 2:
				tmp = 2;
				break;
			case -1:
			case 1:
				tmp = 1;
				break;
			// Codes 48 to 57 match the MIDP KEY_NUM0 to KEY_NUM9 constants. In review mode and
			// while busy is set, several of them map to different actions.
			case 48:
				if (reviewMode) {
					tmp = 10;
					break;
				}
				if (!busy) {
					tmp = 13;
				}
				break;
			case 49:
				tmp = 6;
				break;
			case 50:
				tmp = 1;
				break;
			case 51:
				if (screen == 35) {
					tmp = 5;
					break;
				}
				tmp = 8;
				break;
			case 52:
				if (screen != 37 && screen != 38 && screen != 39) {
					tmp = 3;
				}
				break;
			case 53:
				tmp = 5;
				break;
			case 54:
				if (screen != 37 && screen != 38 && screen != 39) {
					tmp = 4;
				}
				break;
			case 55:
				if (reviewMode) {
					tmp = 7;
					break;
				}
				if (busy) {
					tmp = 14;
					break;
				}
				tmp = 11;
				break;
			case 56:
				tmp = 2;
				break;
			case 57:
				if (reviewMode) {
					tmp = 9;
					break;
				}
				if (busy) {
					tmp = 15;
					break;
				}
				tmp = 12;
				break;
			default:
				break;
		}
		performAction(tmp);
		busy3 = false;
	}

	// Maps a key code to an options-menu action; other keys are ignored.
	protected final void handleNumericKey(int k) {
		int code = 0;
		int tmp;
		switch (k) {
			case -7:
			case 7:
				tmp = 17;
				break;
			case -6:
			case 6:
				tmp = 5;
				break;
			case -5:
			case 5:
				tmp = 5;
				break;
			case -4:
			case 4:
				tmp = 4;
				break;
			case -3:
			case 3:
				tmp = 3;
				break;
			case -2:
			case 2:
				tmp = 2;
				break;
			case -1:
			case 1:
				tmp = 1;
				break;
			case 50:
				tmp = 1;
				break;
			case 52:
				tmp = 3;
				break;
			case 53:
				tmp = 5;
				break;
			case 54:
				tmp = 4;
				break;
			case 56:
				tmp = 2;
				break;
			// Unmapped keys return before needsRepaint is set, so they do not redraw the menu.
			default:
				return;
		}
		dispatchAction(tmp);
		needsRepaint = true;
	}

	private void dispatchAction(int flag) {
		switch (flag) {
			case 1:
				prevColumn();
				return;
			case 2:
				nextColumn();
				return;
			case 3:
				advanceColor(flag);
				return;
			case 4:
				retreatColor(flag);
				return;
			case 5:
				if (colorCode == 1) {
					// Start a new game with the chosen options
					autoPlay = bookData[1][1] == '<' ? (byte) 1 : (byte) 0;
					blinkPhase = bookData[1][2] == '>' ? (byte) 0 : (byte) 1;
					skillLevel = bookData[1][3] - 64;
					gameMode = pendingGameMode;
					busy = false;
					reviewMode = false;
					// Buffers are released and rendering is awaited before the saved game is
					// loaded, so drawing never sees a half-built position.
					releaseBuffers();
					waitForRender();
					refreshPlayers();
					screen = 6;
					loadDifficulty();
					showScreen(1);
					loadState(savedGame);
					// A full refresh runs only when applyPending reports nothing applied.
					if (!applyPending()) {
						refresh(true);
					}
					busy2 = false;
					inGame = true;
					return;
				}
				if (colorCode != 3 && columnIndex != 0) {
					navigate(flag);
				} else {
					finishTurn();
				}
				return;
			case 17:
				// Cancelling drops pending changes first; from page 1 it returns to screen 0, and
				// from other pages it leaves the menu.
				clearPending();
				if (colorCode == 1) {
					showScreen(0);
				} else {
					finishTurn();
				}
				return;
			default:
				return;
		}
	}

	private static void finishTurn() {
		applyPending();
		busy2 = false;
		// A puzzle past level 10 goes to screen 30 with dirtyFlags -1, which sets every flag and
		// forces a full redraw.
		if (busy && level > 10) {
			dirtyFlags = -1;
			screen = 30;
		} else if (gameState != 0) {
			flushBuffer();
		} else {
			screen = 6;
		}
	}

}

/*
 * Drives the game screen one frame at a time. runFrame first handles a deferred state change and a
 * timed replay step, then redraws the board and handles a pending key. It then switches on the
 * static state field to draw that screen, or to move to another state. Every screen shares the
 * static fields below. redrawFlags works as a bitmask of repaint requests, lastPaintTime is a
 * timer base where zero means not started, and several cases set state and fall through so that a
 * setup step and its drawing happen in the same frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas; runFrame steps through the screen states and draws each one.
class ChessCanvas extends GameCanvas implements Runnable {
	/**
	 * Static reference to a canvas; all the state below is static too, so the frame logic works on
	 * class-wide fields rather than per-instance ones.
	 */
	static ChessCanvas instance;
	private static String versionKey = "MIDlet-Version";
	private static String copyrightText = "\u25ce 2004 Example Games.\nAll Rights Reserved.\nExample Games\nand the Example Games logo\nare trademarks of Example Games\nin the US\nand/or other countries.\nBoardwise is a registered\ntrademark of Sample Studio\nin the US\nand/or other countries.";
	private static String setupName = "CMSetup";
	static int setupRecordId;
	static SpriteFont pieceSprite;
	static SpriteFont textFont;
	static SpriteFont headerFont;
	static SpriteFont[] frames;
	static boolean timerArmed = false;
	static boolean updating = false;
	static boolean pendingDraw = true;
	static boolean outlineOn = false;
	static boolean recordsReady = false;
	static boolean engineMovePending = false;
	static boolean animating = false;
	static boolean menuOpen = false;
	static boolean needsRedraw = true;
	/**
	 * Current screen number, read by the switch in runFrame; cases change it to move between
	 * screens.
	 */
	static int state = 0;
	/**
	 * State that the timed message screen (state 9) goes back to once idleTimeout has passed.
	 */
	static int returnState = 0;
	static int controlOffset = 0;
	static int counter = 0;
	static int levelSetting = 3;
	static int lengthUnit = 1;
	static int recordIndex = 1;
	static int soundVolume = 10;
	static int optionValue = 1;
	static int clipMode = 0;
	static int colorMode = 0;
	/**
	 * Twelve counters indexed by a captured piece code minus one, raised in state 8 and drawn in
	 * state 11; codes 1 to 12 map onto the twelve slots.
	 */
	static int[] captureCounts = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
	static boolean skipFlag;
	static int[] captureValues = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };
	static byte[] board = new byte[144];
	static byte[] boardCopy = new byte[144];
	static int[] moveBuffer = new int[512];
	static Move[] bestLine = new Move[15];
	static Move[] searchLine = new Move[15];
	static int fiftyMoveCount;
	static int historyCount;
	static int endReason;
	static int selectedIndex;
	static Move emptyMove;
	static Move playerMove;
	static Move engineMove;
	static Move lastPlayedMove;
	static String moveText2;
	static String solutionText;
	static String moveTextWhite;
	static String blackMoveText;
	static int[] historyMoves;
	static int historyIndex;
	static int historyLength;
	static byte[] halfMoveHistory;
	static byte activeSide;
	static byte lastSide;
	static long frameClock;
	static long cursorAnimTick;
	static long clockNow;
	static long lastFrameTime;
	static int stepCount;
	static int savedIndex;
	static int savedHistoryTop;
	static boolean hintActive;
	static byte moveMode;
	static boolean soundEnabled;
	static boolean prevSoundFlag;
	static boolean firstRun;
	public static MainMenuScreen dialogBox;
	public static boolean hasSave;
	static long lastPaintTime;
	static Graphics graphics;
	static int frameTick;
	static int redrawFlags;
	static boolean boardRedrawPending;
	static boolean boardDrawn;
	static int pendingScreen;
	static int lastKey;
	static boolean busy;
	static boolean keyPending;
	static int pendingKey;
	static String inputText;
	static int inputLength;
	static boolean inputMode;
	static boolean saveListFull;
	static boolean finishRequested;
	static int[] saveCounts;
	static int[] saveRecordIds;
	static int menuLevel;
	static int gameCount;
	static int cursorRow;
	static int filterMode;
	static int[] gameOrder;
	static int cursorBlink;
	static String currentLevelName;
	static int dialogFocus;
	static boolean menuActive;
	static boolean puzzleMode;
	static byte difficulty;
	static int puzzleScore;
	static int totalScore;
	static int highScore;
	static int puzzleNumber;
	static int boardIndex2;
	static int levelCount;
	/**
	 * Per-entry byte arrays indexed by boardIndex2 and shown as info lines in state 32.
	 */
	static byte[][] leftValues;
	static byte[][] levelSetups;
	static byte[][] levelScripts;
	static byte[] dialogText;
	static byte[] hintText;
	static byte[] bookText;
	static byte[] iconD;
	static int dialogIndex;
	static byte[] adviceText;
	static int adviceCount;
	static byte[][] adviceTexts;
	static short[] adviceIds;
	static boolean autoPlay;
	static long blinkTime;
	static String introText;
	static int inputMask;
	/**
	 * Milliseconds that state 9 keeps its message on screen before returning to returnState.
	 */
	static long idleTimeout;
	/**
	 * Extra wait in state 9, applied only while redraw bit 0x40 is requested and allowed by
	 * inputMask; zero disables it.
	 */
	static long holdTime;

	/**
	 * Runs one frame; all shared data moves through the static fields, and every case ends in
	 * break, so control always reaches the final reset of the updating guard.
	 */
	private final void runFrame() {
		// guards against re-entering while a frame is still being processed
		if (updating)
			return;
		// Stays set while the frame runs, so a second call made during processing returns at once
		// instead of running the state logic twice.
		updating = true;
		// A state change requested earlier through keyPending and pendingKey is applied here, at
		// the start of a frame, before anything is drawn.
		if (keyPending) {
			keyPending = false;
			startState(pendingKey);
		}
		// Timed replay runs only in the game state (7), with no hint mode and nothing busy, and
		// advances at most one step per second.
		if (animating && autoPlay && !menuActive && !busy && state == 7) {
			long now = System.currentTimeMillis();
			if (now - blinkTime > 1000L) {
				blinkTime = now;
				// When historyIndex has caught up with historyLength there is nothing left to
				// replay, so blinking stops and a status message is shown instead of another step.
				if (historyIndex == historyLength) {
					autoPlay = false;
					setStatus(104, 48, 2000, 6);
				} else {
					boardRedrawPending = true;
					stepReplay();
				}
			}
		}
		// Records whether the board was repainted this frame, so state 6 can skip a second redraw.
		boardDrawn = boardRedrawPending;
		if (boardRedrawPending) {
			redrawBoard();
			boardRedrawPending = false;
		}
		// pendingScreen holds one pending key code, with -1 meaning none; it is copied to lastKey for
		// the cases below and then cleared so that each key is handled only once.
		lastKey = pendingScreen;
		if (pendingScreen >= 0) {
			handleKey(pendingScreen);
			pendingScreen = -1;
		}
		switch (state) {
		case 1: // '\001'
			drawSplash();
			break;

		case 2: // '\002'
			// Clears the whole 176 by 205 area to black, then centres the text on 88, 102 with
			// anchor 3.
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 176, 205);
			textFont.setFrame(5);
			textFont.drawMultilineText(graphics, copyrightText, 88, 102, 3);
			break;
		case 4: // '\004'
			// The eight background frames and the bar outline are drawn only on a redraw request
			// or on the first tick; later frames only widen the fill.
			if (redrawFlags != 0 || frameTick == 1) {
				if (frames != null && frames[0] != null)
					for (int i = 0; i < 8; i++) {
						frames[0].drawFrame(graphics, i, 0, i * 26 - 2, 0);
					}
				graphics.setColor(30668);
				graphics.drawRect(20, 175, 135, 13);
				graphics.setColor(119);
				graphics.fillRect(22, 177, 132, 10);
				redrawFlags = 0;
			}
			if (frameTick > 0 && frameTick <= 38) {
				graphics.setColor(16742144);
				// Fill width grows in proportion to frameTick out of 38; for example frameTick 19
				// gives 132 * 19 / 38 = 66 pixels, which is half the bar.
				graphics.fillRect(22, 177, (132 * frameTick) / 38, 10);
			}
			break;

		case 5: // '\005'
			if (redrawFlags != 0) {
				if (frames != null && frames[0] != null)
					for (int j = 0; j < 8; j++) {
						frames[0].drawFrame(graphics, j, 0, j * 26 - 2, 0);
					}
				redrawFlags = 0;
			}
			// Switches the prompt between frames 8 and 9 every five counts of frameClock: counts 0
			// to 4 use frame 8, counts 5 to 9 use frame 9.
			textFont.setFrame((frameClock / 5L % 2L == 0L) ? 8 : 9);
			textFont.drawText(graphics, lookupText(1, 138), 88, 180, 1);
			break;

		case 9: // '\t'
			if (redrawFlags != 0) {
				// Each redraw bit below acts only when inputMask also allows it; 0x10 repaints the
				// board under the message and is then cleared on its own.
				if ((redrawFlags & inputMask & 0x10) != 0) {
					if (!boardRedrawPending) {
						redrawBoard();
						boardRedrawPending = false;
						lastKey = -1;
					}
					redrawFlags &= ~0x10;
				}
				if (holdTime > 0L && (redrawFlags & inputMask & 0x40) != 0) {
					if (lastPaintTime == 0L)
						lastPaintTime = System.currentTimeMillis();
					// While the hold time has not passed, break leaves redrawFlags set, so the
					// same checks run again next frame until the wait is over.
					if (System.currentTimeMillis() - lastPaintTime < holdTime)
						break;
					holdTime = 0L;
					lastPaintTime = 0L;
				}
				// Bit 0x20 sends key 0 once, and lastKey is set to 0 so it is not sent again
				// within this frame.
				if ((redrawFlags & inputMask & 0x20) != 0 && lastKey != 0) {
					handleKey(0);
					lastKey = 0;
				}
				drawMessage(introText);
				redrawFlags = 0;
			}
			// The first frame only starts the timer; later frames compare the elapsed time with
			// idleTimeout and then return to returnState.
			if (lastPaintTime == 0L) {
				lastPaintTime = System.currentTimeMillis();
				break;
			}
			if (System.currentTimeMillis() - lastPaintTime > idleTimeout) {
				introText = null;
				lastPaintTime = 0L;
				state = returnState;
			}
			break;

		case 10: // '\n'
			drawOptionRows();
			break;

		case 11: // '\013'
			drawMenuBackground();
			headerFont.setFrame(0);
			headerFont.drawText(graphics, lookupText(1, 19), 88, 14, 1);
			graphics.setColor(6786209);
			graphics.fillRect(10, 40, 155, 145);
			graphics.setColor(255);
			graphics.drawRect(10, 40, 155, 145);
			textFont.setFrame(10);
			textFont.drawText(graphics, lookupText(1, 20), 88, 60, 1);
			textFont.setFrame(11);
			textFont.drawText(graphics, lookupText(1, 21), 88, 122, 1);
			// Pairs of entries share a column 20 pixels apart; even indices go on the lower row (y
			// 139 and 148) and odd ones on the upper row (y 79 and 88). For example index 4 lands
			// in column 31 + 20 * 2 = 71 on the lower row. A count appears only above 1, and an
			// icon only above 0.
			for (int j2 = 0; j2 < 12; j2++) {
				if (captureCounts[j2] > 1) {
					textFont.setFrame((j2 & 1) == 0 ? 10 : 11);
					textFont.drawText(graphics, new StringBuffer().append(captureCounts[j2]).append("\u009e").toString(),
							31 + 20 * (j2 >> 1), 79 + (((j2 + 1) & 1) * 60), 0);
				}
				if (captureCounts[j2] > 0)
					drawPieceIcon(j2 + 1, 28 + 20 * (j2 >> 1), 88 + (((j2 + 1) & 1) * 60));
			}

			drawSoftKeys(0, -1);
			break;

		case 12: // '\f'
			// Sets up the list and then falls through into case 13, so the list is drawn in the
			// same frame; menuOpen picks the level table over the filtered game list.
			if (menuOpen) {
				loadLevelTable();
				menuLevel = 5;
				gameCount = levelCount;
				cursorRow = 0;
			} else {
				menuLevel = 5;
				filterMode = 0;
				gameCount = saveCounts[filterMode];
				cursorRow = 0;
			}
			state = 13;

		case 13: // '\r'
			drawMenuBackground();
			headerFont.setFrame(0);
			if (menuOpen) {
				headerFont.drawText(graphics, lookupText(0, 3), 88, 3, 1);
				drawMenuItem(lookupText(1, 11), 88, 30, 3, 2);
				drawLabels(4, 45, 168, 14, 7, 7, true);
			} else {
				headerFont.drawText(graphics, lookupText(1, 9), 88, 3, 1);
				drawMenuItem(lookupText(1, 11), 88, 30, 3, 2);
				drawLabels(14, 45, 148, 14, 7, 7, true);
			}
			drawSoftKeys(0, 1);
			break;

		// menuOpen loads the level at cursorRow and shows its info screen (32); otherwise the row
		// goes through gameOrder and saveRecordIds to choose the game to load.
		case 14: // '\016'
			if (menuOpen) {
				loadLevel2(cursorRow);
				state = 32;
			} else {
				loadGame(saveRecordIds[gameOrder[cursorRow]]);
				setStatus(17, 32, 1000, puzzleMode ? 25 : 15);
			}
			break;

		case 15: // '\017'
			// A nonzero endReason hands control to startThinking; otherwise play resumes through
			// state 6.
			if (endReason != 0) {
				startThinking();
				break;
			}
			state = 6;
			break;

		// Filter 2 or 1 follows puzzleMode; saveListFull starts focus on the list (row 0,
		// dialogFocus 2) instead of the text field (row -1, dialogFocus 1). Falls through to draw state
		// 17.
		case 16: // '\020'
			menuLevel = 3;
			filterMode = puzzleMode ? 2 : 1;
			gameCount = saveCounts[filterMode];
			if (saveListFull) {
				cursorRow = 0;
				dialogFocus = 2;
			} else {
				cursorRow = -1;
				dialogFocus = 1;
			}
			state = 17;

		case 17: // '\021'
			drawMenuBackground();
			headerFont.setFrame(0);
			headerFont.drawText(graphics, lookupText(1, 8), 88, 3, 1);
			drawMenuItem(lookupText(1, 11), 88, 34, 3, dialogFocus == 1 ? 2 : 1);
			int y2 = 43;
			graphics.setColor(-16764491);
			graphics.drawLine(15, y2, 161, y2);
			graphics.drawLine(15, y2 + 14, 161, y2 + 14);
			graphics.drawLine(14, y2 + 1, 14, y2 + 14 - 1);
			graphics.drawLine(162, y2 + 14 - 1, 162, y2 + 1);
			// dialogFocus 1 means the text field has focus, shown by filling it white.
			if (dialogFocus == 1) {
				graphics.setColor(-1);
				graphics.fillRect(15, y2 + 1, 147, 13);
			}
			if (inputMode) {
				textFont.setFrame(2);
				textFont.drawText(graphics, inputText, 27, y2 + 3, 0);
				// blinking text cursor after the typed text
				if (cursorBlink % 5 == 0) {
					textFont.measureText(inputText);
					graphics.setColor(-16764491);
					graphics.fillRect(28 + SpriteFont.textWidth, y2 + 3, 2, 9);
				}
				needsRedraw = true;
				if (cursorBlink > 1000)
					cursorBlink = 0;
				else
					cursorBlink++;
			} else {
				textFont.setFrame(dialogFocus == 1 ? 7 : 0);
				textFont.drawText(graphics, inputText, 27, y2 + 3, 0);
			}
			// The list section appears only when the active filter has entries.
			if (saveCounts[puzzleMode ? 2 : 1] > 0) {
				drawMenuItem(lookupText(1, 12), 88, 72, 3, dialogFocus == 2 ? 2 : 1);
				drawLabels(14, 81, 148, 14, 7, 7, dialogFocus == 2);
			}

			// Right soft key 6 when the focused field is not being edited, and none (-1) while
			// editing an empty field. For example dialogFocus 1, inputMode on and inputLength 0 leave
			// rightSoftKey at -1; every other case gets 1.
			int leftSoftKey = inputMode && inputLength != 0 ? 7 : 0;
			int rightSoftKey = -1;
			if (dialogFocus == 1 && !inputMode)
				rightSoftKey = 6;
			else if (dialogFocus != 1 || !inputMode || inputLength != 0)
				rightSoftKey = 1;
			drawSoftKeys(leftSoftKey, rightSoftKey);
			break;

		case 18: // '\022'
			if (redrawFlags != 0) {
				// Redraw bit 0x1 first sends key 2 before the dialog is repainted; the same
				// pattern is used in states 21 and 42.
				if ((redrawFlags & 0x1) != 0)
					handleKey(2);
				drawDialogBox(50, 120);
				drawMenuItem(lookupText(1, 13), 88, 75, 3, dialogFocus == 0 ? 2 : 1);
				drawMenuItem(lookupText(1, 15), 88, 95, 3, dialogFocus == 1 ? 2 : 1);
				redrawFlags = 0;
			}
			break;

		// Resets the list to filter 3, then falls through to draw it as state 20.
		case 19: // '\023'
			menuLevel = 5;
			filterMode = 3;
			gameCount = saveCounts[filterMode];
			cursorRow = 0;
			state = 20;

		case 20: // '\024'
			drawMenuBackground();
			headerFont.setFrame(0);
			headerFont.drawText(graphics, lookupText(1, 10), 88, 3, 1);
			drawMenuItem(lookupText(1, 11), 88, 30, 3, 2);
			drawLabels(14, 45, 148, 14, 7, 7, true);
			drawSoftKeys(0, 1);
			break;

		case 21: // '\025'
			if (redrawFlags != 0) {
				if ((redrawFlags & 0x1) != 0)
					handleKey(2);
				drawDialogBox(50, 120);
				drawMenuItem(lookupText(1, 14), 88, 75, 3, dialogFocus == 0 ? 2 : 1);
				drawMenuItem(lookupText(1, 15), 88, 95, 3, dialogFocus == 1 ? 2 : 1);
				redrawFlags = 0;
			}
			break;

		case 22: // '\026'
			// Entries under filter 3 send the player to that list; with none, hint mode starts
			// directly in the game state.
			if (saveCounts[3] > 0) {
				state = 19;
				break;
			}

			setupMenu(0);
			menuActive = true;
			state = 7;
			break;
			
		case 23: // '\027'
			drawDialogBox(50, 125);
			textFont.setFrame(2);
			textFont.drawMultilineText(graphics, lookupText(1, 109), 88, 75, 1);
			drawMenuItem(lookupText(1, 15), 88, 110, 3, 2);
			break;
			
		case 24: // '\030'
			if (redrawFlags != 0 || lastPaintTime == 0L) {
				String label = lookupText(1, 53);
				int lineCount = countLines(label);
				// Dialog height grows 13 pixels per text line; for 3 lines it is 25 + 39 - 4 + 6 +
				// 15 = 81, and the top is (176 - 81) / 2 = 47.
				int boxHeight = 25 + lineCount * 13 - 4 + 6 + 15;
				int yPos = (176 - boxHeight) / 2;
				setScreen(0);
				drawDialogBox(yPos, yPos + boxHeight);
				yPos += 6;
				headerFont.setFrame(0);
				headerFont.drawText(graphics, lookupText(1, 52), 88, yPos, 1);
				yPos += 6 * 2 + 7;
				textFont.setFrame(6);
				textFont.setLineSpacing(4);
				textFont.drawMultilineText(graphics, label, 88, yPos, 1);
				// Line spacing was changed to 4 for the multiline text; computeLineHeight is
				// called right after, presumably to reset the spacing, before later text is drawn.
				textFont.computeLineHeight();
				yPos += lineCount * 13 - 4;
				yPos += 6;
				textFont.drawText(graphics, new StringBuffer().append(lookupText(1, 69)).append(highScore).toString(), 88, yPos, 1);
				redrawFlags = 0;
			}
			if (lastPaintTime == 0L) {
				lastPaintTime = System.currentTimeMillis();
				break;
			}
			// The dialog stays for 8000 ms from its first paint and then gives way to state 25.
			if (System.currentTimeMillis() - lastPaintTime > 8000L) {
				lastPaintTime = 0L;
				state = 25;
			}
			break;

		case 25: // '\031'
			if (redrawFlags != 0 || lastPaintTime == 0L) {
				// Text ids 79 + difficulty and 71 + difficulty pick the message for the current
				// difficulty.
				String label = lookupText(1, 79 + difficulty);
				int lineCount = countLines(label);
				// Height for 2 lines is 40 + 26 - 4 + 11 + 13 = 86, giving a top of (176 - 86) / 2
				// = 45.
				int boxHeight = 40 + lineCount * 13 - 4 + 11 + 13;
				int yPos = (176 - boxHeight) / 2;
				setScreen(1);
				drawDialogBox(yPos, yPos + boxHeight);
				yPos += 7;
				textFont.setFrame(6);
				textFont.drawText(graphics, new StringBuffer().append(lookupText(1, 55)).append(puzzleNumber).append("/").append(10).toString(), 88, yPos, 1);
				yPos += 14;
				headerFont.setFrame(0);
				headerFont.drawText(graphics, lookupText(1, 71 + difficulty), 88, yPos, 1);
				yPos += 13 + 6;
				textFont.setLineSpacing(4);
				textFont.drawMultilineText(graphics, label, 88, yPos, 1);
				textFont.computeLineHeight();
				yPos += lineCount * 13 - 4;
				yPos += 11;
				drawMenuItem(lookupText(1, 56), 88, yPos, 3, 2);
				redrawFlags = 0;
			}
			if (lastPaintTime == 0L) {
				lastPaintTime = System.currentTimeMillis();
			}
			break;

		case 26: // '\032'
		case 27: // '\033'
			if (redrawFlags != 0) {
				setScreen(1);
				drawDialogBox(47, 129);
				headerFont.setFrame(0);
				// State 26 uses header text 57 and state 27 uses text 59; the rest of the layout
				// is shared.
				headerFont.drawText(graphics, lookupText(1, state != 26 ? 59 : 57), 88, 53, 1);
				textFont.setFrame(6);
				textFont.drawText(graphics, lookupText(1, 66), 30, 72, 0);
				textFont.drawText(graphics, lookupText(1, 67), 30, 84, 0);
				textFont.drawText(graphics, lookupText(1, 69), 30, 96, 0);
				textFont.drawText(graphics, new StringBuffer().append("").append(puzzleScore).toString(), 125, 72, 0);
				textFont.drawText(graphics, new StringBuffer().append("").append(totalScore).toString(), 125, 84, 0);
				textFont.drawText(graphics, new StringBuffer().append("").append(highScore).toString(), 125, 96, 0);
				// Once puzzleNumber reaches 10 the button shows text 1 instead of text 60.
				drawMenuItem(lookupText(1, puzzleNumber >= 10 ? 1 : 60), 88, 116, 3, 2);
				redrawFlags = 0;
			}
			break;

		case 28: // '\034'
			if (redrawFlags != 0) {
				if ((redrawFlags & 0x1) != 0)
					setScreen(1);
				drawDialogBox(30, 106);
				headerFont.setFrame(0);
				headerFont.drawText(graphics, lookupText(1, 58), 88, 50, 3);
				drawMenuItem(lookupText(1, 61), 88, 72, 3, dialogFocus == 0 ? 2 : 1);
				drawMenuItem(lookupText(1, 62), 88, 87, 3, dialogFocus == 1 ? 2 : 1);
				redrawFlags = 0;
			}
			break;

		case 29: // '\035'
			// Plays up to six animation steps on playerMove, at least 500 ms apart on clockNow;
			// after the sixth it moves to state 27.
			if (stepCount < 6) {
				if (clockNow - lastFrameTime > 500L)
					animateStep(playerMove);
				break;
			} else {
				playSound(10);
				puzzleScore = 0;
				// -1 sets every redraw bit, so state 27 repaints on its next frame.
				redrawFlags = -1;
				state = 27;
				break;
			}
		case 30: // '\036'
		case 31: // '\037'
			if (redrawFlags != 0) {
				setScreen(1);
				drawDialogBox(49, 127);
				headerFont.setFrame(0);
				if (state == 31) {
					headerFont.drawText(graphics, lookupText(1, 63), 88, 57, 1);
					textFont.setFrame(6);
					textFont.drawText(graphics, lookupText(1, 68), 30, 77, 0);
					textFont.drawText(graphics, lookupText(1, 70), 30, 89, 0);
				} else {
					headerFont.drawText(graphics, lookupText(1, 64), 88, 57, 1);
					textFont.setFrame(6);
					textFont.drawText(graphics, lookupText(1, 68), 30, 77, 0);
					textFont.drawText(graphics, lookupText(1, 69), 30, 89, 0);
				}
				textFont.drawText(graphics, new StringBuffer().append("").append(totalScore).toString(), 125, 77, 0);
				textFont.drawText(graphics, new StringBuffer().append("").append(highScore).toString(), 125, 89, 0);
				drawMenuItem(lookupText(1, 65), 88, 112, 3, 2);
				redrawFlags = 0;
			}
			break;

		case 32: // ' '
			drawMenuBackground();
			int lineY = 14;
			headerFont.setFrame(1);
			headerFont.drawText(graphics, lookupText(0, 3), 88, lineY, 1);
			// Info lines start below the header at 14 + 40 = 54; each drawInfoLine call returns
			// the y for the next line.
			lineY += 8 + 16 * 2;
			lineY = drawInfoLine(lineY, 94, dialogText, true);
			lineY = drawInfoLine(lineY, 95, hintText, true);
			lineY = drawInfoLine(lineY, 96, bookText, false);
			lineY = drawInfoLine(lineY, 97, iconD, false);
			lineY = drawInfoLine(lineY, 98, leftValues[boardIndex2], false);
			lineY = drawInfoLine(lineY, 99, levelSetups[boardIndex2], false);
			lineY = drawInfoLine(lineY, 100, levelScripts[boardIndex2], false);
			drawSoftKeys(0, 4);
			break;

		case 33: // '!'
		case 35: // '#'
			drawMenuBackground();
			headerFont.setFrame(1);
			headerFont.drawText(graphics, lookupText(0, 3), 88, 14, 1);
			String advice = null;
			if (state != 33) {
				// State 35 shows the advice whose id plus one equals historyCount; state 33 shows
				// adviceText. If nothing matches, the case stops without drawing text.
				for (int j1 = 0; j1 < adviceCount; j1++) {
					if (adviceIds[j1] + 1 == historyCount) {
						advice = TextUtil.decode(adviceTexts[j1]);
						break;
					}
				}
			} else {
				advice = TextUtil.decode(adviceText);
			}
			if (advice == null)
				break;
			int dollarCount = 0;
			int searchFrom = 0;
			int dollarPos = -1;
			String page;
			// pages are separated by '$'; pick the one at dialogIndex
			while (true) {
				dollarPos = advice.indexOf('$', searchFrom);
				if (dollarPos == -1) {
					page = advice.substring(searchFrom);
					break;
				}
				if (dollarCount == dialogIndex) {
					page = advice.substring(searchFrom, dollarPos);
					break;
				}
				dollarCount++;
				searchFrom = dollarPos + 1;
			}
			textFont.setFrame(2);
			textFont.setLineSpacing(5);
			// '%' in a page marks a line break.
			textFont.drawMultilineText(graphics, page.replace('%', '\n'), 5, 40, 0);
			textFont.computeLineHeight();
			// A previous-page soft key (5) is offered only after the first page.
			if (dialogIndex > 0)
				drawSoftKeys(5, 4);
			else
				drawSoftKeys(0, 4);
			break;

		case 34: // '"'
			if (lastPaintTime == 0L)
				lastPaintTime = System.currentTimeMillis();
			// Waits one second from the first frame in this state, then shows the advice in state
			// 35.
			if (System.currentTimeMillis() - lastPaintTime > 1000L)
				state = 35;
			break;

		case 36: // '$'
			findAdvice();
			// findAdvice may switch to state 34; if it did not, play resumes through state 6.
			if (state != 34)
				state = 6;
			break;

		case 37: // '%'
			drawTextPage(130 + controlOffset, 134 + controlOffset, 88, 109, 3);
			break;

		case 38: // '&'
			drawTextPage(120 + controlOffset, 125 + controlOffset, 5, 50, 4);
			break;

		case 39: // '\''
			drawTextPage(114, 115 + controlOffset, 88, 109, 3);
			break;

		case 40: // '('
			if (redrawFlags != 0) {
				drawGameOver();
				redrawFlags = 0;
			}
			break;

		case 41: // ')'
			graphics.setClip(0, 0, 176, 205);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 205);
			headerFont.setFrame(2);
			headerFont.drawText(graphics, lookupText(1, 139), 88, 20, 1);
			headerFont.drawText(graphics, lookupText(1, 140), 88, 35, 1);
			headerFont.drawText(graphics, lookupText(1, 141), 88, 50, 1);
			textFont.setFrame(0);
			textFont.drawText(graphics, lookupText(1, 1), 2, 203, 36);
			firstRun = false;
			// soundEnabled chooses which of texts 142 and 143 gets the header font and the striped
			// band (at y 125 or y 105); the stripes alternate between two blues, one line at a
			// time.
			if (!soundEnabled) {
				graphics.fillRect(0, 80, 176, 60);
				for (int i = -3; i <= 5; i++) {
					graphics.setColor((i & 1) == 1 ? -16776961 : -16777056);
					graphics.drawLine(0, 125 + i, 176, 125 + i);
				}
				textFont.setFrame(0);
				textFont.drawText(graphics, lookupText(1, 142), 88, 102, 1);
				headerFont.setFrame(2);
				headerFont.drawText(graphics, lookupText(1, 143), 88, 120, 1);
			} else {
				graphics.fillRect(0, 80, 176, 60);
				for (int j = -3; j <= 5; j++) {
					graphics.setColor((j & 1) == 1 ? -16776961 : -16777056);
					graphics.drawLine(0, 105 + j, 176, 105 + j);
				}
				textFont.setFrame(0);
				textFont.drawText(graphics, lookupText(1, 143), 88, 122, 1);
				headerFont.setFrame(2);
				headerFont.drawText(graphics, lookupText(1, 142), 88, 100, 1);
			}
			prevSoundFlag = soundEnabled;
			break;

		case 42: // '*'
			if (redrawFlags != 0) {
				if ((redrawFlags & 0x1) != 0)
					handleKey(2);
				drawDialogBox(35, 120);
				headerFont.setFrame(2);
				headerFont.drawMultilineText(graphics, lookupText(1, 144), 88, 42, 1);
				drawMenuItem(lookupText(1, 142), 88, 85, 3, dialogFocus == 0 ? 2 : 1);
				drawMenuItem(lookupText(1, 143), 88, 105, 3, dialogFocus == 1 ? 2 : 1);
				redrawFlags = 0;
			}
			break;

		case 43: // '+'
			// hasSave makes showMenu(true) run only on the first frame of this state;
			// dialogBox.tick then runs every frame.
			if (!hasSave) {
				hasSave = true;
				showMenu(true);
			}
			dialogBox.tick();
			break;
		case 6: // '\006'
			// A requested finish waits until animation and computer thinking have both ended, and
			// then moves to the game-over screen.
			if (finishRequested && !animating && !puzzleMode) {
				finishRequested = false;
				drawGameOver();
				state = 40;
				break;
			}
			// Skipped if the board was already repainted earlier in this frame.
			if (!boardDrawn)
				redrawBoard();
			// A pending level name is shown once and then cleared; lastPaintTime starts timing
			// from its display.
			if (currentLevelName != "") {
				showLevelName(currentLevelName);
				currentLevelName = "";
				lastPaintTime = System.currentTimeMillis();
			}
			cursorAnimTick = frameClock;
			state = 7;
			break;

		case 7: // '\007'
			// Hint mode replaces the normal update and paint for the whole frame.
			if (menuActive) {
				updateHintMode();
				break;
			}
			updateGame();
			paintFrame();
			break;

		case 8: // '\b'
			// When the chosen move matches emptyMove and endReason is set, thinking starts
			// instead of the move being applied.
			if (endReason != 0 && movesMatch(engineMove, emptyMove)) {
				startThinking();
				break;
			}
			// The hintActive sub-phase plays six steps and then restores historyLength and
			// fiftyMoveCount from the values saved for it, before going back to state 6.
			if (hintActive) {
				if (stepCount < 6) {
					if (clockNow - lastFrameTime > 500L)
						animateStep(engineMove);
					break;
				}
				historyLength = savedHistoryTop;
				fiftyMoveCount = savedIndex;
				hintActive = false;
				lastFrameTime = 0L;
				stepCount = 0;
				lastSide = activeSide;
				state = 6;
				engineMovePending = false;
				break;
			}
			// The move is applied and lastPlayedMove updated before moves are regenerated, so the new
			// list reflects the new position.
			applyMove(engineMove);
			lastPlayedMove = engineMove;
			generateMoves(true);

			// Captured codes 0 and 13 do not count as captures; codes 1 to 12 raise their counter
			// and pick capture sound 4 over sound 2.
			if (engineMove.captured != 13 && engineMove.captured != 0)
				captureCounts[engineMove.captured - 1]++;
			if (engineMove.captured != 13 && engineMove.captured != 0)
				playSound(4);
			else
				playSound(2);
			moveText2 = new StringBuffer().append("").append(moveToText(engineMove)).toString();
			moveText2 = new StringBuffer().append("").append(formatMoveText(moveText2, engineMove)).toString();
			if (activeSide == 0)
				moveTextWhite = moveText2;
			else
				blackMoveText = moveText2;
			solutionText = moveText2;

			// historyMoves is written before historyIndex grows and halfMoveHistory after, so halfMoveHistory[n]
			// holds fiftyMoveCount as it is once n moves have been made.
			historyMoves[historyIndex] = encodeMove(engineMove);
			historyIndex++;
			halfMoveHistory[historyIndex] = (byte) fiftyMoveCount;
			historyLength++;
			appendHistory();
			// Side to move alternates between 0 and 1.
			activeSide = (byte) ((activeSide + 1) % 2);
			afterMove();
			countPatterns();
			if (moveMode == 2)
				startMoveAnimation();
			// A nonzero endReason leaves this frame to startThinking; otherwise the game-over
			// check decides the next screen.
			if (endReason != 0) {
				startThinking();
				break;
			}
			if (isGameOver()) {
				playSound(5);
				setStatus(44, 112, 1000, 6);
			} else {
				state = menuActive ? 7 : 6;
			}
			engineMovePending = false;
			break;

		default:
			break;
		}
		// Clears the re-entry guard so the next frame can run.
		updating = false;
	}

}

/*
 * Drives one frame of a small phone chess game on a 176 by 220 canvas, choosing what to draw and
 * which game step to run from the current screen number in screenId. Almost all state is in static
 * fields shared with the rest of the class: screen handlers read and write flags, counters and
 * timestamps, and move to the next screen by changing screenId. updateFrame guards itself against
 * re-entry, runs the game clock and any pending key handling or background redraw, then runs the
 * handler for the current screen. Several setup screens fall through into the draw screen that
 * follows them, and timed screens share one timestamp field as their countdown.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {
    /**
     * Holds the single running canvas for code that reaches it through the class rather than
     * through a reference.
     */
    static Game instance;
    static Random random = new Random();
    private static String versionPlaceholder = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    
    /**
     * Drawn centred on screen 2 through drawMultilineText, which breaks lines at each '\n'.
     */
    private static String copyrightText = "\u25ce 2004 Acme Interactive.\nAll Rights Reserved.\nAcme Interactive\nand the Acme Interactive logo\nare trademarks of Acme Interactive\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Globex Media\nin the US\nand/or other countries.";
    private static String setupName = "CMSetup";
    
    static BitmapFont smallFont;
    static BitmapFont mediumFont;
    static BitmapFont mainFont;
    static BitmapFont titleFont;
    /**
     * Only element 0 is used here, on screen 5, where it is checked for null before drawing.
     */
    static BitmapFont[] digitFonts;
    
    static boolean destroyed = false;
    /**
     * Set for the whole of updateFrame so that a call arriving while a frame is in progress
     * returns at once instead of drawing over it.
     */
    static boolean drawing = false;
    static boolean lineFlag = false;
    static boolean rectFlag = false;
    static boolean recordsEnabled = true;
    static boolean fillFlag = false;
    static boolean needsRedraw = false;
    static boolean waitingForMove = false;
    
    static boolean timedMode = false;
    static boolean twoPlayer = false;
    
    static boolean controlFlag = true;
    /**
     * Selects the branch of the switch in updateFrame; handlers change it to move to another
     * screen, either on the next frame or, where a case falls through, in the same frame.
     */
    static int screenId = 0;
    static int returnScreen = 0; // screen shown again once a timed message ends
    static int titleOffset = 0;
    
    static boolean indexFlag = false;
    static boolean keyFlag = true;

    static int defaultLevel = 3;
    static int defaultCount = 10;
    /**
     * Both bounds are read from numAlphaLevels through a static reference, so alphaMin is always
     * two below alphaMax.
     */
    static int alphaMin = ((Game)null).numAlphaLevels - 3;
    static int alphaMax = ((Game)null).numAlphaLevels - 1;
    
    static short[] cellTable = new short[81];
    static int clipMode = 1;
    static int colorMode = 0;
    /**
     * Fourteen entries, zero at index 0 and 13; from index 1 onward they come in pairs of equal
     * size and opposite sign, such as 100 and -100 at indexes 1 and 2.
     */
    static short[] levelSteps = { 0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0 };
    static long recordDelay = 150;
    /**
     * Twelve counts, raised at index capturedPiece - 1 each time a committed move captures, and
     * drawn on screen 11 in six columns of two.
     */
    static int[] pieceCounts = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
    static boolean textFlag;
    /**
     * Same layout as levelSteps, but every entry is zero or positive and the pair at indexes 9 and
     * 10 holds 955 rather than 900.
     */
    static int[] levelScores = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };
    static byte[] byteTable = new byte[144];
    static byte[] byteTable2 = new byte[144];
    static int[] moveHistory2 = new int[512];
    /**
     * Used here only as the slot written in moveHistory and compressedBuffer, as fiCount.
     */
    static int moveIndex = 0;
    static Move[] bestCells = new Move[15];
    static Move[] blackPieces = new Move[15];
    
    static int drawCounter;
    static int selectedIndex;
    static int gameState;
    static int occupiedCount;
    static Move bestCell;
    static Move bestPiece;
    static Move backupState;
    static Move activeState;
    
    static String moveText2;
    static String blackText;
    static String firstBuffer;
    static String blackMoveText;
    
    /**
     * Written at index fiCount, one packed entry for each move committed on screen 8.
     */
    static int[] moveHistory;
    
    /**
     * fiCount counts committed moves; jiCount moves with it on each commit, and the clock stops
     * when the two are equal.
     */
    static int fiCount;
    static int jiCount;
    
    /**
     * Slot fiCount receives drawCounter just after fiCount is raised, so slot n holds the counter
     * as it stood once move n had been made.
     */
    static byte[] compressedBuffer;
	/**
	 * 0 or 1; flipped with (sideToMove2 + 1) % 2 after each committed move.
	 */
	static byte sideToMove2;
	static byte blinkPhase;
	static long frameTicks;
	static long lastFrameTime;
	static long currentTime;
	static long inputStartTime;
	/**
	 * Counts blink steps; the blinking on screens 8 and 29 ends once it reaches 6.
	 */
	static int animationStep;
	static int pressCount;
	static int releaseCount;
	static boolean gameOver2;
	static byte autoPlay;
    static boolean hasSaveData;
    
    static boolean musicOn;
    static boolean menuVisible;
    /**
     * Timestamp in milliseconds for whichever timed screen is showing, with 0 meaning the
     * countdown has not started yet; screens 6, 9, 24, 25 and 34 each reset or start it.
     */
    static long audioPosition;
    static Graphics graphics;
    /**
     * 0 means nothing needs redrawing; -1 sets every bit and forces the full redraw of a dialog.
     */
    static int dirtyFlags; // dirty flags (1, 16, 32, 64)
    
    static boolean inGame;
    static boolean boardDrawn;
    /**
     * A background screen to draw at the start of the next frame, or -1 when none is pending.
     */
    static int menuCursor;
    /**
     * Keeps the background screen drawn this frame, so screen 9 can skip drawing screen 0 a second
     * time.
     */
    static int lastMenuCursor;
    static boolean isLoading;
    
    static boolean introDone;
    static int idleLimit;
    static String buttonLabel;
    static int cursorOffset; 
    static boolean hasSelection;

    static boolean canUndo;
    static boolean aiReady;
	static int[] acCounts;
	
    /**
     * Indexed by the value menuOrder gives for a list row; the result is what selectEntry receives
     * on screen 14.
     */
    static int[] itemLocked;
    static int menuSize;
    static int menuCurrent;
    static int menuIndex;
    static int filterMode;

	static int[] menuOrder;
	static int animTick;
	static String hintText;
	static int hintCounter;
	static boolean busy2;
	static boolean busy;
	static byte lastColor;
	
	static int bonusPoints;
	static int blackScore;
	static int score;
	static int level;
	static int bookIndex;
	static int openingCount;
	
    static byte[][] openingBook;
    static byte[][] bookNames;
    static byte[][] bookEval;
    static byte[] boardSetupA;
    static byte[] boardSetupB;
    static byte[] boardSetupC;
    static byte[] boardSetupD;
    static int maxSearchDepth;
    static byte[] evalTable2;

	static int bookEntryCount;
    static byte[][] bookEntries;
    static short[] bookKeys;
    
    /**
     * True while the game clock runs; it becomes false when time runs out.
     */
    static boolean isRunning;
    static long lastMoveTime;
    static String gameId;
    static int flagsByte;
	static long messageTimeout;
    /**
     * Milliseconds that screen 9 waits before drawing its message, when flag 64 is set; 0 means no
     * wait.
     */
    static long pauseTimeout;

    /**
     * Runs one frame: the re-entry guard, one-shot idle setup, the one-second game clock, pending
     * key handling and background redraw, then the handler for screenId; each handler either draws
     * its screen or does one step of game logic and picks the next screen.
     */
    private final void updateFrame() {
        if (drawing) {
            return;
        }
        
        drawing = true;
        
        // A one-shot request: the flag is cleared before applyIdleLimit runs, so the limit is
        // applied only once per request.
        if (introDone) {
            introDone = false;
            applyIdleLimit(idleLimit);
        }
        
        // once a second while the clock runs
        if (timedMode && isRunning && !busy2 && !isLoading && screenId == 7) {
            long now = System.currentTimeMillis();
        
            // Compares against the time of the last tick rather than counting frames, so the clock
            // ticks at most once per second whatever the frame rate.
            if (now - lastMoveTime > 1000) {
                lastMoveTime = now;
                
                // When committed moves equal jiCount the clock stops, and startGame runs once
                // because isRunning is now false.
                if (fiCount == jiCount) {
                    isRunning = false;
                    startGame(104, 48, 2000, 6);
                } else {
                    // Marks the board for key handling later in this same frame.
                    boardDrawn = true;
                    onTimerTick();
                }
            }
        }
        
        // Records whether keys are handled this frame, so screen 6 does not call handleKeys a
        // second time.
        inGame = boardDrawn;
        if (boardDrawn) {
            handleKeys();
            boardDrawn = false;
        }
        
        // The screen drawn this frame, or -1 if none; screen 9 checks it against 0.
        lastMenuCursor = menuCursor;
        if (menuCursor >= 0) {
            drawScreen(menuCursor);
            menuCursor = -1;
        }
        
        // Cases 12, 16 and 19 have no break and fall through to 13, 17 and 20, so the list is set
        // up and drawn in the same frame.
        switch (screenId) {
            case 1:
                drawSplash();
                break;
            case 2:
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 176, 220);
                mainFont.setPaletteIndex(5);
                mainFont.drawMultilineText(graphics, copyrightText, 88, 110, 3);
                break;
            case 5:
                // The eight frames are redrawn only when something is marked dirty; the blinking
                // line below is drawn on every frame.
                if (dirtyFlags != 0) {
                    if (digitFonts != null && digitFonts[0] != null) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        
                        for (int i = 0; i < 8; i++) {
                            // Frame i is drawn at x = 6 + 26 * i, so frame 0 is at 6 and frame 3
                            // at 84.
                            digitFonts[0].drawFrame(graphics, i, 0,
                                    8 + (i * 26) - 2, 0);
                        }
                    }
                    dirtyFlags = 0;
                }
                // frameTicks / 5 switches value every five ticks, so ticks 0 to 4 use palette 8,
                // ticks 5 to 9 use palette 9, and the pattern repeats.
                mainFont.setPaletteIndex((frameTicks / 5 % 2 == 0) ? 8 : 9);
                mainFont.drawText(graphics, lookupString(1, 138), 88,
                        170, 1);
                break;
            case 6:
                // The prompt appears only outside timed play and when not busy; aiReady is cleared
                // first so it is shown just once.
                if (aiReady && !timedMode && !busy) {
                    aiReady = false;
                    showAiPrompt();
                    screenId = 40;
                    break;
                }
                
                if (!inGame) {
                    handleKeys();
                }
                
                // A waiting hint is shown once, then cleared, and audioPosition restarts its
                // timer.
                if (hintText != "") {
                    showHint(hintText);
                    hintText = "";
                    audioPosition = System.currentTimeMillis();
                }
                
                // Records the frame at which the board screen began before the switch to screen 7.
                lastFrameTime = frameTicks;
                screenId = 7;
                break;
            // While busy2 is set only the thinking display updates; otherwise the board is updated
            // and then drawn.
            case 7:
                if (busy2) {
                    updateThinking();
                } else {
                    updateBoard();
                    drawBoard();
                }
                break;
            // Commits the move in backupState: it plays the blink animation when gameOver2 is set,
            // otherwise it makes the move, records it and decides the next screen.
            case 8:
                // While a game result is set and backupState matches bestCell, nothing is
                // committed and flushBuffer runs instead.
                if (gameState != 0 && isSameState(backupState, bestCell)) {
                    flushBuffer();
                    break;
                }
                
                if (gameOver2) {
                    // Each blinkMove call is gated at 500 ms after inputStartTime; after six steps
                    // the saved counters return and play goes back to screen 6.
                    if (animationStep < 6) {
                        if (currentTime - inputStartTime > 500) {
                            blinkMove(backupState);
                        }
                    } else {
                        jiCount = releaseCount;
                        drawCounter = pressCount;
                        gameOver2 = false;
                        inputStartTime = 0;
                        animationStep = 0;
                        blinkPhase = sideToMove2;
                        screenId = 6;
                        waitingForMove = false;
                    }
                    break;
                }
                
                // The move is made before generateMoves, so the new move list is built from the
                // position after the move.
                makeMove(backupState);
                activeState = backupState;
                
                generateMoves(true);
                
                // A capturedPiece of 0 or 13 counts as no capture; any other value raises
                // pieceCounts at capturedPiece - 1, so a value of 3 raises index 2.
                if (backupState.capturedPiece != 13 && backupState.capturedPiece != 0) {
                    pieceCounts[backupState.capturedPiece - 1]++;
                    playSound(4);
                } else {
                    playSound(2);
                }
                
                // The notation is built first and then passed with the move to formatMoveText, and
                // that result becomes the move text.
                moveText2 = new StringBuffer().append("").append(moveNotation(backupState)).toString();
                moveText2 = new StringBuffer().append("").append(formatMoveText(moveText2, backupState)).toString();
                // The same text is kept for side 0 in firstBuffer and for side 1 in blackMoveText,
                // and in both cases in blackText.
                if (sideToMove2 == 0) {
                    firstBuffer = moveText2;
                } else {
                    blackMoveText =moveText2;
                }
                
                blackText = moveText2;
                // The move is stored at the current fiCount before the count is raised; the
                // counter snapshot then goes into the next slot of compressedBuffer.
                moveHistory[fiCount] = packMove(backupState);
                fiCount++;
                compressedBuffer[fiCount] = (byte)drawCounter;
                jiCount++;
                
                recordMove();
                
                // Flipped only after recordMove, so recordMove still sees the side that made the
                // move.
                sideToMove2 = (byte)((sideToMove2 + 1) % 2); // Change player
                
                updateGameState();
                countColors();
                // With autoPlay at 2 the next turn starts at once, before the result is checked.
                if (autoPlay == 2) {
                    nextTurn();
                }
                
                // A finished game goes to flushBuffer; otherwise check plays a sound and starts a
                // message, or play returns to screen 7 when busy2 is set and to screen 6 when it
                // is not.
                if (gameState != 0) {
                    flushBuffer();
                } else {
                    if (isCheck()) {
                        playSound(5);
                        startGame(44, 112, 1000, 6);
                    } else {
                        screenId = busy2 ? 7 : 6;
                    }
                    waitingForMove = false;
                }
                break;
            // Shows a timed message from gameId; returnScreen is restored once messageTimeout has
            // passed.
            case 9:
            	
                // Each step below runs only for bits set in both dirtyFlags and flagsByte.
                if (dirtyFlags != 0) {
                    // Handles keys to refresh the board unless that already happened this frame;
                    // the saved screen is reset to -1 so screen 0 is drawn again below.
                    if ((dirtyFlags & flagsByte & 16) != 0) {
                        if (!boardDrawn) {
                            handleKeys();
                            boardDrawn = false;
                            lastMenuCursor = -1;
                        }
                        // -17 is every bit except 16, so this clears only the board refresh
                        // request.
                        dirtyFlags &= -17;
                    }
                    
                    // The wait uses audioPosition as its start time; leaving the switch keeps
                    // dirtyFlags set, so the same checks run again next frame until the wait is
                    // over.
                    if (pauseTimeout > 0 && (dirtyFlags & flagsByte & 64) != 0) {
                        if (audioPosition == 0) {
                            audioPosition = System.currentTimeMillis();
                        }
                        
                        if (System.currentTimeMillis() - audioPosition < pauseTimeout) {
                            break;
                        }
                        
                        // Setting audioPosition to 0 when the wait ends makes the message timeout
                        // below start counting from this frame, not from when the wait began.
                        pauseTimeout = 0;
                        audioPosition = 0;
                    }
                    
                    // Screen 0 is redrawn only when flag 32 is set and screen 0 was not already
                    // drawn this frame.
                    if ((dirtyFlags & flagsByte & 32) != 0 && lastMenuCursor != 0) {
                        drawScreen(0);
                        lastMenuCursor = 0;
                    }
                    
                    drawMessage(gameId);
                    dirtyFlags = 0;
                }
                
                // Starts the countdown on the first frame; for example, with messageTimeout at
                // 2000 the message stays for just over two seconds and then gameId is cleared and
                // returnScreen is shown.
                if (audioPosition == 0) {
                    audioPosition = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - audioPosition > messageTimeout) {
                    gameId = null;
                    audioPosition = 0;
                    screenId = returnScreen;
                }
                break;
            case 10:
                drawMenuScreen();
                break;
            // Shows the capture tally built from pieceCounts.
            case 11:
                drawBackground();
                titleFont.setPaletteIndex(0);
                titleFont.drawText(graphics, lookupString(1, 19), 88, 14, 1);
                graphics.setColor(6786209);
                graphics.fillRect(10, 40, 155, 140);
                graphics.setColor(255);
                graphics.drawRect(10, 40, 155, 140);
                mainFont.setPaletteIndex(10);
                mainFont.drawText(graphics, lookupString(1, 20), 88, 54, 1);
                mainFont.setPaletteIndex(11);
                mainFont.drawText(graphics, lookupString(1, 21), 88, 115, 1);
                
                // Entry i goes in column i >> 1; even entries go in the lower row and odd entries
                // in the upper row, so i = 4 has its count text at (71, 135) and its piece at (68,
                // 145).
                for (int i = 0; i < 12; ++i) {
                	// A count is written only above 1; a piece drawn with no number means one.
                	if (pieceCounts[i] > 1) {
                		mainFont.setPaletteIndex((i & 1) == 0 ? 10 : 11);
                		mainFont.drawText(graphics, new StringBuffer().append(pieceCounts[i]).append("\u009e").toString(), 31 + 20 * (i >> 1), 75 + ((i + 1) & 1) * 60, 0);
                	}
                	
            		if (pieceCounts[i] > 0) {
                		setPending(i + 1, 28 + 20 * (i >> 1), 85 + ((i + 1) & 1) * 60);
                	}
                }
                
                drawSoftKeys(-1, 0);
                break;
            // The list takes its size from openingCount in two-player play and from acCounts[0]
            // otherwise, and then falls through to draw screen 13 in this frame.
            case 12:
                if (twoPlayer) {
                    loadTables();
                    menuSize = 5;
                    menuCurrent = openingCount;
                    menuIndex = 0;
                } else {
                    menuSize = 5;
                    
                    filterMode = 0;
                    menuCurrent = acCounts[filterMode];
                    menuIndex = 0;
                }
                screenId = 13;
            // Redrawn in full every frame; twoPlayer picks the title and a wider list.
            case 13:
                drawBackground();
                titleFont.setPaletteIndex(0);
                
                if (twoPlayer) {
                    titleFont.drawText(graphics, lookupString(0, 3), 88, 3, 1);
                    drawMenuItem(lookupString(1, 11), 88, 30, 3, 2);
                    drawList(4, 45, 168, 14, 7, 7, true);
                } else {
                    titleFont.drawText(graphics, lookupString(1, 9), 88, 3, 1);
                    drawMenuItem(lookupString(1, 11), 88, 30, 3, 2);
                    drawList(14, 45, 148, 14, 7, 7, true);
                }
                drawSoftKeys(1, 0);
                break;
            // Acts on the chosen row: in two-player play it loads that position and shows its
            // details on screen 32; otherwise it maps the row through menuOrder and itemLocked and
            // hands the result to selectEntry.
            case 14:
                if (twoPlayer) {
                    loadPosition(menuIndex);
                    screenId = 32;
                } else {
                    selectEntry(itemLocked[menuOrder[menuIndex]]);
                    startGame(17, 32, 1000, busy ? 25 : 15);
                }
                break;
            // Runs flushBuffer when the game already has a result; otherwise play goes to screen
            // 6.
            case 15:
                if (gameState != 0) {
                    flushBuffer();
                } else {
                    screenId = 6;
                }
                break;
            // The list source depends on busy, and focus starts on the list (hintCounter 2) only
            // when canUndo is set; otherwise focus starts on the text field and no row is
            // selected.
            case 16:
                menuSize = 3;
                
                filterMode = busy ? 2 : 1;
                menuCurrent = acCounts[filterMode];
                
                if (canUndo) {
                    menuIndex = 0;
                    hintCounter = 2;
                } else {
                    menuIndex = -1;
                    hintCounter = 1;
                }
                screenId = 17;
            // hintCounter 1 means the text field has focus and 2 means the list has focus; the
            // highlight style follows that.
            case 17:
                drawBackground();
                titleFont.setPaletteIndex(0);
                titleFont.drawText(graphics, lookupString(1, 8), 88, 3, 1);
                drawMenuItem(lookupString(1, 11), 88, 34, 3, hintCounter == 1 ? 2 : 1);
                
                // The frame of the text field: four lines with open corners around a 147 by 13 box
                // starting at y 43.
                int rowY = 43;
                graphics.setColor(0xFF0031B5);
                graphics.drawLine(15, rowY, 161, rowY);
                graphics.drawLine(15, rowY + 14, 161, rowY + 14);
                graphics.drawLine(14, rowY + 1, 14, rowY + 14 - 1);
                graphics.drawLine(162, rowY + 14 - 1, 162, rowY + 1);
                
                if (hintCounter == 1) {
                    graphics.setColor(-1);
                    graphics.fillRect(15, rowY + 1, 147, 13);
                }
                
                // While the field is being edited the label is drawn with a cursor that is shown
                // on every fifth animTick, just past the text width that measureText leaves in
                // BitmapFont.textWidth.
                if (hasSelection) {
                    mainFont.setPaletteIndex(2);
                    mainFont.drawText(graphics, buttonLabel, 27, rowY + 3, 0);
                    
                    // blinking text cursor
                    if (animTick % 5 == 0) {
                        mainFont.measureText(buttonLabel);
                        
                        graphics.setColor(0xFF0031B5);
                        graphics.fillRect(28 + BitmapFont.textWidth, rowY + 3, 2, 9);
                    }
                    
                    controlFlag = true;
                    // animTick wraps after 1000, so the blink pattern goes on without limit.
                    if (animTick > 1000) {
                        animTick = 0;
                    } else {
                        animTick++;
                    }
                } else {
                    mainFont.setPaletteIndex(hintCounter == 1 ? 7 : 0);
                    mainFont.drawText(graphics, buttonLabel, 27, rowY + 3, 0);
                }
                
                // The list section appears only when the chosen source has entries.
                if (acCounts[busy ? 2 : 1] > 0) {
                    drawMenuItem(lookupString(1, 12), 88, 72, 3, hintCounter == 2 ? 2 : 1);
                    drawList(14, 81, 148, 14, 7, 7, hintCounter == 2);
                }
                
                // Soft key mode 6 is used with the field focused but not in editing; mode 1 in
                // every other case except an edit at cursorOffset 0, which keeps -1. The extra
                // value of 7 applies only while editing away from offset 0.
                int extra = hasSelection && cursorOffset != 0 ? 7 : 0;
                int mode = -1;
                
                if (hintCounter == 1 && !hasSelection) {
                    mode = 6;
                } else if (hintCounter != 1 || !hasSelection || cursorOffset != 0) {
                    mode = 1;
                }
                
                drawSoftKeys(mode, extra);
                break;
            // Two-option dialog: bit 1 of dirtyFlags also redraws screen 2 behind it, and
            // hintCounter 0 or 1 marks which option is highlighted.
            case 18:
                if (dirtyFlags != 0) {
                    if ((dirtyFlags & 1) != 0) {
                        drawScreen(2);
                    }
                    
                    drawDialogBox(50, 120);
                    drawMenuItem(lookupString(1, 13), 88, 75, 3, hintCounter == 0 ? 2 : 1);
                    drawMenuItem(lookupString(1, 15), 88, 95, 3, hintCounter == 1 ? 2 : 1);
                    dirtyFlags = 0;
                }
                break;
            // Builds the list from acCounts[3] and falls through to draw it on screen 20.
            case 19:
                menuSize = 5;
                
                filterMode = 3;
                menuCurrent = acCounts[filterMode];
                menuIndex = 0;
                
                screenId = 20;
            case 20:
                drawBackground();
                titleFont.setPaletteIndex(0);
                titleFont.drawText(graphics, lookupString(1, 10), 88, 3, 1);
                drawMenuItem(lookupString(1, 11), 88, 30, 3, 2);
                drawList(14, 45, 148, 14, 7, 7, true);
                drawSoftKeys(1, 0);
                break;
            case 21:
                if (dirtyFlags != 0) {
                    if ((dirtyFlags & 1) != 0) {
                        drawScreen(2);
                    }
                    
                    drawDialogBox(50, 120);
                    drawMenuItem(lookupString(1, 14), 88, 75, 3, hintCounter == 0 ? 2 : 1);
                    drawMenuItem(lookupString(1, 15), 88, 95, 3, hintCounter == 1 ? 2 : 1);
                    dirtyFlags = 0;
                }
                break;
            // Opens the list on screen 19 when it has entries; otherwise clearPoint(0) runs and
            // play goes straight to the thinking display on screen 7.
            case 22:
                if (acCounts[3] > 0) {
                    screenId = 19;
                } else {
                    clearPoint(0);
                    busy2 = true;
                    screenId = 7;
                }
                break;
            case 23:
                drawDialogBox(50, 125);
                mainFont.setPaletteIndex(2);
                mainFont.drawMultilineText(graphics, lookupString(1, 109), 88, 75, 1);
                drawMenuItem(lookupString(1, 15), 88, 110, 3, 2);
                break;
            // Shows the score panel for 8000 ms, then moves to screen 25.
            case 24:
                if (dirtyFlags != 0 || audioPosition == 0) {
                    String label = lookupString(1, 53);
                    int lineCount = countLines(label);
                    // With a three-line label this gives 25 + 39 - 4 + 6 + 15 = 81, so yPos = (176
                    // - 81) / 2 = 47.
                    int boxHeight = 25 + lineCount * 13  - 4 + 6 + 15; // Height of current screen content
                    int yPos = (176 - boxHeight) / 2;
                    
                    showScreen(0);
                    drawDialogBox(yPos, yPos + boxHeight);
                    yPos += 6;
                    
                    titleFont.setPaletteIndex(0);
                    titleFont.drawText(graphics, lookupString(1, 52), 88, yPos, 1);
                    yPos += 19;
                    
                    mainFont.setPaletteIndex(6);
                    mainFont.setLineGap(4);
                    mainFont.drawMultilineText(graphics, label, 88, yPos, 1);
                    mainFont.resetLineGap();
                    
                    // The score line goes 6 pixels under the last text line, found from 13 pixels
                    // per line less the final 4.
                    int lastY = yPos + ((lineCount * 13) - 4);
                    lastY += 6;
                    mainFont.drawText(graphics, new StringBuffer().append(lookupString(1, 69)).append(score).toString(), 88, lastY, 1);
                    dirtyFlags = 0;
                }
                
                // This screen draws when dirtyFlags is set or its timer has not started, so the
                // first frame always draws before the timer begins.
                if (audioPosition == 0) {
                    audioPosition = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - audioPosition > 8000) {
                    audioPosition = 0;
                    screenId = 25;
                }
                break;
            // The title and body strings are chosen by adding lastColor to a base string index;
            // the screen stays until something else changes screenId.
            case 25:
                if (dirtyFlags != 0 || audioPosition == 0) {
                    String label = lookupString(1, 79 + lastColor);
                    int lineCount = countLines(label);
                    // With a two-line label this gives 55 + 26 - 4 + 19 + 13 = 109, so yPos = (176
                    // - 109) / 2 = 33, rounding down.
                    int boxHeight = 55 + lineCount * 13 - 4 + 19 + 13; // Height of current screen content
                    int yPos = (176 - boxHeight) / 2;
                    
                    showScreen(1);
                    drawDialogBox(yPos, yPos + boxHeight);
                    yPos += 7;
                    
                    mainFont.setPaletteIndex(6);
                    mainFont.drawText(graphics, new StringBuffer().append(lookupString(1, 55)).append(level).append("/").append(10).toString(), 88, yPos, 1);
                    yPos += 14;
                    
                    titleFont.setPaletteIndex(0);
                    titleFont.drawText(graphics, lookupString(1, 71 + lastColor), 88, yPos, 1);
                    yPos += 34;
                    
                    mainFont.setLineGap(4);
                    mainFont.drawMultilineText(graphics, label, 88, yPos, 1);
                    mainFont.resetLineGap();
                    
                    int lastY = yPos + ((lineCount * 13) - 4);
                    lastY += 19;
                    drawMenuItem(lookupString(1, 56), 88, lastY, 3, 2);
                    dirtyFlags = 0;
                }
                
                if (audioPosition == 0) {
                    audioPosition = System.currentTimeMillis();
                }
                break;
            // Screens 26 and 27 share one layout and differ only in the title string index chosen
            // below.
            case 26:
            case 27:
                if (dirtyFlags != 0) {
                    showScreen(1);
                    drawDialogBox(47, 129);
                    titleFont.setPaletteIndex(0);
                    
                    int titleIndex = screenId == 26 ? 57 : 59;
                    titleFont.drawText(graphics, lookupString(1, titleIndex), 88, 53, 1);
                    
                    mainFont.setPaletteIndex(6);
                    mainFont.drawText(graphics, lookupString(1, 66), 30, 72, 0);
                    mainFont.drawText(graphics, lookupString(1, 67), 30, 84, 0);
                    mainFont.drawText(graphics, lookupString(1, 69), 30, 96, 0);
                    
                    mainFont.drawText(graphics, new StringBuffer().append("").append(bonusPoints).toString(), 125, 72, 0);
                    mainFont.drawText(graphics, new StringBuffer().append("").append(blackScore).toString(), 125, 84, 0);
                    mainFont.drawText(graphics, new StringBuffer().append("").append(score).toString(), 125, 96, 0);
                    // The button text uses string 1 once level has reached 10, and string 60
                    // before that.
                    drawMenuItem(lookupString(1, level >= 10 ? 1 : 60), 88, 116, 3, 2);
                    dirtyFlags = 0;
                }
                break;
            case 28:
                if (dirtyFlags != 0) {
                    if ((dirtyFlags & 1) != 0) {
                        showScreen(1);
                    }
                    
                    drawDialogBox(30, 106);
                    titleFont.setPaletteIndex(0);
                    titleFont.drawText(graphics, lookupString(1, 58), 88, 50, 3);
                    drawMenuItem(lookupString(1, 61), 88, 72, 3, hintCounter == 0 ? 2 : 1);
                    drawMenuItem(lookupString(1, 62), 88, 87, 3, hintCounter == 1 ? 2 : 1);
                    dirtyFlags = 0;
                }
                break;
            // Blinks bestPiece for six steps 500 ms apart, then clears bonusPoints and forces a
            // full redraw of screen 27.
            case 29:
                if (animationStep < 6) {
                    if (currentTime - inputStartTime > 500) {
                        blinkMove(bestPiece);
                    }
                } else {
                    playSound(10);
                    bonusPoints = 0;
                    dirtyFlags = -1;
                    screenId = 27;
                }
                break;
            // Screens 30 and 31 share a layout; 31 changes the title and the second label.
            case 30:
            case 31:
                if (dirtyFlags != 0) {
                    showScreen(1);
                    drawDialogBox(49, 127);
                    titleFont.setPaletteIndex(0);
                    
                    if (screenId == 31) {
                        titleFont.drawText(graphics, lookupString(1, 63), 88, 57, 1);
                        mainFont.setPaletteIndex(6);
                        mainFont.drawText(graphics, lookupString(1, 68), 30, 77, 0);
                        mainFont.drawText(graphics, lookupString(1, 70), 30, 89, 0);
                    } else {
                        titleFont.drawText(graphics, lookupString(1, 64), 88, 57, 1);
                        mainFont.setPaletteIndex(6);
                        mainFont.drawText(graphics, lookupString(1, 68), 30, 77, 0);
                        mainFont.drawText(graphics, lookupString(1, 69), 30, 89, 0);
                    }
                    
                    mainFont.drawText(graphics, new StringBuffer().append("").append(blackScore).toString(), 125, 77, 0);
                    mainFont.drawText(graphics, new StringBuffer().append("").append(score).toString(), 125, 89, 0);
                    drawMenuItem(lookupString(1, 65), 88, 112, 3, 2);
                    dirtyFlags = 0;
                }
                break;
            case 32:
                drawBackground();
                
                // Each drawInfoRow call returns the y for the next row, so the rows stack starting
                // at 54.
                int row = 14;
                titleFont.setPaletteIndex(1);
                titleFont.drawText(graphics, lookupString(0, 3), 88, row, 1);
                
                row += 40;
                
                row = drawInfoRow(row, 94, boardSetupA, true);
                row = drawInfoRow(row, 95, boardSetupB, true);
                row = drawInfoRow(row, 96, boardSetupC, false);
                row = drawInfoRow(row, 97, boardSetupD, false);
                row = drawInfoRow(row, 98, openingBook[bookIndex], false);
                row = drawInfoRow(row, 99, bookNames[bookIndex], false);
                row = drawInfoRow(row, 100, bookEval[bookIndex], false);
                
                drawSoftKeys(4, 0);
                break;
            // Screen 33 pages through evalTable2, and screen 35 through the book entry whose key
            // plus one equals selectedIndex; with no match nothing more is drawn, not even the
            // soft keys.
            case 33:
            case 35:
                drawBackground();
                titleFont.setPaletteIndex(1);
                titleFont.drawText(graphics, lookupString(0, 3), 88, 14, 1);
                
                String text = null;
                
                if (screenId != 33) {
                    for (int i = 0; i < bookEntryCount; ++i) {
                        if (bookKeys[i] + 1 == selectedIndex) {
                            text = StringTable.readCString(bookEntries[i]);
                            break;
                        }
                    }
                } else {
                    text = StringTable.readCString(evalTable2);
                }
                
                if (text == null) {
                	break;
                }
                
                String fullText = text;
                
                // pages of the text are separated by '$'
                int dollarCount = 0;
                
                int searchFrom = 0;
                int lastIndex = -1;
                String page;
                // Skips '$' separators until maxSearchDepth of them have been passed, and takes
                // the text up to the next one. For "A$B$C" and depth 1 the page is "B"; a depth
                // past the last page, or a negative depth, gives the final page.
                while (true) {
                    int dollarPos = text.indexOf('$', searchFrom);
                    if (dollarPos == -1) {
                        page = text.substring(searchFrom);
                        break;
                    }
                    if (dollarCount == maxSearchDepth) {
                        page = text.substring(searchFrom, dollarPos);
                        break;
                    }
                    dollarCount++;
                    searchFrom = dollarPos + 1;
                }
                
                mainFont.setPaletteIndex(2);
                mainFont.setLineGap(5);
                // '%' in the page text is drawn as a line break.
                mainFont.drawMultilineText(graphics, page.replace('%', '\n'), 5, 40, 0);
                mainFont.resetLineGap();
                
                // The second soft key value is 5 only when the page number is zero or above.
                if (maxSearchDepth >= 0) {
                    drawSoftKeys(4, 5);
                } else {
                    drawSoftKeys(4, 0);
                }
                break;
            // Waits 1000 ms, then shows screen 35.
            case 34:
                if (audioPosition == 0) {
                    audioPosition = System.currentTimeMillis();
                }
                
                if (System.currentTimeMillis() - audioPosition > 1000) {
                    screenId = 35;
                }
                break;
            // Unless isGameOver has already switched to screen 34, play goes back to screen 6.
            case 36:
                isGameOver();
                
                if (screenId != 34) {
                    screenId = 6;
                }
                break;
            case 37:
                drawTextScreen(130 + titleOffset, 134 + titleOffset, 88, 117, 3);
                break;
            case 38:
                drawTextScreen(120 + titleOffset, 125 + titleOffset, 5, 50, 4);
                break;
            case 39:
                drawTextScreen(114, 115 + titleOffset, 88, 117, 3);
                break;
            case 40:
                if (dirtyFlags != 0) {
                	showAiPrompt();
                    dirtyFlags = 0;
                }
                break;
            // Draws both options every frame and moves the striped band to the one hasSaveData
            // picks, at y 125 or y 105; musicOn then takes the same value.
            case 41:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                titleFont.setPaletteIndex(2);
                titleFont.drawText(graphics, lookupString(1, 139), 88, 20, 1);
                titleFont.drawText(graphics, lookupString(1, 140), 88, 35, 1);
                titleFont.drawText(graphics, lookupString(1, 141), 88, 50, 1);
                mainFont.setPaletteIndex(0);
                mainFont.drawText(graphics, lookupString(1, 142), 2, 218, 36);
                menuVisible = false;
                
                if (!hasSaveData) {
                    graphics.fillRect(0, 80, 176, 60);
                    
                    for (int i = -3; i <= 5; i++) {
                        graphics.setColor((i & 1) == 1 ? 0xFF0000FF : 0xFF0000A0);
                        graphics.drawLine(0, 125 + i, 176, 125 + i);
                    }
                    mainFont.setPaletteIndex(0);
                    mainFont.drawText(graphics, lookupString(1, 142), 88, 102, 1);
                    titleFont.setPaletteIndex(2);
                    titleFont.drawText(graphics, lookupString(1, 143), 88, 120, 1);
                } else {
                    graphics.fillRect(0, 80, 176, 60);
                    
                    for (int i = -3; i <= 5; i++) {
                        graphics.setColor((i & 1) == 1 ? 0xFF0000FF : 0xFF0000A0);
                        graphics.drawLine(0, 105 + i, 176, 105 + i);
                    }
                    mainFont.setPaletteIndex(0);
                    mainFont.drawText(graphics, lookupString(1, 143), 88, 122, 1);
                    titleFont.setPaletteIndex(2);
                    titleFont.drawText(graphics, lookupString(1, 142), 88, 100, 1);
                }
                
                musicOn = hasSaveData;
                break;
            case 42:
                if (dirtyFlags != 0) {
                    // As with the other dialogs, bit 1 repaints screen 2 first, and hintCounter 0
                    // or 1 picks the highlighted option.
                    if ((dirtyFlags & 1) != 0) {
                        drawScreen(2);
                    }
                    
                    drawDialogBox(40, 130);
                    
                    titleFont.setPaletteIndex(2);
                    titleFont.drawText(graphics, lookupString(1, 144), 88, 50, 1);
                    drawMenuItem(lookupString(1, 142), 88, 95, 3, hintCounter == 0 ? 2 : 1);
                    drawMenuItem(lookupString(1, 143), 88, 115, 3, hintCounter == 1 ? 2 : 1);
                    
                    dirtyFlags = 0;
                }
                break;
            default:
                break;
        }
        
        drawing = false;
    }
}

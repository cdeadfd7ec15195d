/*
 * Handles key input and part of the drawing for a chess board on a MIDP GameCanvas, with almost
 * all shared state held in static fields. handleKey2 switches on the screen value in state. On the
 * board it moves a cursor over an 8x8 grid and turns two presses into a move string such as
 * "e2e4", then looks that string up and plays the move. Its other branches drive menus, save and
 * delete dialogs, paged text and replay rounds. addDigit builds a typed name by multi-tap. The
 * paint helpers convert between cursor squares 0..63, a 12-wide cell array and 20-pixel screen
 * squares, honouring mirrored, while updateClocks and formatTime derive and print clock values
 * from stored per-ply timestamps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Most members are static, so the drawing helpers below run without an object, and instance holds
 * a static reference to the canvas.
 */
class ChessCanvas extends GameCanvas implements Runnable {

    //***************************//
    ////     STATIC DATA       ////
    //***************************//
    static ChessCanvas instance;

    private static String appVersion = "x.x.x";
    /**
     * Standard MIDP application attribute name for the suite version.
     */
    private static String versionKey = "MIDlet-Version";

    /**
     * Multi-line text, with lines separated by \n characters.
     */
    private static String copyrightText = "\u25CE 2004 Example Studio.\nAll Rights Reserved.\nExample Studio\nand the Example Studio logo\nare trademarks of Example Studio\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Sample Publisher\nin the US\nand/or other countries.";

    private static String storeName = "CMGames";
    private static String setupStoreName = "CMSetup";
    static int recordStoreVersion;
    static BitmapFont fontLarge;
    static BitmapFont fontSmall;
    static BitmapFont fontTitle;
    static BitmapFont fontMenu;
    /**
     * fonts[4] supplies the target markers and the about-screen frames, and fonts[5] supplies the
     * last-move markers.
     */
    static BitmapFont[] fonts;
    static boolean pauseAllowed = false;
    static boolean painting = false;
    static boolean searchRunning = false;
    /**
     * Cleared when state 23 is confirmed with key 5.
     */
    static boolean menuOpen = false;
    static boolean busy = false;
    static boolean locked = false;
    static boolean animating = false;
    static boolean browsingLibrary = false;
    static boolean canUndo = true;
    static boolean markLastMove = true;
    /**
     * handleKey2 switches on this value. Many dialogs return to 6 when they finish, and menu exits
     * set 7 together with setupMenu and menuActive.
     */
    static int state = 0;
    static int lineCount = 0;
    static int pageIndex = 0;
    static int pageCount = 0;
    static byte helpMenuItem = 0;
    /**
     * Set to -1 when a typed save name matches no existing game.
     */
    static int selectedIndex = -1;
    /**
     * When set, the board is drawn turned 180 degrees, and the cursor keys move the opposite way
     * in index space so they still move the same way on screen.
     */
    static boolean mirrored = false;
    static int columnStart = 0;
    /**
     * Cycled 0, 1, 2, 0 by key 13 on the board screen.
     */
    static int difficulty = 0;
    static int speed = 1;
    static int stepSize = 2;
    static int maxSteps = 10;
    /**
     * Evaluated once at class initialisation, so it stays 1 even if stepSize changes later.
     */
    static int stepLimit = stepSize - 1;
    static short[] moveScores = new short[81];
    static int rowSelect = 1;
    static int pendingLength = 0;
    static int scoreBase = 0;
    /**
     * Fourteen entries; apart from the zeros at both ends, the values come in equal adjacent
     * pairs.
     */
    static int[] timeLimits = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    static byte[] boardBuffer = new byte[144];
    /**
     * 144 = 12 x 12 cells. The cursor maps to 2 + 120 - 12 * (1 + row) + col, so the 64 playable
     * squares sit in cell rows 2..9 and columns 2..9.
     */
    static byte[] boardCells = new byte[144];
    static int[] colorCache = new int[512];
    static int bestFrom = 0;
    static int[][] attackMap = new int[15][15];
    static Move[] redoStack = new Move[15];
    static Move[] buttonItems = new Move[15];
    static int sideToMove;
    static int selectedSquare;
    static Move currentMove;
    static Move emptyMove;
    static Move playerMove;
    static String moveText;
    static String solutionText;
    /**
     * Encoded moves indexed by ply, read back through decodeMove.
     */
    static int[] historyMoves;
    /**
     * Per-ply timestamps read by updateClocks.
     */
    static int[] moveTimes;
    /**
     * Number of the ply being shown. Undo lowers it together with historyLength, and the two are
     * compared to test for the latest position.
     */
    static int historyIndex;
    static int historyLength;
    static byte activeSide;
    static byte humanColor;
    static long frameTime;
    static long cursorAnimTick;
    static long whiteTime;
    static long blackClock;
    static long clockBase;
    static long bestTime;
    static boolean abortRequested;
    static long clockNow;
    static long lastFrameTime;
    static int stepCount;
    static boolean hintActive;
    static byte playMode;
    static boolean selectionDone;
    static boolean soundEnabled;
    static long lastPaintTime;
    static long endTime;
    static Graphics graphics;
    static int soundLevel;
    static int dirtyFlags;
    static boolean boardRedrawPending;
    static int animFrame;
    /**
     * Multi-tap characters per key: rows 0..9 belong to the digit keys and row 10 to '*'. Repeated
     * presses cycle through a row in addDigit.
     */
    static final char[][] charTable;
    /**
     * addDigit never writes past index 14, so it holds at most 15 typed characters.
     */
    static char[] charBuffer;
    static String inputText;
    static int inputLength;
    /**
     * Time of the first press in the current multi-tap cycle. Repeats refresh it only on
     * wrap-around, so the 1500 ms window runs from that first press.
     */
    static long keyTime;
    static int lastDigit;
    static int digitIndex;
    static boolean inputMode;
    static boolean saveListFull;
    static boolean showBookMoves;
    /**
     * Cursor square of the picked piece, or -1 when nothing is selected.
     */
    static int boardSelect;
    /**
     * Selection last drawn by paintBoard, compared with boardSelect to decide what to erase.
     */
    static int drawnSelection;
    /**
     * Cursor square 0..63 in row-major order, with row 0 as rank 8 and column 0 as file a; 52 is
     * e2 and 12 is e7.
     */
    static int hoverSquare;
    /**
     * Cursor square last drawn by paintBoard; -1 means there is nothing to erase.
     */
    static int drawnCursor;
    static int[] saveCounts;
    static byte[][] entryNames;
    static int[] saveRecordIds;
    static int gameCount;
    static int cursorRow;
    static int[] gameOrder;
    static int activeOption;
    static byte[] bookFromTally;
    static int bookFromTallySize;
    static int bookFromMaxCount;
    static int bookFromSecondCount;
    static int bookFromThirdCount;
    static int bookToTallySize;
    static byte[] bookToTally;
    static int bookToMaxCount;
    static int bookToSecondCount;
    static int bookToThirdCount;
    static int selectedBoardSquare;
    static int dialogFocus;
    static boolean menuActive;
    static byte menuItem;
    static boolean puzzleMode;
    static int totalScore;
    static int highScore;
    static int puzzleRetries;
    static int puzzleNumber;
    static int dialogIndex;
    static int advicePageCount;
    /**
     * While set, it blocks the board screen's menu shortcut keys.
     */
    static boolean autoPlay;
    static long blinkTime;

    private void handleKey2(int key) {
        // Each key is read according to the current state, and states without a branch ignore it.
        // In these branches 1 to 4 act as up, down, left and right, 5 confirms and 18 backs out.
        switch (state) {
            case 5:
                frameTime = -1L;
                break;
            case 7:
                switch (key) {
                    case 1:
                        // A row is 8 squares in cursor space. When mirrored, the index moves the
                        // other way so the cursor still goes up on screen, and at the edge it
                        // stops instead of wrapping.
                        if (!mirrored) {
                            hoverSquare = (hoverSquare >= 8) ? (hoverSquare - 8) : hoverSquare;
                        } else {
                            hoverSquare = (hoverSquare < 56) ? (hoverSquare + 8) : hoverSquare;
                        }
                        break;
                    case 2:
                        if (!mirrored) {
                            hoverSquare = (hoverSquare < 56) ? (hoverSquare + 8) : hoverSquare;
                        } else {
                            hoverSquare = (hoverSquare >= 8) ? (hoverSquare - 8) : hoverSquare;
                        }
                        break;
                    case 3:
                        if (!mirrored) {
                            // The column is hoverSquare % 8. These guards keep the cursor in its
                            // row, so for example square 56 (a1) cannot step left onto 55.
                            hoverSquare = ((hoverSquare % 8) > 0) ? (hoverSquare - 1) : hoverSquare;
                        } else {
                            hoverSquare = ((hoverSquare % 8) < 7) ? (hoverSquare + 1) : hoverSquare;
                        }
                        break;
                    case 4:
                        if (!mirrored) {
                            hoverSquare = ((hoverSquare % 8) < 7) ? (hoverSquare + 1) : hoverSquare;
                        } else {
                            hoverSquare = ((hoverSquare % 8) > 0) ? (hoverSquare - 1) : hoverSquare;
                        }
                        break;
                    case 5: // select a piece, then its destination
                        // A move can only be entered when nothing is animating, busy or searching
                        // and activeSide equals humanColor.
                        if (!(animating || busy || searchRunning || activeSide != humanColor)) {
                            if (boardSelect == -1) {
                                // Maps the cursor to a cell with row = hoverSquare >> 3 and col =
                                // hoverSquare % 8. For example, 52 (e2) gives 2 + 120 - 84 + 4 = 42
                                // and 0 (a8) gives 110.
                                byte cell = boardCells[2 + 120 - 12 * (1 + (hoverSquare >> 3)) + (hoverSquare % 8)];
                                // A cell holding 0 or 13, or whose low bit equals humanColor,
                                // cannot be picked, and the press is ignored.
                                if (cell == 0 || cell == 13 || (cell & 0x01) == humanColor) {
                                    break;
                                }
                                boardSelect = hoverSquare;
                                // selectedBoardSquare records the selected cell index before
                                // countPairs runs.
                                selectedBoardSquare = 2 + 120 - 12 * (1 + (hoverSquare >> 3)) + (hoverSquare % 8);
                                countPairs();
                                moveText = "";
                                // The first square is written as 'a' + column and '8' - row, so
                                // cursor 52 becomes "e2".
                                moveText += (char) ('a' + (hoverSquare % 8));
                                moveText += (char) ('8' - (hoverSquare / 8));
                                setScreen(1);
                                state = 6;
                                break;
                            }
                            // The destination is appended the same way, giving a four-character
                            // string such as "e2e4".
                            moveText += (char) ('a' + (hoverSquare % 8));
                            moveText += (char) ('8' - (hoverSquare / 8));
                            // Pressing the picked square again drops the selection instead of
                            // making a move.
                            if (hoverSquare == boardSelect) {
                                resetSelection();
                                state = 6;
                                break;
                            }
                            if (puzzleMode)
                                sideToMove = 1;
                            // A lookup result whose from is 0 means no matching move; otherwise
                            // the lookup is repeated to keep the result in playerMove.
                            if (findBoardByMove(moveText).from != 0) {
                                playerMove = findBoardByMove(moveText);
                                // These kind values need an extra choice. State 10 opens a
                                // four-entry picker, and the move is completed there after a
                                // suffix is appended to moveText.
                                if (playerMove.kind == 4 || playerMove.kind == 8 || playerMove.kind == 10 || playerMove.kind == 12 || playerMove.kind == 3 || playerMove.kind == 7 || playerMove.kind == 9 || playerMove.kind == 11) {
                                    activeOption = 0;
                                    dirtyFlags = -1;
                                    state = 10;
                                    return;
                                }
                                playMove();
                                break;
                            }
                            // A string that parses but has no direct match may be refused by
                            // isMoveRejected against emptyMove. In that case the cursor snaps back
                            // to the picked square and a status message is shown.
                            if (isValidMoveString(moveText)) {
                                playerMove = findBoardByMove(moveText);
                                if (isMoveRejected(playerMove, emptyMove)) {
                                    hoverSquare = boardSelect;
                                    resetSelection();
                                    setScreen(3);
                                    setStatus(43, 48, 1000, 6);
                                    break;
                                }
                                playMove();
                                break;
                            }
                            // Any other string clears the selection and no move is made.
                            resetSelection();
                            state = 6;
                            break;
                        }
                        break;
                    case 6:
                        // Menu shortcuts are blocked while puzzleMode or autoPlay is set, or
                        // when both painting and searchRunning are set. Each shortcut
                        // reports its own bit to notifyAction.
                        if (!(puzzleMode || painting && searchRunning || autoPlay)) {
                            notifyAction(2);
                            resetKeys();
                            boardRedrawPending = true;
                            resumeGame();
                        }
                        break;
                    case 7:
                        if (!(puzzleMode || painting && searchRunning || autoPlay)) {
                            notifyAction(4);
                            resetKeys();
                            boardRedrawPending = true;
                            openOptions();
                        }
                        break;
                    case 8:
                        if (!(puzzleMode || painting && searchRunning || autoPlay)) {
                            notifyAction(8);
                            resetKeys();
                            boardRedrawPending = true;
                            openGameMenu();
                        }
                        break;
                    case 9:
                        if (!(puzzleMode || painting && searchRunning || autoPlay)) {
                            notifyAction(16);
                            resetKeys();
                            boardRedrawPending = true;
                            flipBoard();
                        }
                        break;
                    case 10:
                        // The toggle only happens while animating, and blinkTime records when it
                        // happened.
                        if (animating) {
                            autoPlay = !autoPlay;
                            blinkTime = System.currentTimeMillis();
                        }
                        break;
                    case 11:
                        // A hint needs an idle board with activeSide equal to humanColor.
                        if (!animating && !puzzleMode && !menuActive && !locked && !busy && activeSide == humanColor) {
                            notifyAction(32);
                            requestHint();
                        }
                        break;
                    case 12:
                        // Abort is raised only when activeSide differs from humanColor,
                        // historyLength equals historyIndex and nothing else is running.
                        if (!animating && !puzzleMode && !menuActive && !locked && !busy && !hintActive && activeSide != humanColor && historyLength == historyIndex) {
                            notifyAction(64);
                            abortRequested = true;
                        }
                        break;
                    case 13:
                        // Ignored while menuActive is set.
                        if (menuActive)
                            break;
                        difficulty++;
                        if (difficulty == 3)
                            difficulty = 0;
                        state = 6;
                        break;
                    case 14:
                        // Keys 14 and 15 act only while puzzleMode is set and menuActive is
                        // clear.
                        if (!menuActive && puzzleMode) {
                            notifyAction(4096);
                            prepareBoard();
                            lastPaintTime = 0L;
                            state = 25;
                        }
                        break;
                    case 15:
                        if (!menuActive && puzzleMode) {
                            notifyAction(2048);
                            // Replay setup restarts the step count from clockNow and looks up
                            // playerMove from solutionText before entering state 29. The undo dialog
                            // in state 28 uses the same steps.
                            lastFrameTime = clockNow;
                            stepCount = 0;
                            sideToMove = 1;
                            playerMove = findBoardByMove(solutionText);
                            state = 29;
                        }
                        break;
                    case 16:
                        if (!hintActive) {
                            setupMenu(0);
                            menuActive = true;
                            break;
                        }
                        break;
                }
                break;
            case 10:
                // Key 5 maps the highlighted entry 0..3 to text ids 38..35, appends that text to
                // moveText and retries the lookup. If from is still 0, the picker stays open.
                if (key == 5) {
                    int choice = -1;
                    switch (activeOption) {
                        case 0:
                            choice = 38;
                            break;
                        case 1:
                            choice = 37;
                            break;
                        case 2:
                            choice = 36;
                            break;
                        case 3:
                            choice = 35;
                            break;
                    }
                    if (choice >= 0)
                        moveText += lookupText(1, choice);
                    playerMove = findBoardByMove(moveText);
                    if (playerMove.from != 0)
                        playMove();
                    break;
                }
                if (key == 1) {
                    // Up and down wrap around the four entries (0 goes to 3 and 3 goes to 0) and
                    // set dirtyFlags to 2 rather than the -1 used on entry.
                    if (activeOption > 0) {
                        activeOption--;
                    } else {
                        activeOption = 3;
                    }
                    dirtyFlags = 2;
                    break;
                }
                if (key == 2) {
                    if (activeOption < 3) {
                        activeOption++;
                    } else {
                        activeOption = 0;
                    }
                    dirtyFlags = 2;
                }
                break;
            case 11:
                if (key == 18) {
                    state = 7;
                    setupMenu(4);
                    menuActive = true;
                    menuItem = 1;
                }
                break;
            case 13:
                // On this list screen, 5 moves on to state 14, 18 returns to the menu with
                // browsingLibrary cleared, and 1 and 2 move the cursor.
                if (key == 5) {
                    resetKeys();
                    state = 14;
                    break;
                }
                if (key == 18) {
                    setupMenu(0);
                    menuActive = true;
                    browsingLibrary = false;
                    state = 7;
                    break;
                }
                if (key == 1) {
                    moveCursorUp();
                    break;
                }
                if (key == 2)
                    moveCursorDown();
                break;
            case 17:
                // With dialogFocus 1 the name field has focus. The first key 5 starts editing, and
                // later presses submit the name.
                if (key == 5 && !inputMode && dialogFocus == 1) {
                    inputMode = true;
                    break;
                }
                // A typed name needs more than two characters while puzzleMode, and at least
                // one otherwise. With dialogFocus above 1, the highlighted list entry is used
                // instead.
                if ((key == 5 && ((inputText.length() > (puzzleMode ? 2 : 0) && dialogFocus == 1) || dialogFocus > 1))) {
                    if (dialogFocus == 1) {
                        inputMode = false;
                        selectedIndex = -1;
                        for (int index = 0; index < gameCount; index++) {
                            // Names are decoded and compared case-insensitively, so "Game" and
                            // "GAME" count as the same save.
                            if (ByteText.decode(entryNames[gameOrder[index]]).toLowerCase().compareTo(inputText.toLowerCase()) == 0) {
                                selectedIndex = gameOrder[index];
                                break;
                            }
                        }
                    } else {
                        selectedIndex = gameOrder[cursorRow];
                    }
                    // No match saves into a new slot passed as -1. A match opens the overwrite
                    // confirmation in state 18 with dialogFocus 1 highlighted.
                    if (selectedIndex == -1) {
                        if (saveGame(-1, inputText))
                            setStatus(16, 32, 1000, puzzleMode ? 25 : 6);
                    } else {
                        dialogFocus = 1;
                        dirtyFlags = -1;
                        state = 18;
                    }
                }
                // Back only leaves when the field is empty, the list has focus, or editing is off.
                if (key == 18 && (inputLength == 0 || dialogFocus != 1 || !inputMode)) {
                    inputMode = false;
                    setupMenu(0);
                    menuActive = true;
                    state = 7;
                }
                // While the field has focus, down enters the list only if saveCounts has entries
                // for the current mode: index 2 while puzzleMode, otherwise 1.
                if (dialogFocus == 1) {
                    if (key == 2 && !inputMode && saveCounts[puzzleMode ? 2 : 1] > 0) {
                        cursorRow = 0;
                        dialogFocus = 2;
                    }
                    break;
                }
                if (key == 1) {
                    // Up from the first row returns focus to the name field unless saveListFull is
                    // set.
                    if (cursorRow == 0 && !saveListFull) {
                        cursorRow = -1;
                        dialogFocus = 1;
                        break;
                    }
                    moveCursorUp();
                    break;
                }
                if (key == 2)
                    moveCursorDown();
                break;
            case 18:
                if (key == 1 || key == 2) {
                    // ++dialogFocus % 2 flips between 0 and 1; key 5 with 0 confirms, and with 1 it
                    // cancels.
                    dialogFocus = ++dialogFocus % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (key == 5)
                    if (dialogFocus == 0) {
                        if (saveGame(saveRecordIds[selectedIndex], ByteText.decode(entryNames[selectedIndex])))
                            setStatus(16, 32, 1000, puzzleMode ? 25 : 6);
                        break;
                    } else {
                        menuActive = false;
                        state = 16;
                    }
                break;
            case 20:
                if (key == 5) {
                    dialogFocus = 1;
                    dirtyFlags = -1;
                    state = 21;
                    break;
                }
                if (key == 18) {
                    setupMenu(0);
                    menuActive = true;
                    state = 7;
                    break;
                }
                if (key == 1) {
                    moveCursorUp();
                    break;
                }
                if (key == 2)
                    moveCursorDown();
                break;
            case 21:
                if (key == 1 || key == 2) {
                    dialogFocus = ++dialogFocus % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (key == 5)
                    if (dialogFocus == 0) {
                        // Deletes the slot stored for the highlighted row, shows a status and then
                        // moves to state 22.
                        deleteGame(saveRecordIds[gameOrder[cursorRow]]);
                        setStatus(18, 32, 1000, 22);
                        break;
                    } else {
                        menuActive = false;
                        state = 19;
                    }
                break;
            case 23:
                if (key == 5) {
                    menuOpen = false;
                    resetKeys();
                    state = 6;
                }
                break;
            case 24:
                // Any key advances once more than 1000 ms have passed since lastPaintTime; a zero
                // lastPaintTime blocks this.
                if (lastPaintTime > 0L && System.currentTimeMillis() - lastPaintTime > 1000L) {
                    lastPaintTime = 0L;
                    state = 25;
                }
                break;
            case 25:
                if (key == 5)
                    state = 6;
                break;
            case 26:
                if (key == 5) {
                    // After ten rounds, puzzleNumber still increases and the result screen is
                    // chosen: state 31 only when totalScore exceeds highScore, otherwise 30.
                    if (puzzleNumber >= 10) {
                        puzzleNumber++;
                        dirtyFlags = -1;
                        if (totalScore > highScore) {
                            state = 31;
                            break;
                        }
                        state = 30;
                        break;
                    }
                    // Otherwise the next round starts from a prepared board with loadLevel(-1).
                    prepareBoard();
                    loadLevel(-1);
                    refreshState();
                    puzzleNumber++;
                }
                break;
            case 27:
                if (key == 5) {
                    if (puzzleNumber >= 10) {
                        puzzleNumber++;
                        dirtyFlags = -1;
                        if (totalScore > highScore) {
                            state = 31;
                            break;
                        }
                        state = 30;
                        break;
                    }
                    prepareBoard();
                    loadLevel(-1);
                    refreshState();
                    puzzleNumber++;
                }
                break;
            case 28:
                if (key == 1 || key == 2) {
                    dialogFocus = ++dialogFocus % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (key == 5) {
                    // Undo takes back the last stored move: historyIndex drops first so
                    // decodeMove reads the right entry, then historyLength drops and moves are
                    // regenerated for the restored position.
                    historyIndex--;
                    currentMove = decodeMove(historyMoves[historyIndex]);
                    undoMove(currentMove);
                    historyLength--;
                    generateMoves(false);
                    currentMove = null;
                    resetSelection();
                    // dialogFocus 0 counts the undo in puzzleRetries and returns to play; otherwise the
                    // replay setup used by the menu's key 15 follows.
                    if (dialogFocus == 0) {
                        puzzleRetries++;
                        refreshState();
                        state = 6;
                        break;
                    }
                    lastFrameTime = clockNow;
                    stepCount = 0;
                    sideToMove = 1;
                    playerMove = findBoardByMove(solutionText);
                    state = 29;
                }
                break;
            case 30:
            case 31:
                if (key == 5) {
                    // Only state 31 stores totalScore as the new best and saves settings; both
                    // states then return to the menu.
                    if (state == 31) {
                        highScore = totalScore;
                        saveSettings(true);
                    }
                    resetSelection();
                    setupMenu(0);
                    menuActive = true;
                    state = 7;
                }
                break;
            case 32:
                // Keys 5, 4 and 8 go forward through these paged dialogs, and 18, 3 and 6 go back.
                if (key == 5 || key == 4 || key == 8) {
                    state = 33;
                    dialogIndex = 0;
                    break;
                }
                if (key == 18 || key == 3 || key == 6)
                    state = 6;
                break;
            case 33:
            case 35:
                if (key == 5 || key == 4 || key == 8) {
                    dialogIndex++;
                    // applyPending runs on every forward step, including the step that reaches
                    // advicePageCount and returns to state 6.
                    if (dialogIndex == advicePageCount)
                        state = 6;
                    applyPending();
                    menuActive = false;
                    break;
                }
                if (key == 18 || key == 3 || key == 6) {
                    dialogIndex--;
                    // Going back past the first page returns from 33 to state 32, or from 35
                    // resumes play.
                    if (dialogIndex < 0) {
                        if (state == 33) {
                            state = 32;
                            break;
                        }
                        resumeGame();
                        state = 6;
                    }
                    break;
                }
                break;
            case 37:
            case 38:
            case 39:
                boolean leave = false;
                if (key == 5 || key == 8) {
                    // Paging past either end returns to menu 5 and restores menuItem from
                    // helpMenuItem.
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                    } else {
                        leave = true;
                    }
                } else if (key == 18 || key == 6) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    } else {
                        leave = true;
                    }
                }
                if (leave) {
                    state = 7;
                    setupMenu(5);
                    menuItem = helpMenuItem;
                    menuActive = true;
                }
                break;
            case 40:
                if (key == 5)
                    state = 6;
                break;
            case 41:
                if (key == 5) {
                    // With soundEnabled off, soundLevel becomes 0. With it on, a soundLevel of 0
                    // becomes 2 and other values stay. Up and down only toggle soundEnabled.
                    if (!soundEnabled) {
                        soundLevel = 0;
                    } else if (soundLevel == 0) {
                        soundLevel = 2;
                    }
                    saveSettings(true);
                    selectionDone = true;
                    break;
                }
                if (key == 1) {
                    soundEnabled = !soundEnabled;
                    break;
                }
                if (key == 2)
                    soundEnabled = !soundEnabled;
                break;
            case 42:
                if (key == 1 || key == 2) {
                    dialogFocus = ++dialogFocus % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (key == 5) {
                    // dialogFocus 0 sets state to 0; 1 returns to the menu.
                    if (dialogFocus == 0) {
                        state = 0;
                        break;
                    }
                    menuActive = true;
                    state = 7;
                }
                break;
        }
    }

    // multi-tap text entry on the number keys
    private void addDigit(int key) {
        // Accepts '0'..'9' (codes 48..57) and '*' (42) while fewer than 15 characters are typed.
        // At 15, only a quick repeat of the last key is allowed, because a repeat replaces a
        // character rather than adding one.
        if ((inputLength < 15 && ((key >= 48 && key <= 57) || key == 42)) || (inputLength == 15 && lastDigit == key && System.currentTimeMillis() - keyTime < 1500L)) {
            // A repeat within 1500 ms moves to the key's next character; three quick presses of
            // '2' end on charTable[2][2].
            if (lastDigit == key && System.currentTimeMillis() - keyTime < 1500L) {
                digitIndex++;
                // Passing the last character wraps to index 0. inputLength is reduced here because
                // the later decrement is skipped when digitIndex is 0, so the wrapped character
                // still overwrites the same slot.
                if (digitIndex >= charTable[(lastDigit == 42) ? 10 : (lastDigit - 48)].length) {
                    digitIndex = 0;
                    keyTime = System.currentTimeMillis();
                    inputLength--;
                }
            } else {
                // A different key, or a repeat that comes too late, starts a new character at
                // index 0.
                keyTime = System.currentTimeMillis();
                digitIndex = 0;
            }
            lastDigit = key;
            // Any repeat steps back one slot so the new character replaces the previous one.
            if (digitIndex > 0)
                inputLength--;
            charBuffer[inputLength] = charTable[(lastDigit == 42) ? 10 : (lastDigit - 48)][digitIndex];
            inputLength++;
        }
        // These delete codes remove the last character, or end editing when the field is already
        // empty.
        if (key == -22 || key == 22 || key == -2 || key == 2) {
            if (inputLength > 0) {
                inputLength--;
            } else {
                inputMode = false;
            }
        }
        // inputText is rebuilt from the buffer after every key, even when nothing changed.
        inputText = "";
        for (int index = 0; index < inputLength; index++)
            inputText += charBuffer[index];
    }

    private final void drawAbout() {
        String text = lookupText(1, 113);
        int lines = countLines(text);
        // Height stacks the header, the body lines at 13 px each less 4 for the last gap, and the
        // footer. With 5 lines it is 25 + 65 - 4 + 11 + 13 = 110, so top = (176 - 110) / 2 = 33.
        int height = 25 + lines * 13 - 4 + 11 + 13;
        int top = (176 - height) / 2;
        prepareDialog(1);
        drawPanel(top, top + height);
        // The title is drawn 6 px into the panel, and the body starts 19 px below that.
        top += 6;
        fontMenu.setFrame(0);
        fontMenu.setLineSpacing(4);
        fontMenu.drawMultilineText(graphics, lookupText(1, 112), 88, top + 6, 3);
        fontMenu.computeLineHeight();
        top += 19;
        fontTitle.setFrame(2);
        fontTitle.drawMultilineText(graphics, text, 88, top, 1);
        // The footer text sits 11 px below the body's last line.
        int bottom = top + (lines * 13 - 4);
        bottom += 11;
        drawText(lookupText(1, 1), 88, bottom, 3, 2);
        fonts[4].drawFrame(graphics, 0, 135, 104, 0);
        fonts[4].drawFrame(graphics, 3, 130, 117, 0);
    }

    // data holds (square, value) pairs; the frame drawn depends on which value matches
    private static final void drawTargets(byte[] data, int count, int topCount, int secondCount, int thirdCount) {
        // Nothing is drawn while puzzleMode is set or when showBookMoves is off.
        if (puzzleMode || !showBookMoves)
            return;
        for (int i = 0; i < count; i++) {
            // fileOf and rankOf give 1-based values; the rank becomes a screen row with rank 8 at
            // row 0.
            int col = fileOf(data[i * 2]) - 1;
            int row = 7 - (rankOf(data[i * 2]) - 1);
            // Mirroring turns the view 180 degrees, so both row and column flip.
            if (mirrored) {
                col = 7 - col;
                row = 7 - row;
            }
            byte value = data[i * 2 + 1];
            int frame;
            // The first matching count argument decides the frame, and a value matching none of
            // them uses frame 3.
            if (value == topCount) {
                frame = 0;
            } else if (value == secondCount) {
                frame = 1;
            } else if (value == thirdCount) {
                frame = 2;
            } else {
                frame = 3;
            }
            // Squares are 20 px wide from an 8 px origin, and the marker is placed 7 px above the
            // square's bottom edge.
            fonts[4].drawFrame(graphics, frame, 8 + col * 20, 8 + row * 20 + 20 - 7, 0);
        }
    }

    private static final void resetCursor(byte side) {
        // Side 0 starts the cursor on e2 (52) and any other side on e7 (12). drawnCursor is matched
        // so paintBoard finds no old square to erase.
        hoverSquare = (side == 0) ? 52 : 12;
        drawnCursor = hoverSquare;
    }

    private final static void paintBoard() {
        // By operator precedence this reads (activeSide != humanColor && !animating) || busy.
        if (activeSide != humanColor && !animating || busy)
            return;
        // When the cursor has moved, the square it left is redrawn plain and cursorAnimTick records the
        // frameTime of the move.
        if (drawnCursor != hoverSquare) {
            if (drawnCursor != -1)
                drawSquare(drawnCursor, 0, 0);
            drawnCursor = hoverSquare;
            cursorAnimTick = frameTime;
        }
        // The same applies to the selection; the first selection after none sets animFrame to 1.
        if (drawnSelection != boardSelect) {
            if (drawnSelection != -1) {
                drawSquare(drawnSelection, 0, 0);
            } else {
                animFrame = 1;
            }
            drawnSelection = boardSelect;
        }
        // The previous move is marked from historyMoves[historyIndex - 1], with frame 3 when
        // activeSide is nonzero and 4 otherwise.
        if (historyIndex > 0 && !puzzleMode && markLastMove)
            drawMarkers(decodeMove(historyMoves[historyIndex - 1]), (activeSide != 0) ? 3 : 4);
        if (animating)
            return;
        // With no selection, or with the cursor on the picked square, plain highlights are drawn.
        // Otherwise the picked square and the cursor are drawn with the extra arguments -1 and
        // boardSelect + 1.
        if (boardSelect == -1 || hoverSquare == boardSelect) {
            drawSquare(boardSelect, 0, (boardSelect != -1) ? 2 : 0);
            drawSquare(hoverSquare, 0, 1);
        } else {
            drawSquare(boardSelect, -1, 2);
            drawSquare(hoverSquare, boardSelect + 1, 1);
        }
        // Target markers come from bookFromTally before a piece is picked and from bookToTally
        // after.
        if (boardSelect == -1) {
            drawTargets(bookFromTally, bookFromTallySize, bookFromMaxCount, bookFromSecondCount, bookFromThirdCount);
        } else {
            drawTargets(bookToTally, bookToTallySize, bookToMaxCount, bookToSecondCount, bookToThirdCount);
        }
    }

    private final static void drawMarkers(Move move, int frame) {
        // Skipped when activeSide differs from humanColor at the latest position, unless
        // animating, puzzleMode, hintActive or playMode 1 applies.
        if (!(animating || puzzleMode || hintActive || playMode == 1) && activeSide != humanColor && historyIndex == historyLength)
            return;
        // A cell index gives row = index / 12 - 2 and column = index - 12 * (row + 2) - 2. For
        // example, 26 gives row 0 and column 0 (a1), drawn at screen row 7 when not mirrored.
        int row = move.from / 12 - 2;
        int col = move.from - 12 * (row + 2) - 2;
        // Row 0 is rank 1 here, so the normal view flips the row and the mirrored view flips the
        // column instead.
        if (mirrored) {
            col = 7 - col;
        } else {
            row = 7 - row;
        }
        fonts[5].drawFrame(graphics, frame, 8 + col * 20, 8 + row * 20, 0);
        row = move.to / 12 - 2;
        col = move.to - 12 * (row + 2) - 2;
        if (mirrored) {
            col = 7 - col;
        } else {
            row = 7 - row;
        }
        fonts[5].drawFrame(graphics, frame, 8 + col * 20, 8 + row * 20, 0);
    }

    private final static void updateClocks(int index) {
        // base is the start offset subtracted from the first timestamp.
        long base = clockBase + bestTime;
        // At the latest position, refreshState runs first.
        if (index == historyLength)
            refreshState();
        blackClock = bestTime;
        whiteTime = clockBase;
        // Before any move, whiteTime is endTime - base; at index 0 once moves exist, it stays
        // clockBase.
        if (index == 0) {
            if (historyLength == 0)
                whiteTime = endTime - base;
        } else {
            // whiteTime adds the span from base to moveTimes[0], plus every span ending at an even
            // index below index.
            whiteTime += moveTimes[0] - base;
            for (int i = 2; i < index; i += 2)
                whiteTime += moveTimes[i] - moveTimes[i - 1];
            // For example, with clockBase 0, bestTime 0, moveTimes {100, 250, 400, 700}, index 3 and
            // historyLength 4: whiteTime = 100 + (400 - 250) = 250, and blackClock = moveTimes[2] - 250
            // = 150.
            if (index == historyLength) {
                // At the latest position an even index also adds its own last span, and blackClock
                // is then taken from moveTimes[index].
                if (index % 2 == 0)
                    whiteTime += moveTimes[index] - moveTimes[index - 1];
                blackClock = moveTimes[index] - whiteTime;
            } else {
                blackClock = moveTimes[index - 1] - whiteTime;
            }
        }
    }

    private final static String formatTime(long millis) {
        // Truncates to whole seconds and prints H:MM:SS with hours unpadded; 3725000 ms is 1 h, 2
        // min and 5 s, printed as 1:02:05.
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        long rest = seconds % 3600L;
        long minutes = rest / 60L;
        long secs = rest % 60L;
        // String.valueOf("") only supplies an empty starting string.
        String text = String.valueOf("") + hours + ":";
        if (minutes < 10L)
            text += "0";
        text += minutes + ":";
        if (secs < 10L)
            text += "0";
        text += secs;
        return text;
    }

}

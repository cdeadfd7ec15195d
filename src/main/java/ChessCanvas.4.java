/*
 * A MIDP game canvas for a chess program, keeping nearly all game, menu and input state in static
 * fields that every method reads and writes, with the integer state selecting what the game loop
 * does next. Key events enter through keyPressed: while a dialog is up (state 43) they go straight
 * to dialogBox, otherwise they are dispatched at once or parked in pendingKey for the game loop.
 * dispatchKey turns raw codes into numbered actions for performAction, or diverts them to
 * handleKey2 in input mode and to handleMenuKey while the options menu is active. handleMenuKey
 * drives runAction, which uses the page and cursor helpers and ends in closeMenu. handleMove
 * commits a chosen move, appends it to the history arrays, and then either scores it against
 * solutionText or passes the turn to the other side.
 */
import javax.microedition.lcdui.game.GameCanvas;

class ChessCanvas extends GameCanvas implements Runnable {
    static ChessCanvas instance;
    private static String testVersion = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    static BitmapFont fontSmall;
    static BitmapFont fontMedium;
    static BitmapFont fontLarge;
    static BitmapFont fontTitle;
    static boolean searchRunning = false;
    static boolean showing = true;
    static boolean stopped = false;
    static boolean viewingLibraryGame = false;
    static boolean wrapAround = false;
    static boolean redrawNeeded = true;
    static int state = 0;
    static int skillLevel = 3;
    static int lengthSetting = 1;
    static int recordIdCounter = 1;
    static int secondLastIndex = ((ChessCanvas) null).countLimit - 2;
    static int lastIndex = ((ChessCanvas) null).countLimit - 1;
    static short[] bestScore = new short[81];
    static int menuLengthSetting = 1;
    static int blackKing = 0;
    static int whiteKing = 0;
    /**
     * Signed value per piece code: odd codes are positive and even codes the matching negative, so
     * codes 1 and 2 give 100 and -100; codes 0, 5, 6 and 13 are worth 0.
     */
    static short[] signedPieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
    static long gamesSearched = 150L;
    /**
     * Counters for piece codes 1 to 12 at index code minus one; handleMove increments them and
     * skips codes 0 and 13, so the twelve slots always suffice.
     */
    static int[] recordCounts = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    static boolean skipped;
    /**
     * Same magnitudes as signedPieceValues without sign, except codes 9 and 10, which are 955 here
     * against 900 there.
     */
    static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    static byte[] board = new byte[144];
    static byte[] boardCopy = new byte[144];
    static int indexInStep = 0;
    static int[] moveBuffer = new int[512];
    static Move[] hashMask = new Move[15];
    static Move[] move6 = new Move[15];
    static int stepCount;
    static int markCount;
    static int roundCount;
    static int fiftyMoveCount;
    static int endReason;
    static Move playerMove;
    static Move lastPlayedMove;
    static String moveText;
    static String moveText2;
    static String solutionText;
    static String moveTextWhite;
    static String blackMoveText;
    /**
     * Encoded moves indexed by historyIndex, one slot per committed move.
     */
    static int[] historyMoves;
    static int[] moveTimes;
    static int historyIndex;
    static int historyLength;
    /**
     * Written one slot ahead of historyMoves: after a move at index n, slot n+1 receives
     * fiftyMoveCount, so its length must exceed the largest move count.
     */
    static byte[] halfMoveHistory;
    static byte[] startPosition;
    /**
     * Side to move, only ever 0 or 1; (x + 1) % 2 flips 0 to 1 and 1 to 0.
     */
    static byte activeSide;
    static byte blackFlag;
    static long whiteTime;
    static byte playMode;
    public static MainMenuScreen dialogBox;
    static long savedTime;
    static long endTime;
    /**
     * Bit set of parts to redraw; assigning -1 sets every bit.
     */
    static int dirtyFlags;
    static boolean boardRedrawPending;
    static boolean handlingKey;
    static boolean keyPending;
    static int pendingKey;
    /**
     * With idleFlag, forms a latch that isIdle sets and only markActivity clears.
     */
    private static long lastInputTime;
    private static boolean idleFlag;
    static boolean inputMode;
    static int gameCount;
    static int cursorRow;
    static boolean panelVisible;
    static int dialogFocus;
    static boolean menuActive;
    static byte pageType;
    /**
     * Selected row on the current menu page; row 0 is treated specially by the selection helpers
     * and runAction.
     */
    static byte cursorIndex;
    static byte[][] menuLayout;
    /**
     * A true entry marks a row that selectPrevious and selectNext step over.
     */
    static boolean[][] itemHighlights;
    static boolean puzzleMode;
    static int roundScore;
    static int totalScore;
    static int puzzleRetries;
    static int puzzleNumber;

    private void handleMove() {
        // Search state is cleared before the move is applied, so nothing from an earlier search
        // survives into generateMoves.
        resetSearch();

        applyMove(playerMove);
        // The flag is true only outside both puzzleMode and viewingLibraryGame modes.
        generateMoves(!puzzleMode && !viewingLibraryGame);

        // Codes 0 and 13 get sound 2 and no count, which also keeps recordCounts from being
        // indexed at -1 or 12.
        if (playerMove.piece == 13 || playerMove.piece == 0) {
            playSound(2);
        } else {
            // count moves per piece type
            recordCounts[playerMove.piece - 1]++;
            playSound(4);
        }

        // A fresh copy is taken so that formatMoveText, outside puzzleMode, works on
        // moveText2 and leaves moveText untouched until it is cleared.
        moveText2 = new StringBuffer().append(moveText).toString();
        if (puzzleMode == false)
            moveText2 = new StringBuffer().append(formatMoveText(moveText2, playerMove)).toString();

        lastPlayedMove = playerMove;
        if (activeSide == 0)
            moveTextWhite = moveText2;
        else
            blackMoveText = moveText2;

        historyMoves[historyIndex] = encodeMove(playerMove);

        // The two counters differ only if historyIndex was moved away from the end of the
        // history; the clock is then reloaded from moveTimes at the previous slot, or from 0 at slot
        // 0 outside puzzleMode, and savedTime follows endTime.
        if (historyIndex != historyLength) {
            if (historyIndex > 0)
                endTime = moveTimes[historyIndex - 1];
            else if (puzzleMode == false)
                endTime = 0;
            savedTime = endTime;
        }
        recordMove();

        // After this block historyIndex and historyLength are equal again, pointing one past the
        // move just stored.
        historyIndex++;
        halfMoveHistory[historyIndex] = (byte) fiftyMoveCount;
        historyLength = historyIndex;

        moveText = "";

        if (puzzleMode) {
            // An exact string match with solutionText counts as the right answer and moves to state
            // 26; any other text saves the result and moves to state 28.
            if (moveText2.compareTo(solutionText) == 0) {
                playSound(9);

                // score shrinks with elapsed time and used attempts, never below 100
                roundScore = 1000 - ((int) (whiteTime / 100)) - puzzleRetries * 300;

                // Example: whiteTime 25000 and puzzleRetries 1 give 1000 - 250 - 300 = 450; with
                // puzzleRetries 3 the sum is -150 and the floor raises it to 100.
                if (roundScore < 100)
                    roundScore = 100;

                totalScore += roundScore;
                dirtyFlags = -1;
                state = 26;
            } else {
                playSound(10);

                saveResult();

                dialogFocus = 0;

                dirtyFlags = -1;
                state = 28;
            }
        } else {

            // History is compacted once 1000 moves are stored, bounding how far the history arrays
            // are indexed.
            if (historyLength >= 1000)
                compactHistory();

            if (playMode == 1)
                refreshHints();

            // With endReason set, the reply is started through startThinking; otherwise pickMove
            // is followed by the game-over test, which either shows status 44 or returns to state
            // 6.
            if (endReason != 0) {
                startThinking();
                resetSelection();
                // The side is flipped only after the selection is reset, and markActivity restarts
                // the idle timer for the new side.
                activeSide = (byte) ((activeSide + 1) % 2);
                markActivity();
            } else {

                pickMove(lastPlayedMove);

                resetSelection();
                activeSide = (byte) ((activeSide + 1) % 2);
                markActivity();

                if (isGameOver()) {
                    playSound(5);

                    setStatus(44, 112, 1000, 6);
                } else {
                    state = 6;
                }
                countPatterns();
            }
        }
    }

    private void moveCursorUp() {
        // cursorRow stays within 0 to gameCount - 1; at an edge it either stops or, with
        // wrapAround, jumps to the other end.
        if (cursorRow > 0)
            cursorRow--;
        else if (wrapAround)
            cursorRow = (gameCount - 1);
    }


    private void moveCursorDown() {
        if (cursorRow < gameCount - 1)
            cursorRow++;
        else if (wrapAround)
            cursorRow = 0;
    }


    private void handlePage(int action) {
        // The left-style page key steps back through pages 5, 4, 3, 2, 0 in a cycle; page 1 is
        // never entered here and instead passes the key to handleKey.
        switch (pageType) {
            case 0:
                setupMenu(5);
                break;
            case 1:
                handleKey(action);
                break;
            case 2:
                setupMenu(0);
                break;
            case 3:
                // On page 3 only row 0 switches pages, and resetMenu(true) runs first; other rows
                // receive the key themselves.
                if (cursorIndex == 0) {
                    resetMenu(true);
                    setupMenu(2);
                } else
                    handleKey(action);
                break;
            case 4:
                // Rows 2 to 4 of page 4 consume the key as a value change; any other row leaves
                // the page.
                if (cursorIndex == 2 || cursorIndex == 3 || cursorIndex == 4)
                    handleKey(action);
                else
                    setupMenu(3);
                break;
            case 5:
                setupMenu(4);
                break;
            default:
                break;
        }
    }

    private void handlePageAlt(int action) {
        // Mirror of handlePage, cycling forward through pages 0, 2, 3, 4, 5 and back to 0.
        switch (pageType) {
            case 0:
                setupMenu(2);
                break;
            case 1:
                handleKey(action);
                break;
            case 2:
                setupMenu(3);
                break;
            case 3:
                if (cursorIndex == 0) {
                    resetMenu(true);
                    setupMenu(4);
                } else
                    handleKey(action);
                break;
            case 4:
                if (cursorIndex == 2 || cursorIndex == 3 || cursorIndex == 4)
                    handleKey(action);
                else
                    setupMenu(5);
                break;
            case 5:
                setupMenu(0);
                break;
            default:
                break;
        }
    }


    private void selectPrevious() {
        // Pending edits are applied before the cursor moves, so a change on the old row is not
        // lost.
        applyPending();
        do {
            cursorIndex--;
            // Wraps below zero to the last row of the page, so on a five-row page row 0 goes to
            // row 4.
            if (cursorIndex < 0)
                cursorIndex = (byte) (menuLayout[pageType].length - 1);

        } while (itemHighlights[pageType][cursorIndex]);    // skip disabled items
        // Landing on row 0 hides the side panel.
        if (cursorIndex == 0) {
            panelVisible = false;
        }
    }


    private void selectNext() {
        applyPending();
        do {
            cursorIndex++;
            // Past the last row the index wraps to 0, which also hides the panel below.
            if (cursorIndex >= menuLayout[pageType].length) {
                cursorIndex = 0;
            }
        } while (itemHighlights[pageType][cursorIndex]);        // skip disabled items
        if (cursorIndex == 0) {
            panelVisible = false;
        }
    }


    protected final void keyRepeated(int keyCode) {
        // Held keys repeat the press handling, including the idle-timer reset.
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
    }


    // idle once ten seconds passed without input
    private static boolean isIdle() {
        // Once idleFlag is set the clock is not read again until markActivity clears it, so
        // idleness stays latched.
        return idleFlag || (idleFlag = System.currentTimeMillis() - lastInputTime > 10000L);
    }


    private void markActivity() {
        lastInputTime = System.currentTimeMillis();
        idleFlag = false;
    }


    protected final void keyPressed(int keyCode) {
        markActivity();
        if (state == 43) {
            switch (keyCode) {
                case -22:
                    // A disabled dialog in mode 3 ignores this key; otherwise it cancels.
                    if (!dialogBox.enabled && dialogBox.mode == 3) {
                        break;
                    }
                    dialogBox.cancel();
                    break;
                case -21:
                    dialogBox.confirm();
                    break;
                case -20:
                // Each negative code has a digit-key twin (50, 52, 53, 54, 56 are the MIDP codes
                // for keys 2, 4, 5, 6, 8).
                case 53:
                    dialogBox.select();
                    break;
                case -6:
                case 56:
                    dialogBox.moveDown();
                    break;
                case -5:
                case 54:
                    dialogBox.moveRight();
                    break;
                case -2:
                case 52:
                    dialogBox.moveLeft();
                    break;
                case -1:
                case 50:
                    dialogBox.moveUp();
                    break;
                default:
                    break;
            }
        } else {
            // After searchRunning is set keys are handled on the calling thread at once.
            if (searchRunning)
                dispatchKey(keyCode);
            else {
                // handled later by the game loop
                pendingKey = keyCode;
                keyPending = true;
            }
        }
    }


    protected final void dispatchKey(int code) {
        // handlingKey is true only for the span of a dispatch and is cleared on every exit path.
        handlingKey = true;

        // Negative codes are folded to positive, so -21 and 21 reach the same branch.
        if (code < 0) {
            code = -code;
        }

        // In input mode every key but 20 and 21 goes to handleKey2, and the action table below is
        // skipped.
        if (inputMode && code != -21 && code != 21 && code != -20 && code != 20) {
            handleKey2(code);
            handlingKey = false;
            return;
        }

        // While the options menu is active, keys go to handleMenuKey rather than performAction.
        if (menuActive) {
            handleMenuKey(code);
            handlingKey = false;
            return;
        }

        int action = 0;
        switch (code) {
            case -22:
            case 22:
                // In state 7 keys 22 and 21 swap roles: 22 gives action 5 and 21 gives action 16.
                if (state == 7)
                    action = 5;
                else
                    action = 18;
                break;
            case -21:
            case 21:
                if (state == 7)
                    action = 16;
                else
                    action = 5;
                break;
            case -20:
            case 20:
                action = 5;
                break;
            case -6:
            case 6:
                action = 2;
                break;
            case -5:
            case 5:
                // viewingLibraryGame remaps several keys; for example key 5 gives 8 under
                // viewingLibraryGame and 4 otherwise.
                if (viewingLibraryGame)
                    action = 8;
                else
                    action = 4;
                break;
            case -2:
            case 2:
                if (viewingLibraryGame)
                    action = 6;
                else
                    action = 3;
                break;
            case -1:
            case 1:
                action = 1;
                break;
            case 23:
                action = 5;
                break;
            case 48:
                if (viewingLibraryGame)
                    action = 10;
                else if (!puzzleMode)
                    action = 13;
                break;
            case 49:
                action = 6;
                break;
            case 50:
                action = 1;
                break;
            case 51:
                // Key 51 confirms in state 35 and otherwise acts like the viewingLibraryGame value 8.
                if (state == 35)
                    action = 5;
                else
                    action = 8;
                break;
            case 52:
                action = 3;
                break;
            case 53:
                action = 5;
                break;
            case 54:
                action = 4;
                break;
            case 55:
                // Key 55 resolves as 7 under viewingLibraryGame, 14 under puzzleMode, else 11; key
                // 57 follows the same pattern with 9, 15 and 12.
                if (viewingLibraryGame)
                    action = 7;
                else if (puzzleMode)
                    action = 14;
                else
                    action = 11;
                break;
            case 56:
                action = 2;
                break;
            case 57:
                if (viewingLibraryGame)
                    action = 9;
                else if (puzzleMode)
                    action = 15;
                else
                    action = 12;
                break;
            default:
                break;
        }

        // Codes with no case leave action at 0, which is still passed on.
        performAction(action);
        handlingKey = false;
    }


    protected final void handleMenuKey(int code) {
        int mapped;
        // Maps keys onto the runAction numbers: 1 and 2 move the row, 3 and 4 change page, 5
        // confirms and 17 backs out.
        switch (code) {
            case -22:
            case 22:
                mapped = 17;
                break;
            case -21:
            case 21:
                mapped = 5;
                break;
            case -20:
            case 20:
                mapped = 5;
                break;
            case -6:
            case 6:
                mapped = 2;
                break;
            case -5:
            case 5:
                mapped = 4;
                break;
            case -2:
            case 2:
                mapped = 3;
                break;
            case -1:
            case 1:
                mapped = 1;
                break;
            case 50:
                mapped = 1;
                break;
            case 52:
                mapped = 3;
                break;
            case 53:
                mapped = 5;
                break;
            case 54:
                mapped = 4;
                break;
            case 56:
                mapped = 2;
                break;
            default:
                // Unlisted keys return before the redraw request, so they change nothing on
                // screen.
                return;
        }
        runAction(mapped);

        redrawNeeded = true;
    }


    private void runAction(int action) {
        switch (action) {
            case 1:
                selectPrevious();
                break;
            case 2:
                selectNext();
                break;
            case 3:
                handlePage(action);
                break;
            case 4:
                handlePageAlt(action);
                break;
            case 5:
                if (pageType == 1) {
                    // apply the game settings from the options page and start a new game
                    playMode = menuLayout[1][1] == 60 ? (byte) 1 : (byte) 0;
                    blackFlag = menuLayout[1][2] == 62 ? (byte) 0 : (byte) 1;

                    skillLevel = menuLayout[1][3] - 64;
                    lengthSetting = menuLengthSetting;
                    puzzleMode = false;
                    viewingLibraryGame = false;

                    // Level data, search and selection are cleared before state 6 and
                    // updateParams, and the board is loaded only after the menu is rebuilt for
                    // page 1.
                    clearLevelData();

                    resetSearch();

                    resetSelection();

                    state = 6;
                    updateParams();
                    setupMenu(1);
                    loadBoard(startPosition);

                    // If no pending edit was applied, the menu is reset so it does not keep stale
                    // values.
                    if (applyPending() == false) {
                        resetMenu(true);
                    }
                    menuActive = false;
                    boardRedrawPending = true;
                } else if (pageType != 3 && cursorIndex != 0)
                    handleKey(action);
                else
                    closeMenu();
                break;
            case 17:
                // Pending edits are dropped first, so backing out never applies them.
                clearPending();
                if (pageType == 1) {
                    setupMenu(0);
                } else
                    closeMenu();
                break;
            default:
                break;
        }
    }

    private static void closeMenu() {
        // menuActive is cleared, so later keys go through the action table again.
        applyPending();
        menuActive = false;
        // More than 10 replays in puzzleMode end in state 30; otherwise a set
        // endReason starts the search, the same test handleMove uses.
        if (puzzleMode && puzzleNumber > 10) {
            dirtyFlags = -1;
            state = 30;
        } else if (endReason != 0)
            startThinking();
        else
            state = 6;

    }


}

/*
 * Key handling and drawing for a chess game on a game canvas, with all game state held in static
 * fields so the key handler and the draw methods read and write the same values. handleKey
 * dispatches on the current screen id. On the board screen, up to two select presses build a move
 * string such as "e2e4" from the cursor square. That string is matched against moves through
 * findMove and isLegal, and on a match the move is passed to tryMove or to a promotion picker.
 * handleDigit builds a name by multi-tap from number keys. drawBoard and its helpers turn the
 * 12-wide board indices and the 0..63 cursor squares into 20-pixel cells offset 8 pixels from the
 * origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {
    static Game instance;
    private static String versionPattern = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static String copyrightText = "\u25ce 2004 Examplesoft.\nAll Rights Reserved.\nExamplesoft\nand the Examplesoft logo\nare trademarks of Examplesoft\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Samplecorp\nin the US\nand/or other countries.";  // copyright text
    private static String developerName = "CMGames";
    static BitmapFont menuFont;
    static BitmapFont hintFont;
    static BitmapFont bodyFont;
    static BitmapFont titleFont;
    static BitmapFont[] fonts;
    static boolean awaitingReply = false;
    static boolean showingBoard = false;
    static boolean showingMenu = false;
    static boolean confirmQuit = false;
    static boolean checkmate = false;
    static boolean stalemate = false;
    static boolean pauseMenu = false;
    static boolean dialogOpen = false;
    static boolean soundOn = true;
    /**
     * Id of the screen now shown; handleKey picks its behaviour from this value, and most branches
     * change screens by assigning it.
     */
    static int screen = 0;
    /**
     * Page shown on the paged screens 37 to 39; it runs from 0 to rowCount - 1, and stepping past
     * either end leaves those screens.
     */
    static int pageIndex = 0;
    static int rowCount = 0;
    static byte cursorByte = 0;
    /**
     * Set to -1 when a typed name matches no stored name, so the entry is saved as new through
     * storeName(-1, ...).
     */
    static int selectedIndex = -1;
    static boolean flipBoard = false;
    static boolean keysEnabled = true;
    static int pageCount = 0;
    /**
     * Advanced by board key 13 and wrapped back to 0 on reaching 3, so it only takes the values 0,
     * 1 and 2.
     */
    static int cycleIndex = 0;
    static int outState = 0;
    static int listLimit = 10;
    static int alphaStepUp = instance.levelBase - 3;
    static int alphaStepDown = instance.levelBase - 2;
    static short[] squareFlags = new short[81];
    static int[] delayTable = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };
    static byte[] cellCodes = new byte[144];
    /**
     * A 12 by 12 board of 144 cells whose playing squares are rows 2 to 9 and columns 2 to 9; an
     * index splits as row = index / 12 and column = index % 12.
     */
    static byte[] cellData = new byte[144];
    static int currentPlayer = 0;
    static int[] moveHistory2 = new int[512];
    static int moveIndex = 0;
    static int[][] attackMap = new int[15][15];
    static Move[] blackPieces = new Move[15];
    static Move[] altEntries = new Move[15];
    static int sideToMove;
    static int enPassantFile;
    static Move currentMove;
    static Move bestCell;
    static Move bestPiece;
    static String moveText;
    static String blackText;
    /**
     * Encoded moves read through decodeCell; entry fiCount - 1 is the latest one, which drawBoard
     * marks on the board.
     */
    static int[] moveHistory;
    static int fiCount;
    static int jiCount;
    static byte sideToMove2;
    static byte blinkPhase;
    static long frameTicks;
    static long lastFrameTime;
    static boolean forcedWin;
    static long currentTime;
    static long inputStartTime;
    static int animationStep;
    static boolean gameOver2;
    static byte autoPlay;
    static boolean loadFinished;
    static boolean hasSaveData;
    static long audioPosition;
    static Graphics graphics;
    static int kzOffset;
    static int dirtyFlags;
    static boolean inGame;
    static int animFrame;
    static boolean isLoading;
    /**
     * One group of characters per key: groups 0 to 9 for the digit keys and group 10 for the '*'
     * key.
     */
    static final char[][] multiTapChars;
    /**
     * Buffer of typed characters; handleDigit writes up to 15 of them and rebuilds buttonLabel
     * from the first cursorOffset entries.
     */
    static char[] messageChars;
    static String buttonLabel;
    /**
     * Count of typed characters in messageChars, from 0 to 15; it is also the slot where the next
     * new character is written.
     */
    static int cursorOffset;
    /**
     * Time of the press that began the current multi-tap cycle; a repeat of the same key within
     * 1500 ms of it changes the last character instead of adding one.
     */
    static long nameTime;
    static int nameIndex;
    static int nameCursor;
    static boolean hasSelection;
    static boolean canUndo;
    static boolean aiThinking;
    /**
     * Cursor square of the piece picked by the first select press, or -1 when no piece is picked.
     */
    static int fromSquare;
    /**
     * Value of fromSquare at the last drawBoard call, used to erase the old pick highlight once
     * the pick changes.
     */
    static int toSquare;
    /**
     * Cursor square from 0 to 63: file = square % 8 (0 is 'a') and row = square >> 3, where row 0
     * is rank 8 and is drawn at the top unless flipBoard is set.
     */
    static int hoverSquare;
    /**
     * Cursor square drawn in the last frame, or -1; drawBoard clears its highlight when the cursor
     * moves.
     */
    static int lastSquare;
    static int[] acCounts;
    static byte[][] ecNames;
    static int[] itemLocked;
    static int menuCurrent;
    static int menuIndex;
    static int[] menuOrder;
    static int focusIndex;
    static byte[] countBuf;
    static int countDistinct;
    static int maxCount;
    static int secondCount;
    static int thirdCount;
    static int loadSlot;
    static byte[] loadBuffer;
    static int nextMax;
    static int nextSecond;
    static int nextThird;
    static int targetColor;
    /**
     * Choice index shared by several screens: 0 or 1 on the yes/no screens, and on name entry 1
     * for the text field and 2 or more for the stored-name list.
     */
    static int hintCounter;
    static boolean busy2;
    static byte columnIndex;
    static boolean busy;
    static int blackScore;
    static int score;
    static int penalty;
    static int level;
    static int bookIndex;
    static byte[][] openingBook;
    static byte[][] bookNames;
    static int maxSearchDepth;
    static int bookMoveCount;
    static boolean isRunning;
    static long lastMoveTime;

    /**
     * Applies one key code to the current screen, usually by changing screen, cursor and flag
     * fields and calling the game and menu helpers. Codes 1 to 4 act as up, down, left and right,
     * and 5 as select. On most list screens 18 goes back. Key codes 6 to 16 are game commands that
     * only the board screen 7 handles. Screens with no case here ignore keys.
     */
    private void handleKey(int keyName) {
        int pressedKey = 0;
        switch (screen) {
            case 5: {
                // Any key on screen 5 sets frameTicks to -1.
                frameTicks = -1L;
                break;
            }
            case 7: {
                // Board screen: arrows move the cursor within the 8 by 8 board and stop at the
                // edges.
                switch (keyName) {
                    // joystick left
                    case 3: {
                        // With a flipped board, left and right swap, so left raises the file and
                        // stops at file 7.
                        if (flipBoard) {
                            if (hoverSquare % 8 < 7) {
                                hoverSquare++;
                            }
                            break;
                        }
                        if (hoverSquare % 8 > 0) {
                            hoverSquare--;
                        }
                        break;
                    }
                    // joystick right
                    case 4: {
                        if (flipBoard) {
                            if (hoverSquare % 8 > 0) {
                                hoverSquare--;
                            }
                            break;
                        }
                        if (hoverSquare % 8 < 7) {
                            hoverSquare++;
                        }
                        break;
                    }
                    // up
                    case 1: {
                        // Up subtracts 8 to reach the rank above. When flipped it adds 8 instead,
                        // and the bound of 56 keeps the cursor on the board: from square 60 it
                        // stays put.
                        if (flipBoard) {
                            if (hoverSquare < 56) {
                                hoverSquare += 8;
                            }
                            break;
                        }
                        if (hoverSquare >= 8) {
                            hoverSquare -= 8;
                        }
                        break;
                    }
                    // down
                    case 2: {
                        if (flipBoard) {
                            if (hoverSquare >= 8) {
                                hoverSquare -= 8;
                            }
                            break;
                        }
                        if (hoverSquare < 56) {
                            hoverSquare += 8;
                        }
                        break;
                    }
                    // select
                    case 5: {
                        // Select is ignored while paused, after checkmate, while a menu shows, or
                        // when sideToMove2 differs from blinkPhase.
                        if (pauseMenu || checkmate) break;
                        if (showingMenu) break;
                        if (sideToMove2 != blinkPhase) break;
                        if (fromSquare == -1) {
                            // Turns the cursor square into a board index. For square 52 (row 6,
                            // file 4) that gives 120 - 7*12 + 2 + 4 = 42, which is row 3, column 6
                            // of the 12-wide board.
                            byte pieceValue = cellData[120 - ((hoverSquare >> 3) + 1) * 12 + 2 + hoverSquare % 8];
                            // Cell values 0 and 13 never count as a piece that can be picked.
                            if (pieceValue == 0 || pieceValue == 13) break;
                            // Only a piece whose low bit differs from blinkPhase can be picked.
                            if ((pieceValue & 1) == blinkPhase) break;
                            fromSquare = hoverSquare;
                            // Keeps the board index of the picked square; countNextColors reads it
                            // next, so the index has to be set first.
                            targetColor = 120 - ((hoverSquare >> 3) + 1) * 12 + 2 + hoverSquare % 8;
                            countNextColors();
                            moveText = "";
                            // Writes the file letter, 'a' plus the file. The next line writes the
                            // rank digit, '8' minus the row, so square 52 gives "e2".
                            moveText = new StringBuffer().append(moveText).append((char)(97 + hoverSquare % 8)).toString();
                            moveText = new StringBuffer().append(moveText).append((char)(56 - hoverSquare / 8)).toString();
                            playEffect(1);
                            screen = 6;
                            break;
                        }
                        // The second press appends the target square, making a four-character
                        // string such as "e2e4".
                        moveText = new StringBuffer().append(moveText).append((char)(97 + hoverSquare % 8)).toString();
                        moveText = new StringBuffer().append(moveText).append((char)(56 - hoverSquare / 8)).toString();
                        // Selecting the picked square again cancels the pick through
                        // refreshPlayers.
                        if (hoverSquare == fromSquare) {
                            refreshPlayers();
                            screen = 6;
                            break;
                        }
                        if (busy) {
                            sideToMove = 1;
                        }
                        // A move whose from field is 0 means findMove found no match.
                        if (findMove(moveText).from != 0) {
                            bestPiece = findMove(moveText);
                            // promotion moves — show promotion piece menu
                            if (bestPiece.type == 4 ||
                                bestPiece.type == 8 || bestPiece.type == 10 ||
                                bestPiece.type == 12 ||
                                bestPiece.type == 3 || bestPiece.type == 7 || bestPiece.type == 9 || bestPiece.type == 11) {
                                // These move types open the promotion picker on screen 10 with its
                                // first entry focused, and dirtyFlags -1 requests a full redraw.
                                // The move is only completed there, once a piece letter is
                                // appended.
                                focusIndex = 0;
                                dirtyFlags = -1;
                                screen = 10;
                                return;
                            }
                            tryMove();
                            break;
                        }
                        // When findMove finds no match but isLegal accepts the string, the move
                        // still goes ahead unless isSameState says it matches bestCell.
                        if (isLegal(moveText)) {
                            bestPiece = findMove(moveText);
                            if (!isSameState(bestPiece, bestCell)) {
                                tryMove();
                                break;
                            }
                            // When it matches bestCell, the cursor goes back to the picked square,
                            // the pick is cleared and effect 3 plays before startGame is called.
                            hoverSquare = fromSquare;
                            refreshPlayers();
                            playEffect(3);
                            startGame(43, 48, 1000, 6);
                            break;
                        }
                        refreshPlayers();
                        screen = 6;
                        break;
                    }
                    case 6: {
                        // Since && binds tighter than ||, the guard blocks while busy, or while a
                        // menu shows and awaitingReply is set, or while isRunning is set.
                        if (busy || showingMenu && awaitingReply) break;
                        if (isRunning) break;
                        // Each board command marks its own bit: 2, 4, 8 and 16 here, then 32, 64,
                        // 2048 and 4096 below.
                        markDirty(2);
                        waitForRender();
                        inGame = true;
                        openMenu();
                        break;
                    }
                    case 7: {
                        if (busy || showingMenu && awaitingReply) break;
                        if (isRunning) break;
                        markDirty(4);
                        waitForRender();
                        inGame = true;
                        openOptions();
                        break;
                    }
                    case 8: {
                        if (busy || showingMenu && awaitingReply) break;
                        if (isRunning) break;
                        markDirty(8);
                        waitForRender();
                        inGame = true;
                        openHelp();
                        break;
                    }
                    case 9: {
                        if (busy || showingMenu && awaitingReply) break;
                        if (isRunning) break;
                        markDirty(16);
                        waitForRender();
                        inGame = true;
                        openScores();
                        break;
                    }
                    case 10: {
                        if (!pauseMenu) break;
                        // Only acts while paused, and records the toggle time in lastMoveTime.
                        isRunning = !isRunning;
                        lastMoveTime = System.currentTimeMillis();
                        break;
                    }
                    case 11: {
                        if (pauseMenu || busy || busy2 || stalemate || checkmate) break;
                        if (sideToMove2 != blinkPhase) break;
                        markDirty(32);
                        startNewGame();
                        break;
                    }
                    case 12: {
                        if (!pauseMenu && !busy && !busy2 && !stalemate && !checkmate) {
                            if (gameOver2) break;
                            if (sideToMove2 == blinkPhase) break;
                            // Only when jiCount equals fiCount, and only while it is not the
                            // player's turn.
                            if (jiCount != fiCount) break;
                            markDirty(64);
                            forcedWin = true;
                        }
                        break;
                    }
                    // cycles through three modes
                    case 13: {
                        if (busy2) break;
                        ++cycleIndex;
                        if (cycleIndex == 3) {
                            cycleIndex = 0;
                        }
                        screen = 6;
                        break;
                    }
                    case 14: {
                        if (busy2) break;
                        // Keys 14 and 15 only act while busy is set and busy2 is clear.
                        if (!busy) break;
                        markDirty(4096);
                        resetView();
                        audioPosition = 0L;
                        screen = 25;
                        break;
                    }
                    case 15: {
                        if (busy2) break;
                        if (!busy) break;
                        markDirty(2048);
                        inputStartTime = currentTime;
                        animationStep = 0;
                        sideToMove = 1;
                        // Finds the move named by blackText, then switches to screen 29 with the
                        // step counter reset and the start time taken from currentTime.
                        bestPiece = findMove(blackText);
                        screen = 29;
                        break;
                    }
                    case 16: {
                        if (gameOver2) break;
                        clearPoint(0);
                        busy2 = true;
                        break;
                    }
                }
                break;
            }
            case 40: {
                if (keyName != 5) break;
                screen = 6;
                break;
            }
            case 38:
            case 39:
            case 37: {
                boolean bl = false;
                // Codes 5, 4 and 8 page forward and 18, 3 and 6 page back. For example, with
                // rowCount 3 a forward press on page 2 leaves the screen.
                if (keyName == 5 || keyName == 4 || keyName == 8) {
                    if (pageIndex < rowCount - 1) {
                        ++pageIndex;
                    } else {
                        bl = true;
                    }
                } else if (keyName == 18 || keyName == 3 || keyName == 6) {
                    if (pageIndex > 0) {
                        --pageIndex;
                    } else {
                        bl = true;
                    }
                }
                // Leaving a paged screen returns to the board with clearPoint(5), and copies
                // cursorByte into columnIndex.
                if (!bl) break;
                screen = 7;
                clearPoint(5);
                columnIndex = cursorByte;
                busy2 = true;
                break;
            }
            case 35:
            case 33: {
                if (keyName == 5 || keyName == 4 || keyName == 8) {
                    // Steps forward through bookMoveCount entries. Reaching the count switches to
                    // screen 6, but applyPending still runs for that final step.
                    ++maxSearchDepth;
                    if (maxSearchDepth == bookMoveCount) {
                        screen = 6;
                    }
                    // busy2 is cleared after each forward step.
                    applyPending();
                    busy2 = false;
                    break;
                }
                if (keyName == 18 || keyName == 3 || keyName == 6) {
                    --maxSearchDepth;
                    // Stepping back below 0 leaves maxSearchDepth at -1: screen 33 returns to 32,
                    // which resets it to 0 on its next forward press, while screen 35 opens the
                    // menu and goes to screen 6.
                    if (maxSearchDepth < 0) {
                        if (screen == 33) {
                            screen = 32;
                            break;
                        }
                        openMenu();
                        screen = 6;
                    }
                    break;
                }
                break;
            }
            case 32: {
                if (keyName == 5 || keyName == 4 || keyName == 8) {
                    screen = 33;
                    maxSearchDepth = 0;
                    break;
                }
                if (keyName == 18 || keyName == 3 || keyName == 6) {
                    screen = 13;
                    pressedKey = 5;
                    dialogOpen = true;
                    break;
                }
                break;
            }
            case 31: 
            case 30: {
                if (keyName != 5) break;
                if (screen == 31) {
                    // Screen 31 first copies blackScore into score and saves it, then both screens
                    // return to the board.
                    score = blackScore;
                    saveScore(true);
                }
                refreshPlayers();
                clearPoint(0);
                busy2 = true;
                screen = 7;
                break;
            }
            case 28: {
                if (keyName == 1 || keyName == 2) {
                    // The prefix increment runs before the modulo, so each up or down press
                    // switches between 0 and 1.
                    hintCounter = ++hintCounter % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (keyName != 5) break;
                // Takes back the latest entry: fiCount is lowered first, so that
                // moveHistory[fiCount] names the move to undo. This needs fiCount to be at least 1
                // on entry.
                --fiCount;
                currentMove = decodeCell(moveHistory[fiCount]);
                undoMove(currentMove);
                --jiCount;
                generateMoves(false);
                currentMove = null;
                refreshPlayers();
                // Choice 0 adds one to penalty and returns to screen 6; any other choice goes to
                // screen 29 with the move in blackText, the same way board key 15 does.
                if (hintCounter == 0) {
                    ++penalty;
                    finishView();
                    screen = 6;
                    break;
                }
                inputStartTime = currentTime;
                animationStep = 0;
                sideToMove = 1;
                bestPiece = findMove(blackText);
                screen = 29;
                break;
            }
            case 26:
            case 27: {
                if (keyName != 5) break;
                // Below 10, level rises by one each press after the next level starts. At level 10
                // or above, the result screen is shown instead, 31 when blackScore is greater than
                // score and 30 otherwise. So a press at level 9 starts another level, and the next
                // press goes to a result screen.
                if (level < 10) {
                    resetView();
                    startLevel(-1);
                    finishView();
                    ++level;
                    break;
                }
                ++level;
                dirtyFlags = -1;
                if (blackScore > score) {
                    screen = 31;
                    break;
                }
                screen = 30;
                break;
            }
            case 25: {
                if (keyName != 5) break;
                screen = 6;
                break;
            }
            case 24: {
                if (audioPosition <= 0L) break;
                // Any key works here, but only once audioPosition is set and more than 1000 ms
                // have passed since that time.
                if (System.currentTimeMillis() - audioPosition <= 1000L) break;
                audioPosition = 0L;
                screen = 25;
                break;
            }
            case 23: {
                if (keyName != 5) break;
                confirmQuit = false;
                waitForRender();
                screen = 6;
                break;
            }
            case 21: {
                if (keyName == 1 || keyName == 2) {
                    hintCounter = ++hintCounter % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (keyName != 5) break;
                if (hintCounter == 0) {
                    // Choice 0 unlocks the item at the focused list position; any other choice
                    // clears busy2 and returns to screen 19.
                    unlockItem(itemLocked[menuOrder[menuIndex]]);
                    startGame(18, 32, 1000, 22);
                    break;
                }
                busy2 = false;
                screen = 19;
                break;
            }
            case 20: {
                if (keyName == 5) {
                    // Opening the confirm screen focuses choice 1 first.
                    hintCounter = 1;
                    dirtyFlags = -1;
                    screen = 21;
                    break;
                }
                if (keyName == 18) {
                    clearPoint(0);
                    busy2 = true;
                    screen = 7;
                    break;
                }
                if (keyName == 1) {
                    moveUp();
                    break;
                }
                if (keyName != 2) break;
                moveDown();
                break;
            }
            case 18: {
                if (keyName == 1 || keyName == 2) {
                    hintCounter = ++hintCounter % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (keyName != 5) break;
                if (hintCounter == 0) {
                    // Choice 0 stores the chosen entry and calls startGame, with 25 or 6 as its
                    // last argument depending on busy. Choice 1 returns to screen 16.
                    if (storeName(itemLocked[selectedIndex], StringTable.readCString(ecNames[selectedIndex]))) {
                        startGame(16, 32, 1000, busy ? 25 : 6);
                    }
                    break;
                }
                busy2 = false;
                screen = 16;
                break;
            }
            case 17: {
                if (keyName == 5) {
                    // In the text field, the first select only sets hasSelection; a later select
                    // submits.
                    if (!hasSelection && hintCounter == 1) {
                        hasSelection = true;
                        break;
                    }
                    // A typed name is accepted with more than 2 characters when busy, or with at
                    // least 1 otherwise; a list pick (hintCounter above 1) is always accepted.
                    if (buttonLabel.length() > (busy ? 2 : 0) && hintCounter == 1 || hintCounter > 1) {
                        if (hintCounter == 1) {
                            hasSelection = false;
                            selectedIndex = -1;
                            for (int counter = 0; counter < menuCurrent; ++counter) {
                                // Compares the names ignoring case and records the loop position
                                // of the first match.
                                if (StringTable.readCString(ecNames[menuOrder[counter]]).toLowerCase().compareTo(buttonLabel.toLowerCase()) != 0) continue;
                                selectedIndex = counter;
                                break;
                            }
                        } else {
                            selectedIndex = menuOrder[menuIndex];
                        }
                        // With no match the name is stored as a new entry; with a match, screen 18
                        // asks for confirmation with choice 1 focused.
                        if (selectedIndex == -1) {
                            if (storeName(-1, buttonLabel)) {
                                startGame(16, 32, 1000, busy ? 25 : 6);
                            }
                        } else {
                            hintCounter = 1;
                            dirtyFlags = -1;
                            screen = 18;
                        }
                    }
                }
                // The select branch does not break, so this back check still runs. Back leaves
                // only when the field is empty, the list has focus, or no entry is in progress.
                if (keyName == 18 && (cursorOffset == 0 || hintCounter != 1 || !hasSelection)) {
                    hasSelection = false;
                    clearPoint(0);
                    busy2 = true;
                    screen = 7;
                }
                if (hintCounter == 1) {
                    // Down moves focus from the field to the top of the list, unless an entry is
                    // in progress or the count for the current mode is 0.
                    if (keyName != 2 || hasSelection || acCounts[busy ? 2 : 1] <= 0) break;
                    menuIndex = 0;
                    hintCounter = 2;
                    break;
                }
                if (keyName == 1) {
                    // Up at the top of the list returns focus to the field with menuIndex -1,
                    // unless canUndo is set.
                    if (menuIndex == 0 && !canUndo) {
                        menuIndex = -1;
                        hintCounter = 1;
                        break;
                    }
                    moveUp();
                    break;
                }
                if (keyName != 2) break;
                moveDown();
                break;
            }
            case 13: {
                if (keyName == 5) {
                    waitForRender();
                    screen = 14;
                    break;
                }
                if (keyName == 18) {
                    clearPoint(0);
                    busy2 = true;
                    dialogOpen = false;
                    screen = 7;
                    break;
                }
                if (keyName == 1) {
                    moveUp();
                    break;
                }
                if (keyName != 2) break;
                moveDown();
                break;
            }
            case 11: {
                if (keyName == 18) {
                    screen = 7;
                    clearPoint(4);
                    busy2 = true;
                    columnIndex = 1;
                }
                break;
            }
            case 10: {
                if (keyName == 5) {
                    int pieceType = -1;
                    // Focus positions 0 to 3 map to string ids 38 to 35. The chosen string is
                    // appended to the four-character move text before findMove is called again.
                    switch (focusIndex) {
                        case 0: {
                            pieceType = 38;
                            break;
                        }
                        case 1: {
                            pieceType = 37;
                            break;
                        }
                        case 2: {
                            pieceType = 36;
                            break;
                        }
                        case 3: {
                            pieceType = 35;
                        }
                    }
                    if (pieceType >= 0) {
                        moveText = new StringBuffer().append(moveText).append(lookupString(1, pieceType)).toString();
                    }
                    bestPiece = findMove(moveText);
                    // If no move matches, the screen stays open so another piece can be picked.
                    if (bestPiece.from != 0) {
                        tryMove();
                        break;
                    }
                    break;
                }
                if (keyName == 1) {
                    // Up and down wrap around the four entries: up from 0 goes to 3, and down from
                    // 3 goes to 0.
                    if (focusIndex > 0) {
                        --focusIndex;
                    } else {
                        focusIndex = 3;
                    }
                    dirtyFlags = 2;
                    break;
                }
                if (keyName != 2) break;
                if (focusIndex < 3) {
                    ++focusIndex;
                } else {
                    focusIndex = 0;
                }
                dirtyFlags = 2;
                break;
            }
            case 42: {
                if (keyName == 1 || keyName == 2) {
                    hintCounter = ++hintCounter % 2;
                    dirtyFlags = 2;
                    break;
                }
                if (keyName != 5) break;
                if (hintCounter == 0) {
                    screen = 0;
                    break;
                }
                busy2 = true;
                screen = 7;
                break;
            }
            case 41: {
                if (keyName == 5) {
                    // Switching off sets kzOffset to 0; switching on sets it to 2 only when it was
                    // 0 and otherwise keeps the old value.
                    if (!hasSaveData) {
                        kzOffset = 0;
                    } else if (kzOffset == 0) {
                        kzOffset = 2;
                    }
                    saveScore(true);
                    loadFinished = true;
                    break;
                }
                if (keyName == 1) {
                    // Up and down both toggle the same flag.
                    hasSaveData = !hasSaveData;
                    break;
                }
                if (keyName != 2) break;
                hasSaveData = !hasSaveData;
                break;
            }
        }
    }

    // multi-tap text entry
    private void handleDigit(int n) {
        // Accepts '0' to '9' (48 to 57) or '*' (42) while fewer than 15 characters exist. With 15
        // characters, only a quick repeat of the same key is accepted, since that only changes the
        // last character.
        if (cursorOffset < 15 && (n >= 48 && n <= 57 || n == 42) || cursorOffset == 15 && nameIndex == n && System.currentTimeMillis() - nameTime < 1500L) {
            // A repeat within 1500 ms moves to the next character of the same group. nameTime is
            // not refreshed here, so the window counts from the press that began the cycle, unless
            // the group wraps.
            if (nameIndex == n && System.currentTimeMillis() - nameTime < 1500L) {
                ++nameCursor;
                int groupIndex = nameIndex == 42 ? 10 : nameIndex - 48;
                // When the group wraps, the cursor goes back to its first character. The decrement
                // here replaces the last character, because nameCursor is 0 and the decrement
                // below does not run.
                if (nameCursor >= multiTapChars[groupIndex].length) {
                    nameCursor = 0;
                    nameTime = System.currentTimeMillis();
                    --cursorOffset;
                }
            } else {
                nameTime = System.currentTimeMillis();
                nameCursor = 0;
            }
            nameIndex = n;
            // For a repeat, the write goes into the previous slot. For example, pressing '2' twice
            // quickly writes group 2's first character at slot k, then its second character over
            // it, and cursorOffset ends at k + 1.
            if (nameCursor > 0) {
                --cursorOffset;
            }
            int groupIndex = nameIndex == 42 ? 10 : nameIndex - 48;
            messageChars[cursorOffset] = multiTapChars[groupIndex][nameCursor];
            ++cursorOffset;
        }
        // Codes 7, -7, 3 and -3 delete the last character; on an empty buffer they clear
        // hasSelection instead.
        if (n == 7 || n == -7 || n == 3 || n == -3) {
            if (cursorOffset > 0) {
                --cursorOffset;
            } else {
                hasSelection = false;
            }
        }
        // The label is rebuilt from the buffer after every key, so deletions show at once.
        buttonLabel = "";
        int i = 0;
        while (i < cursorOffset) {
            buttonLabel = new StringBuffer().append(buttonLabel).append(messageChars[i]).toString();
            ++i;
        }
    }

    /**
     * Draws the name-entry dialog box at the vertical centre of a 176-pixel area, with a title, a
     * multi-line prompt, a label at the bottom and two fixed frames from fonts[4].
     */
    private final void drawNameEntry() {
        String promptText = lookupString(1, 113);
        int messageLines = countLines(promptText);
        // The height grows by 13 pixels per prompt line: with 2 lines it is 25 + 26 - 4 + 11 + 13
        // = 71.
        int totalHeight = 25 + messageLines * 13 - 4 + 11 + 13;
        // Shift ranks below subtraction, so this is (176 - totalHeight) / 2: for a height of 71 it
        // gives 52.
        int topY = 176 - totalHeight >> 1;
        showScreen(1);
        // The box reaches 14 pixels above the content and 10 below it, from 38 to 133 in the
        // 2-line example.
        drawBox(topY - 14, topY + totalHeight + 10);
        topY += 6;
        titleFont.setPaletteIndex(0);
        titleFont.setLineGap(4);
        titleFont.drawMultilineText(graphics,
            lookupString(1, 112), 88, topY + 6, 3);
        titleFont.resetLineGap();
        topY += 19;
        bodyFont.setPaletteIndex(2);
        bodyFont.drawMultilineText(graphics, promptText, 88, topY, 1);
        // The bottom label sits below the prompt, whose height is 13 per line less 4, plus an
        // 11-pixel gap.
        int bottomLabelY = topY + (messageLines * 13 - 4);
        bottomLabelY += 11;
        drawLabel(lookupString(1, 1), 88, bottomLabelY, 3, 2);
        fonts[4].drawFrame(graphics, 0, 135, 104, 0);
        fonts[4].drawFrame(graphics, 3, 130, 117, 0);
    }

    /**
     * Draws one marker per (square, status) byte pair in squares for the first count pairs,
     * choosing the frame by which of the three status values matches. It only draws while
     * aiThinking is set and busy is clear.
     */
    private static final void drawSquares(byte[] squares, int count, int colorA, int colorB, int colorC) {
        if (busy) return;
        if (!aiThinking) return;
        int index = 0;
        while (index < count) {
            // The value from squareRow sets the x cell and the value from squareCol sets the y
            // cell, with y counted from the bottom; both are mirrored when the board is flipped.
            int row = squareRow(squares[index * 2]) - 1;
            int col = 7 - (squareCol(squares[index * 2]) - 1);
            if (flipBoard) {
                row = 7 - row;
                col = 7 - col;
            }
            byte status = squares[index * 2 + 1];
            // A status that matches none of the three values uses frame 3.
            int colorIndex = 3;
            if (status == colorA) {
                colorIndex = 0;
            } else if (status == colorB) {
                colorIndex = 1;
            } else if (status == colorC) {
                colorIndex = 2;
            }
            // The marker sits 13 pixels down inside its 20-pixel cell, so it is drawn at the lower
            // part of the cell.
            fonts[4].drawFrame(graphics, colorIndex, 8 + row * 20, 8 + col * 20 + 20 - 7, 0);
            ++index;
        }
    }

    /**
     * Mode 0 puts the cursor on e2 (square 52) and any other mode on e7 (square 12). lastSquare is
     * set too, so the next drawBoard erases no old highlight.
     */
    private static final void resetCursor(byte mode) {
        hoverSquare = mode == 0 ? 52 : 12;
        lastSquare = hoverSquare;
    }

    /**
     * Draws the board overlay: it erases old cursor and pick highlights, marks the last move, and
     * then draws either the paused status bar or the current highlights with their square markers.
     */
    private static final void drawBoard() {
        // Skipped on the other side's turn unless paused, and skipped after checkmate.
        if (sideToMove2 != blinkPhase && !pauseMenu) return;
        if (checkmate) return;
        // When the cursor has moved, the old square is redrawn plain and the move time is recorded
        // from frameTicks.
        if (lastSquare != hoverSquare) {
            if (lastSquare != -1) {
                drawHighlight(lastSquare, 0, 0);
            }
            lastSquare = hoverSquare;
            lastFrameTime = frameTicks;
        }
        // When the pick has changed, the old pick square is cleared. If there was none (toSquare
        // -1), animFrame is set to 1 instead.
        if (toSquare != fromSquare) {
            if (toSquare != -1) {
                drawHighlight(toSquare, 0, 0);
            } else {
                animFrame = 1;
            }
            toSquare = fromSquare;
        }
        // The latest move is marked with frame 3 or 4 depending on sideToMove2.
        if (fiCount > 0 && !busy && keysEnabled) {
            drawPiece(decodeCell(moveHistory[fiCount - 1]), sideToMove2 != 0 ? 3 : 4);
        }
        // While paused and not loading, the bottom strip is divided and filled with the current
        // book entry's two strings, and the method returns before any cursor highlight is drawn.
        if (pauseMenu && !isLoading) {
            graphics.setColor(-13421773);
            graphics.drawLine(0, 204, 175, 204);
            graphics.drawLine(87, 204, 87, 219);
            graphics.drawLine(88, 204, 88, 219);
            hintFont.setPaletteIndex(1);
            hintFont.drawText(graphics,
                StringTable.readCString(openingBook[bookIndex]), 5, 206, 20);
            hintFont.setPaletteIndex(2);
            hintFont.drawText(graphics,
                StringTable.readCString(bookNames[bookIndex]), 100, 206, 20);
            return;
        }
        // With a piece picked and the cursor elsewhere, the pick is drawn in style 2 and the
        // cursor in style 1, with fromSquare + 1 passed so that the value is never 0.
        if (fromSquare != -1 && hoverSquare != fromSquare) {
            drawHighlight(fromSquare, -1, 2);
            drawHighlight(hoverSquare, fromSquare + 1, 1);
        } else {
            drawHighlight(fromSquare, 0, fromSquare != -1 ? 2 : 0);
            drawHighlight(hoverSquare, 0, 1);
        }
        // Before a pick, markers come from countBuf; after a pick, from loadBuffer.
        if (fromSquare == -1) {
            drawSquares(countBuf, countDistinct, maxCount, secondCount, thirdCount);
        } else {
            drawSquares(loadBuffer, loadSlot, nextMax, nextSecond, nextThird);
        }
    }

    /**
     * Outlines the from and to cells of a move with frame colorIndex of fonts[5].
     */
    private static final void drawPiece(Move move, int colorIndex) {
        // The nested checks return only when every condition holds together: not paused, not busy,
        // not gameOver2, autoPlay not 1, the other side to move, and fiCount equal to jiCount.
        if (!pauseMenu) {
            if (!busy) {
                if (!gameOver2) {
                    if (autoPlay != 1) {
                        if (sideToMove2 != blinkPhase) {
                            if (fiCount == jiCount) return;
                        }
                    }
                }
            }
        }
        // Recovers the row and column from the 12-wide index: 110 gives row 9 - 2 = 7 and column
        // 110 - 108 - 2 = 0.
        int row = move.from / 12 - 2;
        int col = move.from - 12 * (row + 2) - 2;
        // Unflipped, row 7 is drawn at the top, so index 110 lands at pixel (8, 8). Flipped, only
        // the column is mirrored, so the same index lands at (148, 148).
        if (flipBoard) {
            col = 7 - col;
        } else {
            row = 7 - row;
        }
        // Each cell is 20 pixels square with an 8-pixel margin.
        fonts[5].drawFrame(graphics, colorIndex, 8 + col * 20, 8 + row * 20, 0);
        row = move.to / 12 - 2;
        col = move.to - 12 * (row + 2) - 2;
        if (flipBoard) {
            col = 7 - col;
        } else {
            row = 7 - row;
        }
        fonts[5].drawFrame(graphics, colorIndex, 8 + col * 20, 8 + row * 20, 0);
    }
}

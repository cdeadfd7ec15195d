/*
 * Holds the whole game state in static fields and uses it for three jobs: following an opening
 * book, choosing the computer's move, and running the in-game menus. loadBook reads the book once
 * into bookLines. bookPly is a shared cursor that computeMove, nextBookMove, advanceBookPly and
 * the two counting methods all read or move, and resetBook must run at the start of a game so that
 * bookActive matches the first move. computeMove and nextBookMove reach the move generator through
 * push, generate and pop calls, and they leave the move stack as they found it. openMenu sets each
 * item's label code and disabled flag from the game state, then handleMenuKey acts on the code of
 * the selected item and stages setting changes through setPending.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: opening book handling, computer move choice, menu setup and menu key handling.
class BoardCanvas extends GameCanvas implements Runnable {
    static Random random = new Random();
    private static String versionKey = "MIDlet-Version";
    private static String storeName = "CMGames";
    static int recordCount;
    static GameObject firstObject;
    static GameObject secondObject;
    static boolean timerRunning = false;
    static boolean showSearch = true;
    static boolean hintRequested = false;
    static boolean analysisMode = false;
    static boolean gameFinished = false;
    static boolean replayActive = false;
    static boolean resumeRequested = false;
    static boolean firstRun = true;
    /**
     * Mode code that handleMenuKey sets when it leaves the menu, for example 6, 12, 16 or 24,
     * depending on the item chosen.
     */
    static int state = 0;
    static int pageOffset = 0;
    static int pageCount = 0;
    static byte pageType = 0;
    static int selectedIndex = -1;
    static boolean toggleOption = false;
    static boolean settingEnabled = true;
    static int sliderValue = 0;
    static int speedSetting = 0;
    static int variantIndex = 3;
    static int variantDefault = 1;
    static int levelValue = 2;
    /**
     * Nine rows of nine entries, read as 9 * row + column. Column 0 of a row gives the starting
     * variantChoice, and the menu steps variantChoice through columns 1 to 8.
     */
    static short[] variantTable = new short[81];
    static int variantChoice = 1;
    static int scrollX = 0;
    static int scrollY = 0;
    static short[] signedPieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
    static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    static byte[] rowBuffer = new byte[144];
    static byte[] columnBuffer = new byte[144];
    static int markedCount = 0;
    /**
     * Cells use the packing that isMarked reads. Only the first markedCount entries count, so at
     * most 512 cells can be held.
     */
    static int[] markedCells = new int[512];
    static int counter = 0;
    static int[][] board = new int[15][15];
    static short[] plyValues = new short[15];
    static long[] plyKeysLow = new long[15];
    static long[] plyKeysHigh = new long[15];
    static Move[] plyBest = new Move[15];
    static Move[] plyKiller = new Move[15];
    static Move[] plyAlternate = new Move[15];
    static int searchDepth;
    static int plyIndex;
    static int stackTop;
    static int stackBase;
    static int areaLeft;
    static int areaTop;
    static int pendingEvent;
    static int areaSize;
    static Move defaultMove;
    static Move computerMove;
    /**
     * historyPos equal to historyLength means the game is at its latest position, and openMenu and
     * handleMenuKey use that test to allow or block actions that change the game.
     */
    static int historyPos;
    static int historyLength;
    static int setupCount;
    static byte sideToMove;
    static byte humanSide;
    static boolean forceMove;
    static boolean previewMode;
    static byte gameMode;
    static long startTime;
    static int difficulty;
    static int selectedRecord;
    static boolean redrawAll;
    static int hintStep;
    static boolean messageShown;
    static String message;
    static char[] nameChars;
    static String nameText;
    static int nameLength;
    static boolean slotsFull;
    static boolean toggleSetting;
    /**
     * Indexed by save kind. handleMenuKey checks entry 2 in edit mode and entry 1 otherwise
     * against the limit of 10, and openMenu reads entries 0 and 3.
     */
    static int[] savedCounts;
    static boolean menuAnimating;
    /**
     * One byte array per opening line, holding x, y pairs in play order, so a line of n moves is
     * 2n bytes long.
     */
    static byte[][] bookLines;
    /**
     * Parallel to bookLines. A line stays true only while every move played so far matches it and
     * it still has a pair at bookPly.
     */
    static boolean[] bookActive;
    static String openingName;
    static Move bookMove;
    static boolean useBook;
    static boolean nameFixed;
    /**
     * Byte offset of the next move in every book line. advanceBookPly moves it on by 2 per move,
     * and it is 0 at the start of a game.
     */
    static int bookPly;
    /**
     * Pairs: an x value at an even index, followed by its count at the next odd index. The first
     * candidateTotal pairs are in use.
     */
    static byte[] candidateCounts;
    static int candidateTotal;
    /**
     * Index of the single book line left once play has narrowed to one, or -1 until then. Once
     * set, only resetBook clears it.
     */
    static int matchedLine;
    static int topCount;
    static int secondCount;
    static int thirdCount;
    static int replyTotal;
    /**
     * Same pair layout as candidateCounts, holding y values and their counts, with replyTotal
     * pairs in use.
     */
    static byte[] replyCounts;
    static int topReplyCount;
    static int secondReplyCount;
    static int thirdReplyCount;
    static int replyKey;
    static boolean menuOpen;
    static byte menuId;
    static byte menuItem;
    /**
     * menuItems[menu][item] is the code that handleMenuKey switches on. itemDisabled has the same
     * shape and flags each item.
     */
    static byte[][] menuItems;
    static boolean[][] itemDisabled;
    static boolean editMode;
    static int lastResult;
    static int turnNumber;
    static int[] tempScores;
    static byte[] tempFlags;
    static int[] tempIndices;
    static short[] tempValues;

    // Cells are packed as x in the low byte and y in the next byte.
    private static final boolean isMarked(int x, int y) {
        // Linear search over the first markedCount entries. For example, the cell x 3, y 7 is
        // stored as 0x0703: the low byte gives 3 and the shift by 8 gives 7.
        for (int index = 0; index < markedCount; index++) {
            if (x == (markedCells[index] & 0xff) && y == (markedCells[index] >> 8 & 0xff)) {
                return true;
            }
        }
        // Also reached at once when markedCount is 0.
        return false;
    }

    /**
     * Chooses computerMove and then moves the book state past it. Each generated move is made,
     * kept as a candidate if isGoodMove accepts it, and unmade. One candidate is then picked at
     * random, and only when none qualifies does a depth-1 searchRoot run instead.
     */
    private static final void computeMove() {
        int row = 0;
        int column = 0;
        // Holds indices into the generated list for the moves that isGoodMove accepts. found
        // counts how many are in use.
        byte[] candidates = new byte[100];
        // Seeds computerMove with defaultMove before a candidate or the search replaces it.
        computerMove = defaultMove;
        // The stack indices and the ply are saved here and restored after popMoveLevel, so the
        // caller's move stack is left as it was.
        int savedTop = stackTop;
        int savedBase = stackBase;
        int savedPly = plyIndex;
        pushMoveLevel();
        int count = generateMoves(getMoveStart(), 0);
        addMoveCount(count);
        int found = 0;
        for (int index = 0; index < count; index++) {
            // Each move is made before the test and unmade right after, so every candidate is
            // tested from the same position and the position is unchanged after the loop.
            makeMove(getMove(index));
            if (isGoodMove(getMove(index))) {
                candidates[found++] = (byte) index;
            }
            unmakeMove(getMove(index));
        }
        if (found != 0) {
            // A negative random value is made positive before the modulo. For example, with found
            // 3 and pick -7, the index is 7 % 3 = 1, which selects the second candidate.
            int pick = random.nextInt();
            if (pick < 0) {
                pick = -pick;
            }
            computerMove = getMove(candidates[pick % found]);
        } else {
            // With no accepted candidate, a depth-1 search runs. showSearch is cleared for the
            // length of the search and set again afterwards.
            searchDepth = 1;
            showSearch = false;
            searchRoot(-1000000L, 1000000L, searchDepth);
            showSearch = true;
        }
        popMoveLevel();
        plyIndex = savedPly;
        stackTop = savedTop;
        stackBase = savedBase;
        Move played = new Move();
        played.set(computerMove);
        int matches = 0;
        // Keep only the book lines that continue with the chosen move.
        for (int line = 0; line < bookLines.length; line++) {
            // A line whose last pair sits at bookPly or earlier is dropped before the comparison,
            // so only lines that go on past this move stay active. For example, a line of 6 bytes
            // is dropped when bookPly is 4.
            if (bookPly >= bookLines[line].length - 2) {
                bookActive[line] = false;
            }
            if (bookActive[line]) {
                if (played.x == bookLines[line][bookPly] && played.y == bookLines[line][bookPly + 1]) {
                    useBook = true;
                    matches++;
                } else {
                    bookActive[line] = false;
                }
            }
        }
        // When no line continued with the chosen move, the book stays off until resetBook turns it
        // on again.
        if (matches == 0) {
            useBook = false;
        }
        // The ply advances even when the book is off, which keeps bookPly in step with the moves
        // made. countBookCandidates then reads only lines that advanceBookPly left in range.
        advanceBookPly();
        countBookCandidates();
        // An event raised while the move was chosen is handled only after the book state is
        // updated.
        if (pendingEvent != 0) {
            handlePendingEvent();
        }
    }

    /**
     * Reads record 1 as the opening book. It starts with a little-endian 16-bit line count, then
     * each line has a 16-bit move count followed by that many x, y byte pairs. For example, the
     * bytes 01 00 02 00 followed by four more bytes give one line of two moves.
     */
    private static void loadBook() {
        int status = 0;
        try {
            byte[] data = readRecord(1, false);
            int offset = 0;
            int lineCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            bookLines = new byte[lineCount][];
            bookActive = new boolean[lineCount];
            for (int line = 0; line < lineCount; line++) {
                int moves = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                bookLines[line] = new byte[moves * 2];
                System.arraycopy(data, offset, bookLines[line], 0, moves * 2);
                offset += moves * 2;
            }
        } catch (Exception e) {}
        System.gc();
        // Record 2 then goes to ResourceLoader.load, with a collection run before and after so the
        // memory of the record buffers can be reclaimed.
        ResourceLoader.load(2, readRecord(2, false), null);
        System.gc();
    }

    /**
     * Returns the book to the first move. When setupCount is not 0, every line is deactivated and
     * useBook is false. Otherwise every line is active and the first-move counts are rebuilt.
     */
    private static final void resetBook() {
        if (setupCount != 0) {
            useBook = false;
            bookMove = null;
            bookPly = 0;
            openingName = "";
            for (int line = 0; line < bookActive.length; line++) {
                bookActive[line] = false;
            }
            matchedLine = -1;
            nameFixed = false;
        } else {
            useBook = true;
            bookMove = null;
            bookPly = 0;
            openingName = "";
            for (int line = 0; line < bookActive.length; line++) {
                bookActive[line] = true;
            }
            matchedLine = -1;
            nameFixed = false;
            // Only this branch refreshes the counts, and that reads byte 0 of every line, so each
            // book line must be non-empty.
            countBookCandidates();
        }
    }

    /**
     * Moves the cursor one move forward and deactivates every line with no pair at the new offset.
     * This keeps the rule that an active line can be read at bookPly. For example, a line of 4
     * bytes is dropped when bookPly reaches 4.
     */
    private static final void advanceBookPly() {
        bookPly += 2;
        for (int line = 0; line < bookLines.length; line++) {
            if (bookPly >= bookLines[line].length) {
                bookActive[line] = false;
            }
        }
    }

    // Counts how often each next x coordinate occurs among the active lines and keeps the three largest counts.
    private static final void countBookCandidates() {
        // The ranks start at -1, so any real count, which is at least 1, replaces them. A rank
        // with no count left for it stays -1.
        candidateTotal = 0;
        topCount = -1;
        secondCount = -1;
        thirdCount = -1;
        for (int line = 0; line < bookLines.length; line++) {
            if (bookActive[line]) {
                byte value = bookLines[line][bookPly];
                int slot;
                // Looks up the x value among the pairs collected so far. When the lookup runs off
                // the end, a new pair is added with count 1.
                for (slot = 0; slot < candidateTotal; slot++) {
                    if (candidateCounts[slot * 2] == value) {
                        candidateCounts[slot * 2 + 1]++;
                        break;
                    }
                }
                if (slot == candidateTotal) {
                    candidateCounts[slot * 2] = value;
                    candidateCounts[slot * 2 + 1] = 1;
                    candidateTotal++;
                }
            }
        }
        // The three passes rank distinct count values, not distinct moves. For example, with
        // counts 3, 3 and 1, topCount is 3, secondCount is 1 and thirdCount stays -1.
        for (int slot = 0; slot < candidateTotal; slot++) {
            byte value = candidateCounts[slot * 2 + 1];
            if (topCount < value) {
                topCount = value;
            }
        }
        for (int slot = 0; slot < candidateTotal; slot++) {
            byte value = candidateCounts[slot * 2 + 1];
            if (secondCount < value && value != topCount) {
                secondCount = value;
            }
        }
        for (int slot = 0; slot < candidateTotal; slot++) {
            byte value = candidateCounts[slot * 2 + 1];
            if (thirdCount < value && value != topCount && value != secondCount) {
                thirdCount = value;
            }
        }
    }

    // Same as countBookCandidates, for the y coordinates of lines whose next x equals replyKey.
    private static final void countBookReplies() {
        replyTotal = 0;
        topReplyCount = -1;
        secondReplyCount = -1;
        thirdReplyCount = -1;
        for (int line = 0; line < bookLines.length; line++) {
            // Unlike countBookCandidates, this also checks bookPly against the line length. It
            // reads the y byte at bookPly + 1 from lines whose x equals replyKey, so replyKey must
            // be set before the call.
            if (bookActive[line] && bookPly < bookLines[line].length && bookLines[line][bookPly] == replyKey) {
                byte value = bookLines[line][bookPly + 1];
                int slot;
                for (slot = 0; slot < replyTotal; slot++) {
                    if (replyCounts[slot * 2] == value) {
                        replyCounts[slot * 2 + 1]++;
                        break;
                    }
                }
                if (slot == replyTotal) {
                    replyCounts[slot * 2] = value;
                    replyCounts[slot * 2 + 1] = 1;
                    replyTotal++;
                }
            }
        }
        // Ranking works as in countBookCandidates, and ties share a rank: counts 2, 1 and 1 give
        // ranks 2, 1 and -1.
        for (int slot = 0; slot < replyTotal; slot++) {
            byte value = replyCounts[slot * 2 + 1];
            if (topReplyCount < value) {
                topReplyCount = value;
            }
        }
        for (int slot = 0; slot < replyTotal; slot++) {
            byte value = replyCounts[slot * 2 + 1];
            if (secondReplyCount < value && value != topReplyCount) {
                secondReplyCount = value;
            }
        }
        for (int slot = 0; slot < replyTotal; slot++) {
            byte value = replyCounts[slot * 2 + 1];
            if (thirdReplyCount < value && value != topReplyCount && value != secondReplyCount) {
                thirdReplyCount = value;
            }
        }
    }

    /**
     * Returns the book's next move, or null when the book is off. On the computer's turn, unless
     * gameMode is 1, it picks a random active line, narrows the book to the lines that share that
     * line's next move, and returns the matching generated move. On the player's turn it narrows
     * the book to the lines that continue with played. previewMode skips dropping the lines that
     * do not match, switching the book off and advancing bookPly.
     */
    private static final Move nextBookMove(Move played) {
        if (!useBook) {
            return null;
        }
        bookMove = null;
        if (sideToMove != humanSide && gameMode != 1) {
            // Computer to move: pick a random active book line and play its next move.
            int finishedLine = -1;
            int activeCount = 0;
            // Lines with no pair left are dropped first, so activeCount counts only the lines that
            // have a move at bookPly.
            for (int index = 0; index < bookLines.length; index++) {
                if (bookPly >= bookLines[index].length) {
                    bookActive[index] = false;
                }
                if (bookActive[index]) {
                    activeCount++;
                }
            }
            // With no active line, the book is switched off except in previewMode, and defaultMove
            // is returned instead of null.
            if (activeCount == 0) {
                if (!previewMode) {
                    useBook = false;
                }
                return defaultMove;
            }
            int chosen = Math.abs(random.nextInt()) % activeCount;
            int line = 0;
            while (true) {
                if (line < bookLines.length) {
                    if (!bookActive[line]) {
                        line++;
                        continue;
                    }
                    if (chosen != 0) {
                        chosen--;
                        line++;
                        continue;
                    }
                    chosen = line;
                }
                // Every active line whose next pair differs from the chosen line's is dropped. A
                // line whose final pair is this move is kept in finishedLine so that its name can
                // be shown.
                for (int other = 0; other < bookLines.length; other++) {
                    if (bookActive[other]) {
                        if (bookLines[chosen][bookPly] == bookLines[other][bookPly] && bookLines[chosen][bookPly + 1] == bookLines[other][bookPly + 1]) {
                            if (bookPly == bookLines[other].length - 2) {
                                finishedLine = other;
                            }
                        } else if (!previewMode) {
                            activeCount--;
                            bookActive[other] = false;
                        }
                    }
                }
                // The book pair is matched against the generated moves, so the returned Move is
                // one the generator built. If none matches, bookMove stays null and null is
                // returned.
                pushMoveLevel();
                int count = generateMoves(getMoveStart(), 0);
                addMoveCount(count);
                for (int index = 0; index < count; index++) {
                    if (bookLines[chosen][bookPly] == getMove(index).x && bookLines[chosen][bookPly + 1] == getMove(index).y) {
                        bookMove = getMove(index);
                        break;
                    }
                }
                popMoveLevel();
                if (bookMove != null) {
                    // The opening name is set only while matchedLine is -1. It comes from the
                    // chosen line when that is the only line left, which also fixes matchedLine,
                    // or otherwise from a line that ends here. nameFixed keeps the current name in
                    // both cases.
                    if (matchedLine == -1) {
                        if (activeCount == 1) {
                            if (!nameFixed) {
                                openingName = lookupText(2, chosen);
                            }
                            matchedLine = chosen;
                        } else if (finishedLine != -1 && !nameFixed) {
                            openingName = lookupText(2, finishedLine);
                        }
                    }
                    if (!previewMode) {
                        advanceBookPly();
                    }
                    break;
                }
                int notFound = -1;
                break;
            }
        } else {
            // Player to move: keep the book lines that continue with the given move.
            int finishedLine = -1;
            // lastMatch holds the last matching line, and that is the only matching line when
            // matches ends at 1.
            int lastMatch = -1;
            Move copy = new Move();
            copy.set(played);
            int matches = 0;
            for (int line = 0; line < bookLines.length; line++) {
                if (bookActive[line]) {
                    if (copy.x == bookLines[line][bookPly] && copy.y == bookLines[line][bookPly + 1]) {
                        useBook = true;
                        lastMatch = line;
                        matches++;
                        if (bookPly == bookLines[line].length - 2) {
                            finishedLine = line;
                        }
                    } else if (!previewMode) {
                        bookActive[line] = false;
                    }
                }
            }
            // When played has left the book, the book is switched off except in previewMode, and
            // defaultMove is returned.
            if (matches == 0) {
                if (!previewMode) {
                    useBook = false;
                }
                return defaultMove;
            }
            if (!previewMode) {
                advanceBookPly();
            }
            if (matches == 1) {
                if (matchedLine == -1) {
                    if (!nameFixed) {
                        openingName = lookupText(2, lastMatch);
                    }
                    matchedLine = lastMatch;
                }
            } else if (finishedLine != -1 && !nameFixed) {
                openingName = lookupText(2, finishedLine);
            }
        }
        // In the player branch, bookMove is still the null set at the start, so a move that stays
        // in the book returns null.
        return bookMove;
    }

    /**
     * Prepares a menu for display. It clears any message shown, calls applyPending, selects the
     * first item, and recomputes the disabled flags and label codes from the game state. An index
     * outside menuItems leaves menuId and menuItem unchanged.
     */
    private static final void openMenu(int menu) {
        if (messageShown) {
            messageShown = false;
            message = "";
        }
        applyPending();
        menuAnimating = false;
        if (menu >= 0 && menu <= menuItems.length - 1) {
            menuId = (byte) menu;
            menuItem = 0;
            // In menu 0, items 5 and 6 are enabled only when savedCounts[0] and savedCounts[3] are
            // non-zero. Item 4 depends on the mode: it is disabled after turn 10 in edit mode,
            // always disabled in replay, and enabled otherwise.
            if (menuId == 0) {
                if (editMode) {
                    itemDisabled[menuId][4] = turnNumber > 10;
                    itemDisabled[menuId][5] = savedCounts[0] == 0;
                    itemDisabled[menuId][6] = savedCounts[3] == 0;
                } else if (replayActive) {
                    itemDisabled[menuId][4] = true;
                    itemDisabled[menuId][5] = savedCounts[0] == 0;
                    itemDisabled[menuId][6] = savedCounts[3] == 0;
                } else {
                    itemDisabled[menuId][4] = false;
                    itemDisabled[menuId][5] = savedCounts[0] == 0;
                    itemDisabled[menuId][6] = savedCounts[3] == 0;
                }
            }
            if (menuId == 2) {
                // In replay, the backward items 2 and 3 are disabled at the first position and the
                // forward items 4 and 5 at the last, while items 1 and 6 to 8 stay disabled. Edit
                // mode leaves only item 0 enabled.
                if (replayActive) {
                    itemDisabled[menuId][0] = false;
                    itemDisabled[menuId][1] = true;
                    itemDisabled[menuId][2] = historyPos == 0;
                    itemDisabled[menuId][3] = historyPos == 0;
                    itemDisabled[menuId][4] = historyPos == historyLength;
                    itemDisabled[menuId][5] = historyPos == historyLength;
                    itemDisabled[menuId][6] = true;
                    itemDisabled[menuId][7] = true;
                    itemDisabled[menuId][8] = true;
                } else if (editMode) {
                    itemDisabled[menuId][0] = false;
                    for (int item = 1; item < itemDisabled[menuId].length; item++) {
                        itemDisabled[menuId][item] = true;
                    }
                } else {
                    // In normal play, items 1 and 8 need the human to move and item 7 needs the
                    // other side to move. Items 6 and 7 also need historyPos at the end of the
                    // history.
                    itemDisabled[menuId][0] = false;
                    itemDisabled[menuId][1] = gameFinished || analysisMode || sideToMove != humanSide;
                    itemDisabled[menuId][2] = historyPos == 0;
                    itemDisabled[menuId][3] = historyPos == 0;
                    itemDisabled[menuId][4] = historyPos == historyLength;
                    itemDisabled[menuId][5] = historyPos == historyLength;
                    itemDisabled[menuId][6] = gameFinished || analysisMode || historyPos != historyLength || gameMode == 1;
                    itemDisabled[menuId][7] = gameFinished || analysisMode || sideToMove == humanSide || historyPos != historyLength;
                    itemDisabled[menuId][8] = gameFinished || analysisMode || sideToMove != humanSide || gameMode == 1;
                }
            }
            if (menuId == 3) {
                // Label codes are offsets from the state, so difficulty 1 gives 23 and sliderValue
                // 4 gives 29. handleMenuKey cycles these codes within 22 to 24 and 25 to 35.
                menuItems[3][1] = (byte) (22 + difficulty);
                menuItems[3][2] = (byte) (25 + sliderValue);
                menuItems[3][3] = toggleOption ? (byte) 37 : (byte) 36;
            }
            if (menuId == 4) {
                if (editMode) {
                    itemDisabled[menuId][1] = true;
                    itemDisabled[menuId][2] = true;
                    itemDisabled[menuId][3] = true;
                    itemDisabled[menuId][4] = true;
                } else if (replayActive) {
                    itemDisabled[menuId][1] = false;
                    itemDisabled[menuId][2] = true;
                    itemDisabled[menuId][3] = true;
                    itemDisabled[menuId][4] = false;
                } else {
                    itemDisabled[menuId][1] = false;
                    itemDisabled[menuId][2] = false;
                    itemDisabled[menuId][3] = false;
                    itemDisabled[menuId][4] = false;
                }
                // Menu 4 labels are set the same way: toggleSetting selects 43 or 44, speedSetting
                // is added to 45, and settingEnabled selects 48 or 49.
                menuItems[4][2] = toggleSetting ? (byte) 43 : (byte) 44;
                menuItems[4][3] = (byte) (45 + speedSetting);
                menuItems[4][4] = settingEnabled ? (byte) 48 : (byte) 49;
            }
            if (menuId == 4) {}
            if (menuId == 1) {
                itemDisabled[menuId][0] = true;
                if (gameMode == 1) {
                    itemDisabled[menuId][2] = true;
                    itemDisabled[menuId][3] = true;
                    itemDisabled[menuId][4] = true;
                } else {
                    itemDisabled[menuId][2] = false;
                    itemDisabled[menuId][3] = false;
                    itemDisabled[menuId][4] = false;
                }
                // gameMode shows as 59 or 60, and gameMode 1 disables items 2 to 4, the same flags
                // that handleMenuKey sets when this item flips. variantChoice restarts from
                // variantDefault each time the menu opens.
                menuItems[1][1] = (byte) (59 + gameMode);
                menuItems[1][2] = humanSide == 0 ? (byte) 62 : (byte) 63;
                menuItems[1][3] = (byte) (64 + variantIndex);
                variantChoice = variantDefault;
            }
            return;
        }
    }

    // Acts on the selected menu item for the given key.
    private final void handleMenuKey(int key) {
        // Item codes, not positions, select the action, so a code behaves the same in any menu.
        // Setting codes are stepped down with key 6 or 3 and up with key 8 or 4, wrapping at their
        // ends, and some of them close the menu on key 5.
        switch (menuItems[menuId][menuItem]) {
            case 1:
                openMenu(1);
                menuItem = 1;
                break;
            // Starts a new game. The temporary arrays are released and a collection runs before
            // loadLevel(-1), so their memory can be reused. The turn, result and start time are
            // then reset before state 24.
            case 2:
                menuOpen = false;
                replayActive = false;
                prepareNewGame();
                resetBoard();
                tempScores = null;
                tempFlags = null;
                tempIndices = null;
                tempValues = null;
                System.gc();
                loadLevel(-1);
                turnNumber = 1;
                lastResult = 0;
                startTime = 0L;
                state = 24;
                break;
            case 3:
                menuOpen = false;
                resumeRequested = true;
                state = 12;
                break;
            case 4:
                menuOpen = false;
                state = 12;
                break;
            case 5:
                {
                    menuOpen = false;
                    // A save is refused once the count for the current kind reaches 10. The name
                    // buffer is then emptied and a status is shown.
                    if (savedCounts[editMode ? 2 : 1] >= 10) {
                        slotsFull = true;
                        nameText = "";
                        nameChars[0] = '\0';
                        nameLength = 0;
                        setStatus(110, 32, 5000, 16);
                        break;
                    }
                    slotsFull = false;
                    String prefix = lookupText(1, editMode ? 106 : 107);
                    int number = 1;
                    // Find the first free default name for the save.
                    while (true) {
                        // Tries prefix1, prefix2 and so on until findSaveSlot returns a negative
                        // value. For example, with prefix1 and prefix2 taken, the name is prefix3.
                        // nameChars must hold the name plus the closing '\0'.
                        nameText = new StringBuffer().append(prefix).append(number).toString();
                        if (findSaveSlot(nameText) < 0) {
                            nameLength = nameText.length();
                            for (int index = 0; index < nameLength; index++) {
                                nameChars[index] = nameText.charAt(index);
                            }
                            nameChars[nameLength] = '\0';
                            state = 16;
                            // Returns at once with the name ready in both nameText and nameChars
                            // and state set to 16.
                            return;
                        }
                        number++;
                    }
                }
            case 6:
                menuOpen = false;
                state = 19;
                break;
            case 7:
                menuOpen = false;
                state = 43;
                break;
            case 8:
                resetBoard();
                menuOpen = false;
                state = 42;
                selectedRecord = -1;
                break;
            case 10:
                // Take-back works only when the human is to move in a game that is neither
                // finished nor in analysis. Otherwise the menu stays open.
                if (!gameFinished && !analysisMode && sideToMove == humanSide) {
                    menuOpen = false;
                    takeBack();
                }
                break;
            case 11:
                menuOpen = false;
                // Each review step redraws everything and calls resetBoard before moving through
                // the history.
                redrawAll = true;
                resetBoard();
                startReview();
                break;
            case 12:
                menuOpen = false;
                redrawAll = true;
                resetBoard();
                stepBackward();
                break;
            case 13:
                menuOpen = false;
                redrawAll = true;
                resetBoard();
                stepForward();
                break;
            case 14:
                menuOpen = false;
                redrawAll = true;
                resetBoard();
                jumpToEnd();
                if (pendingEvent != 0) {
                    handlePendingEvent();
                }
                break;
            case 15:
                // Allowed only in an unfinished game at the end of its history.
                if (!gameFinished && historyLength == historyPos) {
                    resetBoard();
                    restartGame();
                    menuOpen = false;
                    state = 6;
                }
                break;
            case 16:
                // Forcing a move needs the computer to be on move at the end of the history,
                // outside analysis and previewMode.
                if (!gameFinished && !analysisMode && !previewMode && sideToMove != humanSide && historyLength == historyPos) {
                    forceMove = true;
                    menuOpen = false;
                    state = 6;
                }
                break;
            case 17:
                if (sideToMove == humanSide) {
                    hintRequested = true;
                    menuOpen = false;
                    redrawAll = true;
                    hintStep = 1;
                    // startTime marks the start of the hint, with hintStep starting at 1 and state
                    // 23 shown.
                    startTime = System.currentTimeMillis();
                    state = 23;
                }
                break;
            case 22:
            case 23:
            case 24:
                // The code wraps within 22 to 24: stepping up from 24 gives 22 and stepping down
                // from 22 gives 24. Other keys change nothing and stage nothing.
                if (key != 6 && key != 3) {
                    if (key != 8 && key != 4) {
                        break;
                    }
                    menuItems[menuId][menuItem]++;
                    if (menuItems[menuId][menuItem] > 24) {
                        menuItems[menuId][menuItem] = 22;
                    }
                    setPending(3, menuId, menuItem);
                    break;
                }
                menuItems[menuId][menuItem]--;
                if (menuItems[menuId][menuItem] < 22) {
                    menuItems[menuId][menuItem] = 24;
                }
                setPending(3, menuId, menuItem);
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
                {
                    // Codes 25 to 35 stand for values 0 to 10. Stepping up from 35 gives value 11,
                    // which wraps to 0, so the code becomes 25. Stepping down from 25 gives -1,
                    // which wraps to 10, so the code becomes 35.
                    if (key != 6 && key != 3) {
                        if (key != 8 && key != 4) {
                            break;
                        }
                        int value = menuItems[menuId][menuItem] - 25 + 1;
                        if (value >= 11) {
                            value = 0;
                        }
                        menuItems[menuId][menuItem] = (byte) (25 + value);
                        setPending(4, menuId, menuItem);
                        break;
                    }
                    int value = menuItems[menuId][menuItem] - 25 - 1;
                    if (value < 0) {
                        value = 10;
                    }
                    menuItems[menuId][menuItem] = (byte) (25 + value);
                    setPending(4, menuId, menuItem);
                    break;
                }
            case 36:
            case 37:
                // 73 minus the code swaps 36 and 37, so any key flips the item.
                menuItems[menuId][menuItem] = (byte) (73 - menuItems[menuId][menuItem]);
                setPending(2, menuId, menuItem);
                break;
            case 39:
                if (key != 5 && key != 5) {
                    break;
                }
                menuOpen = false;
                state = 11;
                break;
            case 43:
            case 44:
                {
                    // Any of the four stepping keys flips between 43 and 44 and stages the change.
                    // Key 5 then calls applyPending, closes the menu, and either handles a pending
                    // event or goes to state 6.
                    if (key == 6 || key == 3 || key == 8 || key == 4) {
                        if (menuItems[menuId][menuItem] == 44) {
                            menuItems[menuId][menuItem] = 43;
                        } else {
                            menuItems[menuId][menuItem] = 44;
                        }
                        setPending(5, menuId, menuItem);
                    }
                    if (key != 5 && key != 5) {
                        break;
                    }
                    applyPending();
                    menuOpen = false;
                    if (pendingEvent != 0) {
                        handlePendingEvent();
                        break;
                    }
                    state = 6;
                    break;
                }
            case 45:
            case 46:
            case 47:
                {
                    // Cycles through 45 to 47 with wrap-around, and key 5 closes the menu as in
                    // the 43 and 44 case.
                    if (key == 8 || key == 4) {
                        menuItems[menuId][menuItem]++;
                        if (menuItems[menuId][menuItem] > 47) {
                            menuItems[menuId][menuItem] = 45;
                        }
                        setPending(1, menuId, menuItem);
                    }
                    if (key == 6 || key == 3) {
                        menuItems[menuId][menuItem]--;
                        if (menuItems[menuId][menuItem] < 45) {
                            menuItems[menuId][menuItem] = 47;
                        }
                        setPending(1, menuId, menuItem);
                    }
                    if (key != 5 && key != 5) {
                        break;
                    }
                    applyPending();
                    menuOpen = false;
                    if (pendingEvent != 0) {
                        handlePendingEvent();
                        break;
                    }
                    state = 6;
                    break;
                }
            case 48:
            case 49:
                {
                    // Flips between 48 and 49, and key 5 closes the menu as in the 43 and 44 case.
                    if (key == 6 || key == 3 || key == 8 || key == 4) {
                        if (menuItems[menuId][menuItem] == 49) {
                            menuItems[menuId][menuItem] = 48;
                        } else {
                            menuItems[menuId][menuItem] = 49;
                        }
                        setPending(6, menuId, menuItem);
                    }
                    if (key != 5 && key != 5) {
                        break;
                    }
                    applyPending();
                    menuOpen = false;
                    if (pendingEvent != 0) {
                        handlePendingEvent();
                        break;
                    }
                    state = 6;
                    break;
                }
            case 51:
                menuOpen = false;
                // Each page view starts at offset 0 with its own page count, page type and state.
                pageOffset = 0;
                pageCount = 4;
                pageType = 1;
                state = 37;
                break;
            case 52:
                menuOpen = false;
                pageOffset = 0;
                pageCount = 5;
                pageType = 2;
                state = 38;
                break;
            case 53:
                menuOpen = false;
                pageOffset = 0;
                pageCount = 5;
                pageType = 3;
                state = 39;
                break;
            case 58:
                // Steps variantChoice within row menuItems[menuId][3] - 64 of variantTable. Going
                // up, the choice wraps to 1 when the entry at the current choice is -1, and
                // otherwise grows by one. Going down from 1, it restarts at 8 and walks back over
                // zero entries.
                if (key != 6 && key != 3) {
                    if (key != 8 && key != 4) {
                        break;
                    }
                    if (variantTable[9 * (menuItems[menuId][3] - 64) + variantChoice] == -1) {
                        variantChoice = 1;
                        break;
                    }
                    variantChoice++;
                    break;
                }
                if (variantChoice == 1) {
                    variantChoice = 8;
                    while (variantTable[9 * (menuItems[menuId][3] - 64) + variantChoice] == 0) {
                        variantChoice--;
                    }
                    break;
                }
                variantChoice--;
                break;
            case 59:
                // Flipping to 60 disables items 2 to 4 and flipping back enables them, matching
                // what openMenu sets for gameMode 1.
                menuItems[menuId][menuItem] = 60;
                itemDisabled[menuId][2] = true;
                itemDisabled[menuId][3] = true;
                itemDisabled[menuId][4] = true;
                break;
            case 60:
                menuItems[menuId][menuItem] = 59;
                itemDisabled[menuId][2] = false;
                itemDisabled[menuId][3] = false;
                itemDisabled[menuId][4] = false;
                break;
            case 62:
                // 62 and 63 swap on any key, matching the two values that openMenu derives from
                // humanSide.
                menuItems[menuId][menuItem] = 63;
                break;
            case 63:
                menuItems[menuId][menuItem] = 62;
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
                // Codes 64 to 72 pick a row of variantTable, wrapping 72 up to 64 and 64 down to
                // 72. variantChoice is reset from column 0 of the new row, read through
                // menuItems[menuId][3], so this item must sit at position 3.
                if (key != 8 && key != 4) {
                    if (key != 6 && key != 3) {
                        break;
                    }
                    menuItems[menuId][menuItem]--;
                    if (menuItems[menuId][menuItem] < 64) {
                        menuItems[menuId][menuItem] = 72;
                    }
                    variantChoice = variantTable[9 * (menuItems[menuId][3] - 64)];
                    break;
                }
                menuItems[menuId][menuItem]++;
                if (menuItems[menuId][menuItem] > 72) {
                    menuItems[menuId][menuItem] = 64;
                }
                variantChoice = variantTable[9 * (menuItems[menuId][3] - 64)];
                break;
            default:
                break;
        }
    }
}

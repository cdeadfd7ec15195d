/*
 * Keeps the game's shared state in static fields and runs the core routines on it: packing moves
 * into ints, generating legal moves on a stack of move frames, reading length-prefixed entries
 * from record 4, wrapping text into pages, and driving the search and screen states. Move
 * generation pushes a frame on moveStack2 and fills it through collectMoves. It tests each move by
 * applying and undoing it, and keeps the legal ones packed in moveHistory2. loadTables must run
 * before loadPosition, because loadPosition finds its entry through the offsets that loadTables
 * fills. The search and the rendering thread coordinate through threadBusy and pauseRequested.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {
    static Random random = new Random();
    private static String versionKey = "MIDlet-Version";
    private static String copyrightText = "\u25ce 2004 Acme Games.\nAll Rights Reserved.\nAcme Games\nand the Acme Games logo\nare trademarks of Acme Games\nin the US\nand/or other countries.\nRoyal Gambit is a registered\ntrademark of Sample Studios\nin the US\nand/or other countries.";
    static int recordState;
    static BitmapFont mainFont;
    static BitmapFont narrowFont;
    static BitmapFont wideFont;
    static boolean paintPending = false;
    static boolean exitRequested = false;
    static boolean repaintNeeded = false;
    static boolean threadBusy = false;
    static boolean pauseRequested = false;
    static boolean firstRun = true;
    static boolean lowMemory = false;
    static boolean bookReady = false;
    static boolean needsRefresh = false;
    static boolean inputEnabled = true;
    static int screenState = 0;
    static int nextScreen = 0;
    static boolean keyHeld = false;
    static int frameCount = 0;
    static int searchDepth = 2;
    static boolean soundOn;
    /**
     * The 144-cell board; generateMoves copies it into boardSnapshot before it applies and undoes
     * trial moves.
     */
    static byte[] boardCells = new byte[144];
    static byte[] boardSnapshot = new byte[144];
    static int currentPlayer = 0;
    /**
     * Legal moves for the side to move, packed by packMove; generateMoves leaves their count in
     * currentPlayer.
     */
    static int[] moveHistory2 = new int[512];
    static int moveIndex = 0;
    /**
     * Target cells of the other side's moves, filled in the second pass of generateMoves and
     * counted by moveIndex.
     */
    static byte[] bitmapData = new byte[48];
    static int[][] attackMap = new int[15][15];
    /**
     * The per-ply tables below are sized 15, so ply indexes run from 0 to 14.
     */
    static short[] plyScores = new short[15];
    static long[] bestScores = new long[15];
    static long[] searchTimes = new long[15];
    static Move[] bestCells = new Move[15];
    static Move[] blackPieces = new Move[15];
    static Move[] altEntries = new Move[15];
    static int plyCount;
    static int lastMove;
    static int sideToMove;
    static int cursorPos;
    static int drawCounter;
    static int selectedId;
    static int gameState;
    static int cursorTarget;
    static int moveCounter;
    static int occupiedCount;
    static boolean boardFlipped;
    static int animFrame;
    static int[] pieceSquares;
    static Move bestCell;
    static Move backupState;
    static int[] moveHistory;
    static int historyBase;
    static int historyLength;
    static int storedMoveCount;
    static short[] evalTable;
    static byte[] drawData;
    static long bestRootScore;
    static byte positionFlag;
    static long cTime;
    static long bTime;
    static boolean forcedWin;
    static long audioPosition;
    static int dirtyFlags;
    static long displayTimeA;
    static long delayMillis;
    static boolean candidatesLeft;
    static boolean busy2;
    static boolean busy;
    static int[] undoStack;
    static byte[] savedGame;
    static int[] moveHistory3;
    static short[] heightMap;
    static int selectedCount;
    /**
     * selectionX[k] is the moveStack2 index where frame k starts, and selectionY[k] is the number
     * of moves in it.
     */
    static int[] selectionX;
    static int[] selectionY;
    static Move[] moveStack2;
    static int maxStackUse;
    static int bookIndex;
    static int openingCount;
    static int[] openingOffsets;
    static byte[][] openingBook;
    static byte[][] bookNames;
    static byte[][] bookEval;
    static byte[] boardSetupA;
    static byte[] boardSetupB;
    static byte[] boardSetupC;
    static byte[] boardSetupD;
    static int maxSearchDepth;
    static int bookMoveCount;
    static byte[] evalTable2;
    static int bookEntryCount;
    static byte[][] bookEntries;
    static short[] bookKeys;
    static boolean isRunning;
    static byte[] pieceTypeMap;
    static byte[] pieceFlags;
    static String gameId;
    static int flagsByte;
    static long messageTimeout;
    static long pauseTimeout;

    // Packed layout: from(8) | to(8) | kind(4) | value(4) | count-1(5) | side(3)
    private static final Move unpackMove(int packed, Move m) {
        m.fromCell = (byte)(packed & 0xff);
        m.toCell   = (byte)((packed >> 8) & 0xff);
        m.kind     = (byte)((packed >> 16) & 0xf);
        m.value    = (byte)((packed >> 20) & 0xf);
        m.flag     = 0;
        if (m.value == 0xf) { m.value = 0; m.flag = 1; }
        // Stored count bits hold count minus one, so the five bits give counts from 1 to 32.
        m.count    = (m.kind == 0xd || m.kind == 0)
                     ? (byte)0 : (byte)(((packed >> 24) & 0x1f) + 1);
        // The arithmetic shift can carry the sign bit in, but the mask of 7 keeps only bits 29 to
        // 31.
        m.side     = (byte)((packed >> 29) & 0x7);
        return m;
    }

    private static final int packMove(Move m) {
        int p = m.fromCell
              | (m.toCell << 8)
              | (m.kind << 16)
              | (m.value << 20)
              | (((m.kind == 0xd || m.kind == 0)
                    ? 0 : (m.count - 1)) << 24);

        p |= m.side << 29;

        // Shift binds tighter than the OR. With flag 1, -1 & 0xf gives 0xf, which sets the whole
        // value nibble so unpackMove reads flag 1 back; with flag 0 nothing is added.
        return p | ((-m.flag) & 0xf) << 20;
    }

    // ==================================================================
    //  Legal move generation
    // ==================================================================
    private static final void generateMoves(boolean score) {
        // The snapshot and the saved lastMove, sideToMove and plyCount let the trial apply and
        // undo leave the position as it was found.
        System.arraycopy(boardCells, 0, boardSnapshot, 0, 144);
        int savedLast = lastMove;
        int savedSide = sideToMove;
        int savedPly = plyCount;

        currentPlayer = 0;
        moveIndex    = 0;

        // Pass 0 scans the side to move and keeps its legal moves; pass 1 scans the other side,
        // because sideToMove is flipped at the end of each pass.
        for (int pass = 0; pass < 2; pass++) {
            pushFrame();
            // The new frame starts where the previous one ended, so the moves collected here do
            // not overwrite an enclosing frame.
            int count = collectMoves(frameStart(), 0);
            addToFrame(count);
            for (int i = 0; i < count; i++) {
                int legal = 0;
                // Legality is judged on the board after the move, so the move is applied, tested,
                // then undone before the next candidate.
                applyMove(moveAt(i));
                if (isLegal(moveAt(i))) legal = 1;
                undoMove(moveAt(i));

                if (pass == 0) {
                    if (legal != 0) {
                        moveHistory2[currentPlayer] =
                                packMove(moveAt(i));
                        currentPlayer++;
                    }
                } else {
                    // This test runs after undoMove, so it reads the target cell as it stands in
                    // the original position and skips cells holding 13.
                    if (boardCells[moveAt(i).toCell] != 13) {
                        bitmapData[moveIndex] = moveAt(i).toCell;
                        moveIndex++;
                    }
                }
            }
            popFrame();
            sideToMove = sideToMove ^ 1;
        }

        // Two flips have already returned sideToMove to its start; restoring the saved values also
        // covers any change made by applyMove and undoMove.
        plyCount = savedPly;
        lastMove      = savedLast;
        sideToMove      = savedSide;
        if (score)
            updateStatus(currentPlayer);
    }

    private static final void updateStatus(int n) {
        // Zero legal moves gives state 2 or 3 by side when isInCheck is true, else state 1.
        if (n == 0) {
            if (isInCheck())
                gameState = (sideToMove == 1) ? 2 : 3;
            else
                gameState = 1;
        } else {
            // These tests run in order and each later match overwrites the earlier one, so a
            // drawCounter above 100 wins over states 5 and 6.
            if (isCheckmate()) gameState = 5;
            if (insufficientMaterial()) gameState = 6;
            if (drawCounter > 100) gameState = 4;
        }
    }

    private static final int squareToPixel(int sq) {
        // Row is sq >> 3 and column is sq % 8. Example: sq 10 has row 1 and column 2, giving 120 -
        // 24 + 2 + 2 = 100.
        return ((120 - ((sq >> 3) + 1) * 12) + 2) + sq % 8;
    }

    private static final void waitForRender() {
        // Asks the worker to yield, then spins until threadBusy clears; runSearch sets threadBusy
        // around chooseMove.
        pauseRequested = true;
        while (threadBusy) Thread.yield();
        pauseRequested = false;
    }

    // ==================================================================
    //  Search initialisation
    // ==================================================================
    private static final void clearBoard() {
        for (int d = 0; d < 15; d++)
            for (int a = 0; a < 15; a++)
                attackMap[d][a] = 0;
        // evalTable must already be allocated with at least 4096 entries.
        for (int i = 0; i < 4096; i++)
            evalTable[i] = 0;

        for (int p = 0; p < 15; p++) {
            bestScores[p]   = -1000000L;
            searchTimes[p] = -1000000L;
            // Every element of bestCells, blackPieces and altEntries, and bestCell itself, must be
            // non-null before this runs.
            bestCells[p].copyFrom(bestCell);
            blackPieces[p].copyFrom(bestCell);
            altEntries[p].copyFrom(bestCell);
        }
    }

    // ==================================================================
    //  Move-frame management (stored in moveStack2[])
    // ==================================================================
    private static final int pushFrame() {
        // Example: if frame 1 starts at 0 and holds 30 moves, the pushed frame 2 starts at 30.
        selectionX[selectedCount + 1] =
                selectionX[selectedCount] + selectionY[selectedCount];
        selectedCount++;
        return selectionX[selectedCount];
    }

    private static final void popFrame() {
        // The count is zeroed before the pop, so the next push at this level starts with an empty
        // frame.
        selectionY[selectedCount] = 0;
        selectedCount--;
    }

    private static final void addToFrame(int n) {
        selectionY[selectedCount] += n;
        // maxStackUse keeps the highest moveStack2 index reached, as a high-water mark across all
        // frames.
        if (selectionX[selectedCount] + selectionY[selectedCount]
                > maxStackUse)
            maxStackUse = selectionX[selectedCount]
                        + selectionY[selectedCount];
    }

    private static final int frameStart() {
        return selectionX[selectedCount];
    }

    // Convenience: get the i-th move in the current frame
    private static final Move moveAt(int i) {
        // Index i is relative to the current frame's start, not to moveStack2 as a whole.
        return moveStack2[selectionX[selectedCount] + i];
    }

    // Convenience: copy-set fields into a moveStack2 entry
    private static void setMoveFields(int idx,
            byte ft, byte tc, byte kd,
            byte sd, byte vl, byte fl) {
        // The count field is left untouched, so it keeps whatever the entry held before.
        moveStack2[idx].fromCell = ft;
        moveStack2[idx].toCell   = tc;
        moveStack2[idx].kind     = kd;
        moveStack2[idx].side     = sd;
        moveStack2[idx].value    = vl;
        moveStack2[idx].flag     = fl;
    }

    // ==================================================================
    //  Buffer release
    // ==================================================================
    private static final void releaseBuffers() {
        // Dropping these references lets System.gc reclaim the data; loadTables reallocates the
        // arrays when openingOffsets is null.
        openingOffsets = null;
        openingBook    = null;
        bookNames      = null;
        bookEval       = null;
        boardSetupA    = null;
        boardSetupB    = null;
        boardSetupC    = null;
        boardSetupD    = null;
        System.gc();
    }

    // ==================================================================
    //  Opening book loading
    // ==================================================================
    public static final void loadTables() {
        byte[] rec;
        int idx = 0, limit = 0, nb = 0;
        try {
            // Record layout: a 16-bit little-endian entry count, then one 16-bit offset per entry.
            // Each entry holds four blocks that are skipped here, then the three blocks read
            // below; every block is a 16-bit length followed by that many bytes.
            rec = loadRecord(4, false);
            openingCount = (rec[idx++] & 0xff)
                         + (rec[idx++] & 0xff) * 256; limit = 2;
            // The arrays are sized only on the first load or after releaseBuffers, so a later
            // record with a larger count would index past them.
            if (openingOffsets == null) {
                openingOffsets = new int[openingCount];
                bookNames      = new byte[openingCount][];
                openingBook    = new byte[openingCount][];
                bookEval       = new byte[openingCount][];
            }
            for (int b = 0; b < openingCount; b++) {
                openingOffsets[b] = (rec[idx++] & 0xff)
                                  + (rec[idx++] & 0xff) * 256;
                limit += 2;
            }
            for (int b = 0; b < openingCount; b++) {
                // Skips any gap between the current position and the entry's stored offset.
                // Example: with two entries the header is 6 bytes, so an offset of 6 skips
                // nothing.
                idx += openingOffsets[b] - limit;
                int st = openingOffsets[b];

                // These four blocks are the setup data that loadPosition reads into boardSetupA to
                // boardSetupD.
                for (int s = 0; s < 4; s++) {
                    int n = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
                    idx += n; st += n + 2;
                }

                nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
                openingBook[b] = new byte[nb];
                for (int j = 0; j < nb; j++) openingBook[b][j] = rec[idx++];
                st += nb + 2;
                StringTable.readCString(openingBook[b]);

                nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
                bookNames[b] = new byte[nb];
                for (int j = 0; j < nb; j++) bookNames[b][j] = rec[idx++];
                st += nb + 2;
                StringTable.readCString(bookNames[b]);

                nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
                bookEval[b] = new byte[nb];
                for (int j = 0; j < nb; j++) bookEval[b][j] = rec[idx++];
                // Puts limit at the first byte after this entry, ready for the next offset.
                limit = st + (nb + 2);
                StringTable.readCString(bookEval[b]);
            }
            rec = null;
            System.gc();
        } catch (Exception e) {}
    }

    // ==================================================================
    //  Load a single opening position
    // ==================================================================
    public static final void loadPosition(int n) {
        if (n < 0 || n >= openingCount) return;
        int idx = 0, nb = 0;
        try {
            byte[] rec = loadRecord(4, false);
            // Uses idx briefly to index openingOffsets[n], then restarts idx at the entry's
            // absolute offset.
            int st = openingOffsets[idx += n]; idx = 0;
            idx += st;
            bookIndex = n;

            bookReady = true;
            processDrawData(drawData);

            nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
            boardSetupA = new byte[nb];
            for (int k = 0; k < nb; k++) boardSetupA[k] = rec[idx++];
            st += nb + 2;

            nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
            boardSetupB = new byte[nb];
            for (int k = 0; k < nb; k++) boardSetupB[k] = rec[idx++];
            st += nb + 2;

            nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
            boardSetupC = new byte[nb];
            for (int k = 0; k < nb; k++) boardSetupC[k] = rec[idx++];

            nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
            boardSetupD = new byte[nb];
            for (int k = 0; k < nb; k++) boardSetupD[k] = rec[idx++];

            // Skips the three text blocks that loadTables already keeps in openingBook, bookNames
            // and bookEval.
            for (int s = 0; s < 3; s++) {
                nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
                idx += nb; st += nb + 2;
            }

            nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
            evalTable2 = new byte[nb];
            for (int k = 0; k < nb; k++) evalTable2[k] = rec[idx++];
            // wrapText marks line and page breaks in evalTable2 and returns its page count.
            bookMoveCount = wrapText(evalTable2, 166, 200, false);

            historyLength = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
            historyBase = historyLength;
            // Each history word is four bytes, least significant first; moveHistory must already
            // hold at least historyLength ints.
            for (int k = 0; k < historyLength; k++) {
                moveHistory[k]  =  rec[idx++] & 0xff & 0xff;
                moveHistory[k] |= (rec[idx++] & 0xff) << 8  & 0xff00;
                moveHistory[k] |= (rec[idx++] & 0xff) << 16 & 0xff0000;
                moveHistory[k] |= (rec[idx++] & 0xff) << 24 & -0x1000000;
            }

            bookEntryCount = (rec[idx++] & 0xff)
                           + (rec[idx++] & 0xff) * 256;
            bookEntries = new byte[bookEntryCount][];
            bookKeys    = new short[bookEntryCount];

            // Each entry is a 16-bit key followed by a length-prefixed text block; the key is
            // matched later by isGameOver.
            for (int e = 0; e < bookEntryCount; e++) {
                int key = (rec[idx++] & 0xff)
                        + (rec[idx++] & 0xff) * 256;
                bookKeys[e] = (short)key;
                nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
                bookEntries[e] = new byte[nb];
                for (int k = 0; k < nb; k++)
                    bookEntries[e][k] = rec[idx++];
                wrapText(bookEntries[e], 166, 200, false);
            }

            // The position then resets the game, clears the cached game data and switches to
            // screen state 32.
            needsRefresh = false;
            clearPoint(1);
            resetGameState();
            cTime  = 0L;
            bTime  = 0L;
            screenState     = 32;
            isRunning    = false;
            maxSearchDepth = 0;
            busy        = false;
            historyBase    = 0;
            positionFlag   = 0;
            sideToMove       = 1;
            savedGame      = null;
            undoStack      = null;
            heightMap      = null;
            moveHistory3   = null;
            rec = null;
            System.gc();
        } catch (Exception e) {}
    }

    // ==================================================================
    //  String / counting utilities
    // ==================================================================
    private static final int countSeparators(byte[] buf) {
        // Null or empty input gives 0 pages.
        if (buf == null || buf.length == 0) return 0;
        int c = 0;
        // A '$' in the last byte is not counted. Example: "a$b$" counts one separator and returns
        // 2.
        for (int i = 0; i < buf.length; i++)
            if (buf[i] == '$' && i != buf.length - 1) c++;
        return c + 1;
    }

    // Marks line breaks with '%' and page breaks with '$'; returns the page count
    private static final int wrapText(byte[] buf, int lineW,
                                      int maxY, boolean bold) {
        // Each new line moves y down 16 from 40, and a page breaks once y exceeds maxY. With maxY
        // 200, breaks 1 to 10 reach 56 to 200, so a page holds 11 lines.
        int row = 0, y = 40, nextSpace = 0;
        // Null returns 0 pages; non-null text with no spaces returns 1.
        if (buf == null) return row;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Reading stops at the first zero byte; carriage returns become spaces and newlines
            // are dropped.
            if (buf[i] == 0) break;
            if (buf[i] == '\r') sb.append(' ');
            else if (buf[i] != '\n') sb.append((char)(buf[i] & 0xff));
        }
        String s = sb.toString();
        sb = null; System.gc();

        BitmapFont font = bold ? wideFont : narrowFont;
        // prevSpace marks where the current line begins; each step measures from it up to the next
        // space, which is the line as it would be with the following word added.
        int prevSpace = 0, spaceIdx = s.indexOf(' ', prevSpace);
        while (spaceIdx != -1) {
            nextSpace = s.indexOf(' ', spaceIdx + 1);
            String word;
            if (nextSpace == -1)
                 word = s.substring(prevSpace);
            else word = s.substring(prevSpace, nextSpace);
            font.measureText(word);
            // BitmapFont.textWidth is set by the measureText call just above.
            if (BitmapFont.textWidth > lineW) {
                // Breaking at this space moves the word after it to the next line.
                buf[spaceIdx] = '%';
                prevSpace = spaceIdx + 1;
                if ((y += 16) > maxY) {
                    buf[spaceIdx] = '$';
                    row++; y = 40;
                }
                spaceIdx = nextSpace;
            } else {
                spaceIdx = nextSpace;
            }
        }
        return row + 1;
    }

    // ==================================================================
    //  Game-end / opening queries
    // ==================================================================
    private static final boolean isGameOver() {
        // Scans the loaded entries for one whose key plus one equals selectedId.
        if (!bookReady) return false;
        for (int b = 0; b < bookEntryCount; b++) {
            if (bookKeys[b] + 1 == selectedId) {
                // The entry's page count comes from the '$' markers that wrapText wrote.
                bookMoveCount = countSeparators(bookEntries[b]);
                maxSearchDepth = 0;
                // Screen 9 is the timed message screen set by startGame, so the switch to 34 is
                // deferred through nextScreen; otherwise it happens at once and the start time is
                // recorded.
                if (screenState == 9)
                     nextScreen = 34;
                else { screenState = 34; audioPosition = System.currentTimeMillis(); }
                return true;
            }
        }
        return false;
    }

    // ==================================================================
    //  Draw-by-insufficient-material test
    // ==================================================================
    private static final boolean insufficientMaterial() {
        pieceFlags[0] = 0;
        pieceFlags[1] = 0;
        // Piece squares are listed from index 1, and 0 marks a removed piece.
        for (int i = 1; i <= occupiedCount; i++) {
            int sq = pieceSquares[i];
            if (sq == 0) continue;
            int pc = boardCells[sq];
            // The low bit of the cell value picks the side, and pieceTypeMap gives each piece's
            // weight.
            pieceFlags[pc & 1] += pieceTypeMap[pc];
        }
        // Returns true only when both sides' totals are below 2.
        if (pieceFlags[0] < 2 && pieceFlags[1] < 2) return true;
        return false;
    }

    // ==================================================================
    //  Search
    // ==================================================================
    private static final boolean runSearch(int searchOrBook) {
        switch (searchDepth) {
            case 0:
                // With depth 0 no search runs; the result only reports whether any stored or
                // history moves exist.
                return storedMoveCount + historyLength > 0;
            default:
                if (candidatesLeft) return false;
                int savedSide  = sideToMove;
                int savedDepth = searchDepth;
                // Searches one level shallower when the depth is above 2. Example: depth 4
                // searches at 3, then is restored.
                if (searchDepth > 2) searchDepth--;
                displayTimeA   = 100L;
                delayMillis    = 50L;
                sideToMove = (searchOrBook == 0) ? 0 : 1;
                // threadBusy stays set while chooseMove runs, so waitForRender spins until it
                // finishes.
                threadBusy = true;
                backupState.copyFrom(chooseMove());
                threadBusy = false;
                searchDepth    = savedDepth;
                sideToMove = savedSide;
                // A forcedWin result is consumed and reported as false.
                if (forcedWin) { forcedWin = false; return false; }
                // True only when the root score falls below -530.
                return bestRootScore < -530L;
        }
    }

    private static final String formatMoveText(String s, Move m) {
        String r = s.substring(0);
        switch (0) { default:
            if (m.kind != 13 && m.kind != 0) {
                r = r.substring(0, 2) + "x" + r.substring(2);
            } else {
                r = r.substring(0, 2) + "-" + r.substring(2);
            }
        }
        // States 2 and 3 append "#"; other states append "+" only when isInCheck is true.
        switch (gameState) {
            case 2: case 3: r += "#"; break;
            default: if (isInCheck()) r += "+";
        }
        return r;
    }

    private static final void startGame(int titleId,
                                        int flags, int timeout,
                                        int nextState) {
        // A negative titleId keeps the previous gameId.
        if (titleId >= 0)
            gameId = lookupString(1, titleId);
        flagsByte  = flags;
        messageTimeout = timeout;
        // Flag bit 0x40 adds a 500 ms pause.
        pauseTimeout = ((flags & 0x40) != 0) ? 500L : 0L;
        nextScreen = nextState;
        audioPosition = 0L;
        // -1 sets every dirty bit, so the whole message screen is redrawn.
        dirtyFlags    = -1;
        // Screen 9 shows the message, then moves to nextState.
        screenState    = 9;
    }

    private static final String lookupString(int pack, int id) {
        return StringTable.getString(pack, id);
    }

    protected final void onShow() {
        paintPending = false;
        switch (screenState) {
            case 7:
                // Only screen 7 does work on show.
                clearPoint(0); busy2 = true; inputEnabled = true;
                break;
        }
    }

    protected final void onQuit() {
        // paintPending is set before shutdown.
        System.gc(); paintPending = true; shutdown();
    }
}

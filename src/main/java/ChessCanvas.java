/*
 * Runs a MIDP chess game's canvas. It keeps nearly all game state in static fields and drives a
 * thread that shows the loading and title screens, then steps and repaints the game at a fixed
 * frame pace. It also loads packed resources, sprites and MIDI music. The constructor starts the
 * thread, and run calls initialize once before looping until state becomes 0. Each paint decides
 * whether the game clock runs before drawing. Resource reads depend on loadResources having parsed
 * the pack's offset table first, and clearResources drops that table again.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Being both the canvas and the Runnable, one instance receives the paint and visibility callbacks
 * and also runs the loop; the state is static so the static helpers below can reach it without the
 * instance.
 */
class ChessCanvas extends GameCanvas implements Runnable {
    /**
     * Set by the constructor so static code can reach the single canvas.
     */
    static ChessCanvas instance;
    static Random random = new Random();
    private static String versionText = "x.x.x";
    /**
     * Name of the standard MIDlet application attribute that carries the version number.
     */
    private static String versionProperty = "MIDlet-Version";
    /**
     * The notice's lines are separated by newline characters.
     */
    private static String copyrightText = "\u25ce 2004 Northwind Studio.\nAll Rights Reserved.\nNorthwind Studio\nand the Northwind Studio logo\nare trademarks of Northwind Studio\nin the US\nand/or other countries.\nKingsgambit is a registered\ntrademark of Eastfield Media\nin the US\nand/or other countries.";
    private static String gamesStoreName = "CMGames";
    private static String setupStoreName = "CMSetup";
    /**
     * Number of alpha levels the display reports, read in loadGraphics.
     */
    static int alphaLevels;
    static Sprite splashSprite;
    static Sprite fontSprite;
    static Sprite menuSprite;
    static Sprite pieceSprite;
    static Sprite[] sprites;
    /**
     * While set, paint draws nothing and run skips updateFrame, though run keeps counting frames.
     */
    static boolean paused = false;
    /**
     * Guards paint against re-entry; it stays set for the length of one paint call.
     */
    static boolean painting = false;
    static boolean exitRequested = false;
    static boolean exitConfirmed = false;
    static boolean redrawAll = false;
    static boolean showLegalMoves = true;
    static boolean showCoordinates = false;
    static boolean clockFrozen = false;
    static boolean highlightMoves = false;
    static boolean gameEnded = false;
    static boolean hintActive = false;
    static boolean needsRedraw = true;
    /**
     * initialize walks this through 1, 2, 4, 41 and 5, then to 7, 15 or 25; run keeps looping
     * until it is 0.
     */
    static int state = 0;
    static int subState = 0;
    static int menuIndex = 0;
    static int menuOffset = 0;
    static byte language = 0;
    static int selectedSquare = -1;
    static boolean moveSelected = false;
    static boolean whiteToMove = true;
    static int moveCount = 0;
    static int cursorColumn = 0;
    static int difficulty = 3;
    static int gameMode = 1;
    static int colorBase = 2;
    static int recordId = 1;
    static int undoCount = 0;
    static int maxUndo = 10;
    /**
     * With colorBase 2 these come out as -1, 0 and 1 for none, white and black.
     */
    static int colorNone = colorBase - 3;
    static int colorWhite = colorBase - 2;
    static int colorBlack = colorBase - 1;
    static short[] squareTable = new short[81];
    static int playerColor = 1;
    static int scrollOffset = 0;
    static int textColor = 0;
    /**
     * Indexed by piece code: odd codes (white pawn is 1) score positive and even codes negative,
     * so summing over the board gives white's material minus black's; codes 5, 6 and 13 count 0.
     */
    static short[] signedPieceValues = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
    static long keyRepeatDelay = 150L;
    static int[] pieceKinds = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
    static boolean skipFrame;
    /**
     * Unsigned counterpart of signedPieceValues, except that codes 9 and 10 weigh 955 here against
     * 900 there.
     */
    static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
    static byte[] boardCopy = new byte[144];
    static byte[] boardBackup = new byte[144];
    static int selectedPiece = 0;
    static int[] historyTable = new int[512];
    static int bestScore = 0;
    static byte[] captureList = new byte[48];
    static int captureCount;
    /**
     * Per-ply storage for up to 15 plies; the Move slots are allocated once in the static block,
     * so no ply index below 15 ever finds null.
     */
    static int[][] plyScores = new int[15][15];
    static short[] plyMoveCount = new short[15];
    static long[] plyHashLow = new long[15];
    static long[] plyHashHigh = new long[15];
    static Move[] plyBestMoves = new Move[15];
    static Move[] plyKillerMoves = new Move[15];
    static Move[] plyCurrentMoves = new Move[15];
    static int searchDepth;
    static int maxDepth;
    static int nodeCount;
    static int alpha;
    static int beta;
    static int ply;
    static int rootScore;
    static int moveIndex;
    static int lastFrom;
    static int lastTo;
    static int evalScore;
    static int materialWhite;
    static int materialBlack;
    static boolean inCheck;
    static int kingWhite;
    static int kingBlack;
    static int[] pieceList;
    static int[] castleRights;
    static int[] castleSquares;
    static int[] directions;
    static int[][] pieceSquareTables;
    static int[] attackMap;
    static int[] kingSquares;
    static int[] pawnCounts;
    static int[] pieceCounts;
    static int[] materialTotals;
    static int[] bishopCounts;
    static int[] whiteAttacks;
    static int[] blackAttacks;
    static int[] openingBook;
    static Move pendingMove;
    static Move currentMove;
    static Move hintMove;
    static Move lastMove;
    static Move tempMove;
    static Move bookMove;
    static Move activeMove;
    static String statusText;
    static String whiteClockText;
    static String blackClockText;
    static String whiteNameText;
    static String blackNameText;
    static int[] moveHistory;
    static int[] moveTimes;
    static int historyIndex;
    static int historyLength;
    static int historyStart;
    static int[] moveScores;
    static short[] hashTable;
    static byte[] capturedPieces;
    static int[] optionValues;
    static byte[] emptyTable;
    static byte[] bishopTable;
    static byte[] knightTable;
    static byte[] whitePawnTable;
    static byte[] blackPawnTable;
    static byte[] boardWork;
    static byte[] boardSaved;
    static byte[] boardUndo;
    static byte[] startBoard;
    static byte[][] pieceTables;
    static long hashKey;
    static long hashLock;
    static byte promotionPiece;
    static byte startMode;
    /**
     * Shared by two loops: initialize uses it as the title-screen counter, then run resets it to 0
     * and counts frames with it.
     */
    static long frameCounter;
    static long whiteTime;
    static long blackTime;
    static long moveStartTime;
    static long searchStartTime;
    static long searchTime;
    static long pauseTime;
    static boolean timeUp;
    static boolean clockRunning;
    static long lastKeyTime;
    static long frameTime;
    static long thinkTimeLimit;
    static long thinkStart;
    static int keyCode;
    static int keyState;
    static int lastKey;
    static int keyRepeat;
    static boolean gameOver;
    static byte winner;
    static boolean soundChosen;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean soundOffSelected;
    static boolean confirmPending;
    static boolean firstPaint;
    /**
     * hideNotify marks this as interrupted in state 43, so it must exist whenever that state is
     * active.
     */
    public static Popup popup;
    public static Image backBuffer;
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static boolean fireKey;
    public static int paintCount;
    static long lastPaintTime;
    static boolean clockStarted;
    /**
     * elapsedBase banks the time at the last stop, clockStartTime marks the start of the current
     * run, and elapsedTime is their running total while clockStopped is false.
     */
    static long elapsedBase;
    static long elapsedTime;
    static long clockStartTime;
    static boolean clockStopped;
    static Graphics screen;
    static String resourcePath;
    static int resourceCount;
    /**
     * Parsed from the pack header by loadResources; entry i+1 minus entry i is the size of item i.
     */
    static int[] resourceOffsets;
    /**
     * Filled only when a pack is loaded raw; otherwise readResource reopens the stream for each
     * read.
     */
    static byte[][] resourceData;
    /**
     * One slot per MIDI index 0 to 10; at most one is live, tracked by playingIndex, which is -1
     * when none is.
     */
    static Player[] players;
    static int playingIndex;
    /**
     * 0 plays nothing, 1 plays only MIDI indices 6 and up, and any other value plays all of them
     * (see playMusic).
     */
    static int soundLevel;
    static int pendingMusic;
    /**
     * Splash step counter, raised from -1 to 143 by initialize.
     */
    static int loadProgress;
    static int[] fadeColors;
    static int[] lineBuffer;
    /**
     * hideNotify and the title transition set this to -1, which marks every bit.
     */
    static int dirtyFlags;
    static boolean scrolling;
    static boolean scrollDone;
    static int pressedKey;
    static int releasedKey;
    static long blinkPeriod;
    static long blinkTime;
    static long cursorPeriod;
    static long cursorTime;
    static int animFrame;
    static int animPiece;
    static int animFromX;
    static int animFromY;
    static int animToX;
    static int animToY;
    static int animStep;
    static boolean animating;
    static String messageText;
    static long messageTime;
    static int messageLines;
    static int messageScroll;
    static boolean messageVisible;
    static boolean transitionDone;
    static int bestTime;
    private static long inputStartTime;
    private static boolean inputActive;
    static final char[][] keypadChars;
    static char[] nameBuffer;
    static String playerName;
    static int nameLength;
    static long lastKeypadTime;
    static int keypadKey;
    static int keypadIndex;
    static boolean nameEntered;
    static boolean capsLock;
    static boolean saveRequested;
    static boolean loadRequested;
    static int menuSelection;
    static int menuPrevious;
    static int menuReturn;
    static int menuCount;
    static int menuHighlight;
    static int menuTop;
    static int[] recordCounts;
    static byte[][] savedBoards;
    static byte[][] savedHistories;
    static byte[] savedSides;
    static byte[] savedLevels;
    static int[] savedMoveCounts;
    static int[] savedWhiteTimes;
    static int[] savedBlackTimes;
    static int[] savedDates;
    static int[] savedFlags;
    static int saveSlot;
    static int saveCount;
    static int saveTop;
    static int saveCursor;
    static int[] fadePalette;
    static int fadeStep;
    static boolean fadeActive;
    static int fadeLevel;
    static Image fadeImage;
    static boolean fadeIn;
    static boolean fadeOut;
    static int[] tabX;
    static int[] tabY;
    static int[] tabWidth;
    static int[] tabHeight;
    static byte[][] textData;
    static boolean[] textLoaded;
    static String titleText;
    static Move replayMove;
    static boolean replayActive;
    static boolean replayPaused;
    static int replayIndex;
    static byte[] replayMoves;
    static int replayLength;
    static int replayTarget;
    static int scoreWhite;
    static int scoreBlack;
    static int scoreDraw;
    static int bookIndex;
    static byte[] bookMoves;
    static int statsWins;
    static int statsLosses;
    static int statsDraws;
    static int statsGames;
    static int statsRating;
    static boolean menuOpen;
    static byte tutorialChapter;
    static byte tutorialPage;
    static byte[][] lessonGroups;
    static boolean[][] lessonsDone;
    static int lessonGroup;
    static int lessonIndex;
    static int lessonStep;
    static boolean lessonMode;
    static byte lessonResult;
    static byte lessonSide;
    static byte lessonPiece;
    static int lessonScore;
    static int lessonMoves;
    static int lessonMax;
    static int lessonX;
    static int lessonY;
    static int lessonProgress;
    static int lessonCapacity;
    static byte[] lessonData;
    static int lessonDataLength;
    static int[] puzzleIds;
    static byte[] puzzleBoard;
    static int[] puzzleMoves;
    static short[] puzzleScores;
    static int trailCount;
    static int[] trailX;
    static int[] trailY;
    static Move[] movePool;
    static int[] movePoolScores;
    static int movePoolSize;
    static int movePoolStart;
    static int movePoolEnd;
    static int[] bookOffsets;
    static byte[][] bookLines;
    static byte[][] bookReplies;
    static byte[][] bookComments;
    static byte[] undoBoard;
    static byte[] undoFlags;
    static byte[] redoBoard;
    static byte[] redoFlags;
    static int undoIndex;
    static int redoIndex;
    static byte[] positionKey;
    static int positionCount;
    static byte[][] positionHistory;
    static short[] positionHashes;
    static boolean repetitionDraw;
    static long drawOfferTime;
    static byte[] pieceGroups;
    static byte[] castledFlags;
    static String errorText;
    static int errorCode;
    static long tickInterval;
    static long lastTick;

    static {
        // Every per-ply Move slot gets its own object, so later code can write into the slots
        // without allocating.
        for (int i1 = 0; i1 < 15; i1++) {
            plyBestMoves[i1] = new Move();
            plyKillerMoves[i1] = new Move();
            plyCurrentMoves[i1] = new Move();
        }
        pieceList = new int[33];
        castleRights = new int[4];
        castleSquares = new int[4];
        directions = new int[8];
        pieceSquareTables = new int[14][144];
        attackMap = new int[144];
        kingSquares = new int[2];
        pawnCounts = new int[2];
        pieceCounts = new int[2];
        materialTotals = new int[2];
        bishopCounts = new int[2];
        whiteAttacks = new int[144];
        blackAttacks = new int[144];
        openingBook = new int[60];
        pendingMove = null;
        currentMove = new Move();
        hintMove = new Move();
        lastMove = new Move();
        tempMove = new Move();
        bookMove = new Move();
        activeMove = currentMove;
        statusText = new String();
        whiteClockText = "  ";
        blackClockText = "  ";
        whiteNameText = "  ";
        blackNameText = "  ";
        // The history arrays hold 1020 entries each; runClock writes moveTimes at historyIndex, so
        // that index must stay below 1020.
        moveHistory = new int[1020];
        moveTimes = new int[1020];
        historyIndex = 0;
        historyLength = 0;
        historyStart = 0;
        moveScores = new int[1020];
        hashTable = new short[4096];
        capturedPieces = new byte[1020];
        optionValues = new int[9];
        emptyTable = new byte[144];
        bishopTable = new byte[144];
        knightTable = new byte[144];
        whitePawnTable = new byte[144];
        blackPawnTable = new byte[144];
        boardWork = new byte[144];
        boardSaved = new byte[144];
        boardUndo = new byte[144];
        // In the pieceTables list that follows, the knight codes 3 and 4 share one table, as do
        // the bishop codes 11 and 12, while each pawn colour has its own table and every other
        // code points at emptyTable.
        startBoard = new byte[144];
        // one table per piece code
        pieceTables = new byte[][]{emptyTable, whitePawnTable, blackPawnTable, knightTable, knightTable, emptyTable, emptyTable, emptyTable, emptyTable, emptyTable, emptyTable, bishopTable, bishopTable, emptyTable};
        promotionPiece = 0;
        frameCounter = 0L;
        whiteTime = 0L;
        blackTime = 0L;
        moveStartTime = 0L;
        searchStartTime = 0L;
        searchTime = 0L;
        pauseTime = 0L;
        timeUp = false;
        clockRunning = false;
        lastKeyTime = 0L;
        frameTime = 0L;
        thinkTimeLimit = 10000L;
        thinkStart = 0L;
        keyCode = 0;
        keyState = 0;
        lastKey = 0;
        keyRepeat = 0;
        gameOver = false;
        winner = 0;
        soundChosen = false;
        soundOn = false;
        vibrationOn = false;
        soundOffSelected = false;
        confirmPending = false;
        firstPaint = true;
        popup = null;
        backBuffer = null;
        softKeyLeft = false;
        softKeyRight = false;
        clockStarted = false;
        elapsedBase = 0L;
        elapsedTime = 0L;
        // The clock starts stopped, so the first runClock call stamps clockStartTime before it
        // computes elapsed time.
        clockStopped = true;
        // playMusic indexes this directly by its argument, so only MIDI numbers 0 to 10 fit.
        players = new Player[11];
        playingIndex = -1;
        soundLevel = 0;
        pendingMusic = -1;
        // Starting at -1 makes the splash loop in initialize draw 144 frames, with values -1
        // through 142.
        loadProgress = -1;
        fadeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        lineBuffer = new int[320];
        dirtyFlags = 0;
        scrolling = false;
        scrollDone = false;
        pressedKey = -1;
        releasedKey = -1;
        blinkPeriod = 100L;
        blinkTime = 0L;
        cursorPeriod = 100L;
        cursorTime = 0L;
        animFrame = 0;
        animPiece = -1;
        animFromX = 0;
        animFromY = 0;
        animToX = 0;
        animToY = 0;
        animStep = 0;
        animating = false;
        messageText = "";
        messageTime = 0L;
        messageLines = 0;
        messageScroll = 0;
        messageVisible = false;
        transitionDone = false;
        bestTime = 99999;
        inputStartTime = 0L;
        inputActive = false;
        // characters cycled by each keypad key during text entry
        keypadChars = new char[][]{{' ', '0'}, {'1', '.', ',', '?', '!', '\''}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
                {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
                {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {'-', '+', ':', '/', '@', '&', '*'}};
        // Name entry holds at most 15 characters; the keypadChars rows above give keys 0 to 9
        // their cycled characters in order, with an eleventh row of symbols.
        nameBuffer = new char[15];
        playerName = "";
        nameLength = 0;
        nameEntered = false;
        capsLock = false;
        saveRequested = false;
        loadRequested = false;
        menuSelection = -1;
        menuPrevious = -1;
        menuReturn = -1;
        menuCount = 0;
        menuHighlight = -1;
        menuTop = 0;
        recordCounts = new int[4];
        // Saved-game data is kept in parallel arrays of 21 slots, one index per slot.
        savedBoards = new byte[21][];
        savedHistories = new byte[21][];
        savedSides = new byte[21];
        savedLevels = new byte[21];
        savedMoveCounts = new int[21];
        savedWhiteTimes = new int[21];
        savedBlackTimes = new int[21];
        savedDates = new int[21];
        savedFlags = new int[21];
        fadePalette = null;
        fadeStep = 0;
        fadeActive = false;
        fadeLevel = 0;
        fadeImage = null;
        fadeIn = false;
        fadeOut = false;
        tabX = new int[11];
        tabY = new int[11];
        tabWidth = new int[11];
        tabHeight = new int[11];
        titleText = "";
        replayPaused = false;
        replayIndex = 0;
        replayMoves = new byte[200];
        replayLength = 0;
        replayTarget = -1;
        bookIndex = 0;
        bookMoves = new byte[200];
        menuOpen = false;
        // Each row lists lesson numbers; lessonsDone below mirrors this shape with one flag per
        // entry, so group g entry i is tracked at lessonsDone[g][i].
        lessonGroups = new byte[][]{{0, 1, 2, 3, 5, 4, 6, 7, 8}, {54, 59, 62, 67, 58}, {9, 10, 11, 12, 13, 14, 15, 16, 17},
                {18, 24, 25, 36}, {38, 39, 44, 45, 48}, {50, 51, 52, 53}};
        lessonsDone = new boolean[lessonGroups.length][];
        for (int i1 = 0; i1 < lessonsDone.length; i1++) {
            lessonsDone[i1] = new boolean[lessonGroups[i1].length];
            for (int i2 = 0; i2 < lessonsDone[i1].length; i2++) {
                lessonsDone[i1][i2] = false;
            }
        }
        lessonGroup = 0;
        lessonIndex = 0;
        lessonStep = 0;
        lessonMode = false;
        lessonResult = 0;
        lessonMax = 100;
        lessonY = 0;
        lessonProgress = 0;
        lessonCapacity = 200;
        lessonData = new byte[lessonCapacity];
        lessonDataLength = 0;
        trailCount = 0;
        trailX = new int[20];
        trailY = new int[20];
        // A pool of 500 Move objects with parallel scores, allocated up front.
        movePool = new Move[500];
        movePoolScores = new int[500];
        for (int i1 = 0; i1 < 20; i1++) {
            trailX[i1] = 0;
            trailY[i1] = 0;
        }
        for (int i1 = 0; i1 < movePool.length; i1++) {
            movePool[i1] = new Move();
        }
        movePoolSize = 0;
        undoIndex = 0;
        redoIndex = 0;
        repetitionDraw = false;
        // Indexed by piece code like pieceValues: the pawn codes and codes 7 to 10 map to 4, the
        // knight and bishop codes to 1, and the rest to 0.
        pieceGroups = new byte[]{0, 4, 4, 1, 1, 0, 0, 4, 4, 4, 4, 1, 1, 0};
        castledFlags = new byte[]{0, 0};
        errorText = null;
        errorCode = 0;
        tickInterval = 1000L;
        lastTick = 0L;
    }

    /**
     * Creating the canvas starts the game: it becomes the current display, and the thread it
     * starts runs initialize and then the frame loop.
     */
    public ChessCanvas() {
        // Passing false keeps key events delivered to the key callbacks instead of suppressing
        // them in favour of getKeyStates.
        super(false);
        // Published before the thread starts, so run and the static code see it.
        instance = this;
        Display.getDisplay(GloftCHMS.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * The current move is cleared only when returning from a pause, so the move being built starts
     * empty, and the canvas is made current again; a repaint is requested in either case.
     */
    public final void resume() {
        if (paused) {
            currentMove.fromSquare = 0;
            currentMove.toSquare = 0;
            currentMove.piece = 0;
            currentMove.captured = 0;
            currentMove.flags = 0;
            currentMove.score = 0;
            currentMove.promotion = 0;
            paused = false;
            Display.getDisplay(GloftCHMS.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only raises the flag; paint and run check it each frame, and resume clears it.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Stops music first. A lesson whose progress has passed 10 gets flushHistory(-1), with
     * progress reset to 1 and moves to 0, and an unfinished game gets status text 105 of group 1.
     * Only then is the display released with setCurrent(null).
     */
    public final void shutdown() {
        stopMusic();
        if (lessonMode && lessonProgress > 10) {
            flushHistory(-1);
            lessonProgress = 1;
            lessonMoves = 0;
        }
        if (!gameEnded && !gameOver) {
            setStatus(1, getText(1, 105));
        }
        Display.getDisplay(GloftCHMS.instance).setCurrent(null);
    }

    /**
     * Music is stopped both when the canvas is shown and when it is hidden.
     */
    protected final void showNotify() { stopMusic(); }

    /**
     * On losing the screen, stops music and forces a full redraw. In state 7 it opens menu 0
     * unless a menu is already open or the game is over, and in state 43 it marks the popup as
     * interrupted.
     */
    protected final void hideNotify() {
        stopMusic();
        dirtyFlags = -1;
        switch (state) {
            case 7:
                if (menuOpen) {
                    needsRedraw = true;
                    break;
                }
                if (!gameOver) {
                    showMenu(0);
                    menuOpen = true;
                }
                break;
            case 43:
                popup.interrupted = true;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the start-up sequence on the game thread in yield-based wait loops: splash animation, a
     * 3 second logo, game set-up, a sound prompt and the title screen. It ends with either a fresh
     * game in state 7 with menu 0 open, or a restored one in state 15 or 25.
     */
    public final void initialize() {
        // Graphics are loaded before state 1 so the splash sprite exists for the first frame.
        setFullScreenMode(true);
        loadGraphics();
        long frameStart = System.currentTimeMillis();
        state = 1;
        // splash animation, one step every 20 ms
        while (loadProgress < 143) {
            repaint();
            serviceRepaints();
            loadProgress++;
            // Yields instead of sleeping, spinning until 20 ms have passed since the frame
            // started.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - frameStart < 20L);
            frameStart = System.currentTimeMillis();
        }
        // The splash sprite is dropped once the animation ends, so the gc call below can reclaim
        // it.
        splashSprite = null;
        long logoStart = System.currentTimeMillis();
        state = 2;
        repaint();
        serviceRepaints();
        // The logo screen stays up for 3000 ms.
        while (System.currentTimeMillis() - logoStart < 3000L) {
            Thread.yield();
        }
        System.gc();
        System.currentTimeMillis();
        state = 4;
        initGame();
        transitionDone = false;
        state = 41;
        // Pre-selects the prompt's answer from the current sound level.
        soundOn = soundLevel > 0;
        soundOffSelected = !soundOn;
        // wait for the sound prompt to be answered
        while (!soundChosen) {
            long waitStart = System.currentTimeMillis();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - waitStart < 50L);
            repaint();
            serviceRepaints();
            firstPaint = false;
        }
        // Music 0 is skipped by playMusic when soundLevel is 0 or 1.
        playMusic(0);
        transitionDone = false;
        state = 5;
        dirtyFlags = -1;
        // Starts at 1 so the loop below runs; each pass adds 1, so the loop can only end through
        // an outside write.
        frameCounter = 1L;
        // title screen runs until the counter is cleared elsewhere
        while (frameCounter > 0L) {
            long waitStart = System.currentTimeMillis();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - waitStart < 50L);
            repaint();
            serviceRepaints();
            frameCounter += 1L;
        }
        sprites[0] = null;
        System.gc();
        startMode = 0;
        setupMode(startMode);
        initSession();
        // When recordCounts[0] is 0 a fresh board is set up with menu 0 open; otherwise
        // restoreState(1) resumes, in state 25 if lessonMode is set and 15 if not.
        if (recordCounts[0] == 0) {
            setupBoard(startBoard);
            setStatus(-1, getText(1, 105));
            showMenu(0);
            menuOpen = true;
            state = 7;
        } else {
            restoreState(1);
            state = lessonMode ? 25 : 15;
        }
        stopMusic();
    }

    /**
     * Failures in initialize are printed and the loop still starts. Each pass stamps frameTime and
     * counts the frame. When not paused, it updates, repaints and waits for painting to finish,
     * then yields until 50 ms have passed, which caps the loop near 20 frames a second. Setting
     * state to 0 ends the loop and destroys the application.
     */
    public final void run() {
        try {
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reset so counting starts over after the title screen used it as its own counter.
        frameCounter = 0L;
        while (state != 0) {
            long frameStart = System.currentTimeMillis();
            frameTime = frameStart;
            frameCounter += 1L;
            if (!paused) {
                updateFrame();
                repaint();
                serviceRepaints();
            }
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - frameStart < 50L);
        }
        GloftCHMS.instance.destroyApp(true);
    }

    /**
     * Zeroes the clock and leaves it stopped, so the next runClock starts timing from scratch.
     */
    private static final void resetClock() {
        elapsedBase = 0L;
        elapsedTime = 0L;
        clockStopped = true;
    }

    /**
     * Banks the running total into elapsedBase; calling it again while stopped changes nothing.
     */
    private static final void stopClock() {
        if (!clockStopped) {
            clockStopped = true;
            elapsedBase = elapsedTime;
        }
    }

    /**
     * Called from paint on every frame in which the clock should run. The first call after a stop
     * stamps the start time, and then elapsed = now - start + banked. Example: banked 4000,
     * started at 10000 and now 12500 gives 6500, which stopClock later banks. With clockFrozen set
     * the total stays put but is still stored.
     */
    private static final void runClock() {
        if (clockStopped) {
            clockStartTime = System.currentTimeMillis();
        }
        clockStopped = false;
        if (!clockFrozen) {
            elapsedTime = System.currentTimeMillis() - clockStartTime + elapsedBase;
        }
        // Writes the total against the current history position, overwriting the same entry on
        // each frame while that position is unchanged.
        moveTimes[historyIndex] = (int) elapsedTime;
    }

    /**
     * Draws one frame through drawScreen, holding the Graphics in screen only for the length of
     * the call; re-entrant or paused calls return at once, though paintCount still rises.
     */
    public final void paint(Graphics graphics) {
        paintCount++;
        if (painting) {
            return;
        }
        painting = true;
        if (paused) {
            painting = false;
            return;
        }
        screen = graphics;
        // Drawing is clipped to a 176 by 205 area.
        screen.setClip(0, 0, 176, 205);
        // the clock only runs while the player is on move in an active game
        if (state != 7 && state != 8 || menuOpen || historyIndex != historyLength || gameOver) {
            stopClock();
        } else {
            runClock();
        }
        drawScreen();
        // Cleared so the Graphics is not kept beyond this paint call.
        screen = null;
        painting = false;
    }

    /**
     * Reads a pack laid out as a 2-byte little-endian count, count 4-byte little-endian offsets,
     * then the data. With raw set every item is read into resourceData; otherwise only the header
     * is kept. Returns false on any exception, for example when getResourceAsStream returns null
     * for a missing path.
     */
    private static boolean loadResources(String url, boolean raw) {
        // Drops any previous pack first, so only one pack is open at a time.
        clearResources(); resourcePath = url;
        try {
            // A String's class is used only to reach getResourceAsStream with an absolute path.
            System.gc(); DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(url)); System.gc();
            resourceCount = in.read() & 0xFF;
            resourceCount |= (in.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = in.read() & 0xFF;
                resourceOffsets[i] |= (in.read() & 0xFF) << 8;
                resourceOffsets[i] |= (in.read() & 0xFF) << 16;
                resourceOffsets[i] |= (in.read() & 0xFF) << 24;
            }
            if (raw) {
                resourceData = new byte[resourceCount][];
                // count offsets bound count-1 items, item i spanning offsets i to i+1; for
                // example, offsets 0, 40, 40 and 90 give items of 40, 0 and 50 bytes, and the
                // empty one stays null.
                for (int i = 0; i < (resourceCount - 1); i++) {
                    int n = (resourceOffsets[i + 1] - resourceOffsets[i]);
                    if (n > 0) {
                        resourceData[i] = new byte[n]; in.readFully(resourceData[i]);
                    }
                }
            }
            in.close(); in = null; System.gc(); return true;
        }
        catch (Exception e) { return false; }
    }

    /**
     * Forgets the pack and its cached items so the garbage collector can reclaim them.
     */
    private static void clearResources() {
        resourcePath = null; resourceOffsets = null;
        for (int i = 0; i < resourceCount; i++) { resourceData[i] = null; }
        resourceData = null; resourceCount = 0; System.gc();
    }

    /**
     * Drops one cached item, ignoring out-of-range indices and an unloaded cache; valid indices
     * run from 0 to resourceCount-2, because the last offset only ends the item before it.
     */
    private static void releaseResource(int index) {
        if ((index < 0) || (index >= resourceCount - 1) || (resourceData == null)) { return; }
        resourceData[index] = null;
    }

    /**
     * When the pack was loaded raw, returns the cached array itself with freshCopy false or a fresh
     * copy with freshCopy true. Otherwise it reopens the stream and skips the header plus the item's
     * offset: with 6 offsets the header is 2+24 = 26 bytes, so an item at offset 1000 starts 1026
     * bytes in. Out-of-range or zero-size items give null.
     */
    private static byte[] readResource(int index, boolean freshCopy) {
        if ((index < 0) || (index >= resourceCount - 1)) { return null; }
        int n = (resourceOffsets[index + 1] - resourceOffsets[index]);
        if (n == 0) { return null; }
        byte[] out = null;
        if (resourceData != null) {
            if (freshCopy) { out = new byte[n]; System.arraycopy(resourceData[index], 0, out, 0, n); return out; }
            else { return resourceData[index]; }
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
            in.skipBytes(2 + 4 * resourceCount + resourceOffsets[index]);
            out = new byte[n]; in.readFully(out); in.close(); in = null;
        }
        catch (Exception e) { }
        System.gc(); return out;
    }

    private static final void finishLoading() {}

    /**
     * Plays /N.mid for music index N after stopping the current track, so only one Player ever
     * exists. Exceptions are swallowed, so a failed start leaves playingIndex at -1 and closes the
     * new Player. The volume is set to 60 on the 0 to 100 VolumeControl scale.
     */
    private static final void playMusic(int midi) {
        if (soundLevel == 0) { return; }
        if ((soundLevel == 1) && (midi < 6)) { return; }
        try {
            stopMusic();
            players[midi] = Manager.createPlayer("a".getClass().getResourceAsStream(new StringBuffer().append("/").append(midi).append(".mid").toString()), "audio/midi");
            players[midi].realize(); players[midi].prefetch();
            ((VolumeControl)players[midi].getControl("VolumeControl")).setLevel(60);
            players[midi].start(); playingIndex = midi;
        }
        catch (Exception e) { if (players[midi] != null) { players[midi].close(); players[midi] = null; } }
    }

    /**
     * Closes and discards the current Player so the next playMusic creates a new one; errors while
     * closing are ignored, and the index is cleared anyway.
     */
    public static final void stopMusic() {
        if (playingIndex < 0) { return; }
        try {
            if (players[playingIndex] != null) { players[playingIndex].close(); players[playingIndex] = null; }
        }
        catch (Exception e) { }
        playingIndex = -1;
    }

    /**
     * Loads pack /d with every item cached and builds the splash, font, menu and piece sprites
     * from items 1, 3, 4 and 5. It prepares all but the splash sprite, builds images, then frees
     * the pack. Items are passed with freshCopy false, so each Sprite receives the cached array
     * itself. Any exception is swallowed, leaving the remaining sprites unassigned.
     */
    private static void loadGraphics() {
        try {
            alphaLevels = Display.getDisplay(GloftCHMS.instance).numAlphaLevels();
            loadResources("/d", true);
            splashSprite = new Sprite();
            splashSprite.load(readResource(1, false), 0);
            fontSprite = new Sprite();
            fontSprite.load(readResource(3, false), 0);
            menuSprite = new Sprite();
            menuSprite.load(readResource(4, false), 0);
            pieceSprite = new Sprite();
            pieceSprite.load(readResource(5, false), 0);
            fontSprite.prepare();
            menuSprite.prepare();
            pieceSprite.prepare();
            buildImages();
            finishLoading();
            clearResources();
        } catch (Exception ex) {}
    }
}

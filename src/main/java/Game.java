/*
 * Drives a chess game on a MIDP canvas. The constructor shows the canvas and starts a thread. That
 * thread's run method first steps through the startup screens in initialize, then loops about
 * every 50 ms calling update, repaint and serviceRepaints until displayState becomes 0. Nearly all
 * state is static and shared between that thread and the platform's event callbacks, which signal
 * each other through flags such as pauseRequested, selectionDone and frameCount rather than locks
 * (only frameCount's step and reset on the title screen share one).
 * paint keeps a move clock running only while the player is to move on the board screens. Packed
 * resource files are read through a header of little-endian offsets, and MIDI tracks play through
 * the Mobile Media API with a volume set per track.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Game extends GameCanvas implements Runnable {
	/**
	 * STATE_BOARD and STATE_COMMIT_MOVE are the only display states in which paint lets the move clock
	 * run.
	 */
	static final int STATE_BOARD = 7;
	static final int STATE_COMMIT_MOVE = 8;
	/**
	 * initialize enters this state after loading assets and stays in it, redrawing every 50 ms,
	 * until selectionDone becomes true.
	 */
	static final int STATE_SOUND_PROMPT = 41;
	/**
	 * Minimum milliseconds per splash frame in initialize, so its 144 frames take at least about
	 * 2.9 seconds.
	 */
	static final long SPLASH_FRAME_INTERVAL = 20L;
	/**
	 * Minimum milliseconds per pass of the main loop and of the waiting loops in initialize, which
	 * caps them near 20 frames per second.
	 */
	static final long FRAME_INTERVAL = 50L;

	static Game instance;
	static Random random = new Random();
	private static String versionText = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	private static String copyrightText = "\u25ce 2004 Pinegate.\nAll Rights Reserved.\nPinegate\nand the Pinegate logo\nare trademarks of Pinegate\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Tidemark\nin the US\nand/or other countries.";
	private static String recordStoreName = "CMGames";
	private static String setupRecordName = "CMSetup";
	static int displayAlphaLevels;
	static BitmapFont splashLogo;
	static BitmapFont smallTextFont;
	static BitmapFont mediumFont;
	static BitmapFont boldFont;
	static BitmapFont[] sprites;
	/**
	 * Set by pause. While it is true, paint draws nothing and run skips update and repaint,
	 * until resume clears it.
	 */
	static boolean pauseRequested = false;
	/**
	 * Re-entry guard for paint: a call that arrives while another is still drawing returns at
	 * once.
	 */
	static boolean painting = false;
	static boolean frameInProgress = false;
	static volatile boolean searchRunning = false;
	static boolean abortRequested = false;
	static boolean framePumpEnabled = true;
	static boolean drawOffered = false;
	static boolean gameEnded = false;
	static boolean engineMovePending = false;
	static boolean viewingLibraryGame = false;
	static boolean browsingLibrary = false;
	static boolean menuDirty = true;
	static int displayState = 0;
	static int afterMessageState = 0;
	static int helpPage = 0;
	static int helpPageCount = 0;
	static byte helpMenuItem = 0;
	static int overwriteSlot = -1;
	static boolean boardFlipped = false;
	static boolean markLastMove = true;
	static int styleSet = 0;
	static int highlightMode = 0;
	static int skillLevel = 3;
	static int timeColumn = 1;
	static int depthLimit = 2;
	static int storeIndex = 1;
	static int levelParity = 0;
	static int secondsPerMove = 10;
	/**
	 * With depthLimit at 2 these come to -1, 0 and 1. They are computed once at class load, so a
	 * later change to depthLimit does not move them.
	 */
	static int levelA = depthLimit - 3;
	static int levelB = depthLimit - 2;
	static int levelC = depthLimit - 1;
	static short[] secondsPerMoveTable = new short[81];
	static int menuTimeColumn = 1;
	static int legalRootMoves = 0;
	static int repetitionCount = 0;
	static short[] pieceValues = { 0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0 };
	static long recordTime = 150L;
	static int[] capturedCounts = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
	static boolean followingPv;
	static int[] captureValues = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };
	static byte[] board = new byte[144];
	static byte[] shownBoard = new byte[144];
	static int moveListLength = 0;
	static int[] moveList = new int[512];
	static int attackedCount = 0;
	static byte[] attackedSquares = new byte[48];
	static int searchPly;
	/**
	 * The search tables are sized for 15 plies. The static block fills firstKillerMoves, secondKillerMoves and
	 * thirdKillerMoves with Move objects, so none of their slots start as null.
	 */
	static int[][] principalVariation = new int[15][15];
	static short[] pvLength = new short[15];
	static long[] firstKillerScores = new long[15];
	static long[] secondKillerScores = new long[15];
	static Move[] firstKillerMoves = new Move[15];
	static Move[] secondKillerMoves = new Move[15];
	static Move[] thirdKillerMoves = new Move[15];
	static int hashMask;
	static int maxDepth;
	static int hashKey;
	static int enPassantTarget;
	static int whiteToMove;
	static int whiteCastled;
	static int blackCastled;
	static int fiftyMoveCount;
	static int gamePly;
	static int endReason;
	static int rootNonPawnCount;
	static int nonPawnCount;
	static int pieceSlotCount;
	static boolean capturesOnly;
	static int whiteKingSquare;
	static int blackKingSquare;
	static int[] slotSquares;
	static int[] rookSteps;
	static int[] bishopSteps;
	static int[] knightSteps;
	static int[][] pieceKeys;
	static int[] enPassantKeys;
	static int[] whiteShortCastleKeys;
	static int[] whiteLongCastleKeys;
	static int[] blackShortCastleKeys;
	static int[] blackLongCastleKeys;
	static int[] sideKeys;
	static int[] squareMoveCounts;
	static int[] squareSlots;
	static int[] fiftyMoveHistory;
	static Move lastMove;
	static Move emptyMove;
	static Move replyMove;
	static Move iterationBestMove;
	static Move playerMove;
	static Move engineMove;
	static Move lastPlayedMove;
	static String moveInput;
	static String moveText;
	static String solutionText;
	static String whiteMoveText;
	static String blackMoveText;
	static int[] historyMoves;
	static int[] moveTimes;
	static int historyIndex;
	static int historyLength;
	static int historyStart;
	static int[] hashHistory;
	static short[] historyTable;
	static byte[] halfMoveHistory;
	static int[] rankMirror;
	static byte[] zeroTable;
	static byte[] bishopTable;
	static byte[] knightTable;
	static byte[] whitePawnTable;
	static byte[] blackPawnTable;
	static byte[] whiteKingTable;
	static byte[] blackKingTable;
	static byte[] kingEndgameTable;
	/**
	 * Has 144 entries, the same size as every mask, square table and attack map, so one square
	 * index is valid in all of them.
	 */
	static byte[] startPosition;
	/**
	 * Indexed by piece code 0 to 13. Codes without a special mask share the single zeroTable
	 * array, so a write into it is seen through every one of those codes.
	 */
	static byte[][] pieceTables;
	static long rootScore;
	static long lastRootScore;
	static byte colorToMove;
	static byte humanColor;
	static long frameCount;
	static long cursorAnimTick;
	static long whiteTime;
	static long blackTime;
	static long whiteTimeBase;
	static long blackTimeBase;
	static long savedPuzzleTime;
	static boolean searchStopped;
	static boolean moveNowRequested;
	static long searchStart;
	static long frameStartTime;
	static long thinkLimit;
	static long blinkStepTime;
	static int blinkStep;
	static int savedEnPassant;
	static int savedFiftyMoveCount;
	static int savedHistoryLength;
	static boolean hintActive;
	static byte playMode;
	static boolean selectionDone;
	static boolean soundEnabled;
	static boolean menuOpen;
	static boolean soundDisabled;
	static boolean confirmShown;
	static boolean firstFrame;
	static long timerStart;
	static boolean clockVisible;
	static long clockBase;
	static long clockElapsed;
	static long clockStart;
	static boolean clockStopped;
	static Graphics screenGraphics;
	static String resourceFile;
	static int resourceCount;
	static int[] resourceOffsets;
	static byte[][] resourceData;
	static Player[] players;
	static int playingSound;
	static int soundLevel;
	static int loadProgress;
	static int splashFrame;
	static int[] fadeColors;
	static int[] lineInsets;
	static int redrawFlags;
	static boolean boardDrawn;
	static boolean boardRedrawPending;
	static int pendingScreen;
	static int lastScreen;
	static long frameTickDelay;
	static long lastFrameTick;
	static long clockCheckInterval;
	static long callsSinceClockCheck;
	static int cursorAnimFrame;
	static int hudDirty;
	static int hudDisabled;
	static int hudHighlight;
	static int hudFlashBit;
	static int hudFlashTimer;
	static int menuBlinkTimer;
	static boolean tickerActive;
	static String tickerText;
	static long tickerFrame;
	static int tickerOffset;
	static int tickerWidth;
	static boolean handlingKey;
	static boolean keyPending;
	static int pendingKey;
	private static long lastInputTime;
	private static boolean wentIdle;
	/**
	 * Indexed by keypad digit; row 2, for example, holds a, b, c and 2 in the order repeated
	 * presses cycle through them.
	 */
	static final char[][] keyChars;
	static char[] nameChars;
	static String saveName;
	static int nameLength;
	static long tapTime;
	static int tapKey;
	static int tapIndex;
	static boolean editingName;
	static boolean saveListFull;
	static boolean showBookMoves;
	static boolean bookHelpPending;
	static int selectedSquare;
	static int drawnSelection;
	static int hoverSquare;
	static int promotionPiece;
	static int drawnCursor;
	static int animationStep;
	static int[] saveCounts;
	static byte[][] saveNames;
	static byte[][] saveDateTexts;
	static byte[] saveTypes;
	static byte[] savePuzzleNumbers;
	static int[] savePoints;
	static int[] saveMoveCounts;
	static int[] saveOpponents;
	static int[] saveTimeLimits;
	static int[] saveRecordIds;
	static int listRows;
	static int listSize;
	static int listSelection;
	static int listFilter;
	static int[] listSlots;
	static int promotionChoice;
	static boolean undoingAll;
	static int caretFrame;
	static Image boardImage;
	static boolean redoingAll;
	static boolean panelDirty;
	static int[] blackPawnsPerFile;
	static int[] whitePawnsPerFile;
	static int[] whiteRearPawnRank;
	static int[] blackRearPawnRank;
	static byte[][] bookLines;
	static boolean[] bookLineActive;
	static String openingName;
	static Move suggestedMove;
	static boolean inBook;
	static boolean replayingMoves;
	static int bookPos;
	static byte[] bookFromTally;
	static int bookFromTallySize;
	static int openingLine;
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
	static byte menuSection;
	static byte menuItem;
	static byte[][] menuGroups;
	static boolean[][] menuDisabled;
	static int pendingSetting;
	static int pendingPage;
	static int pendingItem;
	static boolean puzzleMode;
	static byte puzzleType;
	static byte solutionFrom;
	static byte solutionTo;
	static int puzzleScore;
	static int totalScore;
	static int highScore;
	static int puzzleRetries;
	static int puzzleIndex;
	static int puzzleNumber;
	static int unplayedPuzzles;
	static byte[] puzzlePlayed;
	static int hashProbeResult;
	static int[] hashSlotKeys;
	static byte[] hashSlotDepthBounds;
	static int[] hashSlotScores;
	static short[] hashSlotMoves;
	static int frameDepth;
	static int[] frameStarts;
	static int[] frameSizes;
	/**
	 * Filled with 500 Move objects in the static block, so the pool never holds a null entry.
	 */
	static Move[] movePool;
	static int[] moveOrder;
	static int poolHighWater;
	static int libraryIndex;
	static int libraryCount;
	static int[] libraryOffsets;
	static byte[][] shortWhiteNames;
	static byte[][] shortBlackNames;
	static byte[][] libraryResults;
	static byte[] whiteName;
	static byte[] blackName;
	static byte[] eventText;
	static byte[] dateText;
	static int pageIndex;
	static int pageCount;
	static byte[] introText;
	static int noteCount;
	static byte[][] noteTexts;
	static short[] noteMoves;
	static boolean autoPlay;
	static long autoPlayTime;
	static byte[] mateWeights;
	static byte[] mateTotals;
	static String messageText;
	static int messageFlags;
	static long messageDuration;
	static long messageDelay;
	/**
	 * run compares each frame's start with the previous one; a gap above stallLimit (4000 ms)
	 * counts as a stall and triggers onQuit followed by onShow.
	 */
	public static long lastFrameTime;
	public static long frameDelta;
	private static int stallCount;
	private static long lastStall;
	private static long stallLimit;
	static ChessMIDlet midlet;
	static Image overlayImage;
	static boolean promoScreenActive;

	static {
		for (int i = 0; i < 15; i++) {
			firstKillerMoves[i] = new Move();
			secondKillerMoves[i] = new Move();
			thirdKillerMoves[i] = new Move();
		}
		slotSquares = new int[33];
		rookSteps = new int[4];
		bishopSteps = new int[4];
		knightSteps = new int[8];
		pieceKeys = new int[14][144];
		enPassantKeys = new int[144];
		whiteShortCastleKeys = new int[2];
		whiteLongCastleKeys = new int[2];
		blackShortCastleKeys = new int[2];
		blackLongCastleKeys = new int[2];
		sideKeys = new int[2];
		squareMoveCounts = new int[144];
		squareSlots = new int[144];
		fiftyMoveHistory = new int[60];
		lastMove = null;
		emptyMove = new Move();
		replyMove = new Move();
		iterationBestMove = new Move();
		playerMove = new Move();
		engineMove = new Move();
		// lastPlayedMove starts as the same object as emptyMove, not a copy, so a change through
		// either reference is seen by both until lastPlayedMove is reassigned.
		lastPlayedMove = emptyMove;
		moveInput = new String();
		moveText = "  ";
		solutionText = "  ";
		whiteMoveText = "  ";
		blackMoveText = "  ";
		historyMoves = new int[1020];
		moveTimes = new int[1020];
		historyIndex = 0;
		historyLength = 0;
		historyStart = 0;
		hashHistory = new int[1020];
		historyTable = new short[4096];
		halfMoveHistory = new byte[1020];
		rankMirror = new int[9];
		zeroTable = new byte[144];
		bishopTable = new byte[144];
		knightTable = new byte[144];
		whitePawnTable = new byte[144];
		blackPawnTable = new byte[144];
		whiteKingTable = new byte[144];
		blackKingTable = new byte[144];
		kingEndgameTable = new byte[144];
		startPosition = new byte[144];
		// one mask per piece code
		pieceTables = new byte[][] { zeroTable, whitePawnTable, blackPawnTable, knightTable, knightTable, zeroTable,
				zeroTable, zeroTable, zeroTable, zeroTable, zeroTable, bishopTable, bishopTable, zeroTable };
		colorToMove = 0;
		frameCount = 0L;
		cursorAnimTick = 0L;
		whiteTime = 0L;
		blackTime = 0L;
		whiteTimeBase = 0L;
		blackTimeBase = 0L;
		savedPuzzleTime = 0L;
		searchStopped = false;
		moveNowRequested = false;
		searchStart = 0L;
		frameStartTime = 0L;
		thinkLimit = 10000L;
		blinkStepTime = 0L;
		blinkStep = 0;
		savedEnPassant = 0;
		savedFiftyMoveCount = 0;
		savedHistoryLength = 0;
		hintActive = false;
		playMode = 0;
		selectionDone = false;
		soundEnabled = false;
		menuOpen = false;
		soundDisabled = false;
		confirmShown = false;
		firstFrame = true;
		clockVisible = false;
		clockBase = 0L;
		clockElapsed = 0L;
		// Starting stopped makes the first tickClock call record a fresh clockStart.
		clockStopped = true;
		// One slot per MIDI track index 0 to 10, as used by playTrack.
		players = new Player[11];
		playingSound = -1;
		soundLevel = 0;
		loadProgress = -1;
		splashFrame = -1;
		fadeColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
		lineInsets = new int[320];
		redrawFlags = 0;
		boardDrawn = false;
		boardRedrawPending = false;
		pendingScreen = -1;
		lastScreen = -1;
		frameTickDelay = 100L;
		lastFrameTick = 0L;
		clockCheckInterval = 100L;
		callsSinceClockCheck = 0L;
		cursorAnimFrame = 0;
		hudDirty = -1;
		hudDisabled = 0;
		hudHighlight = 0;
		hudFlashBit = 0;
		hudFlashTimer = 0;
		menuBlinkTimer = 0;
		tickerActive = false;
		tickerText = "";
		tickerFrame = 0L;
		tickerOffset = 0;
		tickerWidth = 0;
		handlingKey = false;
		keyPending = false;
		pendingKey = 99999;
		lastInputTime = 0L;
		wentIdle = false;
		// characters cycled through by each keypad key
		keyChars = new char[][] { { ' ', '0' }, { '1', '.', ',', '?', '!', '\'' }, { 'a', 'b', 'c', '2' },
				{ 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' },
				{ 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' },
				{ '-', '+', ':', '/', '@', '&', '*' } };
		nameChars = new char[15];
		saveName = "";
		nameLength = 0;
		editingName = false;
		saveListFull = false;
		showBookMoves = false;
		bookHelpPending = false;
		selectedSquare = -1;
		drawnSelection = -1;
		hoverSquare = -1;
		promotionPiece = 0;
		drawnCursor = -1;
		animationStep = 0;
		saveCounts = new int[4];
		saveNames = new byte[21][];
		saveDateTexts = new byte[21][];
		saveTypes = new byte[21];
		savePuzzleNumbers = new byte[21];
		savePoints = new int[21];
		saveMoveCounts = new int[21];
		saveOpponents = new int[21];
		saveTimeLimits = new int[21];
		saveRecordIds = new int[21];
		listSlots = null;
		promotionChoice = 0;
		undoingAll = false;
		caretFrame = 0;
		boardImage = null;
		redoingAll = false;
		panelDirty = false;
		blackPawnsPerFile = new int[11];
		whitePawnsPerFile = new int[11];
		whiteRearPawnRank = new int[11];
		blackRearPawnRank = new int[11];
		openingName = "";
		replayingMoves = false;
		bookPos = 0;
		bookFromTally = new byte[200];
		bookFromTallySize = 0;
		openingLine = -1;
		bookToTallySize = 0;
		bookToTally = new byte[200];
		menuActive = false;
		// Each row lists the item numbers of one menu group. menuDisabled then gets a row of the
		// same length, so each check state lines up index for index with its item.
		menuGroups = new byte[][] { { 0, 1, 2, 3, 5, 4, 6, 8 }, { 54, 59, 62, 67, 58 },
				{ 9, 10, 11, 12, 13, 14, 15, 16, 17 }, { 18, 24, 25, 36 }, { 38, 39, 44, 45, 48 },
				{ 50, 51, 52, 53 } };
		menuDisabled = new boolean[menuGroups.length][];
		for (int i = 0; i < menuDisabled.length; i++) {
			menuDisabled[i] = new boolean[menuGroups[i].length];
			for (int j = 0; j < menuDisabled[i].length; j++) {
				menuDisabled[i][j] = false;
			}
		}
		pendingSetting = 0;
		pendingPage = 0;
		pendingItem = 0;
		puzzleMode = false;
		puzzleType = 0;
		highScore = 100;
		puzzleIndex = 0;
		puzzleNumber = 0;
		unplayedPuzzles = 200;
		puzzlePlayed = new byte[200];
		hashProbeResult = 0;
		frameDepth = 0;
		frameStarts = new int[20];
		frameSizes = new int[20];
		movePool = new Move[500];
		moveOrder = new int[500];
		for (int i = 0; i < 20; i++) {
			frameStarts[i] = 0;
			frameSizes[i] = 0;
		}
		for (int i = 0; i < movePool.length; i++) {
			movePool[i] = new Move();
		}
		poolHighWater = 0;
		pageIndex = 0;
		pageCount = 0;
		autoPlay = false;
		mateWeights = new byte[] { 0, 4, 4, 1, 1, 0, 0, 4, 4, 4, 4, 1, 1, 0 };
		mateTotals = new byte[] { 0, 0 };
		messageText = null;
		messageFlags = 0;
		messageDuration = 1000L;
		messageDelay = 0L;
		lastFrameTime = 0L;
		frameDelta = 0L;
		stallCount = 0;
		lastStall = 0L;
		stallLimit = 4000L;
	}

	/**
	 * Passing false to GameCanvas keeps ordinary key events flowing to the key callbacks. The
	 * canvas is made current before the thread starts, so the first repaint in initialize has a
	 * visible target.
	 */
	public Game() {
		super(false);
		instance = this;
		Display.getDisplay(ChessMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * When a pause was requested, zeroes every field of emptyMove, clears the flag and makes the
	 * canvas current again. In every case it then asks for a repaint.
	 */
	public final void resume() {
		if (pauseRequested) {
			emptyMove.enPassant = 0;
			emptyMove.from = 0;
			emptyMove.to = 0;
			emptyMove.capturedIndex = 0;
			emptyMove.captured = 0;
			emptyMove.promotion = 0;
			emptyMove.castling = 0;
			pauseRequested = false;
			Display.getDisplay(ChessMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Only raises the flag; the run loop and paint act on it on their next pass.
	 */
	public final void pause() {
		pauseRequested = true;
	}

	/**
	 * After silencing sound, a game that is active with more than 10 moves played is passed to
	 * startPuzzle(-1) and its counters are reset. A message is queued unless viewingLibraryGame is set or
	 * the game is over. Setting the current displayable to null then moves the application to the
	 * background.
	 */
	public final void shutdown() {
		stopPlayer();
		if (puzzleMode && puzzleNumber > 10) {
			startPuzzle(-1);
			puzzleNumber = 1;
			totalScore = 0;
		}

		if (!viewingLibraryGame && !hintActive) {
			saveToStore(1, lookupString(1, 105));
		}

		Display.getDisplay(ChessMIDlet.instance).setCurrent(null);
	}

	/**
	 * Any sound that is playing stops on every visibility change, both here and in hideNotify.
	 */
	protected final void showNotify() {
		stopPlayer();
	}

	/**
	 * Setting redrawFlags to -1 discards a key that was held when the canvas was hidden. On the
	 * board screen the interruption opens the menu unless the game is over. If the menu is already
	 * open, it only sets menuDirty.
	 */
	protected final void hideNotify() {
		stopPlayer();
		redrawFlags = -1;
		switch (displayState) {
		case STATE_BOARD:
			if (menuActive) {
				menuDirty = true;
				break;
			}
			if (!hintActive) {
				openMenuPage(0);
				menuActive = true;
			}
			break;
		default:
			break;
		}
	}

	public final void initialize() {
		setFullScreenMode(true);
		createFonts();
		long tick = System.currentTimeMillis();
		// splashFrame starts at -1, so the loop below draws frames 0 through 143, with at least
		// SPLASH_FRAME_INTERVAL between them.
		displayState = 1;
		// splash animation frames
		while (splashFrame < 143) {
			splashFrame++;
			repaint();
			serviceRepaints();
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - tick < SPLASH_FRAME_INTERVAL);
			tick = System.currentTimeMillis();
		}
		// The splash no longer uses splashLogo, so its reference is dropped before the forced
		// garbage collection.
		splashLogo = null;
		long waitStart = System.currentTimeMillis();
		displayState = 2;
		repaint();
		serviceRepaints();
		// Holds state 2 on screen for two seconds without redrawing.
		while (System.currentTimeMillis() - waitStart < 2000L) {
			Thread.yield();
		}

		System.gc();

		System.currentTimeMillis();
		displayState = 4;
		loadGameData();
		keyPending = false;
		displayState = STATE_SOUND_PROMPT;
		// Sound is on exactly when soundLevel is positive, and soundDisabled is kept as the
		// inverse.
		soundEnabled = soundLevel > 0;
		soundDisabled = !soundEnabled;
		// This method never sets selectionDone, so the loop ends only when other code sets it.
		// Until then the screen redraws every 50 ms, and firstFrame is false after the first pass.
		while (!selectionDone) {
			waitStart = System.currentTimeMillis();
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - waitStart < FRAME_INTERVAL);
			repaint();
			serviceRepaints();
			firstFrame = false;
		}

		// Track 0 plays only at soundLevel 2 or higher, because at level 1 playTrack skips every
		// index below 6.
		playTrack(0);
		keyPending = false;
		displayState = 5;
		redrawFlags = -1;
		// frameCount starts at 1 and only grows here, so the loop exits only when another thread
		// sets it to zero or below.
		frameCount = 1L;
		// runs until another thread resets the frame counter
		while (frameCount > 0L) {
			waitStart = System.currentTimeMillis();
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - waitStart < FRAME_INTERVAL);
			repaint();
			serviceRepaints();
			synchronized (this) {
				frameCount += 1L;
			}
		}

		sprites[0] = null;
		System.gc();
		humanColor = 0;
		resetCursor(humanColor);
		refreshRecords();
		// After refreshRecords, saveCounts[0] picks the start. Zero sets up a fresh board and opens the
		// menu on the board screen. Any other value loads saved game 1 and goes to state 25 if
		// puzzleMode is then true, or to state 15 if not.
		if (saveCounts[0] == 0) {
			restart(startPosition);
			saveToStore(-1, lookupString(1, 105));
			openMenuPage(0);
			menuActive = true;
			displayState = STATE_BOARD;
		} else {
			loadRecord(1);
			displayState = puzzleMode ? 25 : 15;
		}
		stopPlayer();
	}

	public final void run() {
		initialize();
		frameCount = 0L;

		lastFrameTime = System.currentTimeMillis();
		while (displayState != 0) {
			frameDelta = System.currentTimeMillis() - lastFrameTime;
			// A frame gap over four seconds, for example after the device suspended the thread, is
			// recorded and answered with onQuit then onShow.
			if (frameDelta > stallLimit) {
				stallCount++;
				lastStall = frameDelta;
				onQuit();
				onShow();
			}
			// lastFrameTime is taken after the stall handling, so time spent in onQuit and onShow
			// does not count toward the next gap.
			lastFrameTime = System.currentTimeMillis();
			long tick = System.currentTimeMillis();
			frameStartTime = tick;
			frameCount += 1L;
			if (!pauseRequested) {
				tickGame();
				repaint();
				serviceRepaints();
			}
			// The wait is measured from the frame start. A frame with 30 ms of work therefore
			// waits about 20 ms more, and one with 60 ms of work does not wait at all.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - tick < FRAME_INTERVAL);
		}
		// Reached only after displayState becomes 0; the MIDlet is then destroyed unconditionally.
		ChessMIDlet.instance.destroyApp(true);
	}

	private static final void resetClock() {
		clockBase = 0L;
		clockElapsed = 0L;
		clockStopped = true;
	}

	/**
	 * Saving the elapsed total into clockBase lets the next tickClock continue from it. A clock
	 * stopped at 5000 ms and restarted at time T reads 5000 plus the time since T.
	 */
	private static final void stopClock() {
		if (!clockStopped) {
			clockStopped = true;
			clockBase = clockElapsed;
		}
	}

	/**
	 * Called on every painted frame while the clock should run, and takes a new start time on the
	 * first call after a stop. While gameEnded is set, clockElapsed is frozen but still stored. The
	 * value goes into moveTimes at the current history position, so each ply keeps the last clock
	 * reading seen for it.
	 */
	private static final void tickClock() {
		if (clockStopped)
			clockStart = System.currentTimeMillis();
		clockStopped = false;
		if (!gameEnded) {
			clockElapsed = System.currentTimeMillis() - clockStart + clockBase;
		}

		moveTimes[historyIndex] = (int) clockElapsed;
	}

	/**
	 * Only one paint runs at a time, and nothing is drawn while a pause is requested.
	 */
	public final void paint(Graphics graphics) {
		if (painting) {
			return;
		}
		painting = true;
		if (pauseRequested) {
			painting = false;
			return;
		}

		// screenGraphics is valid only during updateFrame, so drawing that uses it must happen
		// inside this call. The clip fixes the drawing area at 176 by 220 pixels.
		screenGraphics = graphics;
		screenGraphics.setClip(0, 0, 176, 220);
		// the clock only runs while the player is on move
		if (displayState == STATE_BOARD || displayState == STATE_COMMIT_MOVE) {
			// The clock runs only when the menu is closed, the game is not over and the latest
			// position is shown (historyIndex equals historyLength), so stepping back through
			// moves pauses it.
			if (!menuActive && historyIndex == historyLength && !hintActive) {
				tickClock();
			} else
				stopClock();
		} else
			stopClock();

		updateFrame();
		screenGraphics = null;
		painting = false;
	}

	/**
	 * Opens a resource pack laid out as a 2-byte little-endian entry count, one 4-byte
	 * little-endian offset per entry, then the data. With bl true the entries are read into
	 * resourceData in order. With bl false only the header is kept, and readResource fetches
	 * entries on demand. Any exception, including the null stream returned for a missing file,
	 * makes it return false.
	 */
	private static boolean loadResource(String path, boolean preload) {
		clearResource();
		resourceFile = path;
		try {
			System.gc();
			DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(path));
			System.gc();
			// Header bytes 0x05 then 0x00, for example, give a count of 5.
			resourceCount = inputStream.read() & 255;
			resourceCount += (inputStream.read() & 255) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = inputStream.read() & 255;
				resourceOffsets[i] += (inputStream.read() & 255) << 8;
				resourceOffsets[i] += (inputStream.read() & 255) << 16;
				resourceOffsets[i] += (inputStream.read() & 255) << 24;
			}
			if (preload) {
				resourceData = new byte[resourceCount][];
				// Each entry's length is the gap to the next offset, so the last entry has no
				// length and is never loaded. A zero-length entry stays null.
				for (int i = 0; i < resourceCount - 1; i++) {
					int length = resourceOffsets[i + 1] - resourceOffsets[i];
					if (length > 0) {
						resourceData[i] = new byte[length];
						inputStream.readFully(resourceData[i]);
					}
				}
			}
			inputStream.close();
			inputStream = null;
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Drops the open pack: the file name, the offsets and every cached entry, then resets the
	 * count so readResource rejects all indexes until the next loadResource.
	 */
	private static void clearResource() {
		resourceFile = null;
		resourceOffsets = null;
		if (resourceData != null) {
			for (int i = 0; i < resourceCount; i++) {
				resourceData[i] = null;
			}
		}
		resourceData = null;
		resourceCount = 0;
		System.gc();
	}

	/**
	 * Uses the same bounds as readResource, so the last index, resourceCount - 1, is never
	 * touched. Later reads of a released entry find null in the cache.
	 */
	private static void releaseResource(int resourceId) {
		if (resourceId < 0 || resourceId >= resourceCount - 1 || resourceData == null) {
			return;
		}
		resourceData[resourceId] = null;
	}

	/**
	 * Returns null for an index outside 0 to resourceCount - 2 or for a zero-length entry. For a
	 * preloaded pack it returns the cached array itself, or a fresh copy when newInstance is true.
	 * Otherwise it reopens the file and reads the entry, and returns null if that fails.
	 */
	private static byte[] readResource(int resourceId, boolean newInstance) {
		if (resourceId < 0 || resourceId >= resourceCount - 1) {
			return null;
		}
		int length = resourceOffsets[resourceId + 1] - resourceOffsets[resourceId];
		if (length == 0) {
			return null;
		}
		if (resourceData != null) {
			if (newInstance) {
				byte[] returnBuffer = new byte[length];
				System.arraycopy(resourceData[resourceId], 0, returnBuffer, 0, length);
				return returnBuffer;
			}
			return resourceData[resourceId];
		}
		// not cached: read the entry straight from the resource file
		byte[] returnBuffer = null;
		try {
			DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(resourceFile));
			// Skips the 2-byte count and the 4-byte offsets to reach the data. With 3 entries and
			// an offset of 40, reading starts at byte 2 + 12 + 40 = 54.
			inputStream.skipBytes(2 + 4 * resourceCount + resourceOffsets[resourceId]);
			returnBuffer = new byte[length];
			inputStream.readFully(returnBuffer);
			inputStream.close();
			inputStream = null;
		} catch (Exception e) {
		}
		System.gc();
		return returnBuffer;
	}

	private static final void releaseFonts() {
	}

	/**
	 * A soundLevel of 0 plays nothing, and level 1 plays only tracks 6 and above. Any current
	 * sound is stopped before the new player is created.
	 */
	private static final void playTrack(int index) {
		if (soundLevel == 0) {
			return;
		}
		if (soundLevel == 1 && index < 6) {
			return;
		}
		try {
			stopPlayer();
			// Track 3, for example, loads from /3.mid at the root of the archive.
			InputStream inputStream = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(index).append(".mid").toString());
			players[index] = Manager.createPlayer(inputStream, "audio/midi");
			players[index].realize();
			players[index].prefetch();
			// Tracks 9 and 10 play at level 10 and all others at 60, on the 0 to 100 scale of
			// VolumeControl.
			if (index == 10)
				((VolumeControl) players[index].getControl("VolumeControl")).setLevel(10);
			else if (index == 9)
				((VolumeControl) players[index].getControl("VolumeControl")).setLevel(10);
			else
				((VolumeControl) players[index].getControl("VolumeControl")).setLevel(60);
			// playingSound changes only after start returns. Any exception along the way is
			// swallowed, leaves playingSound unchanged and closes the new player.
			players[index].start();
			playingSound = index;
		} catch (Exception e) {
			if (players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		}
	}

	/*
	 * Sets up and drives the game canvas, with static state shared across the class: bitmap fonts,
	 * lookup tables, clocks, move text and intro animation data. Loading runs in stages. loadGameData
	 * reads resource bundles, builds glyph sets and fills tables, calling advanceProgress between steps so a
	 * progress counter advances and the screen repaints. restart clears clocks, board and move text,
	 * then applies saved data and regenerates moves. The intro draws bands of horizontal lines from
	 * randomized coordinates, and showScreen redraws only when the requested screen changes.
	 */

	/**
	 * Closes the current track's player and sets playingSound to -1. A negative index makes the
	 * call a no-op, so calling it twice is harmless. Exceptions from close are swallowed, so the
	 * index is reset either way.
	 */
	public static final void stopPlayer() {
		if (playingSound < 0) {
			return;
		}
		try {
			if (players[playingSound] != null) {
				players[playingSound].close();
				players[playingSound] = null;
			}
		} catch (Exception e) {
		}
		playingSound = -1;
	}

	/**
	 * Stores the display's alpha level count, reads the "/d" resource and builds four fonts from
	 * entries 1, 3, 4 and 5 before setting up palettes, frames and sprites. Any exception silently
	 * abandons the remaining steps, which can leave later fonts null.
	 */
	private static void createFonts() {
		try {
			displayAlphaLevels = Display.getDisplay(ChessMIDlet.instance).numAlphaLevels();
			loadResource("/d", true);
			splashLogo = new BitmapFont();
			splashLogo.load(readResource(1, false), 0);
			smallTextFont = new BitmapFont();
			smallTextFont.load(readResource(3, false), 0);
			mediumFont = new BitmapFont();
			mediumFont.load(readResource(4, false), 0);
			boldFont = new BitmapFont();
			boldFont.load(readResource(5, false), 0);
			// Only smallTextFont, mediumFont and boldFont get their line gap reset; splashLogo keeps the
			// gap it was loaded with.
			smallTextFont.resetLineGap();
			mediumFont.resetLineGap();
			boldFont.resetLineGap();
			initPalettes();
			releaseFonts();
			clearResource();
		} catch (Exception e) {
		}
	}

	/**
	 * Row 0 of each palettes array is written but never allocated here, so it must already exist.
	 * Rows 1 onward are created fresh, and paletteCount is set to the number of rows filled: 7, 14
	 * and 4.
	 */
	private static final void initPalettes() {
		smallTextFont.paletteCount = 7;

		int row;
		for (row = 1; row < 7; ++row) {
			smallTextFont.palettes[row] = new int[3];
		}

		smallTextFont.palettes[0][0] = 0;
		smallTextFont.palettes[0][1] = -16777216;
		smallTextFont.palettes[0][2] = -22016;
		smallTextFont.palettes[1][0] = 0;
		smallTextFont.palettes[1][1] = -16777216;
		smallTextFont.palettes[1][2] = -1131691;
		smallTextFont.palettes[2][0] = 0;
		smallTextFont.palettes[2][1] = -16777216;
		smallTextFont.palettes[2][2] = -8947730;
		smallTextFont.palettes[3][0] = 0;
		smallTextFont.palettes[3][1] = 0;
		smallTextFont.palettes[3][2] = -10066330;
		smallTextFont.palettes[4][0] = 0;
		smallTextFont.palettes[4][1] = 0;
		smallTextFont.palettes[4][2] = -1;
		smallTextFont.palettes[5][0] = 0;
		smallTextFont.palettes[5][1] = 0;
		smallTextFont.palettes[5][2] = -8947849;
		smallTextFont.palettes[6][0] = 0;
		smallTextFont.palettes[6][1] = -16777216;
		smallTextFont.palettes[6][2] = -22016;
		mediumFont.paletteCount = 14;

		for (row = 1; row < 14; ++row) {
			mediumFont.palettes[row] = new int[3];
		}

		mediumFont.palettes[0][0] = 0;
		mediumFont.palettes[0][1] = -16777216;
		mediumFont.palettes[0][2] = -7100417;
		mediumFont.palettes[1][0] = 0;
		mediumFont.palettes[1][1] = -16755201;
		mediumFont.palettes[1][2] = -16777216;
		mediumFont.palettes[2][0] = 0;
		mediumFont.palettes[2][1] = -16777216;
		mediumFont.palettes[2][2] = -1131691;
		mediumFont.palettes[3][0] = 0;
		mediumFont.palettes[3][1] = -16764491;
		mediumFont.palettes[3][2] = -7100417;
		mediumFont.palettes[4][0] = 0;
		mediumFont.palettes[4][1] = -16777216;
		mediumFont.palettes[4][2] = -1;
		mediumFont.palettes[5][0] = 0;
		mediumFont.palettes[5][1] = -16777216;
		mediumFont.palettes[5][2] = -3368687;
		mediumFont.palettes[6][0] = 0;
		mediumFont.palettes[6][1] = -1;
		mediumFont.palettes[6][2] = 0;
		mediumFont.palettes[7][0] = 0;
		mediumFont.palettes[7][1] = -1;
		mediumFont.palettes[7][2] = -16777216;
		mediumFont.palettes[8][0] = 0;
		mediumFont.palettes[8][1] = -16777216;
		mediumFont.palettes[8][2] = -3368687;
		mediumFont.palettes[9][0] = 0;
		mediumFont.palettes[9][1] = -16777216;
		mediumFont.palettes[9][2] = -22016;
		mediumFont.palettes[10][0] = 0;
		mediumFont.palettes[10][2] = -1590185;
		mediumFont.palettes[10][1] = -16777216;
		mediumFont.palettes[11][0] = 0;
		mediumFont.palettes[11][2] = -16773971;
		mediumFont.palettes[11][1] = -1;
		mediumFont.palettes[13][0] = 0;
		mediumFont.palettes[13][2] = -65536;
		mediumFont.palettes[13][1] = -16777216;
		mediumFont.palettes[12][0] = 0;
		mediumFont.palettes[12][1] = -10255228;
		mediumFont.palettes[12][2] = -16777216;
		boldFont.paletteCount = 4;

		for (row = 1; row < 4; ++row) {
			boldFont.palettes[row] = new int[3];
		}

		boldFont.palettes[0][0] = 0;
		boldFont.palettes[0][1] = -16777216;
		boldFont.palettes[0][2] = -1;
		boldFont.palettes[1][0] = 0;
		boldFont.palettes[1][1] = -14540237;
		boldFont.palettes[1][2] = -7824897;
		boldFont.palettes[2][0] = 0;
		boldFont.palettes[2][1] = -1;
		boldFont.palettes[2][2] = -16777216;
		boldFont.palettes[3][0] = 0;
		boldFont.palettes[3][2] = -65536;
		boldFont.palettes[3][1] = -16777216;
	}

	// Advances the loading progress and redraws it while loading is in progress.
	private final void advanceProgress() {
		// A negative loadProgress means no loading is under way, so calls before the first glyph set
		// or after loading ends do not repaint.
		if (loadProgress >= 0) {
			++loadProgress;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Loads everything the game needs in a fixed order: the version property, then 29 glyph sets
	 * from "/s", then tables, patterns and two string tables from "/d2", then the constant offset
	 * lists. The advanceProgress calls between steps drive the progress display. hashHistory, rankMirror,
	 * rookSteps, bishopSteps and knightSteps are written here but not allocated, so they must
	 * already be arrays long enough.
	 */
	private void loadGameData() {
		syncSettings(false);
		versionText = ChessMIDlet.instance.getAppProperty(versionKey);

		try {
			loadResource("/s", true);
			sprites = new BitmapFont[29];

			for (int slot = 0; slot < 29; ++slot) {
				byte[] bytes = readResource(slot, false);
				sprites[slot] = new BitmapFont();
				sprites[slot].load(bytes, 0);
				System.gc();
				// Progress starts with the first slot. Slot 0 sets loadProgress to 0 and advanceProgress
				// raises it to 1; after all 29 slots it is 29.
				if (slot == 0) {
					loadProgress = 0;
				}

				this.advanceProgress();
			}

			// Overrides entries 2 and 3 of font 5's first palette row after loading. Because this
			// sits inside the try, it is skipped if any glyph load fails.
			sprites[5].palettes[0][3] = 2130771712;
			sprites[5].palettes[0][2] = 2147418112;
		} catch (Exception e) {
		}

		this.advanceProgress();
		loadResource("/d2", true);
		this.advanceProgress();
		loadBoardTables();
		releaseResource(0);
		this.advanceProgress();
		loadOpeningBook();
		releaseResource(1);
		releaseResource(2);
		this.advanceProgress();
		// Entries 5 and 6 feed string table 0, and entries 7 and 8 feed table 1 below. Each pair
		// is then also passed to releaseResource.
		StringTable.loadTable(0, readResource(5, false), readResource(6, false));
		releaseResource(5);
		releaseResource(6);
		this.advanceProgress();
		StringTable.loadTable(1, readResource(7, false), readResource(8, false));
		releaseResource(7);
		releaseResource(8);
		this.advanceProgress();

		int index;
		for (index = 0; index < hashHistory.length; ++index) {
			hashHistory[index] = 0;
		}

		rankMirror[0] = 0;

		// Index 1 gets 8 and index 8 gets 1, counting down, while index 0 stays 0.
		for (index = 1; index < 9; ++index) {
			rankMirror[index] = 9 - index;
		}

		// Each pair holds a step and its negation, so one list covers both directions.
		rookSteps[0] = 12;
		rookSteps[1] = -12;
		rookSteps[2] = 1;
		rookSteps[3] = -1;
		bishopSteps[0] = 11;
		bishopSteps[1] = -11;
		bishopSteps[2] = 13;
		bishopSteps[3] = -13;
		knightSteps[0] = 10;
		knightSteps[1] = -10;
		knightSteps[2] = 14;
		knightSteps[3] = -14;
		knightSteps[4] = 23;
		knightSteps[5] = -23;
		knightSteps[6] = 25;
		knightSteps[7] = -25;
		this.advanceProgress();
		initRandomTables();
		this.advanceProgress();
		loadPosition(startPosition);
		this.advanceProgress();
		// Setting -1 ends the progress display, so later advanceProgress calls do nothing.
		loadProgress = -1;
		System.gc();
	}

	/**
	 * Splits entry 0 into eight 144-byte tables in fixed order, then reads 81 shorts. The entry
	 * must hold at least 8*144 + 81*2 = 1314 bytes. Shorter data throws, and the remaining tables
	 * are left unfilled without notice.
	 */
	private static void loadBoardTables() {
		try {
			byte[] data = readResource(0, false);
			int offset = 0;
			System.arraycopy(data, offset, bishopTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, knightTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, whitePawnTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackPawnTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, whiteKingTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackKingTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, kingEndgameTable, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, startPosition, 0, 144);
			offset += 144;

			// Little-endian 16-bit values follow the byte tables.
			for (int index = 0; index < secondsPerMoveTable.length; ++index) {
				// Java evaluates left to right, so the low byte is read first. Masking with 255
				// stops sign extension. For example, bytes 0x34 then 0x12 give 0x1234.
				secondsPerMoveTable[index] = (short)(data[offset++] & 255 | (data[offset++] & 255) << 8);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Resets the game state for a new or loaded position. Scores, clocks, board and the three move
	 * texts are cleared first, then the data is applied. After that the cursor is placed and moves
	 * are regenerated, so the move list reflects the applied data.
	 */
	private static final void restart(byte[] data) {
		if (showBookMoves) {
			bookHelpPending = true;
		}

		colorToMove = 0;
		// initHashTable runs only when neither puzzleMode nor viewingLibraryGame is set.
		if (!puzzleMode && !viewingLibraryGame) {
			initHashTable();
		}

		stopSearch();
		whiteTime = 0L;
		blackTime = 0L;
		whiteTimeBase = 0L;
		blackTimeBase = 0L;
		clearSelection();
		moveText = "     ";
		whiteMoveText = moveText;
		blackMoveText = moveText;
		menuBlinkTimer = 40;
		gameEnded = false;
		engineMovePending = false;
		loadPosition(data);
		// When puzzleMode, the value of savedPuzzleTime is kept in clockBase and savedPuzzleTime restarts from zero.
		if (puzzleMode) {
			clockBase = savedPuzzleTime;
			savedPuzzleTime = 0L;
		}

		// A playMode of 2 selects phase 1 and a playMode of 1 selects phase 0. Any other value
		// keeps the previous humanColor.
		if (playMode == 2) {
			humanColor = 1;
		} else if (playMode == 1) {
			humanColor = 0;
		}

		resetCursor(humanColor);
		generateMoves(false);
		resetBook();
	}

	private static final void initSplashLines() {
		int index = 0;

		for (int band = 0; band < 8; ++band) {
			for (int line = 0; line < 20; ++line) {
				int distance = line - 10;
				if (distance < 0) {
					distance = -distance;
				}

				distance *= distance;
				lineInsets[index++] = distance + band * 20 + Math.abs(random.nextInt() % 50);
				lineInsets[index++] = distance + band * 20 + Math.abs(random.nextInt() % 50);
			}
		}

	}

	/**
	 * Draws count bands of 20 horizontal lines at y 100..119, each in colors[index]. Start x is
	 * inset from the left by the first coordinate, and end x is inset from the right edge at 176
	 * by the second. A larger offset moves both ends outward by offset*10. Lines whose start is
	 * not left of their end are skipped.
	 */
	private static final void drawSplashBands(int count, int offset) {
	int index = 0;

	while (index < count) {
		screenGraphics.setColor(fadeColors[index]);
		int lineIndex = 0;

		while (lineIndex < 20) {
			int startX = lineInsets[index * 40 + lineIndex * 2] - offset * 10;
			int endX = 176 - lineInsets[index * 40 + lineIndex * 2 + 1] + offset * 10;
			if (startX < endX) {
				screenGraphics.drawLine(startX, 100 + lineIndex, endX, 100 + lineIndex);
			}
			lineIndex++;
		}
		index++;
	}
}

	/**
	 * Frame 10 clears the 176×220 screen and picks new coordinates. Frames 11–19 clear the strip
	 * at y 90..129 before drawing. Frames 11–14 draw 2, 4, 6, 8 bands with offset 2*(9-n); frame
	 * 11 gives n=2 and offset 14, widening each line by 140 per side. Frames 15–18 draw the same
	 * counts with offset equal to the count, and frame 19 draws splashLogo's frame 0.
	 */
	private static final void drawSplash() {
		if (splashFrame == 10) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
		}

		if (splashFrame == 10) {
			initSplashLines();
		}

		if (splashFrame >= 11 && splashFrame <= 19) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 90, 176, 40);
		}

		int bandCount;
		if (splashFrame >= 11 && splashFrame <= 14) {
			bandCount = (splashFrame - 10) * 2;
			drawSplashBands(bandCount, 2 * (9 - bandCount));
		}

		if (splashFrame >= 15 && splashFrame <= 18) {
			bandCount = (splashFrame - 14) * 2;
			drawSplashBands(bandCount, bandCount);
		}

		if (splashFrame == 19) {
			splashLogo.drawFrame(screenGraphics, 0, 0, 90, 0);
		}

	}

	/**
	 * The first call processes keys and sets lastScreen to -1 to force a redraw. After that, a
	 * screen is drawn only when it differs from the last one shown, and negative values draw
	 * nothing.
	 */
	private static void showScreen(int screen) {
		if (!boardDrawn) {
			drawBoard();
			boardDrawn = true;
			lastScreen = -1;
		}

		if (screen >= 0 && lastScreen != screen) {
			drawScreen(screen);
			lastScreen = screen;
		}

	}


	/*
	 * Drives one frame of a small phone chess game on a 176 by 220 canvas, choosing what to draw and
	 * which game step to run from the current screen number in displayState. Almost all state is in static
	 * fields shared with the rest of the class: screen handlers read and write flags, counters and
	 * timestamps, and move to the next screen by changing displayState. updateFrame guards itself against
	 * re-entry, runs the game clock and any pending key handling or background redraw, then runs the
	 * handler for the current screen. Several setup screens fall through into the draw screen that
	 * follows them, and timed screens share one timestamp field as their countdown.
	 */

	/**
	 * Runs one frame: the re-entry guard, one-shot idle setup, the one-second game clock, pending
	 * key handling and background redraw, then the handler for displayState; each handler either draws
	 * its screen or does one step of game logic and picks the next screen.
	 */
	private final void updateFrame() {
		if (frameInProgress) {
			return;
		}

		frameInProgress = true;

		// A one-shot request: the flag is cleared before handleKeyCode runs, so the limit is
		// applied only once per request.
		if (keyPending) {
			keyPending = false;
			handleKeyCode(pendingKey);
		}

		// once a second while the clock runs
		if (viewingLibraryGame && autoPlay && !menuActive && !tickerActive && displayState == STATE_BOARD) {
			long now = System.currentTimeMillis();

			// Compares against the time of the last tick rather than counting frames, so the clock
			// ticks at most once per second whatever the frame rate.
			if (now - autoPlayTime > 1000) {
				autoPlayTime = now;

				// When committed moves equal historyLength the clock stops, and showTimedMessage runs once
				// because autoPlay is now false.
				if (historyIndex == historyLength) {
					autoPlay = false;
					showTimedMessage(104, 48, 2000, 6);
				} else {
					// Marks the board for key handling later in this same frame.
					boardRedrawPending = true;
					redoMove();
				}
			}
		}

		// Records whether keys are handled this frame, so screen 6 does not call drawBoard a
		// second time.
		boardDrawn = boardRedrawPending;
		if (boardRedrawPending) {
			drawBoard();
			boardRedrawPending = false;
		}

		// The screen drawn this frame, or -1 if none; screen 9 checks it against 0.
		lastScreen = pendingScreen;
		if (pendingScreen >= 0) {
			drawScreen(pendingScreen);
			pendingScreen = -1;
		}

		// Cases 12, 16 and 19 have no break and fall through to 13, 17 and 20, so the list is set
		// up and drawn in the same frame.
		switch (displayState) {
			case 1:
				drawSplash();
				break;
			case 2:
				screenGraphics.setColor(0xFF000000);
				screenGraphics.fillRect(0, 0, 176, 220);
				mediumFont.setPaletteIndex(5);
				mediumFont.drawMultilineText(screenGraphics, copyrightText, 88, 110, 3);
				break;
			case 5:
				// The eight frames are redrawn only when something is marked dirty; the blinking
				// line below is drawn on every frame.
				if (redrawFlags != 0) {
					if (sprites != null && sprites[0] != null) {
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 176, 220);

						for (int i = 0; i < 8; i++) {
							// Frame i is drawn at x = 6 + 26 * i, so frame 0 is at 6 and frame 3
							// at 84.
							sprites[0].drawFrame(screenGraphics, i, 0,
									8 + (i * 26) - 2, 0);
						}
					}
					redrawFlags = 0;
				}
				// frameCount / 5 switches value every five ticks, so ticks 0 to 4 use palette 8,
				// ticks 5 to 9 use palette 9, and the pattern repeats.
				mediumFont.setPaletteIndex((frameCount / 5 % 2 == 0) ? 8 : 9);
				mediumFont.drawText(screenGraphics, lookupString(1, 138), 88,
						170, 1);
				break;
			case 6:
				// The prompt appears only outside timed play and when not puzzleMode; bookHelpPending is cleared
				// first so it is shown just once.
				if (bookHelpPending && !viewingLibraryGame && !puzzleMode) {
					bookHelpPending = false;
					drawBookHelp();
					displayState = 40;
					break;
				}

				if (!boardDrawn) {
					drawBoard();
				}

				// A waiting hint is shown once, then cleared, and timerStart restarts its
				// timer.
				if (openingName != "") {
					showMessage(openingName);
					openingName = "";
					timerStart = System.currentTimeMillis();
				}

				// Records the frame at which the board screen began before the switch to screen 7.
				cursorAnimTick = frameCount;
				displayState = STATE_BOARD;
				break;
			// While menuActive is set only the thinking display updates; otherwise the board is updated
			// and then drawn.
			case STATE_BOARD:
				if (menuActive) {
					drawGameMenu();
				} else {
					drawClocks();
					drawBoardDecorations();
				}
				break;
			// Commits the move in engineMove: it plays the blink animation when hintActive is set,
			// otherwise it makes the move, records it and decides the next screen.
			case STATE_COMMIT_MOVE:
				// While a game result is set and engineMove matches emptyMove, nothing is
				// committed and showGameResult runs instead.
				if (endReason != 0 && isSameMove(engineMove, emptyMove)) {
					showGameResult();
					break;
				}

				if (hintActive) {
					// Each blinkMove call is gated at 500 ms after blinkStepTime; after six steps
					// the saved counters return and play goes back to screen 6.
					if (blinkStep < 6) {
						if (frameStartTime - blinkStepTime > 500) {
							blinkMove(engineMove);
						}
					} else {
						historyLength = savedHistoryLength;
						fiftyMoveCount = savedFiftyMoveCount;
						hintActive = false;
						blinkStepTime = 0;
						blinkStep = 0;
						humanColor = colorToMove;
						displayState = 6;
						engineMovePending = false;
					}
					break;
				}

				// The move is made before generateMoves, so the new move list is built from the
				// position after the move.
				applyMove(engineMove);
				lastPlayedMove = engineMove;

				generateMoves(true);

				// A captured code of 0 or 13 counts as no capture; any other value raises
				// capturedCounts at captured - 1, so a value of 3 raises index 2.
				if (engineMove.captured != 13 && engineMove.captured != 0) {
					capturedCounts[engineMove.captured - 1]++;
					playTrack(4);
				} else {
					playTrack(2);
				}

				// The notation is built first and then passed with the move to formatMoveText, and
				// that result becomes the move text.
				moveText = new StringBuffer().append("").append(formatMove(engineMove)).toString();
				moveText = new StringBuffer().append("").append(formatMoveText(moveText, engineMove)).toString();
				// The same text is kept for side 0 in whiteMoveText and for side 1 in blackMoveText,
				// and in both cases in solutionText.
				if (colorToMove == 0) {
					whiteMoveText = moveText;
				} else {
					blackMoveText =moveText;
				}

				solutionText = moveText;
				// The move is stored at the current historyIndex before the count is raised; the
				// counter snapshot then goes into the next slot of halfMoveHistory.
				historyMoves[historyIndex] = packMove(engineMove);
				historyIndex++;
				halfMoveHistory[historyIndex] = (byte)fiftyMoveCount;
				historyLength++;

				clearSelection();

				// Flipped only after clearSelection, so clearSelection still sees the side that made the
				// move.
				colorToMove = (byte)((colorToMove + 1) % 2); // Change player

				markActive();
				countBookFromSquares();
				// With playMode at 2 the next turn starts at once, before the result is checked.
				if (playMode == 2) {
					switchSides();
				}

				// A finished game goes to showGameResult; otherwise check plays a sound and starts a
				// message, or play returns to screen 7 when menuActive is set and to screen 6 when it
				// is not.
				if (endReason != 0) {
					showGameResult();
				} else {
					if (inCheck()) {
						playTrack(5);
						showTimedMessage(44, 112, 1000, 6);
					} else {
						displayState = menuActive ? STATE_BOARD : 6;
					}
					engineMovePending = false;
				}
				break;
			// Shows a timed message from messageText; afterMessageState is restored once messageDuration has
			// passed.
			case 9:

				// Each step below runs only for bits set in both redrawFlags and messageFlags.
				if (redrawFlags != 0) {
					// Handles keys to refresh the board unless that already happened this frame;
					// the saved screen is reset to -1 so screen 0 is drawn again below.
					if ((redrawFlags & messageFlags & 16) != 0) {
						if (!boardRedrawPending) {
							drawBoard();
							boardRedrawPending = false;
							lastScreen = -1;
						}
						// -17 is every bit except 16, so this clears only the board refresh
						// request.
						redrawFlags &= -17;
					}

					// The wait uses timerStart as its start time; leaving the switch keeps
					// redrawFlags set, so the same checks run again next frame until the wait is
					// over.
					if (messageDelay > 0 && (redrawFlags & messageFlags & 64) != 0) {
						if (timerStart == 0) {
							timerStart = System.currentTimeMillis();
						}

						if (System.currentTimeMillis() - timerStart < messageDelay) {
							break;
						}

						// Setting timerStart to 0 when the wait ends makes the message timeout
						// below start counting from this frame, not from when the wait began.
						messageDelay = 0;
						timerStart = 0;
					}

					// Screen 0 is redrawn only when flag 32 is set and screen 0 was not already
					// drawn this frame.
					if ((redrawFlags & messageFlags & 32) != 0 && lastScreen != 0) {
						drawScreen(0);
						lastScreen = 0;
					}

					drawMessage(messageText);
					redrawFlags = 0;
				}

				// Starts the countdown on the first frame; for example, with messageDuration at
				// 2000 the message stays for just over two seconds and then messageText is cleared and
				// afterMessageState is shown.
				if (timerStart == 0) {
					timerStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - timerStart > messageDuration) {
					messageText = null;
					timerStart = 0;
					displayState = afterMessageState;
				}
				break;
			case 10:
				drawPromotionMenu();
				break;
			// Shows the capture tally built from capturedCounts.
			case 11:
				drawBackground();
				boldFont.setPaletteIndex(0);
				boldFont.drawText(screenGraphics, lookupString(1, 19), 88, 14, 1);
				screenGraphics.setColor(6786209);
				screenGraphics.fillRect(10, 40, 155, 140);
				screenGraphics.setColor(255);
				screenGraphics.drawRect(10, 40, 155, 140);
				mediumFont.setPaletteIndex(10);
				mediumFont.drawText(screenGraphics, lookupString(1, 20), 88, 54, 1);
				mediumFont.setPaletteIndex(11);
				mediumFont.drawText(screenGraphics, lookupString(1, 21), 88, 115, 1);

				// Entry i goes in column i >> 1; even entries go in the lower row and odd entries
				// in the upper row, so i = 4 has its count text at (71, 135) and its piece at (68,
				// 145).
				for (int i = 0; i < 12; ++i) {
					// A count is written only above 1; a piece drawn with no number means one.
					if (capturedCounts[i] > 1) {
						mediumFont.setPaletteIndex((i & 1) == 0 ? 10 : 11);
						mediumFont.drawText(screenGraphics, new StringBuffer().append(capturedCounts[i]).append("\u009e").toString(), 31 + 20 * (i >> 1), 75 + ((i + 1) & 1) * 60, 0);
					}

					if (capturedCounts[i] > 0) {
						drawPiece(i + 1, 28 + 20 * (i >> 1), 85 + ((i + 1) & 1) * 60);
					}
				}

				drawSoftKeys(-1, 0);
				break;
			// The list takes its size from libraryCount in two-player play and from saveCounts[0]
			// otherwise, and then falls through to draw screen 13 in this frame.
			case 12:
				if (browsingLibrary) {
					loadLibraryList();
					listRows = 5;
					listSize = libraryCount;
					listSelection = 0;
				} else {
					listRows = 5;

					listFilter = 0;
					listSize = saveCounts[listFilter];
					listSelection = 0;
				}
				displayState = 13;
			// Redrawn in full every frame; browsingLibrary picks the title and a wider list.
			case 13:
				drawBackground();
				boldFont.setPaletteIndex(0);

				if (browsingLibrary) {
					boldFont.drawText(screenGraphics, lookupString(0, 3), 88, 3, 1);
					drawLabel(lookupString(1, 11), 88, 30, 3, 2);
					drawMenuList(4, 45, 168, 14, 7, 7, true);
				} else {
					boldFont.drawText(screenGraphics, lookupString(1, 9), 88, 3, 1);
					drawLabel(lookupString(1, 11), 88, 30, 3, 2);
					drawMenuList(14, 45, 148, 14, 7, 7, true);
				}
				drawSoftKeys(1, 0);
				break;
			// Acts on the chosen row: in two-player play it loads that position and shows its
			// details on screen 32; otherwise it maps the row through listSlots and saveRecordIds and
			// hands the result to loadRecord.
			case 14:
				if (browsingLibrary) {
					loadLibraryGame(listSelection);
					displayState = 32;
				} else {
					loadRecord(saveRecordIds[listSlots[listSelection]]);
					showTimedMessage(17, 32, 1000, puzzleMode ? 25 : 15);
				}
				break;
			// Runs showGameResult when the game already has a result; otherwise play goes to screen
			// 6.
			case 15:
				if (endReason != 0) {
					showGameResult();
				} else {
					displayState = 6;
				}
				break;
			// The list source depends on puzzleMode, and focus starts on the list (dialogFocus 2) only
			// when saveListFull is set; otherwise focus starts on the text field and no row is
			// selected.
			case 16:
				listRows = 3;

				listFilter = puzzleMode ? 2 : 1;
				listSize = saveCounts[listFilter];

				if (saveListFull) {
					listSelection = 0;
					dialogFocus = 2;
				} else {
					listSelection = -1;
					dialogFocus = 1;
				}
				displayState = 17;
			// dialogFocus 1 means the text field has focus and 2 means the list has focus; the
			// highlight style follows that.
			case 17:
				drawBackground();
				boldFont.setPaletteIndex(0);
				boldFont.drawText(screenGraphics, lookupString(1, 8), 88, 3, 1);
				drawLabel(lookupString(1, 11), 88, 34, 3, dialogFocus == 1 ? 2 : 1);

				// The frame of the text field: four lines with open corners around a 147 by 13 box
				// starting at y 43.
				int rowY = 43;
				screenGraphics.setColor(0xFF0031B5);
				screenGraphics.drawLine(15, rowY, 161, rowY);
				screenGraphics.drawLine(15, rowY + 14, 161, rowY + 14);
				screenGraphics.drawLine(14, rowY + 1, 14, rowY + 14 - 1);
				screenGraphics.drawLine(162, rowY + 14 - 1, 162, rowY + 1);

				if (dialogFocus == 1) {
					screenGraphics.setColor(-1);
					screenGraphics.fillRect(15, rowY + 1, 147, 13);
				}

				// While the field is being edited the label is drawn with a cursor that is shown
				// on every fifth caretFrame, just past the text width that measureText leaves in
				// BitmapFont.textWidth.
				if (editingName) {
					mediumFont.setPaletteIndex(2);
					mediumFont.drawText(screenGraphics, saveName, 27, rowY + 3, 0);

					// blinking text cursor
					if (caretFrame % 5 == 0) {
						mediumFont.measureText(saveName);

						screenGraphics.setColor(0xFF0031B5);
						screenGraphics.fillRect(28 + BitmapFont.textWidth, rowY + 3, 2, 9);
					}

					menuDirty = true;
					// caretFrame wraps after 1000, so the blink pattern goes on without limit.
					if (caretFrame > 1000) {
						caretFrame = 0;
					} else {
						caretFrame++;
					}
				} else {
					mediumFont.setPaletteIndex(dialogFocus == 1 ? 7 : 0);
					mediumFont.drawText(screenGraphics, saveName, 27, rowY + 3, 0);
				}

				// The list section appears only when the chosen source has entries.
				if (saveCounts[puzzleMode ? 2 : 1] > 0) {
					drawLabel(lookupString(1, 12), 88, 72, 3, dialogFocus == 2 ? 2 : 1);
					drawMenuList(14, 81, 148, 14, 7, 7, dialogFocus == 2);
				}

				// Soft key mode 6 is used with the field focused but not in editing; mode 1 in
				// every other case except an edit at nameLength 0, which keeps -1. The extra
				// value of 7 applies only while editing away from offset 0.
				int extra = editingName && nameLength != 0 ? 7 : 0;
				int mode = -1;

				if (dialogFocus == 1 && !editingName) {
					mode = 6;
				} else if (dialogFocus != 1 || !editingName || nameLength != 0) {
					mode = 1;
				}

				drawSoftKeys(mode, extra);
				break;
			// Two-option dialog: bit 1 of redrawFlags also redraws screen 2 behind it, and
			// dialogFocus 0 or 1 marks which option is highlighted.
			case 18:
				if (redrawFlags != 0) {
					if ((redrawFlags & 1) != 0) {
						drawScreen(2);
					}

					drawBand(50, 120);
					drawLabel(lookupString(1, 13), 88, 75, 3, dialogFocus == 0 ? 2 : 1);
					drawLabel(lookupString(1, 15), 88, 95, 3, dialogFocus == 1 ? 2 : 1);
					redrawFlags = 0;
				}
				break;
			// Builds the list from saveCounts[3] and falls through to draw it on screen 20.
			case 19:
				listRows = 5;

				listFilter = 3;
				listSize = saveCounts[listFilter];
				listSelection = 0;

				displayState = 20;
			case 20:
				drawBackground();
				boldFont.setPaletteIndex(0);
				boldFont.drawText(screenGraphics, lookupString(1, 10), 88, 3, 1);
				drawLabel(lookupString(1, 11), 88, 30, 3, 2);
				drawMenuList(14, 45, 148, 14, 7, 7, true);
				drawSoftKeys(1, 0);
				break;
			case 21:
				if (redrawFlags != 0) {
					if ((redrawFlags & 1) != 0) {
						drawScreen(2);
					}

					drawBand(50, 120);
					drawLabel(lookupString(1, 14), 88, 75, 3, dialogFocus == 0 ? 2 : 1);
					drawLabel(lookupString(1, 15), 88, 95, 3, dialogFocus == 1 ? 2 : 1);
					redrawFlags = 0;
				}
				break;
			// Opens the list on screen 19 when it has entries; otherwise openMenuPage(0) runs and
			// play goes straight to the thinking display on screen 7.
			case 22:
				if (saveCounts[3] > 0) {
					displayState = 19;
				} else {
					openMenuPage(0);
					menuActive = true;
					displayState = STATE_BOARD;
				}
				break;
			case 23:
				drawBand(50, 125);
				mediumFont.setPaletteIndex(2);
				mediumFont.drawMultilineText(screenGraphics, lookupString(1, 109), 88, 75, 1);
				drawLabel(lookupString(1, 15), 88, 110, 3, 2);
				break;
			// Shows the score panel for 8000 ms, then moves to screen 25.
			case 24:
				if (redrawFlags != 0 || timerStart == 0) {
					String label = lookupString(1, 53);
					int lineCount = countLines(label);
					// With a three-line label this gives 25 + 39 - 4 + 6 + 15 = 81, so yPos = (176
					// - 81) / 2 = 47.
					int boxHeight = 25 + lineCount * 13  - 4 + 6 + 15; // Height of current screen content
					int yPos = (176 - boxHeight) / 2;

					showScreen(0);
					drawBand(yPos, yPos + boxHeight);
					yPos += 6;

					boldFont.setPaletteIndex(0);
					boldFont.drawText(screenGraphics, lookupString(1, 52), 88, yPos, 1);
					yPos += 19;

					mediumFont.setPaletteIndex(6);
					mediumFont.setLineGap(4);
					mediumFont.drawMultilineText(screenGraphics, label, 88, yPos, 1);
					mediumFont.resetLineGap();

					// The score line goes 6 pixels under the last text line, found from 13 pixels
					// per line less the final 4.
					int lastY = yPos + ((lineCount * 13) - 4);
					lastY += 6;
					mediumFont.drawText(screenGraphics, new StringBuffer().append(lookupString(1, 69)).append(highScore).toString(), 88, lastY, 1);
					redrawFlags = 0;
				}

				// This screen draws when redrawFlags is set or its timer has not started, so the
				// first frame always draws before the timer begins.
				if (timerStart == 0) {
					timerStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - timerStart > 8000) {
					timerStart = 0;
					displayState = 25;
				}
				break;
			// The title and body strings are chosen by adding puzzleType to a base string index;
			// the screen stays until something else changes displayState.
			case 25:
				if (redrawFlags != 0 || timerStart == 0) {
					String label = lookupString(1, 79 + puzzleType);
					int lineCount = countLines(label);
					// With a two-line label this gives 55 + 26 - 4 + 19 + 13 = 109, so yPos = (176
					// - 109) / 2 = 33, rounding down.
					int boxHeight = 55 + lineCount * 13 - 4 + 19 + 13; // Height of current screen content
					int yPos = (176 - boxHeight) / 2;

					showScreen(1);
					drawBand(yPos, yPos + boxHeight);
					yPos += 7;

					mediumFont.setPaletteIndex(6);
					mediumFont.drawText(screenGraphics, new StringBuffer().append(lookupString(1, 55)).append(puzzleNumber).append("/").append(10).toString(), 88, yPos, 1);
					yPos += 14;

					boldFont.setPaletteIndex(0);
					boldFont.drawText(screenGraphics, lookupString(1, 71 + puzzleType), 88, yPos, 1);
					yPos += 34;

					mediumFont.setLineGap(4);
					mediumFont.drawMultilineText(screenGraphics, label, 88, yPos, 1);
					mediumFont.resetLineGap();

					int lastY = yPos + ((lineCount * 13) - 4);
					lastY += 19;
					drawLabel(lookupString(1, 56), 88, lastY, 3, 2);
					redrawFlags = 0;
				}

				if (timerStart == 0) {
					timerStart = System.currentTimeMillis();
				}
				break;
			// Screens 26 and 27 share one layout and differ only in the title string index chosen
			// below.
			case 26:
			case 27:
				if (redrawFlags != 0) {
					showScreen(1);
					drawBand(47, 129);
					boldFont.setPaletteIndex(0);

					boldFont.drawText(screenGraphics, lookupString(1, displayState == 26 ? 57 : 59), 88, 53, 1);

					mediumFont.setPaletteIndex(6);
					mediumFont.drawText(screenGraphics, lookupString(1, 66), 30, 72, 0);
					mediumFont.drawText(screenGraphics, lookupString(1, 67), 30, 84, 0);
					mediumFont.drawText(screenGraphics, lookupString(1, 69), 30, 96, 0);

					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(puzzleScore).toString(), 125, 72, 0);
					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(totalScore).toString(), 125, 84, 0);
					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(highScore).toString(), 125, 96, 0);
					// The button text uses string 1 once level has reached 10, and string 60
					// before that.
					drawLabel(lookupString(1, puzzleNumber >= 10 ? 1 : 60), 88, 116, 3, 2);
					redrawFlags = 0;
				}
				break;
			case 28:
				if (redrawFlags != 0) {
					if ((redrawFlags & 1) != 0) {
						showScreen(1);
					}

					drawBand(30, 106);
					boldFont.setPaletteIndex(0);
					boldFont.drawText(screenGraphics, lookupString(1, 58), 88, 50, 3);
					drawLabel(lookupString(1, 61), 88, 72, 3, dialogFocus == 0 ? 2 : 1);
					drawLabel(lookupString(1, 62), 88, 87, 3, dialogFocus == 1 ? 2 : 1);
					redrawFlags = 0;
				}
				break;
			// Blinks playerMove for six steps 500 ms apart, then clears puzzleScore and forces a
			// full redraw of screen 27.
			case 29:
				if (blinkStep < 6) {
					if (frameStartTime - blinkStepTime > 500) {
						blinkMove(playerMove);
					}
				} else {
					playTrack(10);
					puzzleScore = 0;
					redrawFlags = -1;
					displayState = 27;
				}
				break;
			// Screens 30 and 31 share a layout; 31 changes the title and the second label.
			case 30:
			case 31:
				if (redrawFlags != 0) {
					showScreen(1);
					drawBand(49, 127);
					boldFont.setPaletteIndex(0);

					if (displayState == 31) {
						boldFont.drawText(screenGraphics, lookupString(1, 63), 88, 57, 1);
						mediumFont.setPaletteIndex(6);
						mediumFont.drawText(screenGraphics, lookupString(1, 68), 30, 77, 0);
						mediumFont.drawText(screenGraphics, lookupString(1, 70), 30, 89, 0);
					} else {
						boldFont.drawText(screenGraphics, lookupString(1, 64), 88, 57, 1);
						mediumFont.setPaletteIndex(6);
						mediumFont.drawText(screenGraphics, lookupString(1, 68), 30, 77, 0);
						mediumFont.drawText(screenGraphics, lookupString(1, 69), 30, 89, 0);
					}

					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(totalScore).toString(), 125, 77, 0);
					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(highScore).toString(), 125, 89, 0);
					drawLabel(lookupString(1, 65), 88, 112, 3, 2);
					redrawFlags = 0;
				}
				break;
			case 32:
				drawBackground();

				// Each drawTextBlock call returns the y for the next row, so the rows stack starting
				// at 54.
				int row = 14;
				boldFont.setPaletteIndex(1);
				boldFont.drawText(screenGraphics, lookupString(0, 3), 88, row, 1);

				row += 40;

				row = drawTextBlock(row, 94, whiteName, true);
				row = drawTextBlock(row, 95, blackName, true);
				row = drawTextBlock(row, 96, eventText, false);
				row = drawTextBlock(row, 97, dateText, false);
				row = drawTextBlock(row, 98, shortWhiteNames[libraryIndex], false);
				row = drawTextBlock(row, 99, shortBlackNames[libraryIndex], false);
				row = drawTextBlock(row, 100, libraryResults[libraryIndex], false);

				drawSoftKeys(4, 0);
				break;
			// Screen 33 pages through introText, and screen 35 through the book entry whose key
			// plus one equals gamePly; with no match nothing more is drawn, not even the
			// soft keys.
			case 33:
			case 35:
				drawBackground();
				boldFont.setPaletteIndex(1);
				boldFont.drawText(screenGraphics, lookupString(0, 3), 88, 14, 1);

				String text = null;

				if (displayState != 33) {
					for (int i = 0; i < noteCount; ++i) {
						if (noteMoves[i] + 1 == gamePly) {
							text = StringTable.readCString(noteTexts[i]);
							break;
						}
					}
				} else {
					text = StringTable.readCString(introText);
				}

				if (text == null) {
					break;
				}

				// pages of the text are separated by '$'
				int dollarCount = 0;

				int searchFrom = 0;
				String page;
				// Skips '$' separators until pageIndex of them have been passed, and takes
				// the text up to the next one. For "A$B$C" and depth 1 the page is "B"; a depth
				// past the last page, or a negative depth, gives the final page.
				while (true) {
					int dollarPos = text.indexOf('$', searchFrom);
					if (dollarPos == -1) {
						page = text.substring(searchFrom);
						break;
					}
					if (dollarCount == pageIndex) {
						page = text.substring(searchFrom, dollarPos);
						break;
					}
					dollarCount++;
					searchFrom = dollarPos + 1;
				}

				mediumFont.setPaletteIndex(2);
				mediumFont.setLineGap(5);
				// '%' in the page text is drawn as a line break.
				mediumFont.drawMultilineText(screenGraphics, page.replace('%', '\n'), 5, 40, 0);
				mediumFont.resetLineGap();

				// The second soft key value is 5 only when the page number is zero or above.
				if (pageIndex >= 0) {
					drawSoftKeys(4, 5);
				} else {
					drawSoftKeys(4, 0);
				}
				break;
			// Waits 1000 ms, then shows screen 35.
			case 34:
				if (timerStart == 0) {
					timerStart = System.currentTimeMillis();
				}

				if (System.currentTimeMillis() - timerStart > 1000) {
					displayState = 35;
				}
				break;
			// Unless showMoveNote has already switched to screen 34, play goes back to screen 6.
			case 36:
				showMoveNote();

				if (displayState != 34) {
					displayState = 6;
				}
				break;
			case 37:
				drawTextPage(130 + helpPage, 134 + helpPage, 88, 117, 3);
				break;
			case 38:
				drawTextPage(120 + helpPage, 125 + helpPage, 5, 50, 4);
				break;
			case 39:
				drawTextPage(114, 115 + helpPage, 88, 117, 3);
				break;
			case 40:
				if (redrawFlags != 0) {
					drawBookHelp();
					redrawFlags = 0;
				}
				break;
			// Draws both options every frame and moves the striped band to the one soundEnabled
			// picks, at y 125 or y 105; soundDisabled then takes the same value.
			case STATE_SOUND_PROMPT:
				screenGraphics.setClip(0, 0, 176, 220);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 220);
				boldFont.setPaletteIndex(2);
				boldFont.drawText(screenGraphics, lookupString(1, 139), 88, 20, 1);
				boldFont.drawText(screenGraphics, lookupString(1, 140), 88, 35, 1);
				boldFont.drawText(screenGraphics, lookupString(1, 141), 88, 50, 1);
				mediumFont.setPaletteIndex(0);
				mediumFont.drawText(screenGraphics, lookupString(1, 142), 2, 218, 36);
				firstFrame = false;

				if (!soundEnabled) {
					screenGraphics.fillRect(0, 80, 176, 60);

					for (int i = -3; i <= 5; i++) {
						screenGraphics.setColor((i & 1) == 1 ? 0xFF0000FF : 0xFF0000A0);
						screenGraphics.drawLine(0, 125 + i, 176, 125 + i);
					}
					mediumFont.setPaletteIndex(0);
					mediumFont.drawText(screenGraphics, lookupString(1, 142), 88, 102, 1);
					boldFont.setPaletteIndex(2);
					boldFont.drawText(screenGraphics, lookupString(1, 143), 88, 120, 1);
				} else {
					screenGraphics.fillRect(0, 80, 176, 60);

					for (int i = -3; i <= 5; i++) {
						screenGraphics.setColor((i & 1) == 1 ? 0xFF0000FF : 0xFF0000A0);
						screenGraphics.drawLine(0, 105 + i, 176, 105 + i);
					}
					mediumFont.setPaletteIndex(0);
					mediumFont.drawText(screenGraphics, lookupString(1, 143), 88, 122, 1);
					boldFont.setPaletteIndex(2);
					boldFont.drawText(screenGraphics, lookupString(1, 142), 88, 100, 1);
				}

				soundDisabled = soundEnabled;
				break;
			case 42:
				if (redrawFlags != 0) {
					// As with the other dialogs, bit 1 repaints screen 2 first, and dialogFocus 0
					// or 1 picks the highlighted option.
					if ((redrawFlags & 1) != 0) {
						drawScreen(2);
					}

					drawBand(40, 130);

					boldFont.setPaletteIndex(2);
					boldFont.drawText(screenGraphics, lookupString(1, 144), 88, 50, 1);
					drawLabel(lookupString(1, 142), 88, 95, 3, dialogFocus == 0 ? 2 : 1);
					drawLabel(lookupString(1, 143), 88, 115, 3, dialogFocus == 1 ? 2 : 1);

					redrawFlags = 0;
				}
				break;
			default:
				break;
		}

		frameInProgress = false;
	}


	/*
	 * Runs a chess game on a MIDP GameCanvas. All state is static and shared by every method: the
	 * 12-wide board array, the move history, the search settings and the status-bar bitmasks. On each
	 * pass, tickGame either finishes a pending search action or, when it is the engine's turn and no
	 * mode blocks it, runs the search and moves to screen state 8 to show the result. pumpFrames keeps
	 * repainting about every 50 ms until the game is back in screen state 7. Painting maps squares
	 * 0..63 into the cell array, and updateHud redraws only the bar parts whose bits are set in
	 * hudDirty.
	 */

	/**
	 * Draws a label string from table 1 at x 50, then the C string from data at x 60. Each drawn
	 * line adds 12 to y, and the new y is returned. Empty or null text draws nothing and returns y
	 * unchanged.
	 */
	private static int drawTextBlock(int y, int id, byte[] data, boolean splitLines)
	{
		String s = StringTable.readCString(data);
		if(s == null || s.length() <= 0)
			return y;
		mediumFont.setPaletteIndex(7);
		mediumFont.drawText(screenGraphics, lookupString(1, id), 50, y, 8);
		mediumFont.setPaletteIndex(2);
		if(splitLines)
		{
			// '%' separates the lines of the text
			int pos;
			// For "ab%cd", "ab" is drawn at y and "cd" at y+12, and y+24 is returned. A '%' at
			// index 0 gives pos 0, which ends the splitting, so the rest is drawn as one line.
			while((pos = s.indexOf('%')) > 0)
			{
				mediumFont.drawText(screenGraphics, s.substring(0, pos), 60, y, 0);
				y += 12;
				s = s.substring(pos + 1);
			}

		}
		mediumFont.drawText(screenGraphics, s, 60, y, 0);
		y += 12;
		return y;
	}

	/**
	 * Blinks move m on the board. Even steps make the move and odd steps unmake it, so an even
	 * number of calls leaves the position as it was. savedEnPassant holds enPassantTarget across the made state
	 * so the odd step can restore it.
	 */
	private static final void blinkMove(Move m)
	{
		if((blinkStep & 1) == 0)
		{
			savedEnPassant = enPassantTarget;
			applyMove(m);
		} else
		{
			unmakeMove(m);
			enPassantTarget = savedEnPassant;
		}
		// Moves are regenerated after each change so the position and the move list stay in step.
		generateMoves(false);
		if(!boardDrawn)
			drawBoard();
		outlineMove(m, colorToMove == 0 ? 3 : 4);
		blinkStepTime = frameStartTime;
		blinkStep++;
	}

	/**
	 * Fills the full 176-pixel width between y and y2 and outlines the band with a line at each
	 * edge.
	 */
	private static final void drawBand(int y, int y2)
	{
		screenGraphics.setColor(-16764491);
		screenGraphics.fillRect(0, y, 176, y2 - y);
		screenGraphics.setColor(-7100417);
		screenGraphics.drawLine(0, y, 176, y);
		screenGraphics.drawLine(0, y2, 176, y2);
	}

	/**
	 * Called once per game-loop pass; the early returns keep the search from starting while any
	 * mode or animation owns the screen.
	 */
	private final void tickGame()
	{
		if(drawOffered)
		{
			// The search can clear drawOffered on its own, in which case the rest of the action
			// is dropped.
			boolean found = acceptsDraw(colorToMove);
			if(!drawOffered)
				return;
			// Keeps the screen repainting until 2000 ms have passed since timerStart. It stops
			// early if drawOffered is cleared meanwhile.
			while(System.currentTimeMillis() - timerStart < 2000L)
			{
				repaint();
				serviceRepaints();
				if(!drawOffered)
					return;
			}

			if(found)
			{
				endReason = 7;
				showGameResult();
			} else
			{
				showTimedMessage(90, 48, 2000, 6);
			}
			drawOffered = false;
			return;
		}
		// The engine moves only in state 7 with every blocking flag clear. If playMode is 1 it
		// also needs hintActive, and the viewer must be on the latest move (historyLength ==
		// historyIndex).
		if(gameEnded || handlingKey || frameInProgress || viewingLibraryGame || browsingLibrary || puzzleMode || menuActive || engineMovePending || displayState != STATE_BOARD || playMode == 1 && !hintActive || historyLength != historyIndex)
			return;
		// humanColor is the side the player controls, so a different colorToMove means the engine
		// is to move.
		if(colorToMove != humanColor && endReason == 0)
		{
			searchPly = 0;
			int savedDepth = depthLimit;
			// Clamps the depth while hintActive is set: 4 becomes 2, and 0 or 1 becomes 1. Because
			// 0 is raised to 1, the depth-0 branch below never runs in this mode. savedDepth
			// restores the value afterwards.
			if(hintActive)
				depthLimit = depthLimit <= 1 ? 1 : 2;
			// Depth 0 skips the timed search and takes replyMove as built by chooseRandomMove.
			if(depthLimit == 0)
			{
				searchRunning = true;
				chooseRandomMove();
				searchRunning = false;
				engineMove.copyFrom(replyMove);
				if(gameEnded)
					return;
			} else
			{
				// These tune pumpFrames. The clock is read only on every 51st call, and a frame
				// tick needs at least 100 ms since the previous one.
				frameTickDelay = 100L;
				clockCheckInterval = 50L;
				if(inBook && hintActive && historyLength == 1)
					suggestedMove = null;
				searchRunning = true;
				engineMove.copyFrom(chooseMove());
				searchRunning = false;
				// If the search was cut short by exiting, no move is handed on. The depth is still
				// restored so the clamp does not persist.
				if(abortRequested)
				{
					if(hintActive)
					{
						depthLimit = savedDepth;
						endReason = 0;
					}
					return;
				}
			}
			if(hintActive)
			{
				blinkStepTime = frameStartTime;
				blinkStep = 0;
				depthLimit = savedDepth;
				endReason = 0;
			}
			moveNowRequested = false;
			// Passes the chosen move in engineMove to screen state 8, and engineMovePending blocks
			// another search until that state is done.
			engineMovePending = true;
			displayState = STATE_COMMIT_MOVE;
		}
	}

	/**
	 * Spins with Thread.yield and repaints while the game is away from screen state 7. After that
	 * it counts calls and advances frameCount at most once per frameTickDelay milliseconds.
	 */
	private static final void pumpFrames()
	{
		if(!framePumpEnabled)
			return;
		boolean keepWaiting = true;
		while(keepWaiting) 
		{
			keepWaiting = false;
			do
			{
				if(abortRequested)
					break;
				// The inner loop leaves once the screen is 7 or 23 and neither menuActive nor paused is
				// set. Until then it repaints and busy-waits about 50 ms per turn.
				if(!menuActive && !browsingLibrary && (displayState == STATE_BOARD || displayState == 23))
					break;
				Thread.yield();
				long start = System.currentTimeMillis();
				if(!pauseRequested && !handlingKey)
				{
					instance.repaint();
					instance.serviceRepaints();
				}
				for(; System.currentTimeMillis() - start < FRAME_INTERVAL; Thread.yield());
			} while(true);
			if(abortRequested)
				continue;
			// Only every (clockCheckInterval + 1)th call reads the clock, which keeps the cost low when
			// this is called very often.
			if(callsSinceClockCheck < clockCheckInterval)
			{
				callsSinceClockCheck++;
				continue;
			}
			// A zero lastFrameTick means no time has been recorded yet, so this call only starts
			// the clock.
			if(lastFrameTick == 0L)
			{
				lastFrameTick = System.currentTimeMillis();
				callsSinceClockCheck = 0L;
			} else
			{
				frameStartTime = System.currentTimeMillis();
				callsSinceClockCheck = 0L;
				if(frameStartTime - lastFrameTick > frameTickDelay)
				{
					frameCount++;
					Thread.yield();
					if(!handlingKey)
					{
						instance.repaint();
						instance.serviceRepaints();
					}
					lastFrameTick = frameStartTime;
				}
			}
			// Screen state 23 passes the inner loop but fails this test, so the outer loop keeps
			// cycling until the state is 7.
			keepWaiting = !abortRequested && (browsingLibrary || displayState != STATE_BOARD);
		}
		if(!abortRequested && hashSlotDepthBounds == null)
			initHashTable();
	}

	/**
	 * Row 1 starts at index 26. Index 110 gives row 1 + 84/12 = 8, and index 38 gives row 2.
	 */
	private static final int rowOf(int index)
	{
		return 1 + (index - 26) / 12;
	}

	/**
	 * Column within the 12-wide row counted from index 26. Index 110 gives column 1 + 84%12 = 1.
	 */
	private static final int colOf(int index)
	{
		return 1 + (index - 26) % 12;
	}

	/**
	 * Redraws one square (0..63). prevCell > 0 takes the piece from square prevCell - 1, and
	 * prevCell -1 draws the square empty. Mode 1 adds the cursor and mode 2 the last-move marker.
	 */
	private static final void drawCell(int cell, int prevCell, int mode)
	{
		if(cell < 0)
			return;
		int rank = cell >> 3;
		int file = cell % 8;
		// squares 0..63 map into the 12-wide board array
		int index = 120 - (1 + rank) * 12 + 2 + file;
		int source = 0;
		if(prevCell > 0)
		{
			prevCell--;
			source = 120 - ((prevCell >> 3) + 1) * 12 + 2 + prevCell % 8;
		} else
		if(prevCell == -1)
			source = -1;
		if(shownBoard[index] == 0)
			return;
		int col = colOf(index) - 1;
		int row = 7 - (rowOf(index) - 1);
		byte piece;
		if(source > 0)
			piece = shownBoard[source];
		else
		if(source == -1)
			piece = 13;
		else
			piece = shownBoard[index];
		int x = boardFlipped ? 8 + (7 - col) * 20 : 8 + col * 20;
		int y = boardFlipped ? 8 + (7 - row) * 20 : 8 + row * 20;
		int px = boardFlipped ? 8 + (7 - file) * 20 : 8 + file * 20;
		int py = boardFlipped ? 8 + (7 - rank) * 20 : 8 + rank * 20;
		sprites[18 + styleSet].drawFrame(screenGraphics, (col + row) % 2 == 0 ? 1 : 0, x, y, 0);
		// In mode 1 or at low displayAlphaLevels, highlights go under the piece; otherwise they are drawn
		// over it in the block after drawPiece.
		if(!puzzleMode && !viewingLibraryGame && (mode == 1 || displayAlphaLevels <= 2))
		{
			if(highlightMode == 1 && piece != 13 && isThreatened(index))
				sprites[5].drawFrame(screenGraphics, displayAlphaLevels <= 2 ? 6 : 0, x, y, 0);
			if(highlightMode == 2 && selectedSquare >= 0 && hasMove(indexToSquare(selectedSquare), index))
				sprites[5].drawFrame(screenGraphics, displayAlphaLevels <= 2 ? 7 : 1, x, y, 0);
		}
		drawPiece(piece, x, y);
		if(!puzzleMode && !viewingLibraryGame && mode != 1 && displayAlphaLevels > 2)
		{
			if(highlightMode == 1 && piece != 13 && isThreatened(index))
				sprites[5].drawFrame(screenGraphics, displayAlphaLevels <= 2 ? 6 : 0, x, y, 0);
			if(highlightMode == 2 && selectedSquare >= 0 && hasMove(indexToSquare(selectedSquare), index))
				sprites[5].drawFrame(screenGraphics, displayAlphaLevels > 2 ? 1 : 7, x, y, 0);
		}
		// cursorAnimFrame runs 1 to 6, advancing at most once per frame tick, then returns to 0 and
		// stays there until it is set again.
		if(cursorAnimFrame != 0 && frameCount - cursorAnimTick > 0L)
		{
			cursorAnimTick = frameCount;
			cursorAnimFrame++;
			if(cursorAnimFrame > 6)
				cursorAnimFrame = 0;
		}
		if(idleTimedOut() && selectedSquare == -1)
			return;
		if(mode == 1)
		{
			// Palette 0 is used while a piece is picked up (selectedSquare != -1); otherwise the
			// palette follows the side to move.
			sprites[6].setPaletteIndex(selectedSquare != -1 ? 0 : colorToMove != 0 ? 2 : 1);
			sprites[6].drawFrame(screenGraphics, cursorAnimFrame, px, py, 0);
		} else
		if(mode == 2 && playMode == 1)
			sprites[5].drawFrame(screenGraphics, colorToMove == 0 ? 3 : 4, px, py, 0);
	}

	/**
	 * Piece codes come in pairs (1/2, 3/4, ... 11/12) that share a frame. Odd codes use palette 1
	 * and even codes palette 0, so code 5 draws frame 5 in palette 1. Code 13 and unknown codes
	 * draw nothing.
	 */
	private static final void drawPiece(int piece, int x, int y)
	{
		if(piece == 13)
			return;
		// odd and even piece codes are drawn with different palettes
		sprites[7 + styleSet].setPaletteIndex((piece & 1) != 1 ? 0 : 1);
		int frame;
		switch(piece)
		{
		case 1:
		case 2:
			frame = 0;
			break;

		case 3:
		case 4:
			frame = 2;
			break;

		case 5:
		case 6:
			frame = 5;
			break;

		case 7:
		case 8:
			frame = 1;
			break;

		case 9:
		case 10:
			frame = 4;
			break;

		case 11:
		case 12:
			frame = 3;
			break;

		default:
			return;
		}
		sprites[7 + styleSet].drawFrame(screenGraphics, frame, x, y, 0);
	}

	/**
	 * Repaints the whole board: coordinates, the checkered squares, then pieces and highlights. It
	 * ends by forcing a full status-bar redraw.
	 */
	private static final void drawBoard()
	{
		screenGraphics.setColor(-13421773);
		screenGraphics.fillRect(0, 0, 176, 176);
		screenGraphics.setColor(-8947849);
		screenGraphics.drawRect(7, 7, 161, 161);
		smallTextFont.setPaletteIndex(3);
		// Flipped, ranks read '1'..'8' from top to bottom and files 'H'..'A' from left to right;
		// unflipped they read '8'..'1' and 'A'..'H'.
		if(boardFlipped)
		{
			for(int i = 0; i < 8; i++)
			{
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(49 + i)), 6, 18 + i * 20, 10);
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(49 + i)), 170, 18 + i * 20, 6);
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(72 - i)), 18 + i * 20, 7, 33);
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(72 - i)), 18 + i * 20, 169, 17);
			}

		} else
		{
			for(int j = 0; j < 8; j++)
			{
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(56 - j)), 6, 18 + j * 20, 10);
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(56 - j)), 170, 18 + j * 20, 6);
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(65 + j)), 18 + j * 20, 7, 33);
				smallTextFont.drawText(screenGraphics, String.valueOf((char)(65 + j)), 18 + j * 20, 169, 17);
			}

		}
		int c = 0;
		for(int x = 8; c < 8; x += 20)
		{
			int r = 0;
			for(int y = 8; r < 8; y += 20)
			{
				sprites[18 + styleSet].drawFrame(screenGraphics, (c + r) % 2 == 0 ? 1 : 0, x, y, 0);
				r++;
			}

			c++;
		}

		for(int rank = 1; rank <= 8; rank++)
		{
			for(int slot = 0; slot <= 11; slot++)
			{
				// The slot loop also visits the 4 border slots of each row; those hold 0 and are
				// skipped.
				int index = 120 - rank * 12 + slot;
				byte piece = shownBoard[index];
				if(piece == 0)
					continue;
				int col = colOf(index) - 1;
				int row = 7 - (rowOf(index) - 1);
				if(boardFlipped)
				{
					col = 7 - col;
					row = 7 - row;
				}
				if(!puzzleMode && !viewingLibraryGame && displayAlphaLevels <= 2)
				{
					if(piece != 13 && highlightMode == 1 && isThreatened(index))
						sprites[5].drawFrame(screenGraphics, 6, 8 + col * 20, 8 + row * 20, 0);
					if(highlightMode == 2 && selectedSquare >= 0 && hasMove(indexToSquare(selectedSquare), index))
						sprites[5].drawFrame(screenGraphics, 7, 8 + col * 20, 8 + row * 20, 0);
				}
				if(piece != 13)
					drawPiece(piece, 8 + col * 20, 8 + row * 20);
				if(!puzzleMode && !viewingLibraryGame && displayAlphaLevels > 2)
				{
					if(piece != 13 && highlightMode == 1 && isThreatened(index))
						sprites[5].drawFrame(screenGraphics, 0, 8 + col * 20, 8 + row * 20, 0);
					if(highlightMode == 2 && selectedSquare >= 0 && hasMove(indexToSquare(selectedSquare), index))
						sprites[5].drawFrame(screenGraphics, 1, 8 + col * 20, 8 + row * 20, 0);
				}
			}

		}

		if(!tickerActive)
			drawStatusBar();
		// -1 sets every dirty bit so updateHud redraws the whole bar after this full repaint.
		hudDirty = -1;
		drawClocks();
		if(!puzzleMode)
			drawBoardDecorations();
		// Marks the last played move, decoded from the history, if hints are on.
		if(historyIndex > 0 && !puzzleMode && markLastMove)
			outlineMove(decodeMove(historyMoves[historyIndex - 1]), colorToMove != 0 ? 3 : 4);
	}

	/**
	 * Draws the two-column info panel under the board: palette 1 on the left with whiteMoveText,
	 * palette 2 on the right with blackMoveText.
	 */
	private static final void drawStatusBar()
	{
		screenGraphics.setColor(-16777216);
		screenGraphics.fillRect(1, 176, 174, 44);
		screenGraphics.setColor(-13421773);
		screenGraphics.drawLine(0, 189, 175, 189);
		screenGraphics.drawLine(0, 176, 0, 219);
		screenGraphics.drawLine(175, 176, 175, 219);
		screenGraphics.drawLine(87, 176, 87, 188);
		screenGraphics.drawLine(88, 176, 88, 188);
		smallTextFont.setPaletteIndex(1);
		smallTextFont.drawText(screenGraphics, lookupString(1, 91), 5, 176, 0);
		smallTextFont.drawText(screenGraphics, lookupString(1, 93), 5, 182, 0);
		smallTextFont.drawText(screenGraphics, whiteMoveText, 45, 182, 0);
		smallTextFont.setPaletteIndex(2);
		smallTextFont.drawText(screenGraphics, lookupString(1, 92), 102, 176, 0);
		smallTextFont.drawText(screenGraphics, lookupString(1, 93), 102, 182, 0);
		smallTextFont.drawText(screenGraphics, blackMoveText, 142, 182, 0);
	}

	/**
	 * Shows one timed flag bit. The previous pending bit is cleared, both old and new bits are
	 * marked dirty, and updateHud clears the new bit after 10 calls.
	 */
	private static final void flashHudButton(int bit)
	{
		hudHighlight &= ~hudFlashBit;
		hudDirty |= hudFlashBit;
		hudFlashTimer = 10;
		hudFlashBit = bit;
		hudHighlight |= hudFlashBit;
		hudDirty |= hudFlashBit;
	}

	/**
	 * Starts a ticker message, or appends to the one already scrolling with a separator. The width
	 * of the whole text is kept in tickerWidth.
	 */
	private static final void showMessage(String s)
	{
		if(tickerActive)
			tickerText = (new StringBuffer()).append(tickerText).append("    ...    ").append(s).toString();
		else
		{
			tickerActive = true;
			tickerText = s;
			tickerFrame = frameCount;
			tickerOffset = 0;
		}
		boldFont.measureText(tickerText);
		tickerWidth = BitmapFont.textWidth;
	}

	/**
	 * Scrolls the ticker 4 pixels per frame tick from the right edge (x = 176 - tickerOffset). It
	 * stops once the text is empty or has scrolled past the width.
	 */
	private static final void updateMessage()
	{
		if(tickerText.length() == 0 || tickerOffset > 180 + tickerWidth)
		{
			tickerActive = false;
			tickerText = "";
			drawStatusBar();
			hudDirty = -1;
			return;
		}
		screenGraphics.setColor(-13421773);
		screenGraphics.fillRect(0, 176, 176, 44);
		boldFont.setPaletteIndex(1);
		int x = 176 - tickerOffset;
		// Dropping the first character and adding its width back to x and tickerOffset keeps the
		// drawn text aligned. It also stops x from growing ever more negative.
		if(x < 0)
		{
			// drop the character that has scrolled off the left edge
			int frame = boldFont.charToFrame(tickerText.charAt(0));
			int width = (boldFont.frameRects[frame * 4] & 0xff) - boldFont.frameRects[frame * 4 + 2] + boldFont.frameRects[2];
			tickerText = tickerText.substring(1, tickerText.length());
			x += width;
			tickerOffset -= width;
		}
		boldFont.drawText(screenGraphics, tickerText, x, 192, 20);
		if(frameCount - tickerFrame > 0L)
		{
			tickerFrame = frameCount;
			tickerOffset += 4;
		}
	}

	/**
	 * While a ticker message runs it owns the bar and nothing else is updated. Otherwise the
	 * button bits are brought in line with the game flags and only dirty parts are painted.
	 */
	private static final void updateHud()
	{
		if(tickerActive)
		{
			updateMessage();
			if(tickerActive)
				return;
		}
		if(hudFlashTimer > 0)
		{
			hudFlashTimer--;
			if(hudFlashTimer == 0)
			{
				hudHighlight &= ~hudFlashBit;
				hudDirty |= hudFlashBit;
				hudFlashBit = 0;
			}
		}
		// The 0x400 blink area is repainted on every call while menuBlinkTimer runs in state 7.
		if(menuBlinkTimer > 0 && displayState == STATE_BOARD)
		{
			menuBlinkTimer--;
			hudDirty |= 0x400;
		}
		if(viewingLibraryGame)
		{
			if(autoPlay)
			{
				// The XOR marks dirty the 0x1e bits not yet set, along with any other bits already
				// set in hudDisabled, and then the 0x1e bits are set.
				hudDirty |= hudDisabled ^ 0x1e;
				hudDisabled |= 0x1e;
				if((hudHighlight & 0x2000) == 0)
				{
					hudHighlight |= 0x2000;
					hudDirty |= 0x2000;
				}
			} else
			{
				hudDirty |= hudDisabled & 0x1e;
				hudDisabled &= ~0x1e;
				if((hudHighlight & 0x2000) != 0)
				{
					hudHighlight &= ~0x2000;
					hudDirty |= 0x2000;
				}
			}
		} else
		if(!puzzleMode)
		{
			// Bit 0x20 is set while a move is shown, the game is over, or it is the engine's turn.
			if(engineMovePending || gameEnded || colorToMove != humanColor)
			{
				hudDirty |= hudDisabled ^ 0x20;
				hudDisabled |= 0x20;
			} else
			{
				hudDirty |= hudDisabled & 0x20;
				hudDisabled &= ~0x20;
			}
			if(engineMovePending || gameEnded || hintActive || colorToMove == humanColor || historyLength != historyIndex)
			{
				hudDirty |= hudDisabled ^ 0x40;
				hudDisabled |= 0x40;
			} else
			{
				hudDirty |= hudDisabled & 0x40;
				hudDisabled &= ~0x40;
			}
			// Bits 0x100 and 0x80 track highlightMode 1 and 2. Each is marked dirty only when it
			// actually changes.
			if(highlightMode == 1)
			{
				if((hudHighlight & 0x100) == 0)
				{
					hudHighlight |= 0x100;
					hudDirty |= 0x100;
				}
			} else
			if((hudHighlight & 0x100) != 0)
			{
				hudHighlight &= ~0x100;
				hudDirty |= 0x100;
			}
			if(highlightMode == 2)
			{
				if((hudHighlight & 0x80) == 0)
				{
					hudHighlight |= 0x80;
					hudDirty |= 0x80;
				}
			} else
			if((hudHighlight & 0x80) != 0)
			{
				hudHighlight &= ~0x80;
				hudDirty |= 0x80;
			}
		}
		// bit 0 requests a full redraw of the bar
		if((hudDirty & 1) != 0)
			hudDirty = -1;
		// Nothing changed, so nothing is painted.
		if(hudDirty == 0)
			return;
		if((hudDirty & 1) != 0)
		{
			screenGraphics.setColor(-16777216);
			screenGraphics.fillRect(1, 206, 174, 14);
			if(puzzleMode)
			{
				mediumFont.setPaletteIndex(12);
				// Appends the score as five digits with leading zeros, so 1234 shows as "01234".
				// Values over 99999 keep only the last five digits.
				mediumFont.drawText(screenGraphics, (new StringBuffer()).append(lookupString(1, 69)).append(highScore / 10000 % 10).append(highScore / 1000 % 10).append(highScore / 100 % 10).append(highScore / 10 % 10).append(highScore % 10).toString(), 88, 193, 1);
			}
		}
		if(viewingLibraryGame)
		{
			if((hudDirty & 4) != 0)
				drawHudButton(14, 0, 4, "7", 28, 193);
			if((hudDirty & 2) != 0)
				drawHudButton(46, 1, 2, "1", 60, 193);
			if((hudDirty & 0x2000) != 0)
			{
				screenGraphics.setColor(-16777216);
				screenGraphics.fillRect(78, 191, 21, 11);
				drawHudButton(78, 2, 8192, "0", 92, 193);
			}
			if((hudDirty & 8) != 0)
				drawHudButton(110, 3, 8, "3", 112, 193);
			if((hudDirty & 0x10) != 0)
				drawHudButton(142, 4, 16, "9", 144, 193);
		} else
		if(puzzleMode)
		{
			if((hudDirty & 0x1000) != 0)
				drawHudButton(13, 8, 4096, "7", 27, 193);
			if((hudDirty & 0x800) != 0)
				drawHudButton(142, 7, 2048, "9", 144, 193);
		} else
		{
			if((hudDirty & 2) != 0)
				drawHudButton(12, 1, 2, "1", 26, 193);
			if((hudDirty & 0x20) != 0)
				drawHudButton(38, 6, 32, "7", 52, 193);
			// 0x180 covers both highlight bits; either change repaints the one icon, whose frame
			// is 19, 21 or 20 for modes 1, 2 and 0.
			if((hudDirty & 0x180) != 0)
			{
				if(highlightMode == 1)
					sprites[2].drawFrame(screenGraphics, 19, 73, 191, 0);
				else
				if(highlightMode == 2)
					sprites[2].drawFrame(screenGraphics, 21, 73, 191, 0);
				else
					sprites[2].drawFrame(screenGraphics, 20, 73, 191, 0);
				smallTextFont.setPaletteIndex(4);
				smallTextFont.drawText(screenGraphics, "0", 85, 193, 0);
			}
			if((hudDirty & 0x40) != 0)
				drawHudButton(116, 5, 64, "9", 118, 193);
			if((hudDirty & 8) != 0)
				drawHudButton(142, 3, 8, "3", 144, 193);
		}
		if((hudDirty & 0x400) != 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(11, 212, 20, 8);
			if(viewingLibraryGame)
				drawHudButton(142, 4, 16, "9", 144, 193);
			else
			if(puzzleMode)
				drawHudButton(142, 7, 2048, "9", 144, 193);
			else
				drawHudButton(142, 3, 8, "3", 144, 193);
			// The label is drawn on two calls and hidden on the next two, as menuBlinkTimer counts
			// down.
			if(menuBlinkTimer % 4 >= 2)
			{
				smallTextFont.setPaletteIndex(6);
				smallTextFont.drawText(screenGraphics, lookupString(1, 88), 11, 220, 36);
			}
			screenGraphics.setColor(-22016);
			screenGraphics.drawLine(7, 216, 3, 216);
			screenGraphics.drawLine(6, 217, 4, 217);
			screenGraphics.drawLine(5, 218, 5, 218);
		}
		// Every dirty part has now been painted, so the mask starts empty for the next call.
		hudDirty = 0;
	}


	/*
	 * Runs a board game with move history, puzzles and an options menu on a MIDP GameCanvas, keeping
	 * nearly all game, menu and timing state in static fields that every method reads and writes. Key
	 * events arrive through keyPressed, which either stores the key for later or passes it to
	 * handleKeyCode. From there a key goes to a selection list, to the options menu through
	 * handleMenuKey and applyMenuAction, or to handleKey. Every played move passes through
	 * commitMove, which applies it, records its text, history and captures, and then either scores a
	 * puzzle attempt or hands the turn to the other side.
	 */

	// Draws a bottom-bar button icon followed by its key label; a button that is not lit uses the
	// frame 9 further on.
	private static void drawHudButton(int iconX, int frame, int bit, String text, int textX, int textY) {
		// The text palette is reset on every call, because an earlier call may have left it at 5.
		smallTextFont.setPaletteIndex(4);
		// A bit set in hudHighlight keeps the given frame with the default palettes; otherwise the
		// frame 9 further on is drawn, recoloured when the same bit is set in hudDisabled.
		if ((hudHighlight & bit) == 0) {
			frame += 9;
			if ((hudDisabled & bit) != 0) {
				sprites[2].setPaletteIndex(1);
				smallTextFont.setPaletteIndex(5);
			}
		}
		sprites[2].drawFrame(screenGraphics, frame, iconX, 191, 0);
		// Only the symbol font is put back to palette 0, so later symbol drawing is not tinted.
		sprites[2].setPaletteIndex(0);
		smallTextFont.drawText(screenGraphics, text, textX, textY, 0);
	}

	// Drops the oldest 20 plies from the move history buffers.
	private void trimHistory() {
		updateClocks(20);
		// The time marks are taken before the arrays shift, so they reflect the clocks at the
		// moment of trimming.
		blackTimeBase = blackTime;
		whiteTimeBase = whiteTime;
		// The source range is 20 to 1019, so every history array needs at least 1020 entries; for
		// example historyLength 1000 becomes 980 after the shift.
		System.arraycopy(historyMoves, 20, historyMoves, 0, 1000);
		System.arraycopy(moveTimes, 20, moveTimes, 0, 1000);
		System.arraycopy(hashHistory, 20, hashHistory, 0, 1000);
		System.arraycopy(halfMoveHistory, 20, halfMoveHistory, 0, 1000);
		// historyStart adds up how many plies have been dropped in total.
		historyStart += 20;
		historyLength -= 20;
		historyIndex -= 20;
		gamePly -= 20;
	}

	/**
	 * A wrong puzzle answer stays on the board until screen 28 takes it back, which restores the
	 * position and the history; this puts back the capture tally that the wrong move raised, so a
	 * retry starts from the puzzle as it was set.
	 */
	private static void uncountCapture() {
		if (playerMove.captured != 13 && playerMove.captured != 0) {
			capturedCounts[playerMove.captured - 1]--;
		}
	}

	private void commitMove() {
		// stopSearch must finish before applyMove changes the position that a frame may still be
		// drawing.
		stopSearch();
		applyMove(playerMove);
		generateMoves(!puzzleMode && !viewingLibraryGame);
		if (playerMove.captured != 13 && playerMove.captured != 0) {
			capturedCounts[playerMove.captured - 1]++;
			playTrack(4);
		} else {
			playTrack(2);
		}
		moveText = new StringBuffer().append("").append(moveInput).toString();
		if (!puzzleMode) {
			moveText = new StringBuffer().append("").append(formatMoveText(moveText, playerMove)).toString();
		}
		lastPlayedMove = playerMove;
		if (colorToMove == 0) {
			whiteMoveText = moveText;
		} else {
			blackMoveText = moveText;
		}
		// Written at the index before the increment, while halfMoveHistory below is written at the
		// index after it, so halfMoveHistory[n] holds fiftyMoveCount after ply n-1.
		historyMoves[historyIndex] = packMove(playerMove);
		// If the move is played from an earlier ply, the clock restarts from the time stored for
		// the previous ply, and setting historyLength to historyIndex below discards the later plies.
		if (historyIndex != historyLength) {
			if (historyIndex > 0) {
				clockElapsed = moveTimes[historyIndex - 1];
			} else if (!puzzleMode) {
				clockElapsed = 0L;
			}
			clockBase = clockElapsed;
		}
		tickClock();
		historyIndex++;
		halfMoveHistory[historyIndex] = (byte) fiftyMoveCount;
		historyLength = historyIndex;
		moveInput = "";
		if (puzzleMode) {
			// Puzzle mode: compare the played move with the expected solution
			if (moveText.compareTo(solutionText) == 0) {
				playTrack(9);
				// Example: whiteTime 25000 with one hint gives 1000 - 250 - 300 = 450; any result
				// below 100 is raised to 100.
				puzzleScore = 1000 - (int) (whiteTime / 100L) - puzzleRetries * 300;
				if (puzzleScore < 100) {
					puzzleScore = 100;
				}
				totalScore += puzzleScore;
				redrawFlags = -1;
				displayState = 26;
			} else {
				playTrack(10);
				uncountCapture();
				dialogFocus = 0;
				redrawFlags = -1;
				displayState = 28;
			}
			// A puzzle attempt returns here, so it never trims history, switches sides or checks
			// for game over.
			return;
		}
		// Trimming at 1000 plies keeps the next write inside the arrays that trimHistory shifts.
		if (historyLength >= 1000) {
			trimHistory();
		}
		if (playMode == 1) {
			switchSides();
		}
		// When endReason is nonzero the reply and the game-over check are skipped; only the side
		// and the activity time are updated.
		if (endReason != 0) {
			showGameResult();
			clearSelection();
			colorToMove = (byte) ((colorToMove + 1) % 2);
			markActive();
			return;
		}
		followBook(lastPlayedMove);
		clearSelection();
		colorToMove = (byte) ((colorToMove + 1) % 2);
		markActive();
		if (inCheck()) {
			playTrack(5);
			showTimedMessage(44, 112, 1000, 6);
		} else {
			displayState = 6;
		}
		countBookFromSquares();
	}

	private void selectPrevious() {
		if (listSelection > 0) {
			listSelection--;
		} else if (browsingLibrary) {
			listSelection = listSize - 1;
		}
	}

	private void selectNext() {
		if (listSelection < listSize - 1) {
			listSelection++;
		} else if (browsingLibrary) {
			listSelection = 0;
		}
	}

	private void menuLeft(int action) {
		// Its screen choices are the exact reverse of menuRight's: here 0 opens 5, 5 opens 4, 4
		// opens 3, 3 opens 2 and 2 opens 0. Page 1 always goes to activateMenuItem.
		switch (menuSection) {
			case 0:
				openMenuPage(5);
				break;
			case 1:
				activateMenuItem(action);
				break;
			case 2:
				openMenuPage(0);
				break;
			case 3:
				if (menuItem == 0) {
					syncSettings(true);
					openMenuPage(2);
					break;
				}
				activateMenuItem(action);
				break;
			case 4:
				if (menuItem != 2 && menuItem != 3 && menuItem != 4) {
					openMenuPage(3);
					break;
				}
				activateMenuItem(action);
				break;
			case 5:
				openMenuPage(4);
				break;
			default:
				break;
		}
	}

	private void menuRight(int action) {
		// Reverse of menuLeft: 0 opens 2, 2 opens 3, 3 opens 4, 4 opens 5 and 5 opens 0. Page
		// 3 at column 0 and page 4 outside columns 2 to 4 change screen; other cases go to activateMenuItem.
		switch (menuSection) {
			case 0:
				openMenuPage(2);
				break;
			case 1:
				activateMenuItem(action);
				break;
			case 2:
				openMenuPage(3);
				break;
			case 3:
				if (menuItem == 0) {
					syncSettings(true);
					openMenuPage(4);
					break;
				}
				activateMenuItem(action);
				break;
			case 4:
				if (menuItem != 2 && menuItem != 3 && menuItem != 4) {
					openMenuPage(5);
					break;
				}
				activateMenuItem(action);
				break;
			case 5:
				openMenuPage(0);
				break;
			default:
				break;
		}
	}

	// Moves to the previous option in the current row, skipping disabled ones.
	private void prevMenuItem() {
		applyPending();
		// At least one option in the row must be enabled, or this loop never ends.
		do {
			menuItem--;
			if (menuItem < 0) {
				menuItem = (byte) (menuGroups[menuSection].length - 1);
			}
		} while (menuDisabled[menuSection][menuItem]);
		// Landing on column 0 always clears panelDirty, the same as in nextMenuItem.
		if (menuItem == 0) {
			panelDirty = false;
		}
	}

	// Moves to the next option in the current row, skipping disabled ones.
	private void nextMenuItem() {
		applyPending();
		do {
			menuItem++;
			if (menuItem >= menuGroups[menuSection].length) {
				menuItem = 0;
			}
		} while (menuDisabled[menuSection][menuItem]);
		if (menuItem == 0) {
			panelDirty = false;
		}
	}

	protected final void keyRepeated(int key) {
		// Routes held keys through keyPressed, so each repeat counts as activity and is handled
		// like a fresh press.
		keyPressed(key);
	}

	protected final void keyReleased(int key) {
	}

	private static boolean idleTimedOut() {
		// Short-circuit latch: once 10 seconds have passed since lastInputTime, the clock is not read
		// again until markActive clears wentIdle.
		return wentIdle || (wentIdle = System.currentTimeMillis() - lastInputTime > 10000L);
	}

	private void markActive() {
		lastInputTime = System.currentTimeMillis();
		wentIdle = false;
	}

	protected final void keyPressed(int key) {
		markActive();
		if (searchRunning) {
			handleKeyCode(key);
		} else {
			// While searchRunning is false the key is only stored in pendingKey and flagged through
			// keyPending; it is not handled.
			pendingKey = key;
			keyPending = true;
		}
	}

	// Maps a key code to a game action.
	protected final void handleKeyCode(int k) {
		// handlingKey stays true for the whole dispatch and is cleared on every return path.
		handlingKey = true;
		if (k < 0) {
			k = -k;
		}
		// While a selection list is open, every key except 5 and 6 goes to it, so those two can
		// still confirm.
		if (editingName && k != 6 && k != -6 && k != 5 && k != -5) {
			handleNameKey(k);
			handlingKey = false;
			return;
		}
		if (menuActive) {
			handleMenuKey(k);
			handlingKey = false;
			return;
		}
		// Keys without a mapping leave action at 0, and it is still passed to handleKey.
		int action = 0;
		switch (k) {
			case -7:
			case 7:
				action = 18;
				break;
			case -6:
			case 6:
				if (displayState != STATE_BOARD) {
					action = 5;
					break;
				}
				action = 16;
				break;
			case -5:
			case 5:
				action = 5;
				break;
			case -4:
			case 4:
				if (viewingLibraryGame) {
					action = 8;
					break;
				}
				action = 4;
				break;
			case -3:
			case 3:
				if (viewingLibraryGame) {
					action = 6;
					break;
				}
				action = 3;
				break;
			case -2:
			case 2:
				action = 2;
				break;
			case -1:
			case 1:
				action = 1;
				break;
			// Codes 48 to 57 match the MIDP KEY_NUM0 to KEY_NUM9 constants. In review mode and
			// while puzzleMode is set, several of them map to different actions.
			case 48:
				if (viewingLibraryGame) {
					action = 10;
					break;
				}
				if (!puzzleMode) {
					action = 13;
				}
				break;
			case 49:
				action = 6;
				break;
			case 50:
				action = 1;
				break;
			case 51:
				if (displayState == 35) {
					action = 5;
					break;
				}
				action = 8;
				break;
			case 52:
				if (displayState != 37 && displayState != 38 && displayState != 39) {
					action = 3;
				}
				break;
			case 53:
				action = 5;
				break;
			case 54:
				if (displayState != 37 && displayState != 38 && displayState != 39) {
					action = 4;
				}
				break;
			case 55:
				if (viewingLibraryGame) {
					action = 7;
					break;
				}
				if (puzzleMode) {
					action = 14;
					break;
				}
				action = 11;
				break;
			case 56:
				action = 2;
				break;
			case 57:
				if (viewingLibraryGame) {
					action = 9;
					break;
				}
				if (puzzleMode) {
					action = 15;
					break;
				}
				action = 12;
				break;
			default:
				break;
		}
		handleKey(action);
		handlingKey = false;
	}

	// Maps a key code to an options-menu action; other keys are ignored.
	protected final void handleMenuKey(int k) {
		int action;
		switch (k) {
			case -7:
			case 7:
				action = 17;
				break;
			case -6:
			case 6:
				action = 5;
				break;
			case -5:
			case 5:
				action = 5;
				break;
			case -4:
			case 4:
				action = 4;
				break;
			case -3:
			case 3:
				action = 3;
				break;
			case -2:
			case 2:
				action = 2;
				break;
			case -1:
			case 1:
				action = 1;
				break;
			case 50:
				action = 1;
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
			case 56:
				action = 2;
				break;
			// Unmapped keys return before menuDirty is set, so they do not redraw the menu.
			default:
				return;
		}
		applyMenuAction(action);
		menuDirty = true;
	}

	private void applyMenuAction(int action) {
		switch (action) {
			case 1:
				prevMenuItem();
				return;
			case 2:
				nextMenuItem();
				return;
			case 3:
				menuLeft(action);
				return;
			case 4:
				menuRight(action);
				return;
			case 5:
				if (menuSection == 1) {
					// Start a new game with the chosen options
					playMode = menuGroups[1][1] == '<' ? (byte) 1 : (byte) 0;
					humanColor = menuGroups[1][2] == '>' ? (byte) 0 : (byte) 1;
					skillLevel = menuGroups[1][3] - 64;
					timeColumn = menuTimeColumn;
					puzzleMode = false;
					viewingLibraryGame = false;
					// Buffers are released and rendering is awaited before the saved game is
					// loaded, so drawing never sees a half-built position.
					releaseLibrary();
					stopSearch();
					clearSelection();
					displayState = 6;
					loadDifficulty();
					openMenuPage(1);
					restart(startPosition);
					// A full refresh runs only when applyPending reports nothing applied.
					if (!applyPending()) {
						syncSettings(true);
					}
					menuActive = false;
					boardRedrawPending = true;
					return;
				}
				if (menuSection != 3 && menuItem != 0) {
					activateMenuItem(action);
				} else {
					closeMenu();
				}
				return;
			case 17:
				// Cancelling drops pending changes first; from page 1 it returns to screen 0, and
				// from other pages it leaves the menu.
				clearPending();
				if (menuSection == 1) {
					openMenuPage(0);
				} else {
					closeMenu();
				}
				return;
			default:
				return;
		}
	}

	private static void closeMenu() {
		applyPending();
		menuActive = false;
		// A puzzle past level 10 goes to screen 30 with redrawFlags -1, which sets every flag and
		// forces a full redraw.
		if (puzzleMode && puzzleNumber > 10) {
			redrawFlags = -1;
			displayState = 30;
		} else if (endReason != 0) {
			showGameResult();
		} else {
			displayState = 6;
		}
	}


	/*
	 * Key handling and drawing for a chess game on a game canvas, with all game state held in static
	 * fields so the key handler and the draw methods read and write the same values. handleKey
	 * dispatches on the current screen id. On the board screen, up to two select presses build a move
	 * string such as "e2e4" from the cursor square. That string is matched against moves through
	 * findMove and isValidNotation, and on a match the move is passed to commitMove or to a promotion picker.
	 * handleNameKey builds a name by multi-tap from number keys. drawBoardDecorations and its helpers turn the
	 * 12-wide board indices and the 0..63 cursor squares into 20-pixel cells offset 8 pixels from the
	 * origin.
	 */

	/**
	 * Applies one key code to the current screen, usually by changing screen, cursor and flag
	 * fields and calling the game and menu helpers. Codes 1 to 4 act as up, down, left and right,
	 * and 5 as select. On most list screens 18 goes back. Key codes 6 to 16 are game commands that
	 * only the board screen 7 handles. Screens with no case here ignore keys.
	 */
	private void handleKey(int action) {
		int pressedKey = 0;
		switch (displayState) {
			case 5: {
				// Any key on screen 5 sets frameCount to -1, under the lock of the title loop's step.
				synchronized (this) {
					frameCount = -1L;
				}
				break;
			}
			case STATE_BOARD: {
				// Board screen: arrows move the cursor within the 8 by 8 board and stop at the
				// edges.
				switch (action) {
					// joystick left
					case 3: {
						// With a flipped board, left and right swap, so left raises the file and
						// stops at file 7.
						if (boardFlipped) {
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
						if (boardFlipped) {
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
						if (boardFlipped) {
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
						if (boardFlipped) {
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
						// when colorToMove differs from humanColor.
						if (viewingLibraryGame || gameEnded) break;
						if (searchRunning) break;
						if (colorToMove != humanColor) break;
						if (selectedSquare == -1) {
							// Turns the cursor square into a board index. For square 52 (row 6,
							// file 4) that gives 120 - 7*12 + 2 + 4 = 42, which is row 3, column 6
							// of the 12-wide board.
							byte pieceValue = shownBoard[120 - ((hoverSquare >> 3) + 1) * 12 + 2 + hoverSquare % 8];
							// Cell values 0 and 13 never count as a piece that can be picked.
							if (pieceValue == 0 || pieceValue == 13) break;
							// Only a piece whose low bit differs from humanColor can be picked.
							if ((pieceValue & 1) == humanColor) break;
							selectedSquare = hoverSquare;
							// Keeps the board index of the picked square; countBookToSquares reads it
							// next, so the index has to be set first.
							selectedBoardSquare = 120 - ((hoverSquare >> 3) + 1) * 12 + 2 + hoverSquare % 8;
							countBookToSquares();
							moveInput = "";
							// Writes the file letter, 'a' plus the file. The next line writes the
							// rank digit, '8' minus the row, so square 52 gives "e2".
							moveInput = new StringBuffer().append(moveInput).append((char)(97 + hoverSquare % 8)).toString();
							moveInput = new StringBuffer().append(moveInput).append((char)(56 - hoverSquare / 8)).toString();
							playTrack(1);
							displayState = 6;
							break;
						}
						// The second press appends the target square, making a four-character
						// string such as "e2e4".
						moveInput = new StringBuffer().append(moveInput).append((char)(97 + hoverSquare % 8)).toString();
						moveInput = new StringBuffer().append(moveInput).append((char)(56 - hoverSquare / 8)).toString();
						// Selecting the picked square again cancels the pick through
						// clearSelection.
						if (hoverSquare == selectedSquare) {
							clearSelection();
							displayState = 6;
							break;
						}
						if (puzzleMode) {
							whiteToMove = 1;
						}
						// A move whose from field is 0 means findMove found no match.
						if (findMove(moveInput).from != 0) {
							playerMove = findMove(moveInput);
							// promotion moves — show promotion piece menu
							if (playerMove.promotion == 4 ||
								playerMove.promotion == 8 || playerMove.promotion == 10 ||
								playerMove.promotion == 12 ||
								playerMove.promotion == 3 || playerMove.promotion == 7 || playerMove.promotion == 9 || playerMove.promotion == 11) {
								// These move types open the promotion picker on screen 10 with its
								// first entry focused, and redrawFlags -1 requests a full redraw.
								// The move is only completed there, once a piece letter is
								// appended.
								promotionChoice = 0;
								Game.redrawFlags = -1;
								displayState = 10;
								return;
							}
							commitMove();
							break;
						}
						// When findMove finds no match but isValidNotation accepts the string, the move
						// still goes ahead unless isSameMove says it matches emptyMove.
						if (isValidNotation(moveInput)) {
							playerMove = findMove(moveInput);
							if (!isSameMove(playerMove, emptyMove)) {
								commitMove();
								break;
							}
							// When it matches emptyMove, the cursor goes back to the picked square,
							// the pick is cleared and effect 3 plays before showTimedMessage is called.
							hoverSquare = selectedSquare;
							clearSelection();
							playTrack(3);
							showTimedMessage(43, 48, 1000, 6);
							break;
						}
						clearSelection();
						displayState = 6;
						break;
					}
					case 6: {
						// Since && binds tighter than ||, the guard blocks while puzzleMode, or while a
						// menu shows and painting is set, or while autoPlay is set.
						if (puzzleMode || searchRunning && painting) break;
						if (autoPlay) break;
						// Each board command marks its own bit: 2, 4, 8 and 16 here, then 32, 64,
						// 2048 and 4096 below.
						flashHudButton(2);
						stopSearch();
						boardRedrawPending = true;
						undoMove();
						break;
					}
					case 7: {
						if (puzzleMode || searchRunning && painting) break;
						if (autoPlay) break;
						flashHudButton(4);
						stopSearch();
						boardRedrawPending = true;
						undoAll();
						break;
					}
					case 8: {
						if (puzzleMode || searchRunning && painting) break;
						if (autoPlay) break;
						flashHudButton(8);
						stopSearch();
						boardRedrawPending = true;
						redoMove();
						break;
					}
					case 9: {
						if (puzzleMode || searchRunning && painting) break;
						if (autoPlay) break;
						flashHudButton(16);
						stopSearch();
						boardRedrawPending = true;
						redoAll();
						break;
					}
					case 10: {
						if (!viewingLibraryGame) break;
						// Only acts while paused, and records the toggle time in autoPlayTime.
						autoPlay = !autoPlay;
						autoPlayTime = System.currentTimeMillis();
						break;
					}
					case 11: {
						if (viewingLibraryGame || puzzleMode || menuActive || engineMovePending || gameEnded) break;
						if (colorToMove != humanColor) break;
						flashHudButton(32);
						showHint();
						break;
					}
					case 12: {
						if (!viewingLibraryGame && !puzzleMode && !menuActive && !engineMovePending && !gameEnded) {
							if (hintActive) break;
							if (colorToMove == humanColor) break;
							// Only when historyLength equals historyIndex, and only while it is not the
							// player's turn.
							if (historyLength != historyIndex) break;
							flashHudButton(64);
							moveNowRequested = true;
						}
						break;
					}
					// cycles through three modes
					case 13: {
						if (menuActive) break;
						++highlightMode;
						if (highlightMode == 3) {
							highlightMode = 0;
						}
						displayState = 6;
						break;
					}
					case 14: {
						if (menuActive) break;
						// Keys 14 and 15 only act while puzzleMode is set and menuActive is clear.
						if (!puzzleMode) break;
						flashHudButton(4096);
						resetClock();
						timerStart = 0L;
						displayState = 25;
						break;
					}
					case 15: {
						if (menuActive) break;
						if (!puzzleMode) break;
						flashHudButton(2048);
						blinkStepTime = frameStartTime;
						blinkStep = 0;
						whiteToMove = 1;
						// Finds the move named by solutionText, then switches to screen 29 with the
						// step counter reset and the start time taken from frameStartTime.
						playerMove = findMove(solutionText);
						displayState = 29;
						break;
					}
					case 16: {
						if (hintActive) break;
						openMenuPage(0);
						menuActive = true;
						break;
					}
				}
				break;
			}
			case 40: {
				if (action != 5) break;
				displayState = 6;
				break;
			}
			case 38:
			case 39:
			case 37: {
				boolean leave = false;
				// Codes 5, 4 and 8 page forward and 18, 3 and 6 page back. For example, with
				// helpPageCount 3 a forward press on page 2 leaves the screen.
				if (action == 5 || action == 4 || action == 8) {
					if (helpPage < helpPageCount - 1) {
						++helpPage;
					} else {
						leave = true;
					}
				} else if (action == 18 || action == 3 || action == 6) {
					if (helpPage > 0) {
						--helpPage;
					} else {
						leave = true;
					}
				}
				// Leaving a paged screen returns to the board with openMenuPage(5), and copies
				// helpMenuItem into menuItem.
				if (!leave) break;
				displayState = STATE_BOARD;
				openMenuPage(5);
				menuItem = helpMenuItem;
				menuActive = true;
				break;
			}
			case 35:
			case 33: {
				if (action == 5 || action == 4 || action == 8) {
					// Steps forward through pageCount entries. Reaching the count switches to
					// screen 6, but applyPending still runs for that final step.
					++pageIndex;
					if (pageIndex == pageCount) {
						displayState = 6;
					}
					// menuActive is cleared after each forward step.
					applyPending();
					menuActive = false;
					break;
				}
				if (action == 18 || action == 3 || action == 6) {
					--pageIndex;
					// Stepping back below 0 leaves pageIndex at -1: screen 33 returns to 32,
					// which resets it to 0 on its next forward press, while screen 35 opens the
					// menu and goes to screen 6.
					if (pageIndex < 0) {
						if (displayState == 33) {
							displayState = 32;
							break;
						}
						undoMove();
						displayState = 6;
					}
					break;
				}
				break;
			}
			case 32: {
				if (action == 5 || action == 4 || action == 8) {
					displayState = 33;
					pageIndex = 0;
					break;
				}
				if (action == 18 || action == 3 || action == 6) {
					displayState = 13;
					pressedKey = 5;
					browsingLibrary = true;
					break;
				}
				break;
			}
			case 31: 
			case 30: {
				if (action != 5) break;
				if (displayState == 31) {
					// Screen 31 first copies totalScore into score and saves it, then both screens
					// return to the board.
					highScore = totalScore;
					syncSettings(true);
				}
				clearSelection();
				openMenuPage(0);
				menuActive = true;
				displayState = STATE_BOARD;
				break;
			}
			case 28: {
				if (action == 1 || action == 2) {
					// The prefix increment runs before the modulo, so each up or down press
					// switches between 0 and 1.
					dialogFocus = ++dialogFocus % 2;
					Game.redrawFlags = 2;
					break;
				}
				if (action != 5) break;
				// Takes back the latest entry: historyIndex is lowered first, so that
				// historyMoves[historyIndex] names the move to undo. This needs historyIndex to be at least 1
				// on entry.
				--historyIndex;
				lastMove = decodeMove(historyMoves[historyIndex]);
				unmakeMove(lastMove);
				--historyLength;
				generateMoves(false);
				lastMove = null;
				clearSelection();
				// Choice 0 adds one to penalty and returns to screen 6; any other choice goes to
				// screen 29 with the move in solutionText, the same way board key 15 does.
				if (dialogFocus == 0) {
					++puzzleRetries;
					tickClock();
					displayState = 6;
					break;
				}
				blinkStepTime = frameStartTime;
				blinkStep = 0;
				whiteToMove = 1;
				playerMove = findMove(solutionText);
				displayState = 29;
				break;
			}
			case 26:
			case 27: {
				if (action != 5) break;
				// Below 10, level rises by one each press after the next level starts. At level 10
				// or above, the result screen is shown instead, 31 when totalScore is greater than
				// score and 30 otherwise. So a press at level 9 starts another level, and the next
				// press goes to a result screen.
				if (puzzleNumber < 10) {
					resetClock();
					startPuzzle(-1);
					tickClock();
					++puzzleNumber;
					break;
				}
				++puzzleNumber;
				Game.redrawFlags = -1;
				if (totalScore > highScore) {
					displayState = 31;
					break;
				}
				displayState = 30;
				break;
			}
			case 25: {
				if (action != 5) break;
				displayState = 6;
				break;
			}
			case 24: {
				if (timerStart <= 0L) break;
				// Any key works here, but only once timerStart is set and more than 1000 ms
				// have passed since that time.
				if (System.currentTimeMillis() - timerStart <= 1000L) break;
				timerStart = 0L;
				displayState = 25;
				break;
			}
			case 23: {
				if (action != 5) break;
				drawOffered = false;
				stopSearch();
				displayState = 6;
				break;
			}
			case 21: {
				if (action == 1 || action == 2) {
					dialogFocus = ++dialogFocus % 2;
					Game.redrawFlags = 2;
					break;
				}
				if (action != 5) break;
				if (dialogFocus == 0) {
					// Choice 0 unlocks the item at the focused list position; any other choice
					// clears menuActive and returns to screen 19.
					removeRecord(saveRecordIds[listSlots[listSelection]]);
					showTimedMessage(18, 32, 1000, 22);
					break;
				}
				menuActive = false;
				displayState = 19;
				break;
			}
			case 20: {
				if (action == 5) {
					// Opening the confirm screen focuses choice 1 first.
					dialogFocus = 1;
					Game.redrawFlags = -1;
					displayState = 21;
					break;
				}
				if (action == 18) {
					openMenuPage(0);
					menuActive = true;
					displayState = STATE_BOARD;
					break;
				}
				if (action == 1) {
					selectPrevious();
					break;
				}
				if (action != 2) break;
				selectNext();
				break;
			}
			case 18: {
				if (action == 1 || action == 2) {
					dialogFocus = ++dialogFocus % 2;
					Game.redrawFlags = 2;
					break;
				}
				if (action != 5) break;
				if (dialogFocus == 0) {
					// Choice 0 stores the chosen entry and calls showTimedMessage, with 25 or 6 as its
					// last argument depending on puzzleMode. Choice 1 returns to screen 16.
					if (saveToStore(saveRecordIds[overwriteSlot], StringTable.readCString(saveNames[overwriteSlot]))) {
						showTimedMessage(16, 32, 1000, puzzleMode ? 25 : 6);
					}
					break;
				}
				menuActive = false;
				displayState = 16;
				break;
			}
			case 17: {
				if (action == 5) {
					// In the text field, the first select only sets editingName; a later select
					// submits.
					if (!editingName && dialogFocus == 1) {
						editingName = true;
						break;
					}
					// A typed name is accepted with more than 2 characters when puzzleMode, or with at
					// least 1 otherwise; a list pick (dialogFocus above 1) is always accepted.
					if (saveName.length() > (puzzleMode ? 2 : 0) && dialogFocus == 1 || dialogFocus > 1) {
						if (dialogFocus == 1) {
							editingName = false;
							overwriteSlot = -1;
							for (int counter = 0; counter < listSize; ++counter) {
								// Compares the names ignoring case and records the slot of the
								// first match.
								if (StringTable.readCString(saveNames[listSlots[counter]]).toLowerCase().compareTo(saveName.toLowerCase()) != 0) continue;
								overwriteSlot = listSlots[counter];
								break;
							}
						} else {
							overwriteSlot = listSlots[listSelection];
						}
						// With no match the name is stored as a new entry; with a match, screen 18
						// asks for confirmation with choice 1 focused.
						if (overwriteSlot == -1) {
							if (saveToStore(-1, saveName)) {
								showTimedMessage(16, 32, 1000, puzzleMode ? 25 : 6);
							}
						} else {
							dialogFocus = 1;
							Game.redrawFlags = -1;
							displayState = 18;
						}
					}
				}
				// The select branch does not break, so this back check still runs. Back leaves
				// only when the field is empty, the list has focus, or no entry is in progress.
				if (action == 18 && (nameLength == 0 || dialogFocus != 1 || !editingName)) {
					editingName = false;
					openMenuPage(0);
					menuActive = true;
					displayState = STATE_BOARD;
				}
				if (dialogFocus == 1) {
					// Down moves focus from the field to the top of the list, unless an entry is
					// in progress or the count for the current mode is 0.
					if (action != 2 || editingName || saveCounts[puzzleMode ? 2 : 1] <= 0) break;
					listSelection = 0;
					dialogFocus = 2;
					break;
				}
				if (action == 1) {
					// Up at the top of the list returns focus to the field with listSelection -1,
					// unless saveListFull is set.
					if (listSelection == 0 && !saveListFull) {
						listSelection = -1;
						dialogFocus = 1;
						break;
					}
					selectPrevious();
					break;
				}
				if (action != 2) break;
				selectNext();
				break;
			}
			case 13: {
				if (action == 5) {
					stopSearch();
					displayState = 14;
					break;
				}
				if (action == 18) {
					openMenuPage(0);
					menuActive = true;
					browsingLibrary = false;
					displayState = STATE_BOARD;
					break;
				}
				if (action == 1) {
					selectPrevious();
					break;
				}
				if (action != 2) break;
				selectNext();
				break;
			}
			case 11: {
				if (action == 18) {
					displayState = STATE_BOARD;
					openMenuPage(4);
					menuActive = true;
					menuItem = 1;
				}
				break;
			}
			case 10: {
				if (action == 5) {
					int letterId = -1;
					// Focus positions 0 to 3 map to string ids 38 to 35. The chosen string is
					// appended to the four-character move text before findMove is called again.
					switch (promotionChoice) {
						case 0: {
							letterId = 38;
							break;
						}
						case 1: {
							letterId = 37;
							break;
						}
						case 2: {
							letterId = 36;
							break;
						}
						case 3: {
							letterId = 35;
						}
					}
					if (letterId >= 0) {
						moveInput = new StringBuffer().append(moveInput).append(lookupString(1, letterId)).toString();
					}
					playerMove = findMove(moveInput);
					// If no move matches, the screen stays open so another piece can be picked.
					if (playerMove.from != 0) {
						commitMove();
						break;
					}
					break;
				}
				if (action == 1) {
					// Up and down wrap around the four entries: up from 0 goes to 3, and down from
					// 3 goes to 0.
					if (promotionChoice > 0) {
						--promotionChoice;
					} else {
						promotionChoice = 3;
					}
					Game.redrawFlags = 2;
					break;
				}
				if (action != 2) break;
				if (promotionChoice < 3) {
					++promotionChoice;
				} else {
					promotionChoice = 0;
				}
				Game.redrawFlags = 2;
				break;
			}
			case 42: {
				if (action == 1 || action == 2) {
					dialogFocus = ++dialogFocus % 2;
					Game.redrawFlags = 2;
					break;
				}
				if (action != 5) break;
				if (dialogFocus == 0) {
					displayState = 0;
					break;
				}
				menuActive = true;
				displayState = STATE_BOARD;
				break;
			}
			case STATE_SOUND_PROMPT: {
				if (action == 5) {
					// Switching off sets soundLevel to 0; switching on sets it to 2 only when it was
					// 0 and otherwise keeps the old value.
					if (!soundEnabled) {
						soundLevel = 0;
					} else if (soundLevel == 0) {
						soundLevel = 2;
					}
					syncSettings(true);
					selectionDone = true;
					break;
				}
				if (action == 1) {
					// Up and down both toggle the same flag.
					soundEnabled = !soundEnabled;
					break;
				}
				if (action != 2) break;
				soundEnabled = !soundEnabled;
				break;
			}
		}
	}

	// multi-tap text entry
	private void handleNameKey(int key) {
		// Accepts '0' to '9' (48 to 57) or '*' (42) while fewer than 15 characters exist. With 15
		// characters, only a quick repeat of the same key is accepted, since that only changes the
		// last character.
		if (nameLength < 15 && (key >= 48 && key <= 57 || key == 42) || nameLength == 15 && tapKey == key && System.currentTimeMillis() - tapTime < 1500L) {
			// A repeat within 1500 ms moves to the next character of the same group. tapTime is
			// not refreshed here, so the window counts from the press that began the cycle, unless
			// the group wraps.
			if (tapKey == key && System.currentTimeMillis() - tapTime < 1500L) {
				++tapIndex;
				// When the group wraps, the cursor goes back to its first character. The decrement
				// here replaces the last character, because tapIndex is 0 and the decrement
				// below does not run.
				if (tapIndex >= keyChars[tapKey == 42 ? 10 : tapKey - 48].length) {
					tapIndex = 0;
					tapTime = System.currentTimeMillis();
					--nameLength;
				}
			} else {
				tapTime = System.currentTimeMillis();
				tapIndex = 0;
			}
			tapKey = key;
			// For a repeat, the write goes into the previous slot. For example, pressing '2' twice
			// quickly writes group 2's first character at slot k, then its second character over
			// it, and nameLength ends at k + 1.
			if (tapIndex > 0) {
				--nameLength;
			}
			nameChars[nameLength] = keyChars[tapKey == 42 ? 10 : tapKey - 48][tapIndex];
			++nameLength;
		}
		// Codes 7, -7, 3 and -3 delete the last character; on an empty buffer they clear
		// editingName instead.
		if (key == 7 || key == -7 || key == 3 || key == -3) {
			if (nameLength > 0) {
				--nameLength;
			} else {
				editingName = false;
			}
		}
		// The label is rebuilt from the buffer after every key, so deletions show at once.
		saveName = "";
		int i = 0;
		while (i < nameLength) {
			saveName = new StringBuffer().append(saveName).append(nameChars[i]).toString();
			++i;
		}
	}

	/**
	 * Draws the name-entry dialog box at the vertical centre of a 176-pixel area, with a title, a
	 * multi-line prompt, a label at the bottom and two fixed frames from sprites[4].
	 */
	private final void drawBookHelp() {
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
		drawBand(topY - 14, topY + totalHeight + 10);
		topY += 6;
		boldFont.setPaletteIndex(0);
		boldFont.setLineGap(4);
		boldFont.drawMultilineText(screenGraphics,
			lookupString(1, 112), 88, topY + 6, 3);
		boldFont.resetLineGap();
		topY += 19;
		mediumFont.setPaletteIndex(2);
		mediumFont.drawMultilineText(screenGraphics, promptText, 88, topY, 1);
		// The bottom label sits below the prompt, whose height is 13 per line less 4, plus an
		// 11-pixel gap.
		int bottomLabelY = topY + (messageLines * 13 - 4);
		bottomLabelY += 11;
		drawLabel(lookupString(1, 1), 88, bottomLabelY, 3, 2);
		sprites[4].drawFrame(screenGraphics, 0, 135, 104, 0);
		sprites[4].drawFrame(screenGraphics, 3, 130, 117, 0);
	}

	/**
	 * Draws one marker per (square, status) byte pair in squares for the first count pairs,
	 * choosing the frame by which of the three status values matches. It only draws while
	 * showBookMoves is set and puzzleMode is clear.
	 */
	private static final void drawBookMarks(byte[] squares, int pairCount, int topCount, int secondCount, int thirdCount) {
		if (puzzleMode) return;
		if (!showBookMoves) return;
		int index = 0;
		while (index < pairCount) {
			// The value from colOf sets the x cell and the value from rowOf sets the y
			// cell, with y counted from the bottom; both are mirrored when the board is flipped.
			int cellX = colOf(squares[index * 2]) - 1;
			int cellY = 7 - (rowOf(squares[index * 2]) - 1);
			if (boardFlipped) {
				cellX = 7 - cellX;
				cellY = 7 - cellY;
			}
			byte plays = squares[index * 2 + 1];
			// A status that matches none of the three values uses frame 3.
			int frame = 3;
			if (plays == topCount) {
				frame = 0;
			} else if (plays == secondCount) {
				frame = 1;
			} else if (plays == thirdCount) {
				frame = 2;
			}
			// The marker sits 13 pixels down inside its 20-pixel cell, so it is drawn at the lower
			// part of the cell.
			sprites[4].drawFrame(screenGraphics, frame, 8 + cellX * 20, 8 + cellY * 20 + 20 - 7, 0);
			++index;
		}
	}

	/**
	 * Mode 0 puts the cursor on e2 (square 52) and any other mode on e7 (square 12). drawnCursor is
	 * set too, so the next drawBoardDecorations erases no old highlight.
	 */
	private static final void resetCursor(byte side) {
		hoverSquare = side == 0 ? 52 : 12;
		drawnCursor = hoverSquare;
	}

	/**
	 * Draws the board overlay: it erases old cursor and pick highlights, marks the last move, and
	 * then draws either the paused status bar or the current highlights with their square markers.
	 */
	private static final void drawBoardDecorations() {
		// Skipped on the other side's turn unless paused, and skipped after checkmate.
		if (colorToMove != humanColor && !viewingLibraryGame) return;
		if (gameEnded) return;
		// When the cursor has moved, the old square is redrawn plain and the move time is recorded
		// from frameCount.
		if (drawnCursor != hoverSquare) {
			if (drawnCursor != -1) {
				drawCell(drawnCursor, 0, 0);
			}
			drawnCursor = hoverSquare;
			cursorAnimTick = frameCount;
		}
		// When the pick has changed, the old pick square is cleared. If there was none (drawnSelection
		// -1), cursorAnimFrame is set to 1 instead.
		if (drawnSelection != selectedSquare) {
			if (drawnSelection != -1) {
				drawCell(drawnSelection, 0, 0);
			} else {
				cursorAnimFrame = 1;
			}
			drawnSelection = selectedSquare;
		}
		// The latest move is marked with frame 3 or 4 depending on colorToMove.
		if (historyIndex > 0 && !puzzleMode && markLastMove) {
			outlineMove(decodeMove(historyMoves[historyIndex - 1]), colorToMove != 0 ? 3 : 4);
		}
		// While paused and not loading, the bottom strip is divided and filled with the current
		// book entry's two strings, and the method returns before any cursor highlight is drawn.
		if (viewingLibraryGame && !tickerActive) {
			screenGraphics.setColor(-13421773);
			screenGraphics.drawLine(0, 204, 175, 204);
			screenGraphics.drawLine(87, 204, 87, 219);
			screenGraphics.drawLine(88, 204, 88, 219);
			smallTextFont.setPaletteIndex(1);
			smallTextFont.drawText(screenGraphics,
				StringTable.readCString(shortWhiteNames[libraryIndex]), 5, 206, 20);
			smallTextFont.setPaletteIndex(2);
			smallTextFont.drawText(screenGraphics,
				StringTable.readCString(shortBlackNames[libraryIndex]), 100, 206, 20);
			return;
		}
		// With a piece picked and the cursor elsewhere, the pick is drawn in style 2 and the
		// cursor in style 1, with selectedSquare + 1 passed so that the value is never 0.
		if (selectedSquare != -1 && hoverSquare != selectedSquare) {
			drawCell(selectedSquare, -1, 2);
			drawCell(hoverSquare, selectedSquare + 1, 1);
		} else {
			drawCell(selectedSquare, 0, selectedSquare != -1 ? 2 : 0);
			drawCell(hoverSquare, 0, 1);
		}
		// Before a pick, markers come from bookFromTally; after a pick, from bookToTally.
		if (selectedSquare == -1) {
			drawBookMarks(bookFromTally, bookFromTallySize, bookFromMaxCount, bookFromSecondCount, bookFromThirdCount);
		} else {
			drawBookMarks(bookToTally, bookToTallySize, bookToMaxCount, bookToSecondCount, bookToThirdCount);
		}
	}

	/**
	 * Outlines the from and to cells of a move with the given frame of sprites[5].
	 */
	private static final void outlineMove(Move move, int frame) {
		// The nested checks return only when every condition holds together: not paused, not puzzleMode,
		// not hintActive, playMode not 1, the other side to move, and historyIndex equal to historyLength.
		if (!viewingLibraryGame) {
			if (!puzzleMode) {
				if (!hintActive) {
					if (playMode != 1) {
						if (colorToMove != humanColor) {
							if (historyIndex == historyLength) return;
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
		if (boardFlipped) {
			col = 7 - col;
		} else {
			row = 7 - row;
		}
		// Each cell is 20 pixels square with an 8-pixel margin.
		sprites[5].drawFrame(screenGraphics, frame, 8 + col * 20, 8 + row * 20, 0);
		row = move.to / 12 - 2;
		col = move.to - 12 * (row + 2) - 2;
		if (boardFlipped) {
			col = 7 - col;
		} else {
			row = 7 - row;
		}
		sprites[5].drawFrame(screenGraphics, frame, 8 + col * 20, 8 + row * 20, 0);
	}


	/*
	 * Holds the canvas's shared static state and moves it to and from the MIDP record store. It also
	 * derives and draws two clocks from the recorded move times. There are two kinds of save, chosen
	 * by puzzleMode: type 1 records hold the move list and an optional state snapshot, and type 2 records
	 * hold level and score values. Both kinds start with the same 27-byte header, which writeHeader
	 * writes and isValidRecord checks. Every write or removal ends with refreshRecords, which rebuilds
	 * the slot tables that findEntry searches. Loading a game decodes the fields, resets the board and
	 * replays the moves, and the clocks are then recomputed from moveTimes.
	 */

	/**
	 * Every member is static, so the state is shared by all instances and the helpers need no
	 * instance.
	 */

	/**
	 * Splits the elapsed time between the two clocks for the position after y moves. Example with
	 * zero bases, moveTimes 5000, 12000, 20000 and y = 3 below historyLength: whiteTime = 5000 +
	 * (20000 - 12000) = 13000, and blackTime = 20000 - 13000 = 7000.
	 */
	private static final void updateClocks(int plyCount) {
		long timeOffset = whiteTimeBase + blackTimeBase;
		// At the live position tickClock runs first, because the y == historyLength branch below
		// reads moveTimes[y], one past the last stored move.
		if (plyCount == historyLength) {
			tickClock();
		}
		blackTime = blackTimeBase;
		whiteTime = whiteTimeBase;
		// With no moves yet, the whole span up to clockElapsed goes to the first clock.
		if (plyCount == 0) {
			if (historyLength == 0) {
				whiteTime = clockElapsed - timeOffset;
			}
		} else {
			whiteTime += moveTimes[0] - timeOffset;
			for (int i = 2; i < plyCount; i += 2) {
				whiteTime += moveTimes[i] - moveTimes[i - 1];
			}
			// At the live position the interval still running is included; an even y means it
			// belongs to the first clock.
			if (plyCount == historyLength) {
				if (plyCount % 2 == 0) {
					whiteTime += moveTimes[plyCount] - moveTimes[plyCount - 1];
				}
				// The second clock is whatever remains of the total so far.
				blackTime = moveTimes[plyCount] - whiteTime;
			} else {
				blackTime = moveTimes[plyCount - 1] - whiteTime;
			}
		}
	}

	/**
	 * Converts milliseconds to H:MM:SS, with hours unpadded and minutes and seconds padded to two
	 * digits. Example: 3725000 gives n = 3725, so 1 hour, 2 minutes and 5 seconds, shown as
	 * 1:02:05.
	 */
	private static final String formatTime(long ms) {
		long n = ms / 1000;
		long hours = n / 3600;
		long minutes = (n % 3600) / 60;
		long secs = n % 60;
		String timeStr = "" + hours + ":";
		if (minutes < 10) {
			timeStr = timeStr + "0";
		}
		timeStr = timeStr + minutes + ":";
		if (secs < 10) {
			timeStr = timeStr + "0";
		}
		return timeStr + secs;
	}

	/**
	 * Redraws both clock readouts and the turn marker on each call; while a menu is up, only the
	 * status frame is drawn.
	 */
	private static final void drawClocks() {
		if (viewingLibraryGame) {
			updateHud();
			return;
		}
		if (!hintActive) {
			// Recomputing at historyIndex makes the clocks show their values as of the position
			// being viewed.
			updateClocks(historyIndex);
		}
		if (!tickerActive) {
			screenGraphics.setColor(0xFF000000);
			// Each readout area is cleared first so that shorter text leaves nothing behind. The
			// first clock is drawn in palette 1 at x 46 and the second in palette 2 at x 143.
			screenGraphics.fillRect(46, 176 + 1, 26 + 1, 3 + 2);
			smallTextFont.setPaletteIndex(1);
			smallTextFont.drawText(screenGraphics, formatTime(whiteTime), 46 - 1, 176, 20);
			screenGraphics.setColor(0xFF000000);
			screenGraphics.fillRect(143, 176 + 1, 26 + 1, 3 + 2);
			smallTextFont.setPaletteIndex(2);
			smallTextFont.drawText(screenGraphics, formatTime(blackTime), 143 - 1, 176, 20);
			// Serves as an animation counter: it rises by one per draw and restarts whenever an
			// earlier position is shown.
			animationStep++;
			if (historyLength != historyIndex) {
				animationStep = 0;
			}
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(76 + 1, 176 + 1, 3 + 3, 6 + 6);
			screenGraphics.fillRect(92 + 1, 176 + 1, 3 + 3, 6 + 6);
			// The marker is drawn only when nothing overlays the board, playMode is not 1 and
			// colorToMove differs from humanColor. It is placed beside the side to move, and its
			// frame steps every four draws through 7 frames; for example, a count of 30 gives 30 /
			// 4 = 7, and 7 % 7 selects frame 0.
			if (!viewingLibraryGame && !gameEnded && !puzzleMode && playMode != 1 && colorToMove != humanColor) {
				sprites[3].drawFrame(screenGraphics, animationStep / 4 % 7, colorToMove == 0 ? 76 + 1: 92 + 1, 176 + 1, 0);
			}
		}
		updateHud();
	}

	/**
	 * Copies all of src into dest at toff and returns the offset just past it. The other write
	 * helpers return the next offset the same way, so calls chain.
	 */
	private static int copyBytes(byte[] dest, int toff, byte[] src) {
		System.arraycopy(src, 0, dest, toff, src.length);
		return toff + src.length;
	}

	/**
	 * Keeps only the low byte of each entry, so a value survives the round trip through readUnsignedBytes
	 * only if it lies in 0..255.
	 */
	private static int writeLowBytes(byte[] dest, int toff, int[] values) {
		for (int i = 0; i < values.length; i++) {
			dest[toff++] = (byte) (values[i] & 0xff);
		}
		return toff;
	}

	/**
	 * Little-endian: 0x1234 is written as 0x34 and then 0x12.
	 */
	private static int writeShort(byte[] dest, int toff, short value) {
		dest[toff++] = (byte) (value & 0xff);
		dest[toff++] = (byte) ( (value >>> 8) & 0xff);
		return toff;
	}

	private static int writeInt(byte[] dest, int toff, int value) {
		dest[toff++] = (byte) (value & 0xff);
		dest[toff++] = (byte) ( (value >>> 8) & 0xff);
		dest[toff++] = (byte) ( (value >>> 16) & 0xff);
		dest[toff++] = (byte) ( (value >>> 24) & 0xff);
		return toff;
	}

	private static int writeLong(byte[] dest, int toff, long value) {
		dest[toff++] = (byte) (value & 0xff);
		dest[toff++] = (byte) ( (value >>> 8) & 0xff);
		dest[toff++] = (byte) ( (value >>> 16) & 0xff);
		dest[toff++] = (byte) ( (value >>> 24) & 0xff);
		dest[toff++] = (byte) ( (value >>> 32) & 0xff);
		dest[toff++] = (byte) ( (value >>> 40) & 0xff);
		dest[toff++] = (byte) ( (value >>> 48) & 0xff);
		dest[toff++] = (byte) ( (value >>> 56) & 0xff);
		return toff;
	}

	private static int readBytes(byte[] src, int toff, byte[] dest) {
		System.arraycopy(src, toff, dest, 0, dest.length);
		return toff + dest.length;
	}

	/**
	 * Reads each entry back as an unsigned value in 0..255.
	 */
	private static int readUnsignedBytes(byte[] src, int toff, int[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = src[toff++] & 0xff;
		}
		return toff;
	}

	/**
	 * The read helpers receive the offset by value and do not return it, so callers advance toff
	 * by 2, 4 or 8 themselves. A stored value above 32767 comes back negative here.
	 */
	private static short readShort(byte[] src, int toff) {
		return (short) ( (src[toff++] & 0xff) | (src[toff++] & 0xff) << 8);
	}

	private static int readInt(byte[] src, int toff) {
		return (src[toff++] & 0xff) | (src[toff++] & 0xff) << 8 | (src[toff++] & 0xff) << 16 | (src[toff++] & 0xff) << 24;
	}

	private static long readLong(byte[] src, int toff) {
		return (src[toff++] & 0xffL) | (src[toff++] & 0xffL) << 8 |
				(src[toff++] & 0xffL) << 16 | (src[toff++] & 0xffL) << 24 |
				(src[toff++] & 0xffL) << 32 | (src[toff++] & 0xffL) << 40 |
				(src[toff++] & 0xffL) << 48 | (src[toff++] & 0xffL) << 56;
	}

	/**
	 * A negative recId appends a new record; otherwise the given record is replaced. Any
	 * exception yields false, and the slot tables are rebuilt either way.
	 */
	private static final boolean saveRecord(int recId, byte[] data) {
		boolean saved = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			if (recId < 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(recId, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			saved = false;
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		refreshRecords();
		return saved;
	}

	/**
	 * Removes a record by rebuilding the store: all other records are copied to a scratch store
	 * named temp, the main store is deleted and recreated, and the records are copied back. The
	 * recreated store assigns fresh ids, so slot ids read earlier no longer hold until
	 * refreshRecords runs at the end. Returns true even when no record has id rId, and false on
	 * any exception.
	 */
	private static final boolean removeRecord(int rId) {
		boolean success = true;
		RecordStore rs = null;
		RecordStore rs2 = null;
		byte[] buf = null;
		byte[] buf2 = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			rs2 = RecordStore.openRecordStore("temp", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				buf = rs.getRecord(id);
				if (id != rId) {
					rs2.addRecord(buf, 0, buf.length);
				}
			}
			rs.closeRecordStore();
			// A record store must be closed before it can be deleted; it was opened only once
			// here, so one close is enough.
			RecordStore.deleteRecordStore(recordStoreName);
			rs = RecordStore.openRecordStore(recordStoreName, true);
			renum = rs2.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				buf2 = rs2.getRecord(renum.nextRecordId());
				rs.addRecord(buf2, 0, buf2.length);
			}
			rs2.closeRecordStore();
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("temp");
		} catch (Exception e) {
			success = false;
			System.out.println("exception:" + e + "  list:" +
							   RecordStore.listRecordStores()[0]);
		}
		refreshRecords();
		return success;
	}

	/**
	 * Writes a puzzle session record (type 2) while puzzleMode is set, and a full game record (type 1)
	 * otherwise.
	 */
	private static final boolean saveToStore(int recId, String name) {
		if (puzzleMode) {
			return savePuzzleSession(recId, name);
		} else {
			return saveGame(recId, name);
		}
	}

	// Records carry a constant checksum; the contents are not hashed.
	private static final short fixedChecksum(byte[] data, int offset,
											 int length) {
		return (short) (0x1234);
	}

	/**
	 * Accepts a record only if it holds at least the 27-byte header, starts with 8 and has a
	 * stored length no larger than its real size. The checksum word at offset 4 is zeroed during
	 * the sum and then put back, so the array ends unchanged. Because fixedChecksum returns a
	 * constant, the check passes exactly when offset 4 holds 0x1234.
	 */
	private static final boolean isValidRecord(byte[] data) {
		if (data.length < 0x1b) {
			return false;
		}
		if (data[0] != 8) {
			return false;
		}

		short len = readShort(data, 2);
		if (data.length < len) {
			return false;
		}
		short sum = readShort(data, 2 + 2);
		writeShort(data, 4, (short) (0));

		short dsum = fixedChecksum(data, 0, len);
		writeShort(data, 4, sum);
		if (dsum != sum) {
			return false;
		}

		return true;
	}

	/**
	 * Size of the snapshot block that writeState emits: the state bytes, 96 flag bytes, one byte
	 * per table entry, five 4-byte ints, two 8-byte longs and two single bytes.
	 */
	private static final int stateSize() {
		return (board.length + 16 * 6 + capturedCounts.length + squareSlots.length + slotSquares.length + 20 + 16 + 2);
	}

	/**
	 * Writes the snapshot at toff and returns the offset after it. historyIndex is kept in savedIndex
	 * before undoAll runs, so the block holds the values the reset leaves.
	 */
	private static final int writeState(byte[] data, int toff) {
		int savedIndex = historyIndex;

		undoAll();

		toff = copyBytes(data, toff, board);

		// squareMoveCounts[24] to squareMoveCounts[119] are written one byte each, so those entries must fit in 0..255.
		for (int i = 24; i < 24 + 24 * 4; i++) {
			data[toff++] = (byte) (squareMoveCounts[i] & 0xff);
		}
		toff = writeLowBytes(data, toff, capturedCounts);
		toff = writeLowBytes(data, toff, squareSlots);
		toff = writeLowBytes(data, toff, slotSquares);

		toff = writeInt(data, toff, pieceSlotCount);
		toff = writeInt(data, toff, whiteKingSquare);
		toff = writeInt(data, toff, blackKingSquare);
		toff = writeInt(data, toff, whiteCastled);
		toff = writeInt(data, toff, blackCastled);

		toff = writeLong(data, toff, whiteTime);
		toff = writeLong(data, toff, blackTime);

		data[toff++] = (byte) (enPassantTarget);
		data[toff++] = (byte) (fiftyMoveCount);

		// Restore the position that was shown before the state was reset.
		if (savedIndex == historyLength) {
			redoAll();
		} else if (savedIndex > 0) {
			replayingMoves = true;
			while (historyIndex < savedIndex) {
				redoMove();
			}
			replayingMoves = false;
		}

		return toff;
	}

	/**
	 * Mirrors writeState's layout byte for byte. The two methods and stateSize must change
	 * together.
	 */
	private static final int readState(byte[] data, int toff) {
		toff = readBytes(data, toff, board);
		for (int i = 24; i < 24 + 24 * 4; i++) {
			squareMoveCounts[i] = data[toff++] & 0xff;
		}
		toff = readUnsignedBytes(data, toff, capturedCounts);
		toff = readUnsignedBytes(data, toff, squareSlots);
		toff = readUnsignedBytes(data, toff, slotSquares);

		pieceSlotCount = readInt(data, toff);
		toff += 4;
		whiteKingSquare = readInt(data, toff);
		toff += 4;
		blackKingSquare = readInt(data, toff);
		toff += 4;
		whiteCastled = readInt(data, toff);
		toff += 4;
		blackCastled = readInt(data, toff);
		toff += 4;

		// The saved clocks go into the base fields that updateClocks starts from, not into
		// whiteTime and blackTime.
		whiteTimeBase = readLong(data, toff);
		toff += 8;
		blackTimeBase = readLong(data, toff);
		toff += 8;

		// Both values come back unsigned, in 0..255.
		enPassantTarget = (data[toff++] & 0xff);
		fiftyMoveCount = (data[toff++] & 0xff);
		halfMoveHistory[0] = (byte) fiftyMoveCount;
		return toff;
	}

	/**
	 * Record size: the 27 header bytes plus the flag byte, skillLevel, timeColumn and three shorts make
	 * 36, then the optional snapshot, then 8 bytes per move. Example: 10 moves with no snapshot
	 * give 36 + 80 = 116 bytes.
	 */
	private static final boolean saveGame(int recId, String name) {
		int i, toff = 0;
		int rSize = 36 + (historyStart > 0 ? stateSize() : 0) + 8 * historyLength;

		byte[] data = new byte[rSize];

		toff = writeHeader(data, 1, Calendar.getInstance(), name);
		// Packs colorToMove into bit 0, humanColor into bit 4 and playMode into bits 5 and 6; for
		// 1, 1 and 2 the byte is 1 | 16 | 64 = 81. loadGame unpacks it with the same shifts.
		byte flag = (byte) ((colorToMove) |
							(humanColor << 4) |
							(playMode << 5));

		data[toff++] = flag;

		data[toff++] = (byte) (skillLevel);
		data[toff++] = (byte) (timeColumn);

		// These counts are stored as shorts, so each must fit in 16 bits.
		toff = writeShort(data, toff, (short) (historyStart));
		toff = writeShort(data, toff, (short) (historyLength));
		toff = writeShort(data, toff, (short) (historyIndex));
		if (historyStart > 0) {
			toff = writeState(data, toff);
		}
		for (i = 0; i < historyLength; i++) {
			toff = writeInt(data, toff, historyMoves[i]);
			toff = writeInt(data, toff, moveTimes[i]);
		}

		// The checksum is written last, once the body is complete, into the slot writeHeader left
		// at zero.
		data[4] = (byte) (fixedChecksum(data, 0, data.length) & 0xff);
		data[4 + 1] = (byte) ( (fixedChecksum(data, 0, data.length) >>> 8) &
							  0xff);

		boolean result = saveRecord(recId, data);
		if (!result) {
			showTimedMessage(111, 32, 50 * 100, 16);
		}
		data = null;

		System.gc();
		return result;
	}

	/**
	 * Restores a type 1 record by decoding the fields after the 27-byte header. historyMoves and
	 * moveTimes must hold at least historyLength entries. lf is the saved current move that the replay
	 * below stops at.
	 */
	private static final void loadGame(byte[] data) {
		int i, toff = 0;
		int savedIndex;
		int flag;
		int lastEnabled;

		puzzleMode = false;
		restart(startPosition);

		toff = 27;

		flag = data[toff++];
		colorToMove = (byte) (flag & 0x1);
		humanColor = (byte) ( (flag >> 4) & 0x1);

		playMode = (byte) ( (flag >> 5) & 3);
		skillLevel = data[toff++];
		timeColumn = data[toff++];
		historyStart = readShort(data, toff);
		toff += 2;
		historyLength = readShort(data, toff);
		toff += 2;
		savedIndex = readShort(data, toff);
		toff += 2;
		if (historyStart > 0) {
			toff = readState(data, toff);
		}
		for (i = 0; i < historyLength; i++) {
			historyMoves[i] = readInt(data, toff);
			toff += 4;
			moveTimes[i] = readInt(data, toff);
			toff += 4;
		}
		data = null;

		System.gc();

		// Decoding comes first and the resets follow, so the replay below rebuilds the position
		// from the decoded move list.
		loadDifficulty();
		openMenuPage(0x1);
		resetClock();
		whiteTime = 0;
		blackTime = 0;
		colorToMove = 0;
		if (playMode == 1) {
			humanColor = 0;
		}
		whiteToMove = 1;

		historyIndex = 0;
		if (savedIndex == historyLength) {
			redoAll();
		} else if (savedIndex > 0) {
			replayingMoves = true;
			while (historyIndex < savedIndex) {
				redoMove();
			}
			replayingMoves = false;
		}

		lastEnabled = -1;
		int enabledCount = 0;
		// A hint is set only when exactly one pattern is selected; with none or several, openingName
		// keeps its previous value.
		for (i = 0; i < bookLines.length; i++) {
			if (bookLineActive[i]) {
				enabledCount++;
				lastEnabled = i;
			}
		}
		if (enabledCount == 1) {
			openingName = lookupString(2, lastEnabled);
		}
		// With no stored moves, clockElapsed is 0 and clockBase is left unchanged.
		clockElapsed = 0;
		if (historyLength > 0) {
			clockElapsed = moveTimes[historyLength - 1];
			clockBase = clockElapsed;
		}
		System.gc();
	}

	/**
	 * Builds a fixed 41-byte type 2 record: the header, puzzleIndex and level as one byte each,
	 * then puzzleScore, totalScore and the first clock as 4-byte ints, with the clock cut to int.
	 */
	private static final boolean savePuzzleSession(int recId, String name) {
		byte[] data = new byte[9 + (8) * 4];
		int toff = writeHeader(data, 2, Calendar.getInstance(), name);

		data[toff++] = (byte) (puzzleIndex);
		data[toff++] = (byte) (puzzleNumber);

		toff = writeInt(data, toff, puzzleScore);
		toff = writeInt(data, toff, totalScore);
		toff = writeInt(data, toff, (int) (whiteTime));

		data[4] = (byte) (fixedChecksum(data, 0, data.length) & 0xff);
		data[4 + 1] = (byte) ( (fixedChecksum(data, 0, data.length) >>> 8) &
							  0xff);

		boolean result = saveRecord(recId, data);
		if (!result) {
			showTimedMessage(111, 32, 50 * 100, 16);
		}
		data = null;
		System.gc();

		return result;
	}

	/**
	 * Reads the type 2 body from offset 27 in the order savePuzzleSession wrote it; the saved clock goes
	 * into savedPuzzleTime, not whiteTime. puzzleMode is set before startPuzzle runs, so later saves in this
	 * mode write puzzle session records again.
	 */
	private static final void loadPuzzleSession(byte[] data) {
		int toff = 0;
		toff = 27;
		puzzleIndex = (data[toff++] & 0xff);
		puzzleNumber = (data[toff++] & 0xff);

		puzzleScore = readInt(data, toff);
		toff += 4;
		totalScore = readInt(data, toff);
		toff += 4;
		savedPuzzleTime = readInt(data, toff);
		toff += 4;

		data = null;
		System.gc();

		puzzleMode = true;
		startPuzzle(puzzleIndex);

		System.gc();
	}

	/**
	 * Returns the index of the first slot, among the first saveCounts[0], whose name matches
	 * case-insensitively, or -1 if none does. Slot order comes from refreshRecords, so an index
	 * holds only until the next refresh.
	 */
	private static int findEntry(String name) {
		String cmp = name.toLowerCase();
		for (int i = 0; i < saveCounts[0]; i++) {
			if (cmp.compareTo(StringTable.readCString(saveNames[i]).toLowerCase()) ==
				0) {
				return i;
			}
		}
		return - 1;
	}

	/**
	 * Dispatches on the type byte at offset 1: 1 restores a game, 2 restores options, and any
	 * other value loads nothing. If the record cannot be read, restart runs instead.
	 */
	private static final void loadRecord(int rId) {
		byte[] data = null;

		viewingLibraryGame = false;

		releaseLibrary();

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			data = rs.getRecord(rId);
			rs.closeRecordStore();
		} catch (Exception e) {
			data = null;
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}

		if (data == null) {
			restart(startPosition);
			return;
		}
		switch (data[1]) {
			case 1:
				loadGame(data);
				break;
			case 2:
				loadPuzzleSession(data);
				break;
		}
	}

	// Header: magic 8, record type, length, checksum, date and a 15-byte name (27 bytes).
	private static final int writeHeader(byte[] data, int type, Calendar cal,
										 String name) {
		int toff = 0;
		byte[] nameBytes;
		int len;

		data[toff++] = (byte) (8);
		data[toff++] = (byte) (type);

		// The length field holds the whole array's size, which isValidRecord compares with the
		// real length.
		toff = writeShort(data, toff, (short) (data.length));

		// Placeholder for the checksum; the savers fill offsets 4 and 5 once the body is written.
		toff = writeShort(data, toff, (short) (0));
		// The month is stored 1-based and the year as a low byte then a high byte; HOUR_OF_DAY is
		// the 24-hour field, 0 to 23.
		data[toff++] = (byte) (cal.get(cal.DAY_OF_MONTH));
		data[toff++] = (byte) (cal.get(cal.MONTH) + 1);
		data[toff++] = (byte) (cal.get(Calendar.YEAR) % 256);
		data[toff++] = (byte) (cal.get(Calendar.YEAR) / 256);

		data[toff++] = (byte) (cal.get(cal.HOUR_OF_DAY));
		data[toff++] = (byte) (cal.get(cal.MINUTE));
		// Name bytes use the platform default encoding and are cut to 15. A shorter name leaves
		// the rest of the field as the zeros of the fresh array, and the return skips to offset 27
		// in both cases.
		nameBytes = name.getBytes();
		len = nameBytes.length;
		if (len > 15) {
			len = 15;
		}
		for (int i = 0; i < len; i++) {
			data[toff++] = nameBytes[i];
		}
		return toff + (15 - len);
	}

	// Rebuilds the slot tables from the valid records in the store.
	private static final void refreshRecords() {
		for (int i = 0; i < saveCounts.length; i++) {
			saveCounts[i] = 0;
		}
		// The first 21 slots are cleared before the scan refills them from index 0.
		for (int i = 0; i < 21; i++) {
			saveNames[i] = null;
			saveDateTexts[i] = null;
			saveTypes[i] = 0;
			savePuzzleNumbers[i] = 0;
			savePoints[i] = 0;
			saveMoveCounts[i] = 0;
			saveOpponents[i] = 0;
			saveTimeLimits[i] = 0;
			saveRecordIds[i] = 0;
		}
		RecordStore rs = null;
		RecordEnumeration renum = null;
		// If the store cannot be opened, renum stays null; the scan below then throws at once and
		// is caught, leaving every slot empty.
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			renum = rs.enumerateRecords(null, null, false);
		} catch (Exception e) {}
		try {
			int slot = 0;
			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				byte[] data = rs.getRecord(id);
				// A skipped record takes no slot, so slot indices stay dense and need not follow
				// record ids.
				if (!isValidRecord(data)) {
					continue;
				}
				byte type = data[1];
				saveTypes[slot] = type;
				int toff = 6;
				byte day = data[toff++];
				byte month = data[toff++];
				int year = (data[toff++] & 0xff) + ((data[toff++] & 0xff) << 8);
				byte hour = data[toff++];
				byte minute = data[toff++];
				// Builds the text MM/DD/YYYY HH:MM, padding the month, day, hour and minute to two
				// digits.
				String date = "";
				if (month < 10) {
					date = date + "0";
				}
				date = date + month + "/";
				if (day < 10) {
					date = date + "0";
				}
				date = date + day + "/" + year + " ";
				if (hour < 10) {
					date = date + "0";
				}
				date = date + hour + ":";
				if (minute < 10) {
					date = date + "0";
				}
				date = date + minute;
				saveDateTexts[slot] = date.getBytes();
				saveNames[slot] = new byte[15];
				for (int i = 0; i < 15; i++) {
					saveNames[slot][i] = data[toff++];
				}
				// A game slot gets mode -1 when playMode was 1. Otherwise it keeps the saved level
				// and the secondsPerMoveTable entry at 9 * level + timeOption; for level 3 and value 1
				// that is entry 28. Its move total is historyStart plus historyLength.
				if (type == 1) {
					byte flag = data[toff++];
					byte mode = (byte) ( (flag >> 5) & 3);
					byte level = data[toff++];
					byte timeOption = data[toff++];
					if (mode == 1) {
						saveOpponents[slot] = -1;
					} else {
						saveOpponents[slot] = level;
						saveTimeLimits[slot] = secondsPerMoveTable[9 * level + timeOption];
					}
					saveMoveCounts[slot] = readShort(data, toff);
					toff += 2;
					saveMoveCounts[slot] += readShort(data, toff);
					toff += 2;
				}
				// An options slot skips puzzleIndex, keeps level, skips puzzleScore and keeps
				// totalScore, in savePuzzleSession' order.
				if (type == 2) {
					toff++;
					savePuzzleNumbers[slot] = data[toff++];
					toff += 4;
					savePoints[slot] = readInt(data, toff);
					toff += 4;
				}
				saveCounts[0]++;
				// Record id 1 is counted only in saveCounts[0].
				if (id != 1) {
					if (type == 1) {
						saveCounts[1]++;
					}
					if (type == 2) {
						saveCounts[2]++;
					}
					saveCounts[3]++;
				}
				saveRecordIds[slot] = id;
				slot++;
			}
		} catch (Exception e) {}
		// The enumeration and store are released even after a failed scan; errors here are
		// ignored.
		try {
			if (renum != null) {
				renum.destroy();
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {}
	}


	/*
	 * Draws the menu, title, options and settings screens of a MIDP game canvas, and saves and loads
	 * its settings. All state is held in static fields that the drawing helpers share. The static
	 * graphics context must be set before any helper runs, because every helper draws through it on
	 * what they treat as a 176x220 screen. Text comes from lookupString tables and is drawn with
	 * BitmapFont palette indices. The screen methods skip their work unless a flag asks for a repaint
	 * (menuDirty, redrawFlags). syncSettings keeps ten settings bytes in the first record of the
	 * "CMSetup" record store.
	 */

	/**
	 * Runnable canvas whose screen helpers are static and share one set of static fields, so only one
	 * canvas's state exists at a time.
	 */

	/**
	 * Resets the selection range to -1..-1 (no selection) and empties moveInput; switchSides calls
	 * it on every blink step.
	 */
	private static final void    clearSelection()
	{
		selectedSquare = -1;
		drawnSelection   = -1;
		moveInput      = "";
	}

		/**
		 * Draws both soft-key labels at the bottom edge (y 218). Unlike drawSoftKeys, the right
		 * label uses palette 10.
		 */
		private static    final     void    printFooter()
		{
			mediumFont.setPaletteIndex (0);
			mediumFont.drawText (screenGraphics, lookupString (1, 3), 2, 218, Graphics.LEFT | Graphics.BOTTOM);
			mediumFont.setPaletteIndex (10);
mediumFont.drawText (screenGraphics, lookupString (1, 0), 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
}

	/**
	 * Draws a framed, scrollable list with optional header (topLen) and footer (bottomLen) bands.
	 * The selected entry's details are drawn in three lines below the frame, at 12, 26 and 40
	 * pixels under its bottom edge. browsingLibrary chooses the book arrays instead of the filtered item
	 * arrays.
	 */
	private static final void    drawMenuList (int x, int y, int w, int rh, int topLen, int bottomLen, boolean hasFocus)
	{
		// Total frame height, e.g. topLen 8, five rows of 14 and bottomLen 8 give 86.
		final     int h     = topLen  + (listRows * rh) + bottomLen;  
		final     int rightX    = x + w;
		final     int cx    = x + (w / 2);
		final     int bottomY   = y + h;

		int       i, index, first, last;

		screenGraphics.setColor (0xFF0031B5);

		// The four edges stop one pixel short of each corner, so the corner pixels are left
		// undrawn.
		screenGraphics.drawLine (x + 1, y,    rightX - 1, y);
		screenGraphics.drawLine (x + 1, bottomY,    rightX - 1, bottomY);
		screenGraphics.drawLine (x, y + 1,    x, bottomY - 1);
		screenGraphics.drawLine (rightX, bottomY - 1,    rightX, y + 1);

		if    (topLen        > 0) 
			screenGraphics.drawLine (x + 1, y + topLen, rightX - 1, y + topLen);
		if    (bottomLen    > 0) 
			screenGraphics.drawLine (x + 1, bottomY - bottomLen, rightX - 1, bottomY - bottomLen);

		// Header and footer bands are bright when the list has focus and pale when it does not.
		screenGraphics.setColor (hasFocus    ?     0xFF0077FF : 0xFF93A7FF);
		if (topLen                  > 0) 
			screenGraphics.fillRect (x + 1, y + 1, w - 1, topLen - 1);
		if (bottomLen            > 0) 
			screenGraphics.fillRect (x + 1, bottomY - bottomLen + 1, w - 1, bottomLen - 1);
		// With no entries only the frame and bands are drawn; the window maths below needs
		// listSize > 0.
		if (listSize            <= 0) return;

		// visible window of lines, kept around the selected line
		first = listSelection - (listRows / 2);
		// Clamping first, then last, then first again keeps the window full at either end.
		// Example: listRows 5, listSelection 7, listSize 9 gives first 5, last 10 clamped to 9,
		// first 4, so rows 4..8 show. With listSelection 1, first goes -1 to 0 and last is 5.
		if (first < 0) first = 0;
		last  = first + listRows;
		if (last > listSize) last = listSize;
		first = last - listRows;
		if (first < 0) first = 0;

		/* draw _up & _down triangle of list */
		if ((topLen        > 0  )    && (first > 0)) 
		{
			screenGraphics.setColor (0xFF0031B5);
			screenGraphics.drawLine (cx, y + 2, cx, y + 2);
			screenGraphics.drawLine (cx - 1, y + 3, cx + 1, y + 3);
			screenGraphics.drawLine (cx - 2, y + 4, cx + 2, y + 4);
			screenGraphics.drawLine (cx - 3, y + 5, cx + 3, y + 5);
		}
		// The down marker is the mirror image, shown only when rows exist below the window.
		if ((bottomLen    > 0) && (last < listSize   ))
		{
screenGraphics.setColor (0xFF0031B5);
			screenGraphics.drawLine (cx, bottomY - 2, cx, bottomY - 2);
			screenGraphics.drawLine (cx - 1, bottomY - 3, cx + 1, bottomY - 3);
			screenGraphics.drawLine (cx - 2, bottomY - 4, cx + 2, bottomY - 4);
			screenGraphics.drawLine (cx - 3, bottomY - 5, cx + 3, bottomY - 5);
		}        

		if (!browsingLibrary) 
		{
			// listSlots is rebuilt on every draw from the current filter. It is sized by
			// listSize, so listSize must match the number of items that pass listFilter.
			listSlots = new int [ listSize ];
			for (index = i = 0; i < saveCounts [ 0 ]; i++)
				if (( listFilter == 0)
				   ||
				   ((listFilter == 1) && (saveTypes[ i ] == 1) && (saveRecordIds[ i ] != 1))
				   ||
				   ((listFilter == 2) && (saveTypes[ i ] == 2) && (saveRecordIds[ i ] != 1))
				   ||
				   ((listFilter == 3)                                                   && (saveRecordIds[ i ] != 1)))
					listSlots [ index++ ] = i;
		}

		// Resetting index keeps the type test at the end of the loop reading a defined item.
		index = 0;
		for (i = first; i < last; i++)
		{
			String text;
			// In book mode list positions index the book arrays directly, with no filtering.
			if (browsingLibrary)  text    = StringTable.readCString (shortWhiteNames [ i ]) + "-" + StringTable.readCString (shortBlackNames [ i ]);
			else
			{
				index     = listSlots [ i ];
				text    = StringTable.readCString (saveNames [ index ]);
			}

			// The selected row gets a white fill (focused only), an outline, palette-7 text and
			// the detail panel below the frame.
			if (i == listSelection ) 
			{
				if (hasFocus)
				{
screenGraphics.setColor (0xFFFFFFFF);
					screenGraphics.fillRect (x, y + topLen + (rh * (i - first)), w, rh);
				}

				screenGraphics.setColor (0xFF0031B5);
				screenGraphics.drawRect (x, y + topLen + (rh * (i - first)), w, rh);

				mediumFont.setPaletteIndex (7);
				mediumFont.drawText (screenGraphics, text, x + 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.LEFT | Graphics.VCENTER);

				if (browsingLibrary) 
				{
					// Book details: three captions in the left column and the matching title,
					// subtitle and details at x + 50.
					drawLabel    (    lookupString(1, 98), x + 2, bottomY + 12, Graphics.LEFT | Graphics.VCENTER, 1);
					drawLabel    (    lookupString(1, 99), x + 2, bottomY + 26, Graphics.LEFT | Graphics.VCENTER, 1);
					drawLabel    (    lookupString(1, 100), x + 2, bottomY + 40, Graphics.LEFT | Graphics.VCENTER, 1);

					drawLabel    (    StringTable.readCString (shortWhiteNames [ i ]), x + 50, bottomY + 12, Graphics.LEFT | Graphics.VCENTER, 1);
					drawLabel    (    StringTable.readCString (shortBlackNames [ i ]), x + 50, bottomY + 26, Graphics.LEFT | Graphics.VCENTER, 1);                    
					drawLabel    (    StringTable.readCString (libraryResults [ i ]), x + 50, bottomY + 40, Graphics.LEFT | Graphics.VCENTER, 1);

				}    
				else
				{
					// Item details always start with the item's date on the first detail line.
					drawLabel (lookupString (1, 22) +     "  "    + StringTable.readCString (saveDateTexts [ index ]), x + 2,    bottomY + 12, Graphics.LEFT | Graphics.VCENTER, 1);

					// Type-1 items show value and rank; type-2 items show level and slots; other
					// types show only the date.
					switch (saveTypes [ index ])
					{
							 case 1:                        
									 drawLabel (lookupString (1, 23)     + "  " + saveMoveCounts [ index ], x + 2, bottomY + 26, Graphics.LEFT | Graphics.VCENTER, 1);

									text = lookupString (1, 24) + "  ";
// A negative rank shows caption 25. Rank r shows entry 64 + r of table 0, followed by ", inf."
// when expiry is -1 or by the expiry number and two apostrophes otherwise.
if (saveOpponents [ index ] < 0) 
										 text += lookupString (1, 25);
									else
									{
text += lookupString (0, 64 + saveOpponents [ index ]);
										 if (saveTimeLimits[ index ] ==    -1) 
											text += ", inf.";
										 else
										 text += ", " + saveTimeLimits [ index ] + "''";
									}
									drawLabel (text, x + 2,    bottomY + 40, Graphics.LEFT | Graphics.VCENTER, 1);
									break;
case 2:                        
									drawLabel (lookupString (1, 54) + "  " + savePuzzleNumbers[ index ] + "/" + 10, x + 2, bottomY + 26, Graphics.LEFT | Graphics.VCENTER, 1);

									drawLabel (lookupString (1, 66) + "  " + savePoints [ index ], x + 2, bottomY + 40, Graphics.LEFT | Graphics.VCENTER, 1);
									break;
							 default:
									break;
					}   
				}
			} 
			else
{
				// Unselected rows get a mid-blue fill only when the list has focus, plus the same
				// outline and palette-0 text.
				if (hasFocus)
				{
	screenGraphics.setColor (0xFF0077FF);                 
					screenGraphics.fillRect (x, y + topLen + (rh * (i - first)), w, rh);
				}

				screenGraphics.setColor (0xFF0031B5);
				screenGraphics.drawRect (x, y + topLen + (rh * (i - first)), w, rh);

				mediumFont.setPaletteIndex (0);
				mediumFont.drawText (screenGraphics, text, x + 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.LEFT | Graphics.VCENTER);
			}

			// Type-2 items get a "Q" marker at the right edge of their row, in palette 2 or 7 on
			// the selected row (focused or not) and palette 0 elsewhere.
			if (!browsingLibrary)                            
				if (saveTypes [ index ] == 2)
				{
					mediumFont.setPaletteIndex ((hasFocus) ? (((i == listSelection) ? 2 : 0)) : ((i == listSelection) ? 7 : 0));
					mediumFont.drawText (screenGraphics, "Q", x + w - 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.VCENTER | Graphics.RIGHT);
				}
							}
	}

	/**
	 * Draws one page of a paged text screen: the title centred at (88, 20) in boldFont and the body
	 * at the caller's position. Soft keys depend on the page: the first page (including a single
	 * page) gets (4, 0), the last (2, 5) and middle pages (4, 5).
	 */
	private final void    drawTextPage(int titleId, int textId, int x, int y, int anchor)
	{                
		drawBackground();

boldFont.setPaletteIndex (1);
		boldFont.drawMultilineText (screenGraphics, lookupString (1, titleId), 88, 20, Graphics.VCENTER | Graphics.HCENTER);

		mediumFont.setPaletteIndex (2);
		mediumFont.drawMultilineText (screenGraphics, lookupString (1, textId),     x, y, anchor);

		// Only body text 115 gets versionText drawn into it; only body 125 gets two frames of
		// icons[4].
		if (textId == 115)                                                                                                  
		mediumFont.drawText (screenGraphics, versionText, 123, 81, Graphics.RIGHT);

		if (textId == 125)       
		{
			sprites[ 4 ].    drawFrame (screenGraphics, 0, 135, 129, 0);
			sprites [ 4 ].drawFrame (screenGraphics, 3,  100, 142,    0);
		}

		if ( helpPage                == 0) 
			drawSoftKeys (4, 0);
		else if ( helpPage == (helpPageCount - 1)) 
drawSoftKeys (2, 5);
		else                                        
			drawSoftKeys (4, 5); 
	}

	/**
	 * Draws text in one of three styles chosen by style: 1 plain palette 0, 2 highlighted, 3 palette
	 * 3. Any other style draws nothing. drawGameMenu passes its row colour (1, 2 or 3) straight in as
	 * style.
	 */
	private static final void drawLabel (final String text, final int x, final int y, final int anchor, final int style)
{
		switch (style)
		{
			case 1 : 
				mediumFont.setPaletteIndex (0);
				mediumFont.drawText (screenGraphics, text, x, y, anchor);
				break;
			case 2 : 
				// The highlight is nine full-width lines from y-3 to y+5 in alternating blues,
				// with boldFont text drawn over them.
				for (int i = -3; i <= 5; i++)
				{
					screenGraphics.setColor (((i & 0x1) == 1) ?     0xFF0000FF : 0xFF0000A0);
					screenGraphics.drawLine (0, y + i, 176, y + i);
				}                    
				boldFont.setPaletteIndex (2);
				boldFont.drawText (screenGraphics, text, x, y, anchor);                
				break;

			case 3 : 
				mediumFont.setPaletteIndex (3);
				mediumFont.drawText (screenGraphics, text, x, y, anchor);
				break;
			default :
				break;
		}
	}

	/**
	 * Draws a value box between two arrows: style 2 is white with black border and palette 7,
	 * style 3 uses palette 3, and any other value is the normal blue box.
	 */
	private static final void drawRow (String text, int y, int style)
	{
		int borderColor, bgcolor, fontPalette;

		if (style == 2)
		{
			borderColor = 0xFF000000;
			bgcolor     = 0xFFFFFFFF; 
			fontPalette    = 7;
		}
		else
		if (style == 3)
		{
borderColor = 0xFF0000A0;
			bgcolor            = 0xFF0031B5;
			fontPalette    = 3;
		}
		else 
		{
			borderColor = 0xFF0000FF;
			bgcolor            = 0xFF0031B5;
			fontPalette    = 0;
		}

		// Shifting y by one keeps the box border (drawn at y - 1) below the caption the caller
		// drew 9 pixels earlier.
		y += 1;
		screenGraphics.setColor (bgcolor);
screenGraphics.fillRect (23, y,  130, 13);
		screenGraphics.setColor (borderColor);
		screenGraphics.drawRect (22, y - 1, 131, 14);
		// The 13-pixel arrows sit just outside the box: the left arrow's border column is at 20
		// and the right arrow's at 155, around a box spanning 22..153.
		drawLeftArrow (8, y, 13, borderColor, bgcolor);
		drawRightArrow (167, y, 13, borderColor, bgcolor);

		mediumFont.setPaletteIndex (fontPalette);
		mediumFont.drawText (screenGraphics, text, 88, y + 6, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * x is the arrow's left edge. The loop fills (size+1)/2 + 1 vertical lines, each one shorter
	 * nearer the tip. For size 13 that is i from 7 down to 0, with columns x+4..x+11. The two
	 * diagonals and the right-hand vertical line then outline the triangle.
	 */
	private static final void drawLeftArrow (int x, int y, int size,    int borderColor, int bgColor)
	{
		screenGraphics.setColor (bgColor);
		for    (int i = (size + 1) / 2; i >= 0; i--)
		screenGraphics.drawLine (x + size - 2 - i, y - 1 + i, x + size - 2 - i, y + size - i);

screenGraphics.setColor (borderColor);
		screenGraphics.drawLine (x + size - 1, y - 1, x + size - 1, y + size);
		screenGraphics.drawLine (x + size - 2, y - 1, x + size - 2 - ((size + 1) / 2), y - 1 + ((size + 1) / 2));
		screenGraphics.drawLine (x + size - 2, y + size, x + size - 2 - ((size + 1) / 2), y + size - ((size + 1) / 2));
   }

	/**
	 * Mirror of drawLeftArrow: x is the right edge, so the fill columns and tip extend rightward
	 * from x - size + 2.
	 */
	private static final void drawRightArrow (int x, int    y, int size, int    borderColor, int bgColor)
	{
		screenGraphics.setColor (bgColor);
		for    (int i = ((size + 1) / 2); i >= 0; i--)
		screenGraphics.drawLine (x - size + 2 + i, y - 1 + i, x - size + 2 + i, y + size - i);
screenGraphics.setColor (borderColor);
		screenGraphics.drawLine (x - size + 1, y - 1, x - size + 1, y + size);
screenGraphics.drawLine (x - size + 2, y - 1, x - size + 2 + ((size + 1) / 2), y - 1 + ((size + 1) / 2));
		screenGraphics.drawLine (x - size + 2, y + size, x - size + 2 + ((size + 1) / 2), y + size - ((size + 1) / 2));
   }

	/**
	 * Repaints the options screen only when redrawFlags is non-zero. Bit 0 asks for the whole
	 * screen, title and soft key included. Any other bit repaints only the four option rows.
	 */
	private final void    drawPromotionMenu()
{
		if    (redrawFlags == 0) return;

		// Four rows at y 85, 103, 121 and 139, showing captions 32, 31, 30 and 29 in that order;
		// the row equal to promotionChoice uses the highlighted style.
		int      rowCount      = 4;

		int      i             = 0;
		int      y             = 85;
		// Per-row sprite offsets; angle is added so every sprite advances together when angle
		// changes.
		int [ ] pieceCodes     = {    9, 7, 11, 3 };

		// only the option rows are repainted unless the full screen is dirty
if ((redrawFlags & 0x1) == 0) screenGraphics.setClip (0, 70, 176, 80);

		// Without bit 0 the clip set just above confines this clear and the row drawing to the
		// band y 70..150, which still holds the last row's highlight (up to y 144).
		drawBackground(); 

		if ((redrawFlags & 1) != 0)    
{
			  boldFont.setPaletteIndex (0);
			boldFont.drawText (screenGraphics, lookupString (    1, 26), 88, 20, Graphics.HCENTER);

			mediumFont.setPaletteIndex (0);
			mediumFont.drawText (screenGraphics, lookupString(    1, 27), 88, 60, Graphics.HCENTER);
		}

		for(i    = 0; i < rowCount; i++)
		{
			drawLabel (lookupString (1, 32 - i), 73,y, Graphics.LEFT | Graphics.VCENTER, (i == promotionChoice) ? 2 : 1);
drawPiece ((pieceCodes [ (i) ] + colorToMove), 50, y - 11);
		 y += 18;
		}
		if ((redrawFlags & 1) != 0) drawSoftKeys (1, -1);
		// The full-screen clip is restored before returning so later drawing is not cut off;
		// clearing redrawFlags stops repeat repaints.
		if ((redrawFlags & 1) == 0)    screenGraphics.setClip (0, 0, 176, 220);
		redrawFlags     = 0;
	}


/**
 * Draws the settings board for the current menuSection when menuDirty is set. Each entry code of
 * menuGroups[menuSection] becomes a row, and y advances by the height that row used. menuItem is
 * the selected row, compared with the entry's position i.
 */
private final void    drawGameMenu()
	{
		if (!menuDirty) return;
				 menuDirty = false;

		int    i, y = 14, j, color;
		byte entry;
		short  seconds;
		String caption;
		drawBackground();

		for (i = 0 ; i < menuGroups [ menuSection ].length; i++)
		{
			 entry    = menuGroups [ menuSection ][ i ];
			 // Entry 0 is the title: striped highlight when selected, side arrows unless menuSection
			 // is 1, and a 40-pixel advance.
			 if (i == 0)
			 {
				// title row with selection rectangle
				if (menuItem == i)
				{
					screenGraphics.setColor (0xFF0000A0);
					for (j = 4; j <= 10; j += 2) screenGraphics.drawLine (16, y + j, 159,    y + j);
					screenGraphics.setColor (0xFF0000FF);
					for (j = 5; j <= 9; j += 2) screenGraphics.drawLine (16, y + j, 159, y + j);
					screenGraphics.drawRect (16, y + 3, 143, 8);                
}

				if (menuSection != 1)
				{
					int bg_color;
					if (menuItem == i)
{
						color = 0xFF0000FF;
						bg_color    = 0xFFFFFFFF;
					}
					else    
					{
						color = 0xFF0000A0;
						bg_color    = 0xFF77CCEE;
					}

					drawLeftArrow (8, y + 4, 7, color, bg_color);
					drawRightArrow (167, y + 4, 7, color, bg_color);
				}
							 boldFont.setPaletteIndex ((menuItem == i) ? 2 : 1);
				 boldFont.drawText (screenGraphics, lookupString (0, entry), 88, y, Graphics.HCENTER);
					  y += 40;

			 }            
			else
			{
				// Row style: 2 when selected, 1 otherwise, and 3 whenever menuDisabled marks the
				// row, overriding selection.
				color = ((menuItem == i)) ? 2 : 1;    
				if (menuDisabled [ menuSection ][ i ] == true) color = 3;

				switch (entry) 
				{ 
				case 12 : 

					// Code 12 shows caption 101 + historyIndex + caption 102 only when the book is
					// unlocked, not puzzleMode, historyStart is non-zero and historyIndex is at least 2;
					// otherwise it shows its plain name.
					caption = 
					 (!gameEnded && !puzzleMode && (historyStart    != 0 ) && (historyIndex >= 2))
					?    lookupString (1, 101) + historyIndex + lookupString (1,
102)
					  : lookupString(0, entry);

					drawLabel (caption, 88, y, Graphics.VCENTER | Graphics.HCENTER,    color);
					y += 16;
					break;

				case 22 : 
				case 23 : 
				case 24 :

					// Grouped codes draw a shared caption from table 0 and then their own value in
					// a boxed row, advancing 9 + 26 = 35 pixels. Single labels advance 16.
					drawLabel (lookupString(0, 19), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
y += 9;
					drawRow   (lookupString(0, entry), y, color);
					y += 26;
					break;

				case 25 :
				case 26 : 
				case 27 : 
				case 28 :            
				case 29 : 
				case 30 :            
				case 31 :    
case 32 :             
				case 33 : 
				case 34 :
				case 35 : 
						 drawLabel (lookupString(0, 20), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);                    
						 y += 9;
			 drawRow   (lookupString(0, entry), y, color);
					y += 26;
					break;

				case 36 :
				case 37 : 
					drawLabel (lookupString(0, 21), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
y += 9;
					drawRow (lookupString(0, entry), y, color);
					y += 26;
					break;

				case 43 : 
				case 44 : 
					drawLabel (lookupString(0, 40), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 9;
					drawRow (lookupString(0, entry), y, color);
					y += 26;
					break;

				case 45 :  
				case 46 :
				case 47 : 
						 drawLabel (lookupString(0, 41), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
			 y += 9;
					drawRow   (lookupString(0, entry), y, color);
y += 26;
				break;

				case 48 :
				case 49 : 
					drawLabel (lookupString(0, 42), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 9;
					drawRow   (lookupString(0, entry), y, color);
					y += 26;
					break;

				case 58 :
					drawLabel (lookupString(0, entry), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y    += 9;

					// secondsPerMoveTable is read as nine entries per row: entry 3 of the board minus 64
					// picks the row and menuTimeColumn the column. An entry of 66 with menuTimeColumn 1
					// reads index 2*9 + 1 = 19.
					seconds = secondsPerMoveTable [ ((menuGroups [ menuSection][ 3 ] - 64) * 9) + menuTimeColumn ];            
					// -1 shows caption 42; otherwise the count is followed by caption 40 when it
					// is exactly 1 and 41 otherwise.
					if (seconds == -1)    caption = lookupString (1, 42);
					else                 caption = seconds + lookupString (1, (seconds == 1) ? 40 : 41);
					drawRow (caption, y, color);
					y += 26;
					break;

				case 59 :
				case 60 : 
					drawLabel (lookupString(0, 55), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
						 y = y +(9);
						 drawRow (lookupString(0, entry), y, color);
						 y += 26;
				break;

case 62 : 
				case 63 :
					drawLabel (lookupString(0, 56), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 9;
						 drawRow   (lookupString(0, entry), y, color);
					y += 26;
				break;

				case 64 :
				case 65 :
				case 66 :
				case 67 :
				case 68 :
				case 69 :
				case 70 :
				case 71 :
				case 72 :                
						 drawLabel (lookupString(0, 57), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y = y +(9);
					drawRow (lookupString(0, entry), y, color);
					y += 26;
					break;

				default : 
					drawLabel (lookupString (0, entry), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 16;
					break;
				}
			}
		 }

		// Board 1 gets the two-palette footer; every other board gets soft keys 1 and 0.
		if (menuSection == 1) printFooter();
			 else             drawSoftKeys (1, 0);    
	}

  /**
   * Draws the left and right soft-key captions at the bottom edge in palette 0; a negative index
   * leaves that side empty.
   */
  private static final void drawSoftKeys (int leftId, int rightId)
	{
		mediumFont.setPaletteIndex (0);
		if (leftId >= 0) mediumFont.drawText (screenGraphics, lookupString (1, leftId), 2, 218, Graphics.LEFT | Graphics.BOTTOM);        
if (rightId >= 0) mediumFont.drawText (screenGraphics, lookupString (1, rightId), 174, 218, Graphics.RIGHT | Graphics.BOTTOM);        
}

private static final void    switchSides()
	{
// Alternates humanColor between 0 and 1.
humanColor = (byte) ((humanColor + 1) % 2);
		clearSelection();
	}

	// saves the settings to the record store, or loads and clamps them from it
	private static final void    syncSettings (boolean save)
	{    
		// Both handles start null so the cleanup block can tell what was opened before any
		// failure.
		RecordStore rs            = null;
		RecordEnumeration re    = null;
		int i             = 0;

		try
{
			// Opens the store, creating it when absent; only the first record the enumeration
			// returns is ever read or written.
			rs                         = RecordStore.openRecordStore (setupRecordName, true);
			re    = rs.enumerateRecords (null, null, false);

			if    (save)
			{
				// Layout: soundLevel, sound, styleSet, highlightMode, score low byte, score high
				// byte, showBookMoves, markLastMove, skillLevel, timeColumn. Score 1000 (0x03E8) is stored as
				// 0xE8 then 0x03.
				byte [ ]     data = new byte [ 10 ];
i = 0;

				data [ i++ ] = (byte) soundLevel;
				data [ i++ ] = (byte) (boardFlipped                    ? 1 : 0);
				data [ i++ ] = (byte) styleSet;
				data [ i++ ] = (byte) highlightMode;
				data [ i++ ] = (byte) (highScore & 0xFF);
														   data [ i++ ] = (byte) ((highScore >> 8) & 0xFF);
				data [ i++ ] = (byte) (showBookMoves             ? 1 : 0);
				  data [ i++ ] = (byte) (markLastMove             ? 1 : 0);
				 data [ i++ ] = (byte) skillLevel;
				data [ i++ ] = (byte) timeColumn;

				// An existing record is overwritten in place, so the store keeps one settings
				// record; an empty store gets it added.
				if    (re.hasNextElement()) rs.setRecord (re.nextRecordId(), data, 0, data.length);
				else                                        rs.addRecord (data, 0, data.length);
		 }else
			{
				if     (re.hasNextElement())    
				{
					byte [ ]    data = rs.getRecord (re.nextRecordId());
					i            = 0;

					// A missing or short record is ignored and the current settings stay as they
					// are.
					if (    (data != null)    
						 && (data.length    >= 10)
					   ) 
					{
					// Values are read as signed bytes and then clamped into the ranges the rest of
					// the code uses.
					soundLevel         = data [ i++ ];
					boardFlipped     = (data [ i++ ] != 0);
styleSet    = data [ i++ ];
					highlightMode     = data [ i++ ];
					// Masking with 0xFF undoes sign extension: 0xE8 would otherwise become -24 and
					// corrupt the sum; 0xE8 | 0x03 << 8 gives 1000 again.
					highScore    = (data [ i++ ] & 0xFF) | 
												  ((data [ i++ ] & 0xFF) <<    8);
					showBookMoves =    (data[ i ++ ]     != 0);
					markLastMove =             (data [ i ++ ] != 0);
					skillLevel =            data[i++];
					timeColumn =        data [ i ++ ];

					if (soundLevel         < 0) 
						soundLevel         = 0;
					if (soundLevel     >    2 )    
						soundLevel     = 2;

					if (    styleSet     < 0 ) 
						styleSet     = 0;
					if (styleSet > 10) 
						styleSet = 10;
					if (highlightMode < 0) 
						highlightMode = 0;
					if (highlightMode > 2)    
						highlightMode    = 2;

					// Score is held to 100..10000, which also keeps it inside the two bytes it is
					// saved in.
					if (highScore < 100) 
						highScore = 100;
					if (highScore > 10000) 
						highScore = 10000;

if (skillLevel < 0) 
						skillLevel = 0;
					if (skillLevel > 8) 
						skillLevel = 8;

					// Any timeColumn outside 1..8 becomes 1, including values above 8.
					if (timeColumn < 1) 
						timeColumn = 1;
					if (timeColumn > 8) 
						timeColumn = 1;

				   // Runs only after a complete record has been loaded and clamped.
				   loadDifficulty();
					}
				}
			 }
		} catch (Exception exc) { }

		// Cleanup sits in its own block so it runs even after a failure above. The enumeration is
		// destroyed before the store it came from is closed.
		try
		{
			if (null!=re)    {    re.destroy();    }
if (null!=rs)    {        rs.closeRecordStore();    }
		}
		catch (Exception exc) { }

		System.gc();
	}


	/*
	 * Implements a chess engine and a few screen helpers for a 176x220 MIDP game canvas, with all
	 * state kept in static fields that every method shares. The position lives in a 12x12 byte mailbox
	 * whose two-square border of zeros stops move generation, and slotSquares and squareSlots keep a
	 * piece list and its inverse map in step with it. collectMoves walks the piece list for the side
	 * to move and hands each piece to addPawnMove, addKnightMove, addKingMove or addRayMoves, which
	 * append moves through setMoveFields at offset plus count and return the new count. applyMove then
	 * plays one Move, updating board, per-square flags, piece list, counters and an XOR-maintained
	 * hash, after pushing the previous hash on hashHistory. The drawing helpers paint through the shared
	 * graphics field, which must be set before they run.
	 */

	/**
	 * Every field is static, so the engine holds a single position and the UI a single drawing target.
	 */

	// renders a screen with dither pattern, then draws screen content
	private static final void drawScreen(int screen) {
		// MIDP ignores the high byte of the color. One two-pixel diagonal stroke in every 2x2 cell
		// over the 176x220 area produces the dither.
		screenGraphics.setColor(0xFFFFCC77);
		for (int row = 0; row < 220; row += 2)
			for (int col = 0; col < 176; col += 2)
				screenGraphics.drawLine(col, row, col + 1, row + 1);
		// Screens 1 and 2 add a corner mark; any other value leaves only the dither.
		switch (screen) {
			case 1: // indicator in the bottom-left corner
				screenGraphics.setColor(0xFF0031B5);
				screenGraphics.fillRect(0, 212, 10, 220);
				screenGraphics.setColor(0xFF93A7FF);
				screenGraphics.drawRect(0, 212, 10, 220);
				screenGraphics.setColor(0xFFFFFFFF);
				// Three white lines, 5, 3 and 1 pixels wide, form a small downward triangle.
				screenGraphics.drawLine(7, 215, 3, 215);
				screenGraphics.drawLine(6, 216, 4, 216);
				screenGraphics.drawLine(5, 217, 5, 217);
				break;
			case 2:
				// Passes 1 and -1 to drawSoftKeys.
				drawSoftKeys(1, -1);
				break;
			default:
				break;
		}
	}

	// renders a centered message
	private static void drawMessage(String text) {
		// Measures with boldFont first; measureText leaves its result in the static textWidth
		// and textHeight.
		BitmapFont font = boldFont;
		font.measureText(text);
		// Text wider than 168 pixels falls back to mediumFont, but the box height below still comes
		// from the boldFont measurement.
		if (BitmapFont.textWidth > 168) font = mediumFont;
		// The box spans the text height plus 20 pixels above and below, centred on y 88; a
		// 30-pixel-high text gives 53 to 123.
		drawBand(88 - BitmapFont.textHeight / 2 - 20, 88 + BitmapFont.textHeight / 2 + 20);
		// Both fonts get their palette index set, whichever one draws.
		mediumFont.setPaletteIndex(0);
		boldFont.setPaletteIndex(2);
		font.drawMultilineText(screenGraphics, text, 88, 88, 3);
	}

	/**
	 * Returns the newline count plus one, so an empty string counts as one line and a string with
	 * one newline as two.
	 */
	private static int countLines(String text) {
		int lines = 1;
		for (int i = 0, len = text.length(); i < len; i++)
			if (text.charAt(i) == '\n') lines++;
		return lines;
	}

	// draws the board background, caching it in an off-screen image when memory allows
	private static final void drawBackground() {
		// Only while no cache exists is one attempted; System.gc() runs first to free room for the
		// 176x220 image.
		if (boardImage == null) {
			System.gc();
			// If createImage throws an Exception, boardImage stays null and every call takes the
			// direct drawing path.
			try {
				boardImage = Image.createImage(176, 220);
			} catch (Exception e) {
			}
			if (boardImage != null) {
				// Ten 22-pixel-wide frames of sprites[1] tile the top of the image from x 0 to 198.
				for (int col = 0; col < 10; col++)
					sprites[1].drawFrame(boardImage.getGraphics(), col, 0, col * 22, 0);
				// sprites[1] is dropped once copied, so from then on only the cached image can draw
				// the board; the direct path below depends on boardImage staying set after this.
				sprites[1] = null;
				System.gc();
			}
		}
		if (boardImage != null) screenGraphics.drawImage(boardImage, 0, 0, 0);
		else {
			// Without a cache the same ten frames are drawn straight to the screen on each call.
			for (int col = 0; col < 10; col++)
				sprites[1].drawFrame(screenGraphics, col, 0, col * 22, 0);
		}
	}

	// looks up the evaluation entry for a pair of board squares
	private static final int historyAt(int from, int to) {
		// Turns a 12-wide mailbox index into 0..63: after subtracting 26, x/12 gives the row and
		// x%12 the column. Square 38 gives 12, then 1*8+0 = 8; square 33 gives 7.
		from -= 26;
		int fromIndex = (from / 12) * 8 + (from % 12);
		to -= 26;
		int toIndex = (to / 12) * 8 + (to % 12);
		// The first square's 0..63 value fills the low six bits and the second's the high six, so
		// the index ranges 0..4095.
		return historyTable[fromIndex + (toIndex << 6)];
	}

	// adds delta to the evaluation entry for a pair of board squares
	private static final void addHistory(int from, int to, int delta) {
		from -= 26;
		int fromIndex = (from / 12) * 8 + (from % 12);
		to -= 26;
		int toIndex = (to / 12) * 8 + (to % 12);
		// The compound assignment narrows to short, so totals beyond -32768..32767 wrap.
		historyTable[fromIndex + (toIndex << 6)] += (short)delta;
	}

	/**
	 * Appends moves for the side chosen by whiteToMove to the shared buffer starting at slot offset
	 * + count and returns the new count. Each helper takes and returns count, so the order of
	 * calls fixes the order of moves in the buffer. It does not test whether a move leaves the
	 * mover's own king attacked.
	 */
	private static final int collectMoves(int offset, int count) {
		if (whiteToMove != 0) {
			for (int i = 1; i <= pieceSlotCount; i++) {
				// Zero marks a captured piece whose slot stays in the list.
				int sq = slotSquares[i];
				if (sq == 0) continue;
				switch (board[sq]) {
					case 1: // pawn
						// The double push needs both squares ahead empty; the odd side moves
						// toward higher indices and starts where rowOf gives 2.
						if (rowOf(sq) == 2 && board[sq + 24] == 13 && board[sq + 12] == 13 && !capturesOnly)
							count = addPawnMove(offset, count, sq, sq + 24, false);
						// Diagonal captures at +13 and +11: an even nonzero code is an enemy
						// piece, and the border value 0 is excluded.
						if (board[sq + 13] % 2 == 0 && board[sq + 13] != 0)
							count = addPawnMove(offset, count, sq, sq + 13, false);
						if (board[sq + 11] % 2 == 0 && board[sq + 11] != 0)
							count = addPawnMove(offset, count, sq, sq + 11, false);
						// The en passant target square is empty, so it is tested apart from the
						// capture checks above.
						if (enPassantTarget == sq + 13) count = addPawnMove(offset, count, sq, sq + 13, true);
						if (enPassantTarget == sq + 11) count = addPawnMove(offset, count, sq, sq + 11, true);
						// Single push; under capturesOnly only a push from rank 7, which promotes, is
						// kept.
						if (board[sq + 12] == 13 && (rowOf(sq) == 7 || !capturesOnly))
							count = addPawnMove(offset, count, sq, sq + 12, false);
						break;
					// Knight offsets ±10, ±14, ±23, ±25 on a 12-wide board; the two-square border
					// keeps every jump inside the array, e.g. 26 - 25 = 1 and 117 + 25 = 142.
					case 3: // knight
						count = addKnightMove(offset, count, sq, sq + 10);
						count = addKnightMove(offset, count, sq, sq - 10);
						count = addKnightMove(offset, count, sq, sq + 14);
						count = addKnightMove(offset, count, sq, sq - 14);
						count = addKnightMove(offset, count, sq, sq + 23);
						count = addKnightMove(offset, count, sq, sq - 23);
						count = addKnightMove(offset, count, sq, sq + 25);
						count = addKnightMove(offset, count, sq, sq - 25);
						break;
					case 5: // king
						// The eight king steps; castle code 0 marks an ordinary move.
						count = addKingMove(offset, count, sq, sq + 13, 0);
						count = addKingMove(offset, count, sq, sq - 13, 0);
						count = addKingMove(offset, count, sq, sq + 11, 0);
						count = addKingMove(offset, count, sq, sq - 11, 0);
						count = addKingMove(offset, count, sq, sq + 12, 0);
						count = addKingMove(offset, count, sq, sq - 12, 0);
						count = addKingMove(offset, count, sq, sq + 1, 0);
						count = addKingMove(offset, count, sq, sq - 1, 0);
						// Castling needs the king on 30 with flags 0 on the king and rook squares,
						// the rook code still on its square, the squares between empty and capturesOnly
						// clear.
						if (sq == 30 && squareMoveCounts[30] == 0 && !capturesOnly) {
							if (squareMoveCounts[33] == 0 && board[33] == 7 && board[31] == 13 && board[32] == 13)
								count = addKingMove(offset, count, sq, sq + 2, 1); // kingside castle
							if (squareMoveCounts[26] == 0 && board[26] == 7 && board[27] == 13 && board[28] == 13 && board[29] == 13)
								count = addKingMove(offset, count, sq, sq - 2, 2); // queenside castle
						}
						break;
					case 7: // rook
						// Rooks slide ±12 and ±1, bishops ±13 and ±11, queens both sets;
						// addRayMoves walks each direction.
						count = addRayMoves(offset, count, sq, sq + 12);
						count = addRayMoves(offset, count, sq, sq - 12);
						count = addRayMoves(offset, count, sq, sq + 1);
						count = addRayMoves(offset, count, sq, sq - 1);
						break;
					case 9: // queen
						count = addRayMoves(offset, count, sq, sq + 13);
						count = addRayMoves(offset, count, sq, sq - 13);
						count = addRayMoves(offset, count, sq, sq + 11);
						count = addRayMoves(offset, count, sq, sq - 11);
						count = addRayMoves(offset, count, sq, sq + 12);
						count = addRayMoves(offset, count, sq, sq - 12);
						count = addRayMoves(offset, count, sq, sq + 1);
						count = addRayMoves(offset, count, sq, sq - 1);
						break;
					case 11: // bishop
						count = addRayMoves(offset, count, sq, sq + 13);
						count = addRayMoves(offset, count, sq, sq - 13);
						count = addRayMoves(offset, count, sq, sq + 11);
						count = addRayMoves(offset, count, sq, sq - 11);
						break;
				}
			}
		} else {
			// Mirror of the branch above for even codes: pawns move toward lower indices,
			// double-push where rowOf gives 7 and promote from 2.
			for (int i = 1; i <= pieceSlotCount; i++) {
				int sq = slotSquares[i];
				if (sq == 0) continue;
				switch (board[sq]) {
					case 2: // pawn
						if (rowOf(sq) == 7 && board[sq - 24] == 13 && board[sq - 12] == 13 && !capturesOnly)
							count = addPawnMove(offset, count, sq, sq - 24, false);
						// An odd code other than 13 is an enemy piece; the border value 0 is even,
						// so it never matches.
						if (board[sq - 13] % 2 == 1 && board[sq - 13] != 13)
							count = addPawnMove(offset, count, sq, sq - 13, false);
						if (board[sq - 11] % 2 == 1 && board[sq - 11] != 13)
							count = addPawnMove(offset, count, sq, sq - 11, false);
						if (enPassantTarget == sq - 13) count = addPawnMove(offset, count, sq, sq - 13, true);
						if (enPassantTarget == sq - 11) count = addPawnMove(offset, count, sq, sq - 11, true);
						if (board[sq - 12] == 13 && (rowOf(sq) == 2 || !capturesOnly))
							count = addPawnMove(offset, count, sq, sq - 12, false);
						break;
					case 4: // knight
						count = addKnightMove(offset, count, sq, sq + 10);
						count = addKnightMove(offset, count, sq, sq - 10);
						count = addKnightMove(offset, count, sq, sq + 14);
						count = addKnightMove(offset, count, sq, sq - 14);
						count = addKnightMove(offset, count, sq, sq + 23);
						count = addKnightMove(offset, count, sq, sq - 23);
						count = addKnightMove(offset, count, sq, sq + 25);
						count = addKnightMove(offset, count, sq, sq - 25);
						break;
					case 6: // king
						count = addKingMove(offset, count, sq, sq + 13, 0);
						count = addKingMove(offset, count, sq, sq - 13, 0);
						count = addKingMove(offset, count, sq, sq + 11, 0);
						count = addKingMove(offset, count, sq, sq - 11, 0);
						count = addKingMove(offset, count, sq, sq + 12, 0);
						count = addKingMove(offset, count, sq, sq - 12, 0);
						count = addKingMove(offset, count, sq, sq + 1, 0);
						count = addKingMove(offset, count, sq, sq - 1, 0);
						// The even king castles from 114 with rooks on 117 and 110, using castle
						// codes 3 and 4.
						if (sq == 114 && squareMoveCounts[114] == 0 && !capturesOnly) {
							if (squareMoveCounts[117] == 0 && board[117] == 8 && board[115] == 13 && board[116] == 13)
								count = addKingMove(offset, count, sq, sq + 2, 3); // kingside castle
							if (squareMoveCounts[110] == 0 && board[110] == 8 && board[111] == 13 && board[112] == 13 && board[113] == 13)
								count = addKingMove(offset, count, sq, sq - 2, 4); // queenside castle
						}
						break;
					case 8: // rook
						count = addRayMoves(offset, count, sq, sq + 12);
						count = addRayMoves(offset, count, sq, sq - 12);
						count = addRayMoves(offset, count, sq, sq + 1);
						count = addRayMoves(offset, count, sq, sq - 1);
						break;
					case 10: // queen
						count = addRayMoves(offset, count, sq, sq + 13);
						count = addRayMoves(offset, count, sq, sq - 13);
						count = addRayMoves(offset, count, sq, sq + 11);
						count = addRayMoves(offset, count, sq, sq - 11);
						count = addRayMoves(offset, count, sq, sq + 12);
						count = addRayMoves(offset, count, sq, sq - 12);
						count = addRayMoves(offset, count, sq, sq + 1);
						count = addRayMoves(offset, count, sq, sq - 1);
						break;
					case 12: // bishop
						count = addRayMoves(offset, count, sq, sq + 13);
						count = addRayMoves(offset, count, sq, sq - 13);
						count = addRayMoves(offset, count, sq, sq + 11);
						count = addRayMoves(offset, count, sq, sq - 11);
						break;
				}
			}
		}
		return count;
	}

	/**
	 * Adds one king step. Off-board targets are dropped, empty targets are dropped under capturesOnly,
	 * and a nonzero castle code is stored with captured 13 because castling only lands on empty
	 * squares.
	 */
	private static final int addKingMove(int offset, int count, int from, int to, int castle) {
		if (board[to] == 0) return count;
		if (board[to] == 13 && capturesOnly) return count;
		if (castle != 0) {
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)castle, (byte)0, (byte)0);
			return count + 1;
		}
		if (board[to] == 13) {
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		// Equal parity means a friendly piece, so nothing is added.
		if (board[to] % 2 != board[from] % 2) {
			setMoveFields(offset + count, (byte)from, (byte)to, board[to], (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		return count;
	}

	/**
	 * Same rules as addKingMove without the castling case.
	 */
	private static final int addKnightMove(int offset, int count, int from, int to) {
		if (board[to] == 0) return count;
		if (board[to] == 13 && capturesOnly) return count;
		if (board[to] == 13) {
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		if (board[to] % 2 != board[from] % 2) {
			setMoveFields(offset + count, (byte)from, (byte)to, board[to], (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		return count;
	}

	/**
	 * Adds the pawn move or moves for one target; collectMoves has already checked that the target
	 * suits a push or capture, so only the border is tested here.
	 */
	private static final int addPawnMove(int offset, int count, int from, int to, boolean enPassant) {
		if (board[to] == 0) return count;
		// The target square is empty, so the captured code is the opponent's pawn, 2 for an odd
		// mover and 1 otherwise, and the last field marks en passant.
		if (enPassant) {
			if (board[from] == 1) {
				setMoveFields(offset + count, (byte)from, (byte)to, (byte)2, (byte)0, (byte)0, (byte)1);
				return count + 1;
			}
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)1, (byte)0, (byte)0, (byte)1);
			return count + 1;
		}
		byte captured = board[to];
		// pawn about to promote: one move per promotion piece
		if (board[from] == 1 && rowOf(from) == 7) {
			// Odd pawn: promotion codes 9, 7, 3 and 11 in that order, each carrying the same
			// captured code.
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)9, (byte)0);
			count++;
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)7, (byte)0);
			count++;
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)3, (byte)0);
			count++;
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)11, (byte)0);
			count++;
			return count;
		}
		// Even pawn on rank 2 promotes to 10, 8, 4 and 12 in the same order.
		if (board[from] == 2 && rowOf(from) == 2) {
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)10, (byte)0);
			count++;
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)8, (byte)0);
			count++;
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)4, (byte)0);
			count++;
			setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)12, (byte)0);
			count++;
			return count;
		}
		// Ordinary push or capture with no promotion.
		setMoveFields(offset + count, (byte)from, (byte)to, captured, (byte)0, (byte)0, (byte)0);
		return count + 1;
	}

	/**
	 * Walks from from in steps of to - from, adding each empty square unless capturesOnly, and stops
	 * after an enemy capture, at a friendly piece or at the border.
	 */
	private static final int addRayMoves(int offset, int count, int from, int to) {
		if (board[to] == 0) return count;
		int step = to - from;
		boolean blocked = false;
		// Example: a rook on 26 stepping +1 with 27 and 28 empty and a friendly piece on 29 adds
		// 27 and 28 and stops at 29. Under capturesOnly empty squares are skipped but the walk
		// continues, so captures further along are still found.
		do {
			if (board[to] == 13) {
				if (!capturesOnly) {
					setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
					count++;
				}
				to += step;
			} else if (board[to] % 2 != board[from] % 2) {
				setMoveFields(offset + count, (byte)from, (byte)to, board[to], (byte)0, (byte)0, (byte)0);
				count++;
				blocked = true;
			} else {
				blocked = true;
			}
		} while (!blocked && board[to] != 0);
		return count;
	}

	/**
	 * Plays move on the shared position and returns the same object with capturedIndex filled in.
	 * board[from] is read as the mover and board[to] as the captured code, so hash, counters and
	 * piece list are updated before those squares are overwritten; the move must fit the current
	 * position.
	 */
	private static final Move applyMove(Move move) {
		byte from = move.from;
		byte to = move.to;
		byte castle = move.castling;
		byte promotion = move.promotion;
		byte enPassant = move.enPassant;
		// Saves the key before any XOR so it can be restored from hashHistory.
		hashHistory[gamePly++] = hashKey;

		// update zobrist hash for the move
		hashKey ^= pieceKeys[board[from]][from];
		hashKey ^= pieceKeys[board[to]][to];
		hashKey ^= pieceKeys[board[from]][to];
		// Clears the old en passant key and flips the side component; only a double push sets a
		// new target below.
		hashKey ^= enPassantKeys[enPassantTarget];
		hashKey ^= sideKeys[0];
		hashKey ^= sideKeys[1];
		enPassantTarget = 0;

		// The old fiftyMoveCount is saved before it changes.
		fiftyMoveHistory[searchPly] = fiftyMoveCount;
		if (board[from] != 1 && board[from] != 2 && board[to] == 13) fiftyMoveCount++;
		else fiftyMoveCount = 0;
		// capturedIndex keeps the list slot of the captured piece, 0 when to was empty; the
		// mover's slot then follows it to to.
		move.capturedIndex = (byte)squareSlots[to];
		slotSquares[squareSlots[to]] = 0;
		slotSquares[squareSlots[from]] = to;
		squareSlots[to] = squareSlots[from];
		squareSlots[from] = 0;
		// board[to] still holds the captured code here, so nonPawnCount only falls for non-pawn
		// captures.
		switch (board[to]) {
			case 1:
			case 2:
			case 13:
				break;
			default:
				nonPawnCount--;
				break;
		}
		if (board[from] == 1) {
			// Swaps the pawn key on to for the promoted piece's key.
			if (promotion != 0) {
				hashKey ^= pieceKeys[board[from]][to];
				hashKey ^= pieceKeys[promotion][to];
				board[to] = promotion;
				board[from] = 13;
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
				whiteToMove ^= 1;
				return move;
			}
			// The captured pawn sits one rank behind to; its key, square and list slot are cleared
			// and capturedIndex is overwritten with its slot.
			if (enPassant != 0) {
				hashKey ^= pieceKeys[2][to - 12];
				board[to] = 1;
				board[from] = 13;
				board[to - 12] = 13;
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
				squareMoveCounts[to - 12]++;
				whiteToMove ^= 1;
				move.capturedIndex = (byte)squareSlots[to - 12];
				slotSquares[squareSlots[to - 12]] = 0;
				squareSlots[to - 12] = 0;
				return move;
			}
			// A two-rank push sets the skipped square as the new en passant target and hashes it
			// in; 38 to 62 sets 50.
			if (to == from + 24) {
				enPassantTarget = from + 12;
				hashKey ^= enPassantKeys[enPassantTarget];
			}
			board[to] = 1;
			board[from] = 13;
			squareMoveCounts[to]++;
			squareMoveCounts[from]++;
			whiteToMove ^= 1;
			return move;
		}
		// Same steps for the even pawn, with the en passant victim at to + 12 and the skipped
		// square at from - 12.
		if (board[from] == 2) {
			if (promotion != 0) {
				hashKey ^= pieceKeys[board[from]][to];
				hashKey ^= pieceKeys[promotion][to];
				board[to] = promotion;
				board[from] = 13;
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
				whiteToMove ^= 1;
				return move;
			}
			if (enPassant != 0) {
				hashKey ^= pieceKeys[1][to + 12];
				board[to] = 2;
				board[from] = 13;
				board[to + 12] = 13;
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
				squareMoveCounts[to + 12]++;
				whiteToMove ^= 1;
				move.capturedIndex = (byte)squareSlots[to + 12];
				slotSquares[squareSlots[to + 12]] = 0;
				squareSlots[to + 12] = 0;
				return move;
			}
			if (to == from - 24) {
				enPassantTarget = from - 12;
				hashKey ^= enPassantKeys[enPassantTarget];
			}
			board[to] = 2;
			board[from] = 13;
			squareMoveCounts[to]++;
			squareMoveCounts[from]++;
			whiteToMove ^= 1;
			return move;
		}
		// Reached by any piece other than a pawn or king.
		if (board[from] != 5 && board[from] != 6) {
			board[to] = board[from];
			board[from] = 13;
			// a rook move may change the castling rights in the hash
			if (squareMoveCounts[30] == 0 && board[to] == 7) {
				// Only rook moves while the odd king is untouched get here: the castle keys are
				// XORed out, flags updated, then XORed in again. If squareMoveCounts[33] and squareMoveCounts[26] stay
				// as they were the pairs cancel; a rook leaving 33 moves key A from entry 1 to 0.
				hashKey ^= whiteShortCastleKeys[squareMoveCounts[33] == 0 ? 1 : 0];
				hashKey ^= whiteLongCastleKeys[squareMoveCounts[26] == 0 ? 1 : 0];
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
				hashKey ^= whiteShortCastleKeys[squareMoveCounts[33] == 0 ? 1 : 0];
				hashKey ^= whiteLongCastleKeys[squareMoveCounts[26] == 0 ? 1 : 0];
			} else if (squareMoveCounts[114] == 0 && board[to] == 8) {
				hashKey ^= blackShortCastleKeys[squareMoveCounts[117] == 0 ? 1 : 0];
				hashKey ^= blackLongCastleKeys[squareMoveCounts[110] == 0 ? 1 : 0];
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
				hashKey ^= blackShortCastleKeys[squareMoveCounts[117] == 0 ? 1 : 0];
				hashKey ^= blackLongCastleKeys[squareMoveCounts[110] == 0 ? 1 : 0];
			} else {
				squareMoveCounts[to]++;
				squareMoveCounts[from]++;
			}
			whiteToMove ^= 1;
			return move;
		}
		// While squareMoveCounts[30] is 0 the king has not moved, so both castle rights go: the current
		// entries are XORed out and entry 0 of each table in.
		if (board[from] == 5) {
			if (squareMoveCounts[30] == 0) {
				hashKey ^= whiteShortCastleKeys[squareMoveCounts[33] == 0 ? 1 : 0];
				hashKey ^= whiteLongCastleKeys[squareMoveCounts[26] == 0 ? 1 : 0];
				hashKey ^= whiteShortCastleKeys[0];
				hashKey ^= whiteLongCastleKeys[0];
			}
			whiteKingSquare = to;
			board[to] = 5;
			board[from] = 13;
			squareMoveCounts[to]++;
			squareMoveCounts[from]++;
			whiteToMove ^= 1;
			// Castle 1 moves the rook from 33 to 31 and castle 2 from 26 to 29, updating hash,
			// flags and piece list; the king is already placed above.
			if (castle == 1) {
				hashKey ^= pieceKeys[7][33];
				hashKey ^= pieceKeys[7][31];
				board[33] = 13;
				board[31] = 7;
				squareMoveCounts[33]++;
				squareMoveCounts[31]++;
				whiteCastled = 1;
				slotSquares[squareSlots[33]] = 31;
				squareSlots[31] = squareSlots[33];
				squareSlots[33] = 0;
				return move;
			}
			if (castle == 2) {
				hashKey ^= pieceKeys[7][26];
				hashKey ^= pieceKeys[7][29];
				board[26] = 13;
				board[29] = 7;
				squareMoveCounts[26]++;
				squareMoveCounts[29]++;
				whiteCastled = 2;
				slotSquares[squareSlots[26]] = 29;
				squareSlots[29] = squareSlots[26];
				squareSlots[26] = 0;
				return move;
			}
			return move;
		}
		// Only the even king reaches here; its castle keys change the same way while squareMoveCounts[114] is
		// 0.
		if (squareMoveCounts[114] == 0) {
			hashKey ^= blackShortCastleKeys[squareMoveCounts[117] == 0 ? 1 : 0];
			hashKey ^= blackLongCastleKeys[squareMoveCounts[110] == 0 ? 1 : 0];
			hashKey ^= blackShortCastleKeys[0];
			hashKey ^= blackLongCastleKeys[0];
		}
		blackKingSquare = to;
		board[to] = 6;
		board[from] = 13;
		squareMoveCounts[to]++;
		squareMoveCounts[from]++;
		whiteToMove ^= 1;
		// Castle 3 moves the rook from 117 to 115 and castle 4 from 110 to 113.
		if (castle == 3) {
			hashKey ^= pieceKeys[8][117];
			hashKey ^= pieceKeys[8][115];
			board[117] = 13;
			board[115] = 8;
			squareMoveCounts[117]++;
			squareMoveCounts[115]++;
			blackCastled = 3;
			slotSquares[squareSlots[117]] = 115;
			squareSlots[115] = squareSlots[117];
			squareSlots[117] = 0;
			return move;
		}
		if (castle == 4) {
			hashKey ^= pieceKeys[8][110];
			hashKey ^= pieceKeys[8][113];
			board[110] = 13;
			board[113] = 8;
			squareMoveCounts[110]++;
			squareMoveCounts[113]++;
			blackCastled = 4;
			slotSquares[squareSlots[110]] = 113;
			squareSlots[113] = squareSlots[110];
			squareSlots[110] = 0;
			return move;
		}
		return move;
	}


	/*
	 * Keeps one chess position on a 144-cell board in static fields and lets it move backwards and
	 * forwards through a recorded game. unmakeMove restores a single move. undoMove and redoMove step
	 * historyIndex through the packed moves in historyMoves, and in step with it they adjust capture
	 * counts, move texts, fiftyMoveCount snapshots and the side to move. isSquareAttacked is the shared
	 * test behind both leavesKingSafe and inCheck, and it reads the king squares that unmakeMove
	 * restores. evaluatePosition picks one of three scorers according to nonPawnCount, and evaluateEndgame
	 * adds pawn-structure terms to material. Every method works on the same shared static state.
	 */

	// Chess board state with move take-back, undo/redo of the game record, attack detection and position scoring.

	// Takes a move back: the moved piece returns to its origin square and whatever it captured is restored.
	private static final Move unmakeMove(Move move) { byte enPassant = move.enPassant; byte from = move.from; byte to = move.to; byte captured = move.captured; byte promotion = move.promotion; byte castle = move.castling; gamePly--; fiftyMoveCount = fiftyMoveHistory[searchPly]; squareSlots[from] = squareSlots[to]; squareSlots[to] = move.capturedIndex; slotSquares[squareSlots[to]] = to; slotSquares[squareSlots[from]] = from; switch (captured) { case 1: case 2: case 13: { break; } default: { nonPawnCount++; break; } } if (board[to] == 1) { if (enPassant != 0) { int epSquare = to - 12; board[to] = 13; board[from] = 1; board[epSquare] = 2; squareMoveCounts[to]--; squareMoveCounts[from]--; squareMoveCounts[epSquare]--; whiteToMove ^= 1; squareSlots[epSquare] = move.capturedIndex; slotSquares[move.capturedIndex] = epSquare; squareSlots[to] = 0; return move; } board[to] = captured; board[from] = 1; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; return move; } if (board[to] == 2) { if (enPassant != 0) { int epSquare = to + 12; board[to] = 13; board[from] = 2; board[epSquare] = 1; squareMoveCounts[to]--; squareMoveCounts[from]--; squareMoveCounts[epSquare]--; whiteToMove ^= 1; squareSlots[epSquare] = move.capturedIndex; slotSquares[move.capturedIndex] = epSquare; squareSlots[to] = 0; return move; } board[to] = captured; board[from] = 2; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; return move; } if (board[to] != 5 && board[to] != 6 && promotion == 0) { board[from] = board[to]; board[to] = captured; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; return move; } if (promotion != 0) { if ((board[to] % 2) != 0) { board[to] = captured; board[from] = 1; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; return move; } board[to] = captured; board[from] = 2; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; return move; } if (board[to] == 5) { whiteKingSquare = from; board[to] = captured; board[from] = 5; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; if (castle == 1) { board[0x21] = 0x07; board[0x1F] = 0x0D; squareMoveCounts[0x21]--; squareMoveCounts[0x1F]--; whiteCastled = 0; squareSlots[0x21] = squareSlots[0x1F]; squareSlots[0x1F] = 0; slotSquares[squareSlots[0x21]] = 0x21; return move; } else if (castle == 2) { board[0x1A] = 0x07; board[0x1D] = 0x0D; squareMoveCounts[0x1A]--; squareMoveCounts[0x1D]--; whiteCastled = 0; squareSlots[0x1A] = squareSlots[0x1D]; squareSlots[0x1D] = 0; slotSquares[squareSlots[0x1A]] = 0x1A; return move; } return move; } blackKingSquare = from; board[to] = captured; board[from] = 6; squareMoveCounts[to]--; squareMoveCounts[from]--; whiteToMove ^= 1; if (castle == 3) { board[0x75] = 0x08; board[0x73] = 0x0D; squareMoveCounts[0x75]--; squareMoveCounts[0x73]--; blackCastled = 0; squareSlots[0x75] = squareSlots[0x73]; squareSlots[0x73] = 0; slotSquares[squareSlots[0x75]] = 0x75; return move; } else if (castle == 4) { board[0x6E] = 0x08; board[0x71] = 0x0D; squareMoveCounts[0x6E]--; squareMoveCounts[0x71]--; blackCastled = 0; squareSlots[0x6E] = squareSlots[0x71]; squareSlots[0x71] = 0; slotSquares[squareSlots[0x6E]] = 0x6E; return move; } return move; }

	/**
	 * For a castling move, each of the four castling values has three squares that must all be
	 * free of attack. Any other nonzero castling value returns false. For an ordinary move the
	 * test runs after the move, so whiteToMove already names the opponent, and the mover's king is
	 * the one checked. When puzzleMode is set and puzzleType is 6 or 0, the test is skipped and the move
	 * passes.
	 */
	private static final boolean leavesKingSafe(Move move) { byte castle = move.castling; if (castle != 0) { if (castle == 1) { if (isSquareAttacked(0x1E, 0)) return false; if (isSquareAttacked(0x1F, 0)) return false; if (isSquareAttacked(0x20, 0)) return false; return true; } else if (castle == 2) { if (isSquareAttacked(0x1E, 0)) return false; if (isSquareAttacked(0x1D, 0)) return false; if (isSquareAttacked(0x1C, 0)) return false; return true; } else if (castle == 3) { if (isSquareAttacked(0x72, 1)) return false; if (isSquareAttacked(0x73, 1)) return false; if (isSquareAttacked(0x74, 1)) return false; return true; } else if (castle == 4) { if (isSquareAttacked(0x72, 1)) return false; if (isSquareAttacked(0x71, 1)) return false; if (isSquareAttacked(0x70, 1)) return false; return true; } else { return false; } } else { if (puzzleMode && (puzzleType == 6 || puzzleType == 0)) return true; if ((whiteToMove % 2) == 1) { if (isSquareAttacked(blackKingSquare, 1)) return false; return true; } else { if (isSquareAttacked(whiteKingSquare, 0)) return false; return true; } } }

	/**
	 * whiteToMove 1 means the side owning whiteKingSquare has just been moved against, so that
	 * square is checked for attackers of side 0. Otherwise blackKingSquare is checked for attackers of
	 * side 1.
	 */
	private static final boolean inCheck() { if (whiteToMove == 1) { if (isSquareAttacked(whiteKingSquare, 0)) return true; } else if (isSquareAttacked(blackKingSquare, 1)) return true; return false; }

	/**
	 * An odd side looks for odd piece codes and an even side for even codes. Each ray stops at the
	 * first cell that is neither 13 nor 0, and the loop also ends on a 0 edge cell. A king code is
	 * matched only on the first step of a ray. A pawn code is matched only on a first diagonal
	 * step whose direction index has the right parity, so pawns attack in one vertical direction
	 * only. The eight knightSteps offsets are tested for a single code, 3 or 4.
	 */
	private static final boolean isSquareAttacked(int sq, int side) { if ((side % 2) != 0) { for (int d = 0; d < 4; d++) { int sq2 = sq + rookSteps[d]; if (board[sq2] == 5) return true; for ( ; board[sq2] != 0; sq2 += rookSteps[d]) { if (board[sq2] == 7 || board[sq2] == 9) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 4; d++) { int sq2 = sq + bishopSteps[d]; if (board[sq2] == 1 && (d % 2) != 0) return true; if (board[sq2] == 5) return true; for ( ; board[sq2] != 0; sq2 += bishopSteps[d]) { if (board[sq2] == 11 || board[sq2] == 9) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 8; d++) { int sq2 = sq + knightSteps[d]; if (board[sq2] == 3) return true; } return false; } else { for (int d = 0; d < 4; d++) { int sq2 = sq + rookSteps[d]; if (board[sq2] == 6) return true; for ( ; board[sq2] != 0; sq2 += rookSteps[d]) { if (board[sq2] == 8 || board[sq2] == 10) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 4; d++) { int sq2 = sq + bishopSteps[d]; if (board[sq2] == 2 && (d % 2) == 0) return true; if (board[sq2] == 6) return true; for ( ; board[sq2] != 0; sq2 += bishopSteps[d]) { if (board[sq2] == 12 || board[sq2] == 10) return true; if (board[sq2] != 13) break; } } for (int d = 0; d < 8; d++) { int sq2 = sq + knightSteps[d]; if (board[sq2] == 4) return true; } return false; } }

	/**
	 * Two moves count as equal only when all seven stored fields match. capturedIndex is part of
	 * the test, so the same from, to and capture with a different piece-list slot counts as a
	 * different move.
	 */
	private static final boolean isSameMove(Move a, Move b) { if (a.from == b.from && a.to == b.to && a.captured == b.captured && a.castling == b.castling && a.promotion == b.promotion && a.enPassant == b.enPassant && a.capturedIndex == b.capturedIndex) return true; return false; }

	/**
	 * historyLength is cut back to historyIndex, so any redo tail past the current point is
	 * dropped. The old length is kept in savedHistoryLength first. humanColor becomes the colour
	 * opposite colorToMove, and fiftyMoveCount is saved in savedFiftyMoveCount.
	 */
	private static final void showHint() { humanColor = (byte) ((colorToMove + 1) % 2); clearSelection(); savedHistoryLength = historyLength; historyLength = historyIndex; savedFiftyMoveCount = fiftyMoveCount; hintActive = true; displayState = 6; }

	/**
	 * undoingAll makes each undoMove skip its own history rebuild and move generation, so both run
	 * only once here after the loop. With no moves recorded, the method only calls showTimedMessage and
	 * the position is left as it is.
	 */
	private static final void undoAll() { if (historyIndex == 0) { showTimedMessage(103, 48, 2000, 6); return; } undoingAll = true; while (historyIndex > 0) undoMove(); undoingAll = false; resetBook(); generateMoves(false); }

	/**
	 * The top two hashHistory entries are read before historyIndex drops and written back at the
	 * end, so hashKey ends up equal to the old top entry. If a move remains below the undone
	 * one, it is unmade and applied again, so applyMove was last run on the move that now ends the
	 * game. The text of the move two plies back goes into whiteMoveText or blackMoveText, according
	 * to colorToMove. fiftyMoveCount is read back from halfMoveHistory at the new index. For
	 * example, undoing from index 5 restores the value that redoMove stored on reaching 5.
	 */
	private static final void undoMove() { if (historyIndex == 0) { showTimedMessage(103, 48, 2000, 6); return; } clearSelection(); gameEnded = false; endReason = 0; int lastHash = hashHistory[historyIndex - 1]; int prevHash = (historyIndex > 1) ? hashHistory[historyIndex - 2] : 0; historyIndex--; lastMove = decodeMove(historyMoves[historyIndex]); unmakeMove(lastMove); if (lastMove.captured != 13 && lastMove.captured != 0) capturedCounts[lastMove.captured - 1]--; if (historyIndex != 0) { lastMove = decodeMove(historyMoves[historyIndex - 1]); unmakeMove(lastMove); applyMove(lastMove); if (historyIndex > 1) { lastMove = decodeMove(historyMoves[historyIndex - 2]); moveText = formatMove(lastMove); moveText = formatMoveText(moveText, lastMove); } else { moveText = "      "; } if (colorToMove != 0) { whiteMoveText = moveText; } else { blackMoveText = moveText; } } else { enPassantTarget = 0; moveText = "      "; whiteMoveText = moveText; blackMoveText = moveText; } if (!undoingAll) { resetBook(); replayingMoves = true; int colorSave = colorToMove; colorToMove = humanColor; for (int i = 0; i < historyIndex; i++) { if (inBook) followBook(decodeMove(historyMoves[i])); } colorToMove = (byte) colorSave; replayingMoves = false; countBookFromSquares(); generateMoves(false); } displayState = 6; if (humanColor != colorToMove) solutionText = moveText; colorToMove = (byte) ((colorToMove + 1) % 2); engineMovePending = false; lastMove = null; if (playMode == 1) switchSides(); fiftyMoveCount = halfMoveHistory[historyIndex]; if (historyIndex > 0) { hashHistory[historyIndex - 1] = prevHash; } hashHistory[historyIndex] = lastHash; hashKey = lastHash; }

	/**
	 * Every move except the last is replayed with redoingAll and replayingMoves set, which suppresses
	 * the per-move refresh, generation and game-end checks. The final redoMove then runs those
	 * once, on the finished position.
	 */
	private static final void redoAll() { if (historyIndex == historyLength) { showTimedMessage(104, 48, 2000, 6); return; } redoingAll = true; replayingMoves = true; while (historyIndex < historyLength - 1) redoMove(); replayingMoves = false; redoingAll = false; if (historyIndex < historyLength) redoMove(); }

	/**
	 * The move is packed again after applyMove and written back into historyMoves, so any fields
	 * applyMove fills in are kept in the record. followBook is called with humanColor standing in
	 * as the side to move, and colorToMove is then put back. A captured code other than 0 or 13
	 * adds one to capturedCounts at that code minus one, mirroring the decrement in undoMove.
	 * fiftyMoveCount is stored as a byte at the index reached after the increment, which is the slot
	 * undoMove reads back.
	 */
	private static final void redoMove() { if (historyIndex == historyLength) { showTimedMessage(104, 48, 2000, 6); return; } clearSelection(); lastMove = decodeMove(historyMoves[historyIndex]); applyMove(lastMove); historyMoves[historyIndex] = packMove(lastMove); int colorSave = colorToMove; colorToMove = humanColor; if (inBook) followBook(lastMove); colorToMove = (byte) colorSave; if (!redoingAll) { countBookFromSquares(); generateMoves(!puzzleMode); } moveText = formatMove(lastMove); moveText = formatMoveText(moveText, lastMove); if (colorToMove == 0) { whiteMoveText = moveText; } else { blackMoveText = moveText; } if (lastMove.captured != 13 && lastMove.captured != 0) capturedCounts[lastMove.captured - 1]++; historyIndex++; halfMoveHistory[historyIndex] = (byte) fiftyMoveCount; if (humanColor != colorToMove) solutionText = moveText; colorToMove = (byte) ((colorToMove + 1) % 2); engineMovePending = false; displayState = 6; lastMove = null; if (playMode == 1) switchSides(); if (!redoingAll && !puzzleMode) { if (endReason != 0) { showGameResult(); } else if (historyIndex == historyLength && viewingLibraryGame) { autoPlay = false; } showMoveNote(); } }

	/**
	 * Material and square terms are summed over the piece-list slots 1 to pieceSlotCount. Each slot
	 * adds pieceValues and pieceTables, both indexed by the piece code on its square. The total
	 * is then given from the view of the side to move: it keeps its sign when whiteToMove is 1 and
	 * is negated otherwise.
	 */
	private static final long evaluate() { long total = 0; for (int i = 1; i <= pieceSlotCount; i++) { int sq = slotSquares[i]; total += pieceValues[board[sq]] + pieceTables[board[sq]][sq]; } if (whiteToMove == 1) return total; return -total; }

	/**
	 * unmakeMove adds one to nonPawnCount for each restored capture whose code is not 1, 2 or 13. A
	 * count of 12 or more selects evaluateOpening, 4 or fewer selects evaluateEndgame, and 5 to 11
	 * selects evaluateMiddlegame.
	 */
	private static final long evaluatePosition() { if (nonPawnCount > 11) return evaluateOpening(); if (nonPawnCount < 5) return evaluateEndgame(); return evaluateMiddlegame(); }

	// Material plus pawn-structure scoring; the first pass records per-file pawn counts and the most advanced pawn ranks.
	private static final long evaluateEndgame() { long score = 0; for (int i = 0; i < 11; i++) { blackPawnsPerFile[i] = 0; whitePawnsPerFile[i] = 0; whiteRearPawnRank[i] = 7; blackRearPawnRank[i] = 2; } for (int i = 1; i <= pieceSlotCount; i++) { int sq = slotSquares[i]; if (sq == 0) continue; int col = colOf(sq) + 1; int row = rowOf(sq); if (board[sq] == 1) { whitePawnsPerFile[col]++; if (row < whiteRearPawnRank[col]) whiteRearPawnRank[col] = row; } else if (board[sq] == 2) { blackPawnsPerFile[col]++; if (row > blackRearPawnRank[col]) blackRearPawnRank[col] = row; } } for (int i = 1; i <= pieceSlotCount; i++) { int sq = slotSquares[i]; if (sq == 0) continue; int col = colOf(sq) + 1; int row = rowOf(sq); switch (board[sq]) { case 7: score += 500L; if (row == 7) score += 12; if (whitePawnsPerFile[col] == 0) { score += 5; if (blackPawnsPerFile[col] == 0) score += 3; } break; case 8: score -= 500L; if (row == 2) score -= 12; if (blackPawnsPerFile[col] == 0) { score -= 5; if (whitePawnsPerFile[col] == 0) score -= 3; } break; case 1: { boolean open = false, blocked = false; score += 100L + whitePawnTable[sq]; if (whiteRearPawnRank[col + 1] > row && whiteRearPawnRank[col - 1] > row) { score -= 8L; blocked = true; if (whitePawnsPerFile[col + 1] == 0 && whitePawnsPerFile[col - 1] == 0) { score -= 5L; open = true; } } if (blackPawnsPerFile[col] == 0) { if (blocked) score -= 3L; if (open) score -= 5L; } if (whitePawnsPerFile[col] > 1) score -= 3 * (whitePawnsPerFile[col] - 1); if (blackPawnsPerFile[col] == 0 && row >= blackRearPawnRank[col - 1] && row >= blackRearPawnRank[col + 1]) { score += 3L * whitePawnTable[sq]; if (!open) score += 18L; } break; } case 2: { boolean open = false, blocked = false; score -= 100L + blackPawnTable[sq]; if (blackRearPawnRank[col + 1] < row && blackRearPawnRank[col - 1] < row) { score += 8L; blocked = true; if (blackPawnsPerFile[col + 1] == 0 && blackPawnsPerFile[col - 1] == 0) { score += 5L; open = true; } } if (whitePawnsPerFile[col] == 0) { if (blocked) score += 3L; if (open) score += 5L; } if (blackPawnsPerFile[col] > 1) score += 3 * (blackPawnsPerFile[col] - 1); if (whitePawnsPerFile[col] == 0 && row <= whiteRearPawnRank[col - 1] && row <= whiteRearPawnRank[col + 1]) { score -= 3L * blackPawnTable[sq]; if (!open) score -= 18L; } break; } case 3: score += 310L + knightTable[sq]; break; case 4: score -= 310L + knightTable[sq]; break; case 9: score += 900L; break; case 10: score -= 900L; break; case 5: score += kingEndgameTable[sq]; break; case 6: score -= kingEndgameTable[sq]; break; case 11: score += 325L + bishopTable[sq]; break; case 12: score -= 325L + bishopTable[sq]; break; default: break; } } if (rootNonPawnCount < nonPawnCount) { if (score > 90) score += 10; else if (score < -90) score -= 10; } if (whiteToMove == 1) return score; return -score; }


	/*
	 * Holds the shared static state of a board game canvas and the routines that score positions,
	 * print and look up moves, and detect repeated positions. loadPosition must run first: it fills
	 * board and shownBoard, clears flags, builds the slotSquares list with its squareSlots reverse
	 * index, and stores the first position hash. The evaluators and the repetition checks then read
	 * that state. evaluateMiddlegame and evaluateOpening both rebuild the same per-file scratch tables on
	 * every call, so neither may run while the other is in progress. Moves are kept packed in
	 * moveList, and findMove and hasMove scan its first moveListLength entries.
	 */

	// Scores the position for side 1 and negates the result when the other side is to move.
	private static final long evaluateMiddlegame() {
		// whiteRearPawnRank starts at 7 and blackRearPawnRank at 2 on every file, so a file with no code-1 entry
		// reads as lowest rank 7 and a file with no code-2 entry as highest rank 2 in the
		// comparisons below.
		long score = 0L;
		for (int k = 0; k < 11; k++) {
			blackPawnsPerFile[k] = 0;
			whitePawnsPerFile[k] = 0;
			whiteRearPawnRank[k] = 7;
			blackRearPawnRank[k] = 2;
		}
		// First pass counts code-1 entries per file into whitePawnsPerFile, keeping their lowest rank in
		// whiteRearPawnRank, and code-2 entries into blackPawnsPerFile, keeping their highest rank in
		// blackRearPawnRank; the second pass needs these totals complete, so the loops cannot be merged.
		for (int p = 1; p <= pieceSlotCount; p++) {
			int sq = slotSquares[p];
			if (sq != 0) {
				int file = colOf(sq) + 1;
				int rank = rowOf(sq);
				if (board[sq] == 1) {
					whitePawnsPerFile[file]++;
					if (rank < whiteRearPawnRank[file]) { whiteRearPawnRank[file] = rank; }
				} else if (board[sq] == 2) {
					blackPawnsPerFile[file]++;
					if (rank > blackRearPawnRank[file]) { blackRearPawnRank[file] = rank; }
				}
			}
		}
		for (int p = 1; p <= pieceSlotCount; p++) {
			int sq = slotSquares[p];
			if (sq != 0) {
				int file = colOf(sq) + 1;
				int rank = rowOf(sq);
				switch (board[sq]) {
				case 1: {
					int isolatedFlag = 0;
					int backwardFlag = 0;
					score = score + 100L + whitePawnTable[sq];
					// Worked case: a code-1 entry on rank 4 with no code-1 entries on either
					// neighbouring file sees whiteRearPawnRank values of 7 on both sides, so it loses 5, then 3
					// more because both neighbour counts are 0; if its own file has no code-2
					// entry it loses 4 and 8 more, 20 in all.
					if (whiteRearPawnRank[file + 1] > rank && whiteRearPawnRank[file - 1] > rank) {
						score -= 5L;
						backwardFlag = 1;
						if (whitePawnsPerFile[file + 1] == 0 && whitePawnsPerFile[file - 1] == 0) {
							score -= 3L;
							isolatedFlag = 1;
						}
					}
					if (blackPawnsPerFile[file] == 0) {
						if (backwardFlag != 0) { score -= 4L; }
						if (isolatedFlag != 0) { score -= 8L; }
					}
					// Each extra code-1 entry on the same file costs 2, so three on one file cost
					// 4 for each of them.
					if (whitePawnsPerFile[file] > 1) { score -= 2 * (whitePawnsPerFile[file] - 1); }
					// The table value is added a second time when this file has no code-2 entry
					// and neither neighbouring file has one beyond this rank; the extra 15 is
					// skipped when isolatedFlag was set.
					if (blackPawnsPerFile[file] == 0 && rank >= blackRearPawnRank[file - 1] && rank >= blackRearPawnRank[file + 1]) {
						score += 2 * whitePawnTable[sq];
						if (isolatedFlag == 0) { score += 15L; }
					}
					break;
				}
				case 2: {
					int isolatedFlag = 0;
					int backwardFlag = 0;
					// Mirror of case 1 with the signs reversed: it reads the code-2 tables where
					// case 1 reads the code-1 ones and compares ranks the other way.
					score = score - 100L - blackPawnTable[sq];
					if (blackRearPawnRank[file + 1] < rank && blackRearPawnRank[file - 1] < rank) {
						score += 5L;
						backwardFlag = 1;
						if (blackPawnsPerFile[file + 1] == 0 && blackPawnsPerFile[file - 1] == 0) {
							score += 3L;
							isolatedFlag = 1;
						}
					}
					if (whitePawnsPerFile[file] == 0) {
						if (backwardFlag != 0) { score += 4L; }
						if (isolatedFlag != 0) { score += 8L; }
					}
					if (blackPawnsPerFile[file] > 1) { score += 2 * (blackPawnsPerFile[file] - 1); }
					if (whitePawnsPerFile[file] == 0 && rank <= whiteRearPawnRank[file - 1] && rank <= whiteRearPawnRank[file + 1]) {
						score -= 2 * blackPawnTable[sq];
						if (isolatedFlag == 0) { score -= 15L; }
					}
					break;
				}
				case 3:
					score = score + 310L + knightTable[sq];
					break;
				case 4:
					score = score - 310L - knightTable[sq];
					break;
				case 5: {
					// Three file checks follow, own file then right then left: where a code-1
					// entry lies at a higher rank the penalty grows with the gap, otherwise a flat
					// 12 applies; with rank 1 and whiteRearPawnRank[file] of 3 the own-file term is
					// 8*(3-1-1) = 8.
					long adjusted = score + whiteKingTable[sq];
					// whiteCastled takes priority, so squareMoveCounts[30] is consulted only when it is
					// zero.
					if (whiteCastled != 0) { adjusted += 20L; } else if (squareMoveCounts[30] != 0) {
						adjusted -= 7L;
						if (whitePawnsPerFile[file] == 0) { adjusted -= 8L; }
					}
					long afterFile;
					if (rank < whiteRearPawnRank[file] && whitePawnsPerFile[file] != 0) {
						afterFile = adjusted - 8 * (whiteRearPawnRank[file] - rank - 1);
					} else { afterFile = adjusted - 12L; }
					long afterNeighbor;
					if (rank < whiteRearPawnRank[file + 1] && whitePawnsPerFile[file + 1] != 0) {
						afterNeighbor = afterFile - 7 * (whiteRearPawnRank[file + 1] - rank - 1);
					} else { afterNeighbor = afterFile - 12L; }
					if (rank < whiteRearPawnRank[file - 1] && whitePawnsPerFile[file - 1] != 0) {
						score = afterNeighbor - 7 * (whiteRearPawnRank[file - 1] - rank - 1);
					} else { score = afterNeighbor - 12L; }
					break;
				}
				case 6: {
					long adjusted = score - blackKingTable[sq];
					if (blackCastled != 0) { adjusted -= 20L; } else if (squareMoveCounts[114] != 0) {
						adjusted += 7L;
						if (blackPawnsPerFile[file] == 0) { adjusted += 8L; }
					}
					long afterFile;
					if (rank > blackRearPawnRank[file] && blackPawnsPerFile[file] != 0) {
						afterFile = adjusted + 8 * (rank - blackRearPawnRank[file] - 1);
					} else { afterFile = adjusted + 12L; }
					long afterNeighbor;
					if (rank > blackRearPawnRank[file + 1] && blackPawnsPerFile[file + 1] != 0) {
						afterNeighbor = afterFile + 7 * (rank - blackRearPawnRank[file + 1] - 1);
					} else { afterNeighbor = afterFile + 12L; }
					if (rank > blackRearPawnRank[file - 1] && blackPawnsPerFile[file - 1] != 0) {
						score = afterNeighbor + 7 * (rank - blackRearPawnRank[file - 1] - 1);
					} else { score = afterNeighbor + 12L; }
					break;
				}
				case 7:
					score += 500L;
					if (rank == 7) { score += 8L; }
					if (whitePawnsPerFile[file] == 0) {
						score += 5L;
						if (blackPawnsPerFile[file] == 0) { score += 3L; }
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) { score -= 8L; }
					if (blackPawnsPerFile[file] == 0) {
						score -= 5L;
						if (whitePawnsPerFile[file] == 0) { score -= 3L; }
					}
					break;
				case 9:
					score += 900L;
					break;
				case 10:
					score -= 900L;
					break;
				case 11:
					score = score + 325L + bishopTable[sq];
					break;
				case 12:
					score = score - 325L - bishopTable[sq];
					break;
				}
			}
		}
		// Each clear flag whose matching board square does not hold 13 costs 5 here and 7 in
		// evaluateOpening.
		if (squareMoveCounts[41] == 0 && board[53] != 13) { score -= 5L; }
		if (squareMoveCounts[42] == 0 && board[54] != 13) { score -= 5L; }
		if (squareMoveCounts[101] == 0 && board[89] != 13) { score += 5L; }
		if (squareMoveCounts[102] == 0 && board[90] != 13) { score += 5L; }

		// whiteKingSquare and blackKingSquare are squares, set to 30 and 114 by loadPosition; the
		// three-file block around each is scored only when their files are more than 2 apart, so
		// files 2 and 6 qualify but 3 and 5 do not.
		int whiteKingFile = colOf(whiteKingSquare) + 1;
		int blackKingFile = colOf(blackKingSquare) + 1;
		if (whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
			// blackRearPawnRank values pass through rankMirror before 2 is subtracted, while whiteRearPawnRank
			// values are used directly, so rankMirror must cover every value blackRearPawnRank can hold.
			score = score - 3 * (rankMirror[blackRearPawnRank[whiteKingFile]] - 2)
					  - 3 * (rankMirror[blackRearPawnRank[whiteKingFile + 1]] - 2)
					  - 3 * (rankMirror[blackRearPawnRank[whiteKingFile - 1]] - 2)
					  + 3 * (whiteRearPawnRank[blackKingFile] - 2)
					  + 3 * (whiteRearPawnRank[blackKingFile + 1] - 2)
					  + 3 * (whiteRearPawnRank[blackKingFile - 1] - 2);
			if (blackPawnsPerFile[whiteKingFile] == 0) { score -= 8L; }
			if (blackPawnsPerFile[whiteKingFile + 1] == 0) { score -= 6L; }
			if (blackPawnsPerFile[whiteKingFile - 1] == 0) { score -= 6L; }
			if (whitePawnsPerFile[blackKingFile] == 0) { score += 8L; }
			if (whitePawnsPerFile[blackKingFile + 1] == 0) { score += 6L; }
			if (whitePawnsPerFile[blackKingFile - 1] == 0) { score += 6L; }
		}
		// While rootNonPawnCount is below nonPawnCount (14 after loadPosition), a lead beyond 90
		// either way is widened by 10, so 95 becomes 105 and -120 becomes -130.
		if (rootNonPawnCount < nonPawnCount) {
			if (score > 90L) { score += 10L; }
			else if (score < -90L) { score -= 10L; }
		}
		// Positive scores favour side 1; the negation puts the result in the view of the side to
		// move.
		if (whiteToMove == 1) { return score; }
		return -score;
	}

	// Lighter-weighted variant of evaluateMiddlegame, also returned from the side to move's view.
	private static final long evaluateOpening() {
		// Builds the same per-file tables as evaluateMiddlegame, then scores with smaller penalties and
		// bonuses, no widening of large leads, and extra terms for codes 9 and 10.
		long score = 0L;
		for (int k = 0; k < 11; k++) {
			blackPawnsPerFile[k] = 0;
			whitePawnsPerFile[k] = 0;
			whiteRearPawnRank[k] = 7;
			blackRearPawnRank[k] = 2;
		}
		for (int p = 1; p <= pieceSlotCount; p++) {
			int sq = slotSquares[p];
			if (sq != 0) {
				int file = colOf(sq) + 1;
				int rank = rowOf(sq);
				if (board[sq] == 1) {
					whitePawnsPerFile[file]++;
					if (rank < whiteRearPawnRank[file]) { whiteRearPawnRank[file] = rank; }
				} else if (board[sq] == 2) {
					blackPawnsPerFile[file]++;
					if (rank > blackRearPawnRank[file]) { blackRearPawnRank[file] = rank; }
				}
			}
		}
		for (int p = 1; p <= pieceSlotCount; p++) {
			int sq = slotSquares[p];
			if (sq != 0) {
				int file = colOf(sq) + 1;
				int rank = rowOf(sq);
				switch (board[sq]) {
				case 1: {
					int isolatedFlag = 0;
					int backwardFlag = 0;
					score = score + 100L + whitePawnTable[sq];
					if (whiteRearPawnRank[file + 1] > rank && whiteRearPawnRank[file - 1] > rank) {
						// Unlike evaluateMiddlegame, an entry on rank 2 skips this 3-point deduction but
						// still sets backwardFlag, so the later file penalties still apply to it.
						if (rank != 2) { score -= 3L; }
						backwardFlag = 1;
						if (whitePawnsPerFile[file + 1] == 0 && whitePawnsPerFile[file - 1] == 0) {
							score -= 2L;
							isolatedFlag = 1;
						}
					}
					if (blackPawnsPerFile[file] == 0) {
						if (backwardFlag != 0) { score -= 3L; }
						if (isolatedFlag != 0) { score -= 5L; }
					}
					if (whitePawnsPerFile[file] > 1) { score -= 2 * (whitePawnsPerFile[file] - 1); }
					if (blackPawnsPerFile[file] == 0 && rank >= blackRearPawnRank[file - 1] && rank >= blackRearPawnRank[file + 1]) {
						score += whitePawnTable[sq];
						if (isolatedFlag == 0) { score += 10L; }
					}
					break;
				}
				case 2: {
					int isolatedFlag = 0;
					int backwardFlag = 0;
					score = score - 100L - blackPawnTable[sq];
					if (blackRearPawnRank[file + 1] < rank && blackRearPawnRank[file - 1] < rank) {
						if (rank != 7) { score += 3L; }
						backwardFlag = 1;
						if (blackPawnsPerFile[file + 1] == 0 && blackPawnsPerFile[file - 1] == 0) {
							score += 2L;
							isolatedFlag = 1;
						}
					}
					if (whitePawnsPerFile[file] == 0) {
						if (backwardFlag != 0) { score += 3L; }
						if (isolatedFlag != 0) { score += 5L; }
					}
					if (blackPawnsPerFile[file] > 1) { score += 2 * (blackPawnsPerFile[file] - 1); }
					if (whitePawnsPerFile[file] == 0 && rank <= whiteRearPawnRank[file - 1] && rank <= whiteRearPawnRank[file + 1]) {
						score -= blackPawnTable[sq];
						if (isolatedFlag == 0) { score -= 10L; }
					}
					break;
				}
				case 3:
					score = score + 310L + knightTable[sq];
					break;
				case 4:
					score = score - 310L - knightTable[sq];
					break;
				case 5: {
					long adjusted = score + whiteKingTable[sq];
					if (whiteCastled != 0) { adjusted += 12L; } else if (squareMoveCounts[30] != 0) {
						adjusted -= 4L;
						if (whitePawnsPerFile[file] == 0) { adjusted -= 6L; }
					}
					long afterFile;
					if (rank < whiteRearPawnRank[file] && whitePawnsPerFile[file] != 0) {
						afterFile = adjusted - 5 * (whiteRearPawnRank[file] - rank - 1);
					} else { afterFile = adjusted - 8L; }
					long afterNeighbor;
					if (rank < whiteRearPawnRank[file + 1] && whitePawnsPerFile[file + 1] != 0) {
						afterNeighbor = afterFile - 4 * (whiteRearPawnRank[file + 1] - rank - 1);
					} else { afterNeighbor = afterFile - 8L; }
					if (rank < whiteRearPawnRank[file - 1] && whitePawnsPerFile[file - 1] != 0) {
						score = afterNeighbor - 4 * (whiteRearPawnRank[file - 1] - rank - 1);
					} else { score = afterNeighbor - 8L; }
					break;
				}
				case 6: {
					long adjusted = score - blackKingTable[sq];
					if (blackCastled != 0) { adjusted -= 12L; } else if (squareMoveCounts[114] != 0) {
						adjusted += 4L;
						if (blackPawnsPerFile[file] == 0) { adjusted += 6L; }
					}
					long afterFile;
					if (rank > blackRearPawnRank[file] && blackPawnsPerFile[file] != 0) {
						afterFile = adjusted + 5 * (rank - blackRearPawnRank[file] - 1);
					} else { afterFile = adjusted + 8L; }
					long afterNeighbor;
					if (rank > blackRearPawnRank[file + 1] && blackPawnsPerFile[file + 1] != 0) {
						afterNeighbor = afterFile + 4 * (rank - blackRearPawnRank[file + 1] - 1);
					} else { afterNeighbor = afterFile + 8L; }
					if (rank > blackRearPawnRank[file - 1] && blackPawnsPerFile[file - 1] != 0) {
						score = afterNeighbor + 4 * (rank - blackRearPawnRank[file - 1] - 1);
					} else { score = afterNeighbor + 8L; }
					break;
				}
				case 7:
					score += 500L;
					if (rank == 7) { score += 8L; }
					if (whitePawnsPerFile[file] == 0) {
						score += 5L;
						if (blackPawnsPerFile[file] == 0) { score += 3L; }
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) { score -= 8L; }
					if (blackPawnsPerFile[file] == 0) {
						score -= 5L;
						if (whitePawnsPerFile[file] == 0) { score -= 3L; }
					}
					break;
				case 9:
					score += 900L;
					// Code 9 on any square other than 29 loses 4 when any of flags 27, 28, 31 or
					// 32 is clear; code 10 mirrors this with square 113 and flags 111, 112, 115
					// and 116.
					if (sq != 29 && (squareMoveCounts[28] == 0 || squareMoveCounts[27] == 0
							|| squareMoveCounts[31] == 0 || squareMoveCounts[32] == 0)) {
						score -= 4L;
					}
					break;
				case 10:
					score -= 900L;
					if (sq != 113 && (squareMoveCounts[112] == 0 || squareMoveCounts[111] == 0
							|| squareMoveCounts[115] == 0 || squareMoveCounts[116] == 0)) {
						score += 4L;
					}
					break;
				case 11:
					score = score + 325L + bishopTable[sq];
					break;
				case 12:
					score = score - 325L - bishopTable[sq];
					break;
				}
			}
		}
		if (squareMoveCounts[41] == 0 && board[53] != 13) { score -= 7L; }
		if (squareMoveCounts[42] == 0 && board[54] != 13) { score -= 7L; }
		if (squareMoveCounts[101] == 0 && board[89] != 13) { score += 7L; }
		if (squareMoveCounts[102] == 0 && board[90] != 13) { score += 7L; }

		int whiteKingFile = colOf(whiteKingSquare) + 1;
		int blackKingFile = colOf(blackKingSquare) + 1;
		if (whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
			// Same shape as in evaluateMiddlegame, but no term is multiplied by 3, so each of the six
			// rank differences counts once.
			score = score - (rankMirror[blackRearPawnRank[whiteKingFile]] - 2)
					  - (rankMirror[blackRearPawnRank[whiteKingFile + 1]] - 2)
					  - (rankMirror[blackRearPawnRank[whiteKingFile - 1]] - 2)
					  + (whiteRearPawnRank[blackKingFile] - 2)
					  + (whiteRearPawnRank[blackKingFile + 1] - 2)
					  + (whiteRearPawnRank[blackKingFile - 1] - 2);
			if (blackPawnsPerFile[whiteKingFile] == 0) { score -= 6L; }
			if (blackPawnsPerFile[whiteKingFile + 1] == 0) { score -= 4L; }
			if (blackPawnsPerFile[whiteKingFile - 1] == 0) { score -= 4L; }
			if (whitePawnsPerFile[blackKingFile] == 0) { score += 6L; }
			if (whitePawnsPerFile[blackKingFile + 1] == 0) { score += 4L; }
			if (whitePawnsPerFile[blackKingFile - 1] == 0) { score += 4L; }
		}
		if (whiteToMove == 1) { return score; }
		return -score;
	}

	private static final String formatMove(Move move) {
		byte kind = move.promotion;
		byte from = move.from;
		byte to = move.to;
		// Any square whose rank or file falls outside 1 to 8 gives the fixed text xxxx instead of
		// a partial string.
		if (rowOf(from) < 1 || rowOf(from) > 8 || colOf(from) < 1 || colOf(from) > 8
				|| rowOf(to) < 1 || rowOf(to) > 8 || colOf(to) < 1 || colOf(to) > 8) {
			return "xxxx";
		}
		// File 1 maps to character 97, 'a', so a move from file 5 rank 2 to file 5 rank 4 prints
		// as e2e4.
		char fromFile = (char)(colOf(from) + 97 - 1);
		char toFile = (char)(colOf(to) + 97 - 1);
		String text = "" + fromFile + rowOf(from) + toFile + rowOf(to);
		// Kind 0 adds nothing; each listed kind pair appends one entry from lookupString table 1,
		// and any other kind leaves suffix at -1 and the text unchanged.
		if (kind != 0) {
			int suffix = -1;
			if (kind == 9 || kind == 10) { suffix = 38; }
			else if (kind == 7 || kind == 8) { suffix = 37; }
			else if (kind == 11 || kind == 12) { suffix = 36; }
			else if (kind == 3 || kind == 4) { suffix = 35; }
			if (suffix >= 0) { text = text + lookupString(1, suffix); }
		}
		return text;
	}

	/**
	 * Resets all game state from a position array; bs must hold at least 144 values and flags at
	 * least 144 slots.
	 */
	private static final void loadPosition(byte[] position) {
		for (int k = 0; k < 144; k++) {
			board[k] = shownBoard[k] = position[k];
		}
		for (int k = 0; k <= 143; k++) { squareMoveCounts[k] = 0; }
		whiteToMove = 1;
		enPassantTarget = 0;
		whiteKingSquare = 30;
		blackKingSquare = 114;
		whiteCastled = 0;
		blackCastled = 0;
		fiftyMoveCount = 0;
		halfMoveHistory[0] = 0;
		gamePly = 0;
		endReason = 0;
		capturesOnly = false;
		nonPawnCount = 14;
		searchStopped = false;
		moveNowRequested = false;
		historyLength = 0;
		historyStart = 0;
		historyIndex = 0;
		for (int k = 0; k < capturedCounts.length; k++) { capturedCounts[k] = 0; }
		slotSquares[0] = 0;
		pieceSlotCount = 0;
		// Only squares 26 to 117 are scanned: each entry other than 0 and 13 is appended to
		// slotSquares from slot 1 and its slot is recorded in squareSlots, so
		// squareSlots[slotSquares[i]] == i for every listed square.
		for (int k = 26; k < 118; k++) {
			if (board[k] != 0 && board[k] != 13) {
				slotSquares[++pieceSlotCount] = k;
				squareSlots[k] = pieceSlotCount;
			} else { squareSlots[k] = 0; }
		}
		initRandomTables();
		whiteTimeBase = 0L;
		blackTimeBase = 0L;
		// The hash is taken after the board and list are rebuilt and after initRandomTables runs, and it
		// is stored as hashHistory[0], the oldest entry the repetition checks can reach.
		hashKey = computeHash();
		hashHistory[0] = hashKey;
	}

	// Looks back through the stored position hashes for a repetition of the current one.
	private static final boolean checkRepeat() {
		// Returns true at once on a single earlier match within a recent window, or on two matches
		// further back; otherwise repetitionCount holds the number of matches the second scan found.
		int repeats = 0;
		repetitionCount = 0;
		if (fiftyMoveCount >= 4) {
			int limit;
			// limit is the larger of gamePly - searchPly + 1 and gamePly - fiftyMoveCount; with
			// gamePly 20, fiftyMoveCount 6 and searchPly 3, limit is 18, so only hashHistory[18] is
			// compared.
			if (gamePly - searchPly + 1 < gamePly - fiftyMoveCount) {
				limit = gamePly - fiftyMoveCount;
			} else { limit = gamePly - searchPly + 1; }
			// Stepping back by 2 compares only entries whose ply has the same parity as gamePly.
			for (int back = gamePly - 2; back >= 0 && back >= limit; back -= 2) {
				if (hashKey == hashHistory[back]) { return true; }
			}
		}
		if (fiftyMoveCount >= 6) {
			// Subtracting searchPly % 2 makes the distance back even, so start keeps gamePly's
			// parity; in the example above start is 20 - 3 - 1 = 16, and the scan covers 16 and
			// 14, both of which must match.
			int start = gamePly - searchPly - searchPly % 2;
			int lowest = gamePly - fiftyMoveCount;
			for (int back = start; back >= 0 && back >= lowest; back -= 2) {
				if (hashKey == hashHistory[back]) { repeats++; }
				if (repeats >= 2) { return true; }
			}
		}
		// repetitionCount stays 0 whenever the second scan did not run.
		repetitionCount = repeats;
		return false;
	}

	/**
	 * Runs only the two-match scan of checkRepeat, with the same bounds, and leaves repetitionCount
	 * untouched.
	 */
	private static final boolean isRepeated() {
		int repeats = 0;
		if (fiftyMoveCount >= 6) {
			int start = gamePly - searchPly - searchPly % 2;
			int lowest = gamePly - fiftyMoveCount;
			for (int back = start; back >= 0 && back >= lowest; back -= 2) {
				if (hashKey == hashHistory[back]) { repeats++; }
				if (repeats >= 2) { return true; }
			}
		}
		return false;
	}

	private static final boolean isValidNotation(String text) {
		// Checks the first four characters as lowercase letter, digit 1 to 9, lowercase letter,
		// digit; '`' and '{' bound the letters and '0' and ':' bound the digits. A string shorter
		// than four characters throws from charAt instead of returning false.
		return text.charAt(0) > '`' && text.charAt(0) < '{'
				&& text.charAt(1) > '0' && text.charAt(1) < ':'
				&& text.charAt(2) > '`' && text.charAt(2) < '{'
				&& text.charAt(3) > '0' && text.charAt(3) < ':';
	}

	// Returns the listed move whose notation starts with text, or emptyMove if none does.
	private static final Move findMove(String text) {
		// One Move object is refilled for every entry, and that scratch instance is what gets
		// returned; since indexOf must be 0, text such as e2 selects the first listed move whose
		// notation begins with e2.
		Move move = new Move();
		for (int k = 0; k < moveListLength; k++) {
			if (formatMove(unpackMove(moveList[k], move)).indexOf(text) == 0) {
				return move;
			}
		}
		return emptyMove;
	}

	private static final void showGameResult() {
		// endReason 0, or any value not listed, leaves target at -1, and showTimedMessage is still
		// called.
		int messageId = -1;
		switch (endReason) {
		case 1:
			messageId = 47;
			break;
		case 2:
			messageId = 45;
			// In states 2 and 3, playTrack(7) is chosen only when humanColor is 0 or 1 respectively,
			// playMode is not 1 and viewingLibraryGame is off; every other combination picks 6.
			if (humanColor == 0 && playMode != 1 && !viewingLibraryGame) { playTrack(7); }
			else { playTrack(6); }
			break;
		case 3:
			messageId = 46;
			if (humanColor == 1 && playMode != 1 && !viewingLibraryGame) { playTrack(7); }
			else { playTrack(6); }
			break;
		case 4:
			messageId = 48;
			break;
		case 5:
			messageId = 49;
			break;
		case 6:
			messageId = 50;
			break;
		case 7:
			messageId = 89;
			break;
		default:
			break;
		}
		// The time is stored before showTimedMessage, so it marks when this call began.
		timerStart = System.currentTimeMillis();
		if (viewingLibraryGame) {
			// Timed mode passes 3000, and passes 36 only for endReason 0; otherwise boardRedrawPending and
			// gameEnded are set first, then showTimedMessage gets 4000 and 6.
			showTimedMessage(messageId, 112, 3000, endReason == 0 ? 36 : 6);
		} else {
			boardRedrawPending = true;
			gameEnded = true;
			showTimedMessage(messageId, 112, 4000, 6);
		}
	}

	private static final boolean isThreatened(int sq) {
		// Linear scan of the first attackedCount entries; with attackedCount 0 it always returns false.
		for (int k = 0; k < attackedCount; k++) {
			if (attackedSquares[k] == sq) { return true; }
		}
		return false;
	}

	private static final boolean hasMove(int from, int to) {
		// An entry of 68 * 256 + 52 matches from 52 and to 68; bits above the second byte are
		// ignored.
		for (int k = 0; k < moveListLength; k++) {
			if (from == (moveList[k] & 255)
					&& to == (moveList[k] >> 8 & 255)) {
				return true;
			}
		}
		return false;
	}


	/*
	 * Keeps the game's shared state in static fields, follows stored move sequences (patterns)
	 * alongside play, and drives the menus. loadOpeningBook reads the sequences as x,y byte pairs, and
	 * resetBook turns them all on or all off. After that, followBook and chooseRandomMove drop
	 * every sequence whose pair at bookPos differs from the move played or chosen, and
	 * advanceBook moves that cursor one pair on. countBookFromSquares and countBookToSquares then tally what
	 * the remaining sequences hold at the cursor. openMenuPage opens a menu page by setting its lock
	 * flags and current label codes in menuGroups and menuDisabled, and activateMenuItem acts on the code of the
	 * item under menuItem.
	 */

	/**
	 * Chooses replyMove for the side to move, then narrows the patterns to those that agree with
	 * it. A move that wins at once is taken if one exists, chosen at random among such moves;
	 * otherwise a one-column search with framePumpEnabled off decides. The search and applyMove change
	 * shared statics, so enPassantTarget, whiteToMove and hashKey are saved first and restored after
	 * popFrame.
	 */
	private static final void chooseRandomMove() {
		byte[] legalMoves = new byte[100];
		// The default is emptyMove; only the legal-move branch below replaces it directly.
		replyMove = emptyMove;
		int savedEnPassant = enPassantTarget;
		int sideToMoveSnapshot = whiteToMove;
		int savedHash = hashKey;
		// The order matters: the list is generated, then pushed with addToFrame so moveAt(i) can
		// read it. popFrame further down must undo exactly this push.
		pushFrame();
		int moveCount = collectMoves(frameStart(), 0);
		addToFrame(moveCount);

		// collect the legal moves
		int legalCount = 0;
		for (int i = 0; i < moveCount; i++) {
			// Each move is played, tested and taken back before the next one is tried, so every
			// test starts from the same position.
			applyMove(moveAt(i));
			if (leavesKingSafe(moveAt(i))) {
				legalMoves[legalCount++] = (byte) i;
			}
			unmakeMove(moveAt(i));
		}

		if (legalCount != 0) {
			// The sign is dropped so the modulo gives a valid index. For example, pick -7 with
			// legalCount 3 gives 7 % 3 = 1, the second legal move.
			int pick = random.nextInt();
			if (pick < 0)
				pick = -pick;
			replyMove = moveAt(legalMoves[pick % legalCount]);
		} else {
			// framePumpEnabled is set back to true right after the search, so this shallow mode lasts
			// only for this call.
			maxDepth = 1;
			framePumpEnabled = false;
			searchRoot(-1000000L, 1000000L, maxDepth);
			framePumpEnabled = true;
		}
		popFrame();
		hashKey = savedHash;
		enPassantTarget = savedEnPassant;
		whiteToMove = sideToMoveSnapshot;

		Move played = new Move();
		played.copyFrom(replyMove);
		int matches = 0;
		// A row whose current pair is its last one is dropped before it is compared. For example,
		// with length 6 and bookPos 4 the row is turned off here, whereas followBook would
		// still match it.
		for (int i = 0; i < bookLines.length; i++) {
			if (bookPos >= bookLines[i].length - 2)
				bookLineActive[i] = false;

			if (bookLineActive[i]) {
				if (played.from == bookLines[i][bookPos]
						&& played.to == bookLines[i][bookPos + 1]) {
					inBook = true;
					matches++;
				} else
					bookLineActive[i] = false;
			}
		}
		// inBook is cleared only when no active row matched; any match leaves it true.
		if (matches == 0)
			inBook = false;
		// The cursor moves to the next pair before tallying, so the counts describe the position
		// after replyMove.
		advanceBook();
		countBookFromSquares();

		if (endReason != 0) {
			showGameResult();
		}
	}

	/**
	 * Resource 1 holds the move sequences. Any exception while parsing is swallowed, and loading
	 * still goes on to table 2.
	 */
	private static void loadOpeningBook() {
		try {
			byte[] data = readResource(1, false);
			int pos = 0;
			// 16-bit little-endian pattern count, then for each pattern a
			// 16-bit length followed by that many coordinate pairs
			int count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

			bookLines = new byte[count][];
			bookLineActive = new boolean[count];
			for (int j = 0; j < count; j++) {
				// Example: bytes 0x03 0x00 give len 3, so six bytes (three x,y pairs) are copied
				// and pos moves past them.
				int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

				bookLines[j] = new byte[len * 2];
				System.arraycopy(data, pos, bookLines[j], 0, len * 2);
				pos += len * 2;
			}
		} catch (Exception e) {
		}

		System.gc();
		// Garbage collection runs on both sides of this read so that the pattern data and table 2
		// are not both waiting to be freed at once.
		StringTable.loadTable(2, readResource(2, false), null);
		System.gc();
	}

	/**
	 * When historyStart is nonzero, every row is switched off and inBook becomes false, so
	 * followBook returns null at once. When it is zero, every row is on from the first pair. Both
	 * branches clear the hint state, and openingLine -1 marks that no single row has been settled
	 * on yet.
	 */
	private final static void resetBook() {
		if (historyStart != 0) {
			inBook = false;
			suggestedMove = null;
			bookPos = 0;
			openingName = "";
			for (int i = 0; i < bookLineActive.length; i++)
				bookLineActive[i] = false;
			openingLine = -1;
			replayingMoves = false;
		} else {
			inBook = true;
			suggestedMove = null;
			bookPos = 0;
			openingName = "";
			for (int i = 0; i < bookLineActive.length; i++)
				bookLineActive[i] = true;
			openingLine = -1;
			replayingMoves = false;
			countBookFromSquares();
		}
	}

	/**
	 * Steps the cursor one pair forward and drops any row with no bytes left at the new position.
	 * For example, a row of length 6 is dropped once bookPos reaches 6.
	 */
	private final static void advanceBook() {
		bookPos += 2;
		for (int i = 0; i < bookLines.length; i++) {
			if (bookPos >= (bookLines[i].length))
				bookLineActive[i] = false;
		}
	}

	/**
	 * Tallies the x byte at the cursor over the active rows, then finds the three largest distinct
	 * counts, with -1 for none. Equal counts share a rank: counts 3,3,2,1 give bookFromMaxCount 3,
	 * bookFromSecondCount 2 and bookFromThirdCount 1.
	 */
	private final static void countBookFromSquares() {
		bookFromTallySize = 0;
		bookFromMaxCount = -1;
		bookFromSecondCount = -1;
		bookFromThirdCount = -1;
		// bookFromTally holds (value, occurrences) pairs
		for (int i = 0; i < bookLines.length; i++) {
			if (bookLineActive[i]) {
				byte key = bookLines[i][bookPos];
				int j = 0;
				for (; j < bookFromTallySize; j++)
					if (bookFromTally[j * 2] == key) {
						bookFromTally[j * 2 + 1]++;
						break;
					}
				if (j == bookFromTallySize) {
					bookFromTally[j * 2] = key;
					bookFromTally[j * 2 + 1] = 1;
					bookFromTallySize++;
				}
			}
		}

		for (int i = 0; i < bookFromTallySize; i++) {
			byte cnt = bookFromTally[i * 2 + 1];

			if (bookFromMaxCount < cnt)
				bookFromMaxCount = cnt;
		}

		for (int i = 0; i < bookFromTallySize; i++) {
			byte cnt = bookFromTally[i * 2 + 1];

			if (bookFromSecondCount < cnt && cnt != bookFromMaxCount)
				bookFromSecondCount = cnt;
		}

		for (int i = 0; i < bookFromTallySize; i++) {
			byte cnt = bookFromTally[i * 2 + 1];

			if (bookFromThirdCount < cnt && cnt != bookFromMaxCount && cnt != bookFromSecondCount)
				bookFromThirdCount = cnt;
		}
	}

	/**
	 * Like countBookFromSquares, but it only looks at active rows whose x at the cursor equals selectedBoardSquare,
	 * and it tallies their y bytes. The bookPos bound is checked before patterns[i][bookPos]
	 * is read.
	 */
	private final static void countBookToSquares() {
		bookToTallySize = 0;
		bookToMaxCount = -1;
		bookToSecondCount = -1;
		bookToThirdCount = -1;

		for (int i = 0; i < bookLines.length; i++) {
			if (bookLineActive[i]) {
				if (bookPos < (bookLines[i].length)
						&& bookLines[i][bookPos] == selectedBoardSquare) {
					byte key = bookLines[i][bookPos + 1];
					int j = 0;
					for (; j < bookToTallySize; j++)
						if (bookToTally[j * 2] == key) {
							bookToTally[j * 2 + 1]++;
							break;
						}
					if (j == bookToTallySize) {
						bookToTally[j * 2] = key;
						bookToTally[j * 2 + 1] = 1;
						bookToTallySize++;
					}
				}
			}
		}

		for (int i = 0; i < bookToTallySize; i++) {
			byte cnt = bookToTally[i * 2 + 1];

			if (bookToMaxCount < cnt)
				bookToMaxCount = cnt;
		}

		for (int i = 0; i < bookToTallySize; i++) {
			byte cnt = bookToTally[i * 2 + 1];

			if (bookToSecondCount < cnt && cnt != bookToMaxCount)
				bookToSecondCount = cnt;
		}

		for (int i = 0; i < bookToTallySize; i++) {
			byte cnt = bookToTally[i * 2 + 1];

			if (bookToThirdCount < cnt && cnt != bookToMaxCount && cnt != bookToSecondCount)
				bookToThirdCount = cnt;
		}
	}

	/**
	 * Returns null once inBook is false. If it is the player's turn (colorToMove ==
	 * humanColor) or playMode is 1, the rows are filtered by the given move and emptyMove is
	 * returned when none match. Otherwise an active row is picked at random, and the legal move
	 * with its next pair is returned; that is null when no legal move fits. While hintActive is
	 * set, no row is dropped and the cursor does not move.
	 */
	private final static Move followBook(Move move) {
		if (!inBook)
			return null;
		suggestedMove = null;
		if (colorToMove == humanColor || playMode == 1) {
			// follow the patterns that match the given move
			int finalIdx = -1, lastMatch = -1;
			Move played = new Move();
			played.copyFrom(move);
			int matches = 0;
			for (int i = 0; i < bookLines.length; i++) {
				if (bookLineActive[i]) {
					if (played.from == bookLines[i][bookPos]
							&& played.to == bookLines[i][bookPos + 1]) {
						inBook = true;
						lastMatch = i;
						matches++;
						// finalIdx remembers a matching row that ends with this pair, so its text
						// can be shown when several rows still match.
						if (bookPos == (bookLines[i].length - 2))
							finalIdx = i;
					} else {
						if (!hintActive)
							bookLineActive[i] = false;
					}
				}
			}

			if (matches == 0) {
				if (!hintActive)
					inBook = false;
				return emptyMove;
			} else {
				if (!hintActive)
					advanceBook();
				// A single match sets the hint from that row only once, because openingLine then
				// stops being -1. replayingMoves keeps any hint already shown from being replaced.
				if (matches == 1) {
					if (openingLine == -1) {
						if (!replayingMoves)
							openingName = lookupString(2, lastMatch);
						openingLine = lastMatch;
					}
				} else {
					if (finalIdx != -1) {
						if (!replayingMoves)
							openingName = lookupString(2, finalIdx);
					}
				}
			}
		} else {
			// pick one of the remaining patterns at random
			int finalIdx = -1;
			int active = 0;
			for (int i = 0; i < bookLines.length; i++) {
				if (bookPos >= (bookLines[i].length))
					bookLineActive[i] = false;

				if (bookLineActive[i]) {
					active++;
				}
			}

			if (active == 0) {
				if (!hintActive)
					inBook = false;
				return emptyMove;
			}

			// pick is a rank among the active rows, not a row index yet.
			int pick = Math.abs(random.nextInt()) % active;
			// turn the rank among the active patterns into a pattern index
			for (int i = 0; i < bookLines.length; i++) {
				// Example: with bookLineActive {false,true,false,true} and pick 1, row 1 lowers pick
				// to 0 and row 3 then becomes the pick.
				if (bookLineActive[i]) {
					if (pick == 0) {
						pick = i;
						break;
					}
					pick--;
				}
			}

			// Keeps only the rows whose current pair equals the chosen row's pair, and counts
			// active down to those that remain.
			for (int i = 0; i < bookLines.length; i++) {
				if (bookLineActive[i]) {
					if (bookLines[pick][bookPos] == bookLines[i][bookPos]
							&& bookLines[pick][bookPos + 1] == bookLines[i][bookPos + 1]) {
						if (bookPos == (bookLines[i].length - 2)) {
							finalIdx = i;
						}
					} else {
						if (!hintActive) {
							active--;
							bookLineActive[i] = false;
						}
					}
				}
			}

			// The pair has to be a legal move now. The generated list is pushed and then popped
			// again after the scan; when nothing fits, suggestedMove stays null and the cursor stays
			// put.
			pushFrame();
			int moveCount = collectMoves(frameStart(), 0);
			addToFrame(moveCount);
			for (int m = 0; m < moveCount; m++)
				if (bookLines[pick][bookPos] == moveAt(m).from
						&& bookLines[pick][bookPos + 1] == moveAt(m).to) {
					suggestedMove = moveAt(m);
					break;
				}
			popFrame();

			if (suggestedMove != null) {
				if (openingLine == -1) {
					if (active == 1) {
						if (!replayingMoves)
							openingName = lookupString(2, pick);
						openingLine = pick;
					} else {
						if (finalIdx != -1) {
							if (!replayingMoves)
								openingName = lookupString(2, finalIdx);
						}
					}
				}
				if (!hintActive)
					advanceBook();
			}
		}

		return suggestedMove;
	}

	/**
	 * Opens menu page `page` at its first item after clearing any pending text input. A page
	 * outside menuGroups returns after only those resets. Each page then sets its item locks from
	 * the current game state and rewrites its value items to the codes that activateMenuItem cycles
	 * through.
	 */
	private final static void openMenuPage(int page) {
		if (tickerActive) {
			tickerActive = false;
			tickerText = "";
		}
		applyPending();

		panelDirty = false;
		if (page < 0 || page > menuGroups.length - 1)
			return;

		menuSection = (byte) page;
		menuItem = 0;
		{
			if (menuSection == 0) {
				if (puzzleMode) {
					// Items 5 and 6 of page 0 are locked while saveCounts[0] and saveCounts[3] are
					// zero, whatever the mode.
					menuDisabled[menuSection][4] = (puzzleNumber > 10);
					menuDisabled[menuSection][5] = (saveCounts[0] == 0);
					menuDisabled[menuSection][6] = (saveCounts[3] == 0);
				} else {
					if (viewingLibraryGame) {
						menuDisabled[menuSection][4] = true;
						menuDisabled[menuSection][5] = (saveCounts[0] == 0);
						menuDisabled[menuSection][6] = (saveCounts[3] == 0);
					} else {
						menuDisabled[menuSection][4] = false;
						menuDisabled[menuSection][5] = (saveCounts[0] == 0);
						menuDisabled[menuSection][6] = (saveCounts[3] == 0);
					}
				}
			}

			if (menuSection == 2) {
				if (viewingLibraryGame) {
					menuDisabled[menuSection][0] = false;
					menuDisabled[menuSection][1] = true;
					menuDisabled[menuSection][2] = (historyIndex == 0);
					menuDisabled[menuSection][3] = (historyIndex == 0);
					// Items 2 and 3 lock at historyIndex 0 and items 4 and 5 at historyLength, so each
					// pair is usable only while there are moves on that side of the position.
					menuDisabled[menuSection][4] = (historyIndex == historyLength);
					menuDisabled[menuSection][5] = (historyIndex == historyLength);
					menuDisabled[menuSection][6] = true;
					menuDisabled[menuSection][7] = true;
					menuDisabled[menuSection][8] = true;
				} else if (puzzleMode) {
					menuDisabled[menuSection][0] = false;
					for (int i = 1; i < menuDisabled[menuSection].length; i++)
						menuDisabled[menuSection][i] = true;
				} else {
					menuDisabled[menuSection][0] = false;
					menuDisabled[menuSection][1] = engineMovePending || gameEnded
							|| (colorToMove != humanColor);
					menuDisabled[menuSection][2] = (historyIndex == 0);
					menuDisabled[menuSection][3] = (historyIndex == 0);
					menuDisabled[menuSection][4] = (historyIndex == historyLength);
					menuDisabled[menuSection][5] = (historyIndex == historyLength);
					menuDisabled[menuSection][6] = engineMovePending || gameEnded
							|| (historyIndex != historyLength) || playMode == 1;
					menuDisabled[menuSection][7] = engineMovePending || gameEnded
							|| colorToMove == humanColor
							|| (historyIndex != historyLength);
					menuDisabled[menuSection][8] = engineMovePending || gameEnded
							|| colorToMove != humanColor || playMode == 1;
				}
			}

			if (menuSection == 3) {
				// Label codes hold the current settings: 22+soundLevel lies in the 22..24 cycle,
				// 25+styleSet in 25..35, and 36 or 37 stands for boardFlipped. These ranges match the
				// cases in activateMenuItem.
				menuGroups[3][1] = (byte) (22 + soundLevel);
				menuGroups[3][2] = (byte) (25 + styleSet);
				menuGroups[3][3] = (byte) (boardFlipped ? 37 : 36);
			}

			if (menuSection == 4) {
				if (puzzleMode) {
					menuDisabled[menuSection][1] = true;
					menuDisabled[menuSection][2] = true;
					menuDisabled[menuSection][3] = true;
					menuDisabled[menuSection][4] = true;
				} else if (viewingLibraryGame) {
					menuDisabled[menuSection][1] = false;
					menuDisabled[menuSection][2] = true;
					menuDisabled[menuSection][3] = true;
					menuDisabled[menuSection][4] = false;
				} else {
					menuDisabled[menuSection][1] = false;
					menuDisabled[menuSection][2] = false;
					menuDisabled[menuSection][3] = false;
					menuDisabled[menuSection][4] = false;
				}

				// 43 or 44 for showBookMoves, 45+highlightMode inside 45..47, and 48 or 49 for markLastMove.
				menuGroups[4][2] = (byte) (showBookMoves ? 43 : 44);
				menuGroups[4][3] = (byte) (45 + highlightMode);
				menuGroups[4][4] = (byte) (markLastMove ? 48 : 49);
			}
			if (menuSection == 4) {
			}
			if (menuSection == 1) {
				menuDisabled[menuSection][0] = true;
				if (playMode == 1) {
					menuDisabled[menuSection][2] = true;
					menuDisabled[menuSection][3] = true;
					menuDisabled[menuSection][4] = true;
				} else {
					menuDisabled[menuSection][2] = false;
					menuDisabled[menuSection][3] = false;
					menuDisabled[menuSection][4] = false;
				}
				// 59+playMode gives 59 or 60, matching the lock toggle in activateMenuItem, and
				// 64+skillLevel selects a secondsPerMoveTable row in 64..72. menuTimeColumn goes back to its
				// default each time the page opens.
				menuGroups[1][1] = (byte) (59 + playMode);
				menuGroups[1][2] = (byte) (humanColor == 0 ? 62 : 63);
				menuGroups[1][3] = (byte) (64 + skillLevel);
				menuTimeColumn = timeColumn;
			}
			return;
		}
	}

	/**
	 * x is the key code: 6 or 3 lowers a value item, 8 or 4 raises it, and 5 confirms where a case
	 * checks for it. Action items ignore x, clear menuActive and usually choose the next screen through
	 * displayState.
	 */
	private final void activateMenuItem(int key) {
		switch (menuGroups[menuSection][menuItem]) {
		case 2:
			menuActive = false;
			viewingLibraryGame = false;
			// Before a new level starts, the buffers and the large per-game arrays are released
			// and collected, after stopSearch returns.
			releaseLibrary();
			stopSearch();
			hashSlotKeys = null;
			hashSlotDepthBounds = null;
			hashSlotScores = null;
			hashSlotMoves = null;

			System.gc();

			startPuzzle(-1);
			puzzleNumber = 1;
			totalScore = 0;
			timerStart = 0L;

			displayState = 24;
			break;
		case 10:
			if (!engineMovePending && !gameEnded && colorToMove == humanColor) {
				menuActive = false;

				showHint();
			}
			break;
		case 17:
			if (colorToMove == humanColor) {
				drawOffered = true;
				menuActive = false;
				boardRedrawPending = true;
				pendingScreen = 1;
				// Marks the start time for the timed run.
				timerStart = System.currentTimeMillis();
				displayState = 23;
			}
			break;
		case 1:
			openMenuPage(1);
			menuItem = 1;
			break;
		case 3:
			menuActive = false;
			browsingLibrary = true;
			displayState = 12;
			break;
		case 16:
			if (!engineMovePending && !gameEnded && !hintActive && colorToMove != humanColor
					&& historyIndex == historyLength) {
				moveNowRequested = true;
				menuActive = false;

				displayState = 6;
			}
			break;
		case 15:
			if (!engineMovePending && historyIndex == historyLength) {
				stopSearch();
				switchSides();

				menuActive = false;

				displayState = 6;
			}
			break;
		case 8:
			stopSearch();
			menuActive = false;

			displayState = 42;
			redrawFlags = -1;
			break;
		case 5:
			menuActive = false;

			// At ten or more entries in the count for this mode, the showTimedMessage path is taken.
			// Otherwise a default name is made ready for editing.
			if (saveCounts[puzzleMode ? 2 : 1] >= 10) {
				saveListFull = true;
				saveName = "";
				nameChars[0] = 0;
				nameLength = 0;

				showTimedMessage(110, 32, 5000, 16);
			} else {
				saveListFull = false;

				// first free default name: prefix followed by a number
				String prefix = lookupString(1, (puzzleMode ? 106 : 107));
				// Tries prefix1, prefix2, and so on; findEntry below 0 means the name is free.
				// For example, if prefix1 and prefix2 exist, prefix3 is chosen. The name is then
				// copied into nameChars with a 0 end marker.
				for (int i = 1; true; i++) {

					saveName = prefix + i;
					if (findEntry(saveName) < 0)

						break;
				}
				nameLength = saveName.length();
				for (int i = 0; i < nameLength; i++)
					nameChars[i] = saveName.charAt(i);
				nameChars[nameLength] = 0;
				displayState = 16;
			}
			break;

		case 4:
			menuActive = false;

			displayState = 12;
			break;
		case 6:

			menuActive = false;

			displayState = 19;
			break;
		case 11:
			menuActive = false;
			boardRedrawPending = true;
			stopSearch();
			undoAll();

			break;
		case 12:
			menuActive = false;
			boardRedrawPending = true;
			stopSearch();
			undoMove();

			break;
		case 13:
			menuActive = false;
			boardRedrawPending = true;
			stopSearch();
			redoMove();

			break;
		case 14:
			menuActive = false;
			boardRedrawPending = true;
			stopSearch();
			redoAll();

			if (endReason != 0) {
				showGameResult();
			}
			break;

		case 22:

		case 23:

		case 24:
			if (key == 6 || key == 3) {
				// Cycles through 22..24 with wrap-around: lowering 22 gives 21, which becomes 24.
				// setPending records which item changed.
				menuGroups[menuSection][menuItem]--;

				if (menuGroups[menuSection][menuItem] < 22)
					menuGroups[menuSection][menuItem] = 24;
				setPending(3, menuSection,
						menuItem);
			} else if (key == 8 || key == 4) {
				menuGroups[menuSection][menuItem]++;

				if (menuGroups[menuSection][menuItem] > 24)
					menuGroups[menuSection][menuItem] = 22;
				setPending(3, menuSection,
						menuItem);

			}

			break;
		case 39:
			if (key == 5) {
				menuActive = false;
				displayState = 11;
			}
			break;
		case 36:
		case 37:
			// 73 minus the code swaps the two values: 36 gives 37 and 37 gives 36.
			menuGroups[menuSection][menuItem] = (byte) (37 + 36
					- menuGroups[menuSection][menuItem]);
			setPending(2, menuSection,
					menuItem);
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
			if (key == 6 || key == 3) {
				// v is the offset from 25, kept in 0..10. Lowering 25 gives -1, which wraps to 10
				// (code 35); raising 35 gives 11, which wraps to 0.
				int v = (menuGroups[menuSection][menuItem] - 25 - 1);
				if (v < 0)
					v = 10;

				menuGroups[menuSection][menuItem] = (byte) (25 + v);

				setPending(4, menuSection,
						menuItem);
			} else if (key == 8 || key == 4) {
				int v = (menuGroups[menuSection][menuItem] - 25 + 1);
				if (v >= 11)
					v = 0;

				menuGroups[menuSection][menuItem] = (byte) (25 + v);
				setPending(4, menuSection,
						menuItem);
			}
			break;
		case 52:
			menuActive = false;
			helpPage = 0;
			helpPageCount = 5;
			helpMenuItem = 2;
			displayState = 38;
			break;
		case 53:
			menuActive = false;
			helpPage = 0;
			helpPageCount = 5;
			helpMenuItem = 3;
			displayState = 39;
			break;
		case 51:
			menuActive = false;
			helpPage = 0;
			helpPageCount = 4;
			helpMenuItem = 1;
			displayState = 37;
			break;
		case 59:
			// Toggles between 59 and 60 and locks or unlocks items 2..4 to match, as openMenuPage
			// does for playMode.
			menuGroups[menuSection][menuItem] = (byte) (59 + 1);
			menuDisabled[menuSection][2] = true;
			menuDisabled[menuSection][3] = true;
			menuDisabled[menuSection][4] = true;

			break;

		case 60:
			menuGroups[menuSection][menuItem] = (byte) (59);
			menuDisabled[menuSection][2] = false;
			menuDisabled[menuSection][3] = false;
			menuDisabled[menuSection][4] = false;

			break;
		case 43:
		case 44:
			// Any of the four step keys flips between 43 and 44. Key 5 applies the settings and
			// then either flushes or goes to screen 6.
			if ((key == 6 || key == 3) || (key == 8 || key == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((menuGroups[menuSection][menuItem] == 44) ? 43
						: 44);
				setPending(5, menuSection,
						menuItem);
			}
			if (key == 5) {

				applyPending();

				menuActive = false;

				if (endReason != 0) {
					showGameResult();

				} else

				{
					displayState = 6;
				}
			}
			break;
		case 45:
		case 46:
		case 47:
			if ((key == 6 || key == 3) || (key == 8 || key == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((key == 6 || key == 3)
						? (menuGroups[menuSection][menuItem] - 1)
						: (menuGroups[menuSection][menuItem] + 1));
				// Both bounds are checked after the step, so the value wraps within 45..47 in
				// either direction.
				if (menuGroups[menuSection][menuItem] > 47)
					menuGroups[menuSection][menuItem] = 45;
				if (menuGroups[menuSection][menuItem] < 45)
					menuGroups[menuSection][menuItem] = 47;

				setPending(1, menuSection,
						menuItem);
			}
			if (key == 5) {

				applyPending();

				menuActive = false;

				if (endReason != 0) {

					showGameResult();

				} else

				{
					displayState = 6;
				}
			}

			break;
		case 48:
		case 49:
			if ((key == 6 || key == 3) || (key == 8 || key == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((menuGroups[menuSection][menuItem] == 49) ? 48
						: 49);

				setPending(6, menuSection,
						menuItem);

			}
			if (key == 5) {

				applyPending();

				menuActive = false;

				if (endReason != 0) {

					showGameResult();

				} else

				{
					displayState = 6;
				}
			}

			break;

		case 62:
			menuGroups[menuSection][menuItem] = (byte) (62 + 1);
			break;

		case 63:
			menuGroups[menuSection][menuItem] = (byte) (62);
			break;
		case 58:
			if (key == 6 || key == 3) {
				// The row starts at 9*(level code-64), for example 18 for code 66. Stepping down
				// from 1 wraps to 8 and then moves back past zero entries; stepping up wraps to 1
				// once the current entry is -1.
				if (menuTimeColumn == 1) {
					menuTimeColumn = (8);
					while (secondsPerMoveTable[9 * (menuGroups[menuSection][3] - 64)
							+ menuTimeColumn] == 0)
						menuTimeColumn--;
				} else
					menuTimeColumn--;

			} else if (key == 8 || key == 4) {
				if (secondsPerMoveTable[9 * (menuGroups[menuSection][3] - 64) + menuTimeColumn] == -1) {
					menuTimeColumn = 1;
				} else
					menuTimeColumn++;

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
			if ((key == 6 || key == 3) || (key == 8 || key == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((key == 6 || key == 3)
						? (menuGroups[menuSection][menuItem] - 1)
						: (menuGroups[menuSection][menuItem] + 1));
				if (menuGroups[menuSection][menuItem] > 72)
					menuGroups[menuSection][menuItem] = 64;
				if (menuGroups[menuSection][menuItem] < 64)
					menuGroups[menuSection][menuItem] = 72;
				// A new level code wraps within 64..72, and menuTimeColumn is reset from entry 0 of
				// that level's row, which is read through item 3 of the page.
				menuTimeColumn = secondsPerMoveTable[9 * (menuGroups[menuSection][3] - 64)];
			}

			break;

		default:

		}
	}


	/*
	 * Runs a board game against a computer opponent on a 12-by-12 mailbox board of 144 squares, whose
	 * inner 8-by-8 area starts at square 26. A level is built from a packed record in a book file, and
	 * chooseMove deepens iteratively from depth 1 to depthLimit within a millisecond budget.
	 * searchRoot, searchDeep and the quiescence search quiesce share global state: searchPly
	 * (the current ply), per-frame move lists with moveOrder, the principal-variation table
	 * principalVariation, killer slots and a Zobrist hash held in hashKey. Each applyMove must be paired
	 * with unmakeMove, followed by restoring enPassantTarget and hashKey.
	 */

	/**
	 * Queues one settings change. If a change of another kind is already pending, that change is
	 * applied first, so it is never lost; a change of the same kind just overwrites the row and
	 * column.
	 */
	private static final void setPending(int kind, int row, int col) {
		if (pendingSetting != 0 && pendingSetting != kind) {
			applyPending();
		}
		pendingSetting = kind;
		pendingPage = row;
		pendingItem = col;
	}

	/**
	 * Reads the queued byte menuGroups[pendingPage][pendingItem] into the setting named by pendingSetting,
	 * then saves settings and clears the queue. An unknown kind clears the queue without saving
	 * and returns false.
	 */
	private static final boolean applyPending() {
		if (pendingSetting == 0) {
			return false;
		}
		switch (pendingSetting) {
			case 1:
				highlightMode = menuGroups[pendingPage][pendingItem] - 45;
				break;
			case 2:
				boardFlipped = menuGroups[pendingPage][pendingItem] == 37;
				break;
			case 3:
				soundLevel = menuGroups[pendingPage][pendingItem] - 22;
				break;
			case 4:
				styleSet = menuGroups[pendingPage][pendingItem] - 25;
				break;
			case 5:
				if (menuGroups[pendingPage][pendingItem] == 43) {
					// bookHelpPending is raised only on the transition into showBookMoves, so repeating the
					// same choice does not set it again.
					if (!showBookMoves) {
						bookHelpPending = true;
						showBookMoves = true;
					}
					break;
				}
				bookHelpPending = false;
				showBookMoves = false;
				break;
			case 6:
				markLastMove = menuGroups[pendingPage][pendingItem] == 48;
				break;
			default:
				pendingSetting = 0;
				return false;
		}
		syncSettings(true);
		pendingSetting = 0;
		return true;
	}

	private static final void clearPending() {
		pendingSetting = 0;
	}

	/**
	 * Splits the level number into a search depth and a parity, then looks up the time limit.
	 * Example: skillLevel 5 gives parity 0 and depthLimit 3, so a table time of 20 becomes
	 * 18; with skillLevel 3, depthLimit is 2 and the time is not reduced.
	 */
	private static final void loadDifficulty() {
		levelParity = (skillLevel + 1) % 2;
		depthLimit = (skillLevel + 1) / 2;
		secondsPerMove = secondsPerMoveTable[(9 * skillLevel) + timeColumn];
		if (levelParity == 0 && depthLimit != 0 && depthLimit != 2) {
			secondsPerMove = (secondsPerMove * 9) / 10;
		}
	}

	private static final void startPuzzle(int requested) {
		byte[] board = new byte[144];
		// Marks the inner 64 squares as empty (kind 13) while the border stays 0. Row 1, col 2
		// maps to 12 + 26 + 2 = 40.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				board[(row * 12) + 26 + col] = 13;
			}
		}
		puzzleRetries = 0;
		// A negative request picks a random entry, preferring entries not yet picked while
		// unplayedPuzzles is above zero.
		if (requested < 0) {
			if (unplayedPuzzles > 0) {
				puzzleIndex = random.nextInt();
				if (puzzleIndex < 0) {
					puzzleIndex = -puzzleIndex;
				}
				// Turns r into the index of the (r+1)-th unpicked flag. Example: flags {1,0,0,1,0}
				// with r = 1 stops at k = 2, which is then marked as picked.
				puzzleIndex %= unplayedPuzzles;
				int seen = 0;
				int k = 0;
				while (k < puzzlePlayed.length) {
					if (puzzlePlayed[k] == 0) {
						seen++;
					}
					if (seen == puzzleIndex + 1) {
						break;
					}
					k++;
				}
				puzzleIndex = k;
				puzzlePlayed[k] = (byte) 1;
				unplayedPuzzles--;
			} else {
				puzzleIndex = random.nextInt();
				if (puzzleIndex < 0) {
					puzzleIndex = -puzzleIndex;
				}
				// Once every entry has been picked, any of the 200 entries may repeat.
				puzzleIndex %= 200;
			}
		} else {
			puzzleIndex = requested;
		}
		// King squares are used when the record names no piece of kind 5 or 6, or when reading the
		// book fails.
		byte whiteKing = (byte) 30;
		byte blackKing = (byte) 114;
		try {
			byte[] puzzleData = readResource(3, false);
			int pos = 0;
			int entry = 0;
			// Each record is a 4-byte header (colour, two square codes, count) followed by count
			// (kind, square) pairs; records before the chosen one are skipped by count * 2 bytes.
			while (entry < 200) {
				byte type = puzzleData[pos];
				pos++;
				byte from = puzzleData[pos];
				pos++;
				byte to = puzzleData[pos];
				pos++;
				byte count = puzzleData[pos];
				pos++;
				if (entry == puzzleIndex) {
					puzzleType = type;
					solutionFrom = from;
					solutionTo = to;
					// Builds a text label from the two square codes. File index 1 becomes 'a', so
					// file 5, rank 2 reads "e2".
					solutionText = new StringBuffer().append("").append((char) ((colOf(solutionFrom) + 97) - 1)).append(rowOf(solutionFrom)).append((char) ((colOf(solutionTo) + 97) - 1)).append(rowOf(solutionTo)).toString();
					for (int m = 0; m < count; m++) {
						byte kind = puzzleData[pos];
						pos++;
						byte sq = puzzleData[pos];
						pos++;
						board[sq] = kind;
						if (kind == 5) {
							whiteKing = sq;
						} else if (kind == 6) {
							blackKing = sq;
						}
					}
					break;
				}
				pos += count * 2;
				entry++;
			}
		} catch (Exception e) {
		}
		gameEnded = false;
		releaseLibrary();
		// The king squares are assigned both before and after restart, so the values taken from
		// the book are the ones that remain.
		whiteKingSquare = whiteKing;
		blackKingSquare = blackKing;
		puzzleMode = true;
		restart(board);
		whiteKingSquare = whiteKing;
		blackKingSquare = blackKing;
		generateMoves(false);
		whiteToMove = 1;
		humanColor = (byte) 0;
		colorToMove = (byte) 0;
		timerStart = 0;
		displayState = 25;
	}

	// Scores the moves of the current frame for ordering: captures, the hash move,
	// the principal-variation move, the position bonus and the killer moves.
	private static final void fillScores(int start, int count, Move hashMove) {
		// The move that the previous iteration's principal variation played at this ply.
		Move pvMove = decodeMove(principalVariation[1][searchPly]);
		// followingPv stays true only while the moves searched so far follow the previous principal
		// variation. It is cleared here and set again only when the matching move is found.
		if (followingPv) {
			followingPv = false;
			for (int s = 0; s < count; s++) {
				byte from = moveAt(s).from;
				byte to = moveAt(s).to;
				byte promotion = moveAt(s).promotion;
				byte captured = moveAt(s).captured;
				if (captured != 13) {
					// Most valuable victim first, least valuable attacker next. Example: a pawn
					// (100) taking a queen (955) scores 955 - 100 + 1000 = 1855, above every quiet
					// move.
					moveOrder[start + s] = (captureValues[captured] - captureValues[board[from]]) + 1000;
				} else {
					moveOrder[start + s] = 0;
				}
				if (from == hashMove.from && to == hashMove.to && promotion == hashMove.promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 990000;
				}
				// The principal-variation move gets the highest bonus and skips the history and
				// killer bonuses.
				if (from == pvMove.from && to == pvMove.to && promotion == pvMove.promotion) {
					followingPv = true;
					moveOrder[start + s] = moveOrder[start + s] + 1000000;
				} else {
					// The history bonus is shifted right by the iteration depth, so it carries
					// less weight in deeper iterations.
					moveOrder[start + s] = moveOrder[start + s] + (historyAt(from, to) >> maxDepth);
					if (playMode != 1) {
						if (from == firstKillerMoves[searchPly].from && to == firstKillerMoves[searchPly].to && promotion == firstKillerMoves[searchPly].promotion) {
							moveOrder[start + s] = moveOrder[start + s] + 1000;
						} else if (from == secondKillerMoves[searchPly].from && to == secondKillerMoves[searchPly].to && promotion == secondKillerMoves[searchPly].promotion) {
							moveOrder[start + s] = moveOrder[start + s] + 500;
						} else if (from == thirdKillerMoves[searchPly].from && to == thirdKillerMoves[searchPly].to && promotion == thirdKillerMoves[searchPly].promotion) {
							moveOrder[start + s] = moveOrder[start + s] + 250;
						}
					}
				}
			}
		} else {
			for (int s = 0; s < count; s++) {
				byte from = moveAt(s).from;
				byte to = moveAt(s).to;
				byte promotion = moveAt(s).promotion;
				byte captured = moveAt(s).captured;
				if (captured != 13) {
					moveOrder[start + s] = (captureValues[captured] - captureValues[board[from]]) + 1000;
				} else {
					moveOrder[start + s] = 0;
				}
				if (from == hashMove.from && to == hashMove.to && promotion == hashMove.promotion) {
					// Outside the principal variation, the hash move alone gets 1001000, which
					// ranks it above every capture.
					moveOrder[start + s] = moveOrder[start + s] + 1001000;
				}
				moveOrder[start + s] = moveOrder[start + s] + (historyAt(from, to) >> maxDepth);
				if (from == firstKillerMoves[searchPly].from && to == firstKillerMoves[searchPly].to && promotion == firstKillerMoves[searchPly].promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 1000;
				} else if (from == secondKillerMoves[searchPly].from && to == secondKillerMoves[searchPly].to && promotion == secondKillerMoves[searchPly].promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 500;
				} else if (from == thirdKillerMoves[searchPly].from && to == thirdKillerMoves[searchPly].to && promotion == thirdKillerMoves[searchPly].promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 250;
				}
			}
		}
	}

	// Quiescence search: stands pat on the static score and searches the generated moves only.
	private static final long quiesce(long alpha, long beta, int depth) {
		int idx = 0;
		long bestValue = -1000000L;
		pumpFrames();
		if ((frameStartTime - searchStart < thinkLimit || thinkLimit <= 0) && !abortRequested && !moveNowRequested) {
			int noLegalMove;
			if (depth == 0) {
				return evaluatePosition();
			}
			// Empties this ply's principal-variation row before any moves are tried.
			pvLength[searchPly] = (short) searchPly;
			int savedHash = hashKey;
			int savedEnPassant = enPassantTarget;
			long staticEval = evaluatePosition();
			// Stand pat: if the static score already beats beta, no capture sequence is needed to
			// refute this line.
			if (staticEval >= beta) {
				return staticEval;
			}
			if (staticEval > alpha) {
				alpha = staticEval;
			}
			noLegalMove = 1;
			pushFrame();
			int count = collectMoves(frameStart(), 0);
			addToFrame(count);
			fillScores(frameStart(), count, emptyMove);
			while (true) {
				idx = pickMaxIndex(idx, frameStart(), count);
				if (idx == -1) {
					break;
				}
				applyMove(moveAt(idx));
				searchPly++;
				boolean madeMove = false;
				if (leavesKingSafe(moveAt(idx))) {
					bestValue = -quiesce(-beta, -alpha, depth - 1);
					noLegalMove = 0;
					madeMove = true;
				}
				searchPly--;
				unmakeMove(moveAt(idx));
				// The saved en passant square and hash are restored after unmakeMove, whatever
				// unmakeMove left in them.
				enPassantTarget = savedEnPassant;
				hashKey = savedHash;
				if (bestValue > alpha && madeMove) {
					if (bestValue >= beta) {
						recordBest(moveAt(idx), bestValue);
						popFrame();
						return beta;
					}
					alpha = bestValue;
					// Stores this move at the head of the row, then copies the child's line behind
					// it up to the child's length marker.
					principalVariation[searchPly][searchPly] = packMove(moveAt(idx));
					for (int j = searchPly + 1; j < pvLength[searchPly + 1]; j++) {
						principalVariation[searchPly][j] = principalVariation[searchPly + 1][j];
					}
					pvLength[searchPly] = pvLength[searchPly + 1];
				}
			}
			popFrame();
			// If no generated move was legal, the static score stands.
			if (noLegalMove != 0) {
				return staticEval;
			}
			return alpha;
		}
		searchStopped = true;
		return 0;
	}

	// Returns the index of the highest remaining score and marks it as taken.
	private static final int pickMaxIndex(int previous, int start, int count) {
		// Taken entries are overwritten with -1 and the comparison is strict, so an entry at -1 or
		// below is never picked again. A return of -1 ends the caller's move loop.
		long best = -1;
		int bestIdx = -1;
		for (int i = 0; i < count; i++) {
			if (moveOrder[start + i] > best) {
				bestIdx = i;
				best = moveOrder[start + i];
			}
		}
		if (bestIdx > -1) {
			moveOrder[start + bestIdx] = -1;
		}
		return bestIdx;
	}

	private static final long searchDeep(long alpha, long beta, int depth, boolean allowNull) {
		Move hashMove = new Move();
		int idx = 0;
		int extra = 0;
		int nullCount = 0;
		long bestValue = -1000000L;
		long score = 0;
		pumpFrames();
		// Stops on time, forced win or exit. Callers test searchStopped and discard the 0.
		if ((frameStartTime - searchStart >= thinkLimit && thinkLimit > 0) || moveNowRequested || abortRequested) {
			searchStopped = true;
			return 0;
		} else if (checkRepeat() || insufficientMaterial()) {
			return -2L * evaluate();
		} else {
			// A non-zero hashProbeResult of 2, 3 or 4 returns the probed score at once; 1 only turns
			// off the null move.
			pvLength[searchPly] = (short) searchPly;
			if (repetitionCount >= 1) {
				allowNull = false;
			} else {
				score = probeHash(alpha, beta, depth, nullCount, hashMove);
			}
			if (hashProbeResult != 0) {
				switch (hashProbeResult) {
					case 1:
						allowNull = false;
						break;
					case 2:
						return score;
					case 3:
						return score;
					case 4:
						return score;
					default:
						break;
				}
			}
			pushFrame();
			int savedHash = hashKey;
			int savedEnPassant = enPassantTarget;
			long alphaIn = alpha;
			if (inCheck()) {
				// When inCheck() is true, the depth is extended by one within the first
				// plies, so such lines are not cut off early.
				if (searchPly < depthLimit + 1 || ((searchPly == depthLimit + 1 && depthLimit == 2 && levelParity == 1) || (searchPly == depthLimit + 1 && searchPly == 2))) {
					extra++;
				}
			} else if (allowNull && nonPawnCount >= 5 && depth >= 3) {
				// null move: pass the turn and search with a reduced depth
				hashHistory[gamePly] = hashKey;
				gamePly++;
				fiftyMoveCount++;
				hashKey ^= sideKeys[0];
				hashKey ^= sideKeys[1];
				hashKey ^= enPassantKeys[enPassantTarget];
				hashKey ^= enPassantKeys[0];
				Game.whiteToMove ^= 1;
				searchPly++;
				enPassantTarget = 0;
				// Zero-window search with depth reduced by 3 in total. A null move is never
				// followed by another, because extend is passed as false.
				long nullScore = -searchDeep(-beta, (-beta) + 1, (depth - 2) - 1, false);
				enPassantTarget = savedEnPassant;
				searchPly--;
				Game.whiteToMove ^= 1;
				gamePly--;
				fiftyMoveCount--;
				hashKey ^= sideKeys[0];
				hashKey ^= sideKeys[1];
				hashKey ^= enPassantKeys[enPassantTarget];
				hashKey ^= enPassantKeys[0];
				if (searchStopped) {
					popFrame();
					return 0;
				}
				if (nullScore >= beta) {
					popFrame();
					return beta;
				}
				// If passing leads to a score near a mate against this side, the depth is extended
				// by one.
				if (nullScore < -1000000 + (10 * depthLimit)) {
					extra++;
				}
			}
			if (depth + extra == 0) {
				capturesOnly = true;
				// At the horizon the quiescence search runs with at most depthLimit further
				// plies; capturesOnly is true for its duration.
				long quiet = quiesce(alpha, beta, depthLimit);
				capturesOnly = false;
				popFrame();
				return quiet;
			}
			int noLegalMove = 1;
			int count = collectMoves(frameStart(), 0);
			addToFrame(count);
			fillScores(frameStart(), count, hashMove);
			while (true) {
				idx = pickMaxIndex(idx, frameStart(), count);
				if (idx == -1) {
					break;
				}
				applyMove(moveAt(idx));
				searchPly++;
				boolean madeMove = false;
				if (leavesKingSafe(moveAt(idx))) {
					// The extension is added to every child's depth, not only to the move that
					// caused it.
					bestValue = -searchDeep(-beta, -alpha, (depth - 1) + extra, true);
					noLegalMove = 0;
					madeMove = true;
				}
				searchPly--;
				unmakeMove(moveAt(idx));
				enPassantTarget = savedEnPassant;
				hashKey = savedHash;
				if (searchStopped) {
					popFrame();
					return 0;
				}
				if (bestValue > alpha && madeMove) {
					addHistory(moveAt(idx).from, moveAt(idx).to, depth);
					if (bestValue >= beta) {
						recordBest(moveAt(idx), bestValue);
						storeHash(alphaIn, depth, bestValue, 4, moveAt(idx));
						popFrame();
						return beta;
					}
					alpha = bestValue;
					principalVariation[searchPly][searchPly] = packMove(moveAt(idx));
					for (int j = searchPly + 1; j < pvLength[searchPly + 1]; j++) {
						principalVariation[searchPly][j] = principalVariation[searchPly + 1][j];
					}
					pvLength[searchPly] = pvLength[searchPly + 1];
				}
			}
			// No legal move: mated (when inCheck() is true) scores -1000000 plus the ply, so
			// quicker mates rank worse. Otherwise it is a draw scoring 0. Example: mated at ply 3
			// gives -999997.
			if (noLegalMove != 0) {
				if (inCheck()) {
					alpha = -1000000 + searchPly;
				} else {
					alpha = 0;
				}
			} else if (fiftyMoveCount > 100) {
				popFrame();
				return 0;
			}
			// Kind 2 is passed when alpha rose with the principal-variation move, and kind 3 when
			// nothing beat the original alpha. Cutoffs pass kind 4.
			if (alpha > alphaIn) {
				storeHash(alphaIn, depth, alpha, 2, decodeMove(principalVariation[searchPly][searchPly]));
			} else {
				storeHash(alphaIn, depth, alpha, 3, emptyMove);
			}
			popFrame();
			return alpha;
		}
	}

	/**
	 * Searches every legal root move and returns the best, setting rootScore and endReason.
	 * endReason codes: 1 draw by no moves, 2 or 3 mate by side, 4 counter draw, 5 game end, 6
	 * insufficient material.
	 */
	private static final Move searchRoot(long alpha, long beta, int depth) {
		pushFrame();
		Move bestSoFar = emptyMove;
		Move hashMove = new Move();
		int idx = 0;
		int extra = 0;
		int nullCount = 0;
		long bestValue = -1000000L;
		long rootAlpha = -1000000L;
		long bestScore = -1000000L;
		legalRootMoves = 0;
		searchPly = 1;
		if (checkRepeat() || insufficientMaterial()) {
			endReason = 5;
			if (insufficientMaterial()) {
				endReason = 6;
			}
			rootScore = -2L * evaluate();
			pvLength[searchPly] = 0;
			popFrame();
			return emptyMove;
		}
		int noLegalMove = 1;
		followingPv = true;
		searchStopped = false;
		// Sets rootNonPawnCount from nonPawnCount and resets emptyMove, its state compared via
		// isSameMove.
		rootNonPawnCount = nonPawnCount;
		pvLength[searchPly] = (short) searchPly;
		int savedEnPassant = enPassantTarget;
		int savedHash = hashKey;
		probeHash(alpha, beta, depth, nullCount, hashMove);
		if (inCheck()) {
			extra++;
		}
		int count = collectMoves(frameStart(), 0);
		addToFrame(count);
		fillScores(frameStart(), count, hashMove);
		while (true) {
			idx = pickMaxIndex(idx, frameStart(), count);
			if (idx == -1) {
				break;
			}
			applyMove(moveAt(idx));
			searchPly++;
			boolean madeMove = false;
			if (leavesKingSafe(moveAt(idx))) {
				legalRootMoves++;
				bestValue = -searchDeep(-beta, -alpha, (depth - 1) + extra, true);
				noLegalMove = 0;
				madeMove = true;
			}
			searchPly--;
			unmakeMove(moveAt(idx));
			enPassantTarget = savedEnPassant;
			hashKey = savedHash;
			// On abort, the move found so far is kept only when it differs from emptyMove or
			// iterationBestMove. An exit returns at once.
			if ((searchStopped || moveNowRequested) && (!isSameMove(bestSoFar, emptyMove) || !isSameMove(iterationBestMove, emptyMove)) || abortRequested) {
				popFrame();
				return bestSoFar;
			}
			// The blackCastled test accepts the first legal move even when it does not beat alpha, so
			// bestSoFar is always a legal move once one exists.
			if ((bestValue > alpha || bestValue > bestScore) && madeMove) {
				recordBest(moveAt(idx), bestValue);
				addHistory(moveAt(idx).from, moveAt(idx).to, depth);
				alpha = bestValue;
				bestSoFar = moveAt(idx);
				rootScore = alpha;
				bestScore = bestValue;
				storeHash(rootAlpha, depth, alpha, 2, bestSoFar);
				principalVariation[searchPly][searchPly] = packMove(moveAt(idx));
				for (int j = searchPly + 1; j < pvLength[searchPly + 1]; j++) {
					principalVariation[searchPly][j] = principalVariation[searchPly + 1][j];
				}
				pvLength[searchPly] = pvLength[searchPly + 1];
			}
		}
		if (noLegalMove != 0) {
			if (inCheck()) {
				if (Game.whiteToMove == 1) {
					endReason = 2;
				} else {
					endReason = 3;
				}
			} else {
				endReason = 1;
			}
		} else if (fiftyMoveCount > 100) {
			endReason = 4;
			rootScore = 0;
			popFrame();
			return emptyMove;
		}
		// 999998 means the opponent is mated at ply 2, directly after this move: the child returns
		// -1000000 + 2, which is negated here. endReason then names the winner.
		if (bestScore == 999998L) {
			if (Game.whiteToMove == 1) {
				endReason = 3;
			} else {
				endReason = 2;
			}
		}
		popFrame();
		return bestSoFar;
	}

	// Iterative deepening within the time limit, after trying the opening book.
	private static final Move chooseMove() {
		Move result;
		int i;
		iterationBestMove.copyFrom(emptyMove);
		lastRootScore = -1000000L;
		// Book moves are tried first; a returned move with from not equal to 0 is played without
		// searching.
		if (hintActive && historyLength > 1 && inBook) {
			followBook(lastPlayedMove);
		}
		Move chosen = followBook(lastPlayedMove);
		if (chosen != null && chosen.from != 0) {
			return chosen;
		}
		if (chosen == null) {
			chosen = emptyMove;
		}
		// The time limit is given in seconds and thinkLimit in milliseconds: 10 seconds gives
		// 10000.
		thinkLimit = secondsPerMove * 1000;
		long start = System.currentTimeMillis();
		frameStartTime = start;
		searchStart = start;
		resetSearchTables();
		maxDepth = 1;
		while (maxDepth <= depthLimit) {
			int savedEnPassant = enPassantTarget;
			result = searchRoot(-1000000L, 1000000L, maxDepth);
			enPassantTarget = savedEnPassant;
			if (abortRequested) {
				return result;
			}
			// Deepening stops early on abort, on a mate score beyond 999990, or when
			// legalRootMoves shows only one legal root move.
			if (searchStopped || moveNowRequested || Math.abs(rootScore) > 999990L || legalRootMoves == 1) {
				// A move from an interrupted iteration is used only if it differs from emptyMove
				// and scores above the previous iteration; otherwise the last completed
				// iteration's move is returned.
				if (!isSameMove(result, emptyMove) && rootScore > lastRootScore) {
					iterationBestMove.copyFrom(result);
					result = iterationBestMove;
					lastRootScore = rootScore;
					return result;
				}
				if (!isSameMove(iterationBestMove, emptyMove)) {
					result = iterationBestMove;
					rootScore = lastRootScore;
					return result;
				}
				if (searchStopped || moveNowRequested) {
					return chosen;
				}
			}
			iterationBestMove.copyFrom(result);
			chosen = iterationBestMove;
			lastRootScore = rootScore;
			// Killer scores are reset after each iteration so that the next iteration refills
			// them.
			for (i = 0; i < 15; i++) {
				firstKillerScores[i] = -1000000L;
				secondKillerScores[i] = -1000000L;
			}
			maxDepth++;
		}
		return chosen;
	}

	// Keeps the two best cutoff moves of the current ply (killer moves).
	private static final void recordBest(Move move, long score) {
		// Shifts the slots down. Example: with scores 50 and 30 stored, a cutoff at 70 makes the
		// order new, old best, old second, and drops the third; a cutoff at 40 replaces only the
		// second.
		if (score > firstKillerScores[searchPly]) {
			secondKillerScores[searchPly] = firstKillerScores[searchPly];
			firstKillerScores[searchPly] = score;
			thirdKillerMoves[searchPly].copyFrom(secondKillerMoves[searchPly]);
			secondKillerMoves[searchPly].copyFrom(firstKillerMoves[searchPly]);
			firstKillerMoves[searchPly].copyFrom(move);
		} else if (score > secondKillerScores[searchPly]) {
			secondKillerScores[searchPly] = score;
			thirdKillerMoves[searchPly].copyFrom(secondKillerMoves[searchPly]);
			secondKillerMoves[searchPly].copyFrom(move);
		}
	}

	// Zobrist hash of pieces, en passant square, castling rights and side to move.
	private static final int computeHash() {
		int i = 1;
		int hash = 0;
		// Slots 1 to pieceSlotCount of slotSquares hold the occupied squares.
		while (i <= pieceSlotCount) {
			int square = slotSquares[i];
			hash ^= pieceKeys[board[square]][square];
			i++;
		}
		// Each castling key index is 1 only while both flags, the one at the king square (30 or
		// 114) and the one at that side's corner square, are zero.
		return hash ^ enPassantKeys[enPassantTarget] ^ whiteShortCastleKeys[squareMoveCounts[30] == 0 && squareMoveCounts[33] == 0 ? 1 : 0] ^ whiteLongCastleKeys[squareMoveCounts[30] == 0 && squareMoveCounts[26] == 0 ? 1 : 0]
				^ blackShortCastleKeys[squareMoveCounts[114] == 0 && squareMoveCounts[117] == 0 ? 1 : 0] ^ blackLongCastleKeys[squareMoveCounts[114] == 0 && squareMoveCounts[110] == 0 ? 1 : 0] ^ sideKeys[whiteToMove];
	}

	private static final void initHashTable() {
		int size = 2;
		// hashMask becomes 1. The four two-element arrays are allocated once, then zeroed on
		// every call.
		hashMask = size - 1;
		if (hashSlotKeys == null) {
			hashSlotKeys = new int[size];
			hashSlotDepthBounds = new byte[size];
			hashSlotScores = new int[size];
			hashSlotMoves = new short[size];
		}
		for (int i = 0; i < size; i++) {
			hashSlotKeys[i] = 0;
			hashSlotDepthBounds[i] = (byte) 0;
			hashSlotScores[i] = 0;
			hashSlotMoves[i] = (short) 0;
		}
	}

	private static final void initRandomTables() {
		int sq;
		// Kinds 0 and 13 hash to zero, so empty and border squares never change the hash.
		for (int i = 0; i < 144; i++) {
			pieceKeys[0][i] = 0;
			pieceKeys[13][i] = 0;
		}
		int k = 1;
		while (k <= 12) {
			for (sq = 0; sq < 144; sq++) {
				pieceKeys[k][sq] = random.nextInt();
			}
			k++;
		}
		// Square 0 means no en passant square and contributes nothing.
		enPassantKeys[0] = 0;
		for (sq = 1; sq < 144; sq++) {
			enPassantKeys[sq] = random.nextInt();
		}
		// random is unseeded, so these keys differ on every run; a hash is only comparable with
		// others from the same run.
		for (int k2 = 0; k2 < 2; k2++) {
			whiteShortCastleKeys[k2] = random.nextInt();
			whiteLongCastleKeys[k2] = random.nextInt();
			blackShortCastleKeys[k2] = random.nextInt();
			blackLongCastleKeys[k2] = random.nextInt();
			sideKeys[k2] = random.nextInt();
		}
	}

	/**
	 * Looks the position up in the transposition table, slot hashKey & hashMask: hashSlotKeys holds
	 * the hash, hashSlotDepthBounds the depth (bits 3-7) and bound (bits 0-2), hashSlotScores the score (bits
	 * 8-31) and the move's captured, promotion or castling nibbles, hashSlotMoves its squares less 26
	 * (bit 14 en passant, bit 15 castling; 0 is the empty move). The stored move goes into scratch.
	 * A bound 2 (exact) entry, or a bound 4 (lower) or 3 (upper) one that cuts off, answers its
	 * score with hashProbeResult set to the bound; otherwise 0, with hashProbeResult 1 when a shallower
	 * upper bound below beta makes the null move pointless.
	 */
	private static final long probeHash(long alpha, long beta, int depth, int extra, Move move) {
		hashProbeResult = 0;
		int slot = hashKey & hashMask;
		if (hashSlotKeys[slot] != hashKey)
			return 0;
		if (hashSlotMoves[slot] == 0) {
			move.copyFrom(emptyMove);
		} else {
			move.capturedIndex = 0;
			move.from = (byte) ((hashSlotMoves[slot] & 127) + 26);
			move.to = (byte) ((hashSlotMoves[slot] >> 7 & 127) + 26);
			move.enPassant = (byte) (hashSlotMoves[slot] >> 14 & 1);
			move.captured = (byte) (hashSlotScores[slot] & 15);
			boolean castle = (hashSlotMoves[slot] & 32768) != 0;
			move.castling = castle ? (byte) (hashSlotScores[slot] >> 4 & 15) : 0;
			move.promotion = castle ? 0 : (byte) (hashSlotScores[slot] >> 4 & 15);
		}
		long stored = hashSlotScores[slot] >> 8;
		int storedDepth = hashSlotDepthBounds[slot] >> 3 & 31;
		int bound = hashSlotDepthBounds[slot] & 7;
		// Mate scores were stored counted from this ply; they are read back counted from the root.
		if (Math.abs(stored) > 999900L)
			stored += stored > 0 ? -searchPly : searchPly;
		if (storedDepth >= depth - 2 && stored < beta && bound == 3)
			hashProbeResult = 1;
		if (storedDepth >= depth) {
			if (bound == 2) {
				hashProbeResult = 2;
				return stored;
			}
			if (bound == 4 && stored >= beta) {
				hashProbeResult = 4;
				return beta;
			}
			if (bound == 3 && stored <= alpha) {
				hashProbeResult = 3;
				return alpha;
			}
		}
		return 0;
	}

	/**
	 * Stores the score found at this depth, with its bound kind and move, in the slot that
	 * probeHash reads; an entry gives way only to a search as deep or deeper.
	 */
	private static final void storeHash(long alpha, int depth, long score, int bound, Move move) {
		int slot = hashKey & hashMask;
		if (depth < (hashSlotDepthBounds[slot] >> 3 & 31))
			return;
		if (Math.abs(score) > 999900L)
			score += score > 0 ? searchPly : -searchPly;
		hashSlotKeys[slot] = hashKey;
		hashSlotDepthBounds[slot] = (byte) (depth << 3 | bound & 7);
		hashSlotScores[slot] = (int) score << 8;
		if (isSameMove(move, emptyMove)) {
			hashSlotMoves[slot] = 0;
		} else {
			hashSlotMoves[slot] = (short) (move.from - 26 & 127 | (move.to - 26 & 127) << 7 | move.enPassant << 14);
			if (move.castling != 0)
				hashSlotMoves[slot] |= (short) 32768;
			hashSlotScores[slot] |= (move.castling != 0 ? move.castling : move.promotion) << 4 | move.captured & 15;
		}
	}

	// Unpacks a move: from (bits 0-7), to (8-15), captured (16-19), promotion (20-23), 24-28 and 29-31.
	private static final Move decodeMove(int packed) {
		// Bits 24-28 hold capturedIndex minus one, and bits 29-31 hold castling. Example: 30 | (42
		// << 8) | (13 << 16) decodes as 30 to 42 with no capture and capturedIndex 0.
		Move move = new Move();
		move.from = (byte) (packed & 255);
		move.to = (byte) ((packed >> 8) & 255);
		move.captured = (byte) ((packed >> 16) & 15);
		move.promotion = (byte) ((packed >> 20) & 15);
		move.enPassant = (byte) 0;
		// A promotion nibble of 15 is a flag: the move gets enPassant = 1 and no promotion piece.
		if (move.promotion == 15) {
			move.promotion = (byte) 0;
			move.enPassant = (byte) 1;
		}
		move.capturedIndex = move.captured != 13 && move.captured != 0 ? (byte) (((packed >> 24) & 31) + 1) : (byte) 0;
		move.castling = (byte) ((packed >> 29) & 7);
		return move;
	}


	/*
	 * Keeps the game's shared state in static fields and runs the core routines on it: packing moves
	 * into ints, generating legal moves on a stack of move frames, reading length-prefixed entries
	 * from record 4, wrapping text into pages, and driving the search and screen states. Move
	 * generation pushes a frame on movePool and fills it through collectMoves. It tests each move by
	 * applying and undoing it, and keeps the legal ones packed in moveList. loadLibraryList must run
	 * before loadLibraryGame, because loadLibraryGame finds its entry through the offsets that loadLibraryList
	 * fills. The search and the rendering thread coordinate through searchRunning and abortRequested.
	 */

	// Packed layout: from(8) | to(8) | captured(4) | promotion(4) | capturedIndex-1(5) | castling(3)
	private static final Move unpackMove(int packed, Move m) {
		m.from = (byte)(packed & 0xff);
		m.to   = (byte)((packed >> 8) & 0xff);
		m.captured     = (byte)((packed >> 16) & 0xf);
		m.promotion    = (byte)((packed >> 20) & 0xf);
		m.enPassant     = 0;
		if (m.promotion == 0xf) { m.promotion = 0; m.enPassant = 1; }
		// Stored count bits hold count minus one, so the five bits give counts from 1 to 32.
		m.capturedIndex    = (m.captured == 0xd || m.captured == 0)
					 ? (byte)0 : (byte)(((packed >> 24) & 0x1f) + 1);
		// The arithmetic shift can carry the sign bit in, but the mask of 7 keeps only bits 29 to
		// 31.
		m.castling     = (byte)((packed >> 29) & 0x7);
		return m;
	}

	private static final int packMove(Move m) {
		int p = m.from
			  | (m.to << 8)
			  | (m.captured << 16)
			  | (m.promotion << 20)
			  | (((m.captured == 0xd || m.captured == 0)
					? 0 : (m.capturedIndex - 1)) << 24);

		p |= m.castling << 29;

		// Shift binds tighter than the OR. With flag 1, -1 & 0xf gives 0xf, which sets the whole
		// value nibble so unpackMove reads flag 1 back; with flag 0 nothing is added.
		return p | ((-m.enPassant) & 0xf) << 20;
	}

	// ==================================================================
	//  Legal move generation
	// ==================================================================
	private static final void generateMoves(boolean withStatus) {
		// The snapshot and the saved enPassantTarget, whiteToMove and hashKey let the trial apply and
		// undo leave the position as it was found.
		System.arraycopy(board, 0, shownBoard, 0, 144);
		int savedEnPassant = enPassantTarget;
		int savedSide = whiteToMove;
		int savedHash = hashKey;

		moveListLength = 0;
		attackedCount    = 0;

		// Pass 0 scans the side to move and keeps its legal moves; pass 1 scans the other side,
		// because whiteToMove is flipped at the end of each pass.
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
				if (leavesKingSafe(moveAt(i))) legal = 1;
				unmakeMove(moveAt(i));

				if (pass == 0) {
					if (legal != 0) {
						moveList[moveListLength] =
								packMove(moveAt(i));
						moveListLength++;
					}
				} else {
					// This test runs after unmakeMove, so it reads the target cell as it stands in
					// the original position and skips cells holding 13.
					if (board[moveAt(i).to] != 13) {
						attackedSquares[attackedCount] = moveAt(i).to;
						attackedCount++;
					}
				}
			}
			popFrame();
			whiteToMove = whiteToMove ^ 1;
		}

		// Two flips have already returned whiteToMove to its start; restoring the saved values also
		// covers any change made by applyMove and unmakeMove.
		hashKey = savedHash;
		enPassantTarget      = savedEnPassant;
		whiteToMove      = savedSide;
		if (withStatus)
			updateStatus(moveListLength);
	}

	private static final void updateStatus(int n) {
		// Zero legal moves gives state 2 or 3 by side when inCheck is true, else state 1.
		if (n == 0) {
			if (inCheck())
				endReason = (whiteToMove == 1) ? 2 : 3;
			else
				endReason = 1;
		} else {
			// These tests run in order and each later match overwrites the earlier one, so a
			// fiftyMoveCount above 100 wins over states 5 and 6.
			if (isRepeated()) endReason = 5;
			if (insufficientMaterial()) endReason = 6;
			if (fiftyMoveCount > 100) endReason = 4;
		}
	}

	private static final int indexToSquare(int sq) {
		// Row is sq >> 3 and column is sq % 8. Example: sq 10 has row 1 and column 2, giving 120 -
		// 24 + 2 + 2 = 100.
		return ((120 - ((sq >> 3) + 1) * 12) + 2) + sq % 8;
	}

	private static final void stopSearch() {
		// Asks the worker to yield, then spins until searchRunning clears; acceptsDraw sets searchRunning
		// around chooseMove.
		abortRequested = true;
		while (searchRunning) Thread.yield();
		abortRequested = false;
	}

	// ==================================================================
	//  Search initialisation
	// ==================================================================
	private static final void resetSearchTables() {
		for (int d = 0; d < 15; d++)
			for (int a = 0; a < 15; a++)
				principalVariation[d][a] = 0;
		// historyTable must already be allocated with at least 4096 entries.
		for (int i = 0; i < 4096; i++)
			historyTable[i] = 0;

		for (int p = 0; p < 15; p++) {
			firstKillerScores[p]   = -1000000L;
			secondKillerScores[p] = -1000000L;
			// Every element of firstKillerMoves, secondKillerMoves and thirdKillerMoves, and emptyMove itself, must be
			// non-null before this runs.
			firstKillerMoves[p].copyFrom(emptyMove);
			secondKillerMoves[p].copyFrom(emptyMove);
			thirdKillerMoves[p].copyFrom(emptyMove);
		}
	}

	// ==================================================================
	//  Move-frame management (stored in movePool[])
	// ==================================================================
	private static final int pushFrame() {
		// Example: if frame 1 starts at 0 and holds 30 moves, the pushed frame 2 starts at 30.
		frameStarts[frameDepth + 1] =
				frameStarts[frameDepth] + frameSizes[frameDepth];
		frameDepth++;
		return frameStarts[frameDepth];
	}

	private static final void popFrame() {
		// The count is zeroed before the pop, so the next push at this level starts with an empty
		// frame.
		frameSizes[frameDepth] = 0;
		frameDepth--;
	}

	private static final void addToFrame(int n) {
		frameSizes[frameDepth] += n;
		// poolHighWater keeps the highest movePool index reached, as a high-water mark across all
		// frames.
		if (frameStarts[frameDepth] + frameSizes[frameDepth]
				> poolHighWater)
			poolHighWater = frameStarts[frameDepth]
						+ frameSizes[frameDepth];
	}

	private static final int frameStart() {
		return frameStarts[frameDepth];
	}

	// Convenience: get the i-th move in the current frame
	private static final Move moveAt(int i) {
		// Index i is relative to the current frame's start, not to movePool as a whole.
		return movePool[frameStarts[frameDepth] + i];
	}

	// Convenience: copy-set fields into a movePool entry
	private static void setMoveFields(int idx,
			byte from, byte to, byte captured,
			byte castling, byte promotion, byte enPassant) {
		// The count field is left untouched, so it keeps whatever the entry held before.
		movePool[idx].from = from;
		movePool[idx].to   = to;
		movePool[idx].captured     = captured;
		movePool[idx].castling     = castling;
		movePool[idx].promotion    = promotion;
		movePool[idx].enPassant     = enPassant;
	}

	// ==================================================================
	//  Buffer release
	// ==================================================================
	private static final void releaseLibrary() {
		// Dropping these references lets System.gc reclaim the data; loadLibraryList reallocates the
		// arrays when libraryOffsets is null.
		libraryOffsets = null;
		shortWhiteNames    = null;
		shortBlackNames      = null;
		libraryResults       = null;
		whiteName    = null;
		blackName    = null;
		eventText    = null;
		dateText    = null;
		System.gc();
	}

	// ==================================================================
	//  Opening book loading
	// ==================================================================
	public static final void loadLibraryList() {
		byte[] rec;
		int idx = 0, limit = 0, nb = 0;
		try {
			// Record layout: a 16-bit little-endian entry count, then one 16-bit offset per entry.
			// Each entry holds four blocks that are skipped here, then the three blocks read
			// below; every block is a 16-bit length followed by that many bytes.
			rec = readResource(4, false);
			libraryCount = (rec[idx++] & 0xff)
						 + (rec[idx++] & 0xff) * 256; limit = 2;
			// The arrays are sized only on the first load or after releaseLibrary, so a later
			// record with a larger count would index past them.
			if (libraryOffsets == null) {
				libraryOffsets = new int[libraryCount];
				shortBlackNames      = new byte[libraryCount][];
				shortWhiteNames    = new byte[libraryCount][];
				libraryResults       = new byte[libraryCount][];
			}
			for (int b = 0; b < libraryCount; b++) {
				libraryOffsets[b] = (rec[idx++] & 0xff)
								  + (rec[idx++] & 0xff) * 256;
				limit += 2;
			}
			for (int b = 0; b < libraryCount; b++) {
				// Skips any gap between the current position and the entry's stored offset.
				// Example: with two entries the header is 6 bytes, so an offset of 6 skips
				// nothing.
				idx += libraryOffsets[b] - limit;
				int st = libraryOffsets[b];

				// These four blocks are the setup data that loadLibraryGame reads into whiteName to
				// dateText.
				for (int s = 0; s < 4; s++) {
					int n = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
					idx += n; st += n + 2;
				}

				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				shortWhiteNames[b] = new byte[nb];
				for (int j = 0; j < nb; j++) shortWhiteNames[b][j] = rec[idx++];
				st += nb + 2;
				StringTable.readCString(shortWhiteNames[b]);

				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				shortBlackNames[b] = new byte[nb];
				for (int j = 0; j < nb; j++) shortBlackNames[b][j] = rec[idx++];
				st += nb + 2;
				StringTable.readCString(shortBlackNames[b]);

				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				libraryResults[b] = new byte[nb];
				for (int j = 0; j < nb; j++) libraryResults[b][j] = rec[idx++];
				// Puts limit at the first byte after this entry, ready for the next offset.
				limit = st + (nb + 2);
				StringTable.readCString(libraryResults[b]);
			}
			rec = null;
			System.gc();
		} catch (Exception e) {}
	}

	// ==================================================================
	//  Load a single opening position
	// ==================================================================
	public static final void loadLibraryGame(int n) {
		if (n < 0 || n >= libraryCount) return;
		int idx = 0, nb = 0;
		try {
			byte[] rec = readResource(4, false);
			// Uses idx briefly to index libraryOffsets[n], then restarts idx at the entry's
			// absolute offset.
			int st = libraryOffsets[idx += n]; idx = 0;
			idx += st;
			libraryIndex = n;

			viewingLibraryGame = true;
			restart(startPosition);

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			whiteName = new byte[nb];
			for (int k = 0; k < nb; k++) whiteName[k] = rec[idx++];
			st += nb + 2;

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			blackName = new byte[nb];
			for (int k = 0; k < nb; k++) blackName[k] = rec[idx++];
			st += nb + 2;

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			eventText = new byte[nb];
			for (int k = 0; k < nb; k++) eventText[k] = rec[idx++];

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			dateText = new byte[nb];
			for (int k = 0; k < nb; k++) dateText[k] = rec[idx++];

			// Skips the three text blocks that loadLibraryList already keeps in shortWhiteNames, shortBlackNames
			// and libraryResults.
			for (int s = 0; s < 3; s++) {
				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				idx += nb; st += nb + 2;
			}

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			introText = new byte[nb];
			for (int k = 0; k < nb; k++) introText[k] = rec[idx++];
			// wrapText marks line and page breaks in introText and returns its page count.
			pageCount = wrapText(introText, 166, 200, false);

			historyLength = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			historyIndex = historyLength;
			// Each history word is four bytes, least significant first; historyMoves must already
			// hold at least historyLength ints.
			for (int k = 0; k < historyLength; k++) {
				historyMoves[k]  =  rec[idx++] & 0xff & 0xff;
				historyMoves[k] |= (rec[idx++] & 0xff) << 8  & 0xff00;
				historyMoves[k] |= (rec[idx++] & 0xff) << 16 & 0xff0000;
				historyMoves[k] |= (rec[idx++] & 0xff) << 24 & -0x1000000;
			}

			noteCount = (rec[idx++] & 0xff)
						   + (rec[idx++] & 0xff) * 256;
			noteTexts = new byte[noteCount][];
			noteMoves    = new short[noteCount];

			// Each entry is a 16-bit key followed by a length-prefixed text block; the key is
			// matched later by showMoveNote.
			for (int e = 0; e < noteCount; e++) {
				noteMoves[e] = (short) ((rec[idx++] & 0xff)
						+ (rec[idx++] & 0xff) * 256);
				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				noteTexts[e] = new byte[nb];
				for (int k = 0; k < nb; k++)
					noteTexts[e][k] = rec[idx++];
				wrapText(noteTexts[e], 166, 200, false);
			}

			// The position then resets the game, clears the cached game data and switches to
			// screen state 32.
			browsingLibrary = false;
			openMenuPage(1);
			resetClock();
			whiteTime  = 0L;
			blackTime  = 0L;
			displayState     = 32;
			autoPlay    = false;
			pageIndex = 0;
			puzzleMode        = false;
			historyIndex    = 0;
			colorToMove   = 0;
			whiteToMove       = 1;
			hashSlotDepthBounds      = null;
			hashSlotKeys      = null;
			hashSlotMoves      = null;
			hashSlotScores   = null;
			rec = null;
			System.gc();
		} catch (Exception e) {}
	}

	// ==================================================================
	//  String / counting utilities
	// ==================================================================
	private static final int countPages(byte[] buf) {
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
		int pageBreaks = 0, y = 40, nextSpace = 0;
		// Null returns 0 pages; non-null text with no spaces returns 1.
		if (buf == null) return pageBreaks;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Reading stops at the first zero byte; carriage returns become spaces, and every byte
			// keeps its index, so the breaks below mark the right bytes.
			if (buf[i] == 0) break;
			if (buf[i] == '\r') sb.append(' ');
			else sb.append((char)(buf[i] & 0xff));
		}
		String s = sb.toString();
		sb = null; System.gc();

		BitmapFont font = bold ? boldFont : mediumFont;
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
					pageBreaks++; y = 40;
				}
				spaceIdx = nextSpace;
			} else {
				spaceIdx = nextSpace;
			}
		}
		return pageBreaks + 1;
	}

	// ==================================================================
	//  Game-end / opening queries
	// ==================================================================
	private static final boolean showMoveNote() {
		// Scans the loaded entries for one whose key plus one equals gamePly.
		if (!viewingLibraryGame) return false;
		for (int b = 0; b < noteCount; b++) {
			if (noteMoves[b] + 1 == gamePly) {
				// The entry's page count comes from the '$' markers that wrapText wrote.
				pageCount = countPages(noteTexts[b]);
				pageIndex = 0;
				// Screen 9 is the timed message screen set by showTimedMessage, so the switch to 34 is
				// deferred through afterMessageState; otherwise it happens at once and the start time is
				// recorded.
				if (displayState == 9)
					 afterMessageState = 34;
				else { displayState = 34; timerStart = System.currentTimeMillis(); }
				return true;
			}
		}
		return false;
	}

	// ==================================================================
	//  Draw-by-insufficient-material test
	// ==================================================================
	private static final boolean insufficientMaterial() {
		mateTotals[0] = 0;
		mateTotals[1] = 0;
		// Piece squares are listed from index 1, and 0 marks a removed piece.
		for (int i = 1; i <= pieceSlotCount; i++) {
			int sq = slotSquares[i];
			if (sq == 0) continue;
			int pc = board[sq];
			// The low bit of the cell value picks the side, and mateWeights gives each piece's
			// weight.
			mateTotals[pc & 1] += mateWeights[pc];
		}
		// Returns true only when both sides' totals are below 2.
		if (mateTotals[0] < 2 && mateTotals[1] < 2) return true;
		return false;
	}

	// ==================================================================
	//  Search
	// ==================================================================
	private static final boolean acceptsDraw(int side) {
		switch (depthLimit) {
			case 0:
				// With depth 0 no search runs; the result only reports whether any stored or
				// history moves exist.
				return historyStart + historyLength > 0;
			default:
				if (inBook) return false;
				int savedSide  = whiteToMove;
				int savedDepth = depthLimit;
				// Searches one level shallower when the depth is above 2. Example: depth 4
				// searches at 3, then is restored.
				if (depthLimit > 2) depthLimit--;
				frameTickDelay   = 100L;
				clockCheckInterval    = 50L;
				whiteToMove = (side == 0) ? 0 : 1;
				// searchRunning stays set while chooseMove runs, so stopSearch spins until it
				// finishes.
				searchRunning = true;
				engineMove.copyFrom(chooseMove());
				searchRunning = false;
				depthLimit    = savedDepth;
				whiteToMove = savedSide;
				// A moveNowRequested result is consumed and reported as false.
				if (moveNowRequested) { moveNowRequested = false; return false; }
				// True only when the root score falls below -530.
				return rootScore < -530L;
		}
	}

	private static final String formatMoveText(String s, Move m) {
		String r = s.substring(0);
		switch (0) { default:
			if (m.captured != 13 && m.captured != 0) {
				r = r.substring(0, 2) + "x" + r.substring(2);
			} else {
				r = r.substring(0, 2) + "-" + r.substring(2);
			}
		}
		// States 2 and 3 append "#"; other states append "+" only when inCheck is true.
		switch (endReason) {
			case 2: case 3: r += "#"; break;
			default: if (inCheck()) r += "+";
		}
		return r;
	}

	private static final void showTimedMessage(int textId,
										int flags, int timeout,
										int nextState) {
		// A negative textId keeps the previous messageText.
		if (textId >= 0)
			messageText = lookupString(1, textId);
		messageFlags  = flags;
		messageDuration = timeout;
		// Flag bit 0x40 adds a 500 ms pause.
		messageDelay = ((flags & 0x40) != 0) ? 500L : 0L;
		afterMessageState = nextState;
		timerStart = 0L;
		// -1 sets every dirty bit, so the whole message screen is redrawn.
		redrawFlags    = -1;
		// Screen 9 shows the message, then moves to nextState.
		displayState    = 9;
	}

	static final String lookupString(int pack, int id) {
		return StringTable.getString(pack, id);
	}

	protected final void onShow() {
		pauseRequested = false;
		switch (displayState) {
			case STATE_BOARD:
				// Only screen 7 does work on show.
				openMenuPage(0); menuActive = true; menuDirty = true;
				break;
		}
	}

	protected final void onQuit() {
		// pauseRequested is set before shutdown.
		System.gc(); pauseRequested = true; shutdown();
	}

}

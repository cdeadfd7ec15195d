/*
 * Drives a chess game on a MIDP canvas. The constructor shows the canvas and starts a thread. That
 * thread's run method first steps through the startup screens in initialize, then loops about
 * every 50 ms calling update, repaint and serviceRepaints until displayState becomes 0. Nearly all
 * state is static and shared between that thread and the platform's event callbacks, which signal
 * each other through flags such as pauseRequested, selectionDone and frameCount rather than locks.
 * paint keeps a move clock running only while the player is to move on the board screens. Packed
 * resource files are read through a header of little-endian offsets, and MIDI tracks play through
 * the Mobile Media API with a volume set per track.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class Game extends GameCanvas implements Runnable {
	/**
	 * STATE_MENU and STATE_SETUP are the only display states in which paint lets the move clock
	 * run.
	 */
	static final int STATE_MENU = 7;
	static final int STATE_SETUP = 8;
	/**
	 * initialize enters this state after loading assets and stays in it, redrawing every 50 ms,
	 * until selectionDone becomes true.
	 */
	static final int STATE_LANGUAGE = 41;
	/**
	 * Minimum milliseconds per splash frame in initialize, so its 144 frames take at least about
	 * 2.9 seconds.
	 */
	static final long STATE_INTERVAL = 20L;
	/**
	 * Minimum milliseconds per pass of the main loop and of the waiting loops in initialize, which
	 * caps them near 20 frames per second.
	 */
	static final long STATE_KEY_CODE_INTERVAL = 50L;

	static Game instance;
	static Random random = new Random();
	private static String versionText = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	private static String copyrightText = "\u25ce 2004 Pinegate.\nAll Rights Reserved.\nPinegate\nand the Pinegate logo\nare trademarks of Pinegate\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Tidemark\nin the US\nand/or other countries.";
	private static String recordStoreName = "CMGames";
	private static String setupRecordName = "CMSetup";
	static int closeIndex;
	static BitmapFont smallFont;
	static BitmapFont largeFont;
	static BitmapFont mediumFont;
	static BitmapFont symbolFont;
	static BitmapFont[] fonts;
	/**
	 * Set by requestExit. While it is true, paint draws nothing and run skips update and repaint,
	 * until resetDisplay clears it.
	 */
	static boolean pauseRequested = false;
	/**
	 * Re-entry guard for paint: a call that arrives while another is still drawing returns at
	 * once.
	 */
	static boolean painting = false;
	static boolean imageDirty = false;
	static boolean lineFlag = false;
	static boolean rectFlag = false;
	static boolean recordsEnabled = true;
	static boolean fillFlag = false;
	static boolean gcFlag = false;
	static boolean getFlag = false;
	static boolean bytesFlag = false;
	static boolean classFlag = false;
	static boolean controlFlag = true;
	static int displayState = 0;
	static int graphicsState = 0;
	static int instanceState = 0;
	static int recordState = 0;
	static byte resourceState = 0;
	static int nextElement = -1;
	static boolean indexFlag = false;
	static boolean keyEnabled = true;
	static int lengthValue = 0;
	static int storeCount = 0;
	static int nextCount = 3;
	static int recordId = 1;
	static int alphaLevels = 2;
	static int storeIndex = 1;
	static int outValue = 0;
	static int prefetchCount = 10;
	/**
	 * With alphaLevels at 2 these come to -1, 0 and 1. They are computed once at class load, so a
	 * later change to alphaLevels does not move them.
	 */
	static int levelA = alphaLevels - 3;
	static int levelB = alphaLevels - 2;
	static int levelC = alphaLevels - 1;
	static short[] replaceBuffer = new short[81];
	static int clipMode = 1;
	static int colorMode = 0;
	static int currentMode = 0;
	static short[] levelVolumes = { 0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0 };
	static long recordTime = 150L;
	static int[] skipSteps = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
	static boolean substringFlag;
	static int[] lowerCaseVolumes = { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };
	static byte[] toStringBuffer = new byte[144];
	static byte[] valueBuffer = new byte[144];
	static int yieldCount = 0;
	static int[] moveList = new int[512];
	static int moveListSize = 0;
	static byte[] pieceList = new byte[48];
	static int pieceCount;
	/**
	 * The search tables are sized for 15 plies. The static block fills bestMoves, killerMoves and
	 * secondKillers with Move objects, so none of their slots start as null.
	 */
	static int[][] principalVariation = new int[15][15];
	static short[] pvLength = new short[15];
	static long[] plyNodes = new long[15];
	static long[] plyHashes = new long[15];
	static Move[] bestMoves = new Move[15];
	static Move[] killerMoves = new Move[15];
	static Move[] secondKillers = new Move[15];
	static int searchDepth;
	static int maxDepth;
	static int ply;
	static int nodeCount;
	static int alpha;
	static int beta;
	static int bestScore;
	static int currentScore;
	static int sideToMove;
	static int moveNumber;
	static int halfMoveClock;
	static int enPassantSquare;
	static int castleRights;
	static boolean inCheck;
	static int checkCount;
	static int legalMoveCount;
	static int[] pieceIndex;
	static int[] castleFlags;
	static int[] castleSquares;
	static int[] directions;
	static int[][] pieceSquareTables;
	static int[] squareWeights;
	static int[] kingSquares;
	static int[] materialTotals;
	static int[] pawnCounts;
	static int[] pieceCounts;
	static int[] positionalScores;
	static int[] attackMap;
	static int[] defenseMap;
	static int[] scoreHistory;
	static Move lastMove;
	static Move cursorMove;
	static Move replyMove;
	static Move undoMove;
	static Move redoMove;
	static Move tempMove;
	static Move activeMove;
	static String statusText;
	static String moveText;
	static String whiteText;
	static String blackText;
	static String infoText;
	static int[] historyMoves;
	static int[] moveTimes;
	static int historyIndex;
	static int historyLength;
	static int historyStart;
	static int[] historyScores;
	static short[] historyTable;
	static byte[] historyCaptures;
	static int[] levelSettings;
	static byte[] defaultMask;
	static byte[] bishopMask;
	static byte[] knightMask;
	static byte[] whitePawnMask;
	static byte[] blackPawnMask;
	static byte[] centerMask;
	static byte[] whiteKingMask;
	static byte[] blackKingMask;
	/**
	 * Has 144 entries, the same size as every mask, square table and attack map, so one square
	 * index is valid in all of them.
	 */
	static byte[] board;
	/**
	 * Indexed by piece code 0 to 13. Codes without a special mask share the single defaultMask
	 * array, so a write into it is seen through every one of those codes.
	 */
	static byte[][] pieceMasks;
	static long searchStartTime;
	static long searchTimeLimit;
	static byte playerColor;
	static byte cursorIndex;
	static long frameCount;
	static long lastKeyTime;
	static long keyHoldTime;
	static long animationTime;
	static long thinkStartTime;
	static long thinkTime;
	static long idleTime;
	static boolean thinking;
	static boolean moveReady;
	static long nodeTotal;
	static long frameStartTime;
	static long thinkLimit;
	static long messageTime;
	static int cursorX;
	static int cursorY;
	static int selectX;
	static int selectY;
	static boolean gameOver;
	static byte gameResult;
	static boolean selectionDone;
	static boolean soundEnabled;
	static boolean menuOpen;
	static boolean soundDisabled;
	static boolean confirmShown;
	static boolean firstFrame;
	static long blinkTime;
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
	static int pendingSound;
	static int splashFrame;
	static int[] fadeColors;
	static int[] lineBuffer;
	static int pressedKey;
	static boolean keyHeld;
	static boolean keyRepeat;
	static int keyCode;
	static int lastKeyCode;
	static long repeatDelay;
	static long repeatTime;
	static long repeatInterval;
	static long repeatStart;
	static int scrollOffset;
	static int selectedItem;
	static int menuIndex;
	static int menuTop;
	static int menuCount;
	static int textScroll;
	static int textLines;
	static boolean textDirty;
	static String inputText;
	static long inputTime;
	static int inputKey;
	static int inputIndex;
	static boolean inputActive;
	static boolean screenDirty;
	static int minScore;
	private static long lastInputTime;
	private static boolean inputCaps;
	/**
	 * Indexed by keypad digit; row 2, for example, holds a, b, c and 2 in the order repeated
	 * presses cycle through them.
	 */
	static final char[][] keyChars;
	static char[] nameChars;
	static String playerName;
	static int nameLength;
	static long caretTime;
	static int caretX;
	static int caretY;
	static boolean showHint;
	static boolean showThreats;
	static boolean showLastMove;
	static boolean showCoordinates;
	static int selectedSquare;
	static int targetSquare;
	static int hoverSquare;
	static int promotionPiece;
	static int dragSquare;
	static int animationStep;
	static int[] settings;
	static byte[][] savedGames;
	static byte[][] savedHeaders;
	static byte[] saveResults;
	static byte[] saveLevels;
	static int[] saveDates;
	static int[] saveTimes;
	static int[] saveMoves;
	static int[] saveScores;
	static int[] saveFlags;
	static int saveCount;
	static int saveIndex;
	static int saveTop;
	static int saveSelected;
	static int[] imagePixels;
	static int imageWidth;
	static boolean imageLoaded;
	static int imageHeight;
	static Image boardImage;
	static boolean boardDirty;
	static boolean panelDirty;
	static int[] itemX;
	static int[] itemY;
	static int[] itemWidth;
	static int[] itemHeight;
	static byte[][] menuTexts;
	static boolean[] menuEnabled;
	static String titleText;
	static Move suggestedMove;
	static boolean hintShown;
	static boolean undoAllowed;
	static int undoCount;
	static byte[] undoBuffer;
	static int undoLength;
	static int undoIndex;
	static int redoLength;
	static int redoIndex;
	static int redoTop;
	static int redoCount;
	static byte[] redoBuffer;
	static int animFromX;
	static int animFromY;
	static int animToX;
	static int animToY;
	static int animPiece;
	static boolean menuActive;
	static byte menuSection;
	static byte menuItem;
	static byte[][] menuGroups;
	static boolean[][] menuChecks;
	static int groupIndex;
	static int itemIndex;
	static int itemTop;
	static boolean gameActive;
	static byte whiteLevel;
	static byte blackLevel;
	static byte difficulty;
	static int thinkDepth;
	static int pendingMoves;
	static int maxThinkTime;
	static int thinkProgress;
	static int tutorialStep;
	static int movesPlayed;
	static int bufferLimit;
	static byte[] gameRecord;
	static int recordLength;
	static int[] moveScores;
	static byte[] openingBook;
	static int[] bookOffsets;
	static short[] bookMoves;
	static int bookSize;
	static int[] keyCodes;
	static int[] keyTimes;
	/**
	 * Filled with 500 Move objects in the static block, so the pool never holds a null entry.
	 */
	static Move[] movePool;
	static int[] moveOrder;
	static int poolSize;
	static int poolIndex;
	static int poolStart;
	static int[] sortKeys;
	static byte[][] tileImages;
	static byte[][] pieceImages;
	static byte[][] iconImages;
	static byte[] whitePalette;
	static byte[] blackPalette;
	static byte[] boardPalette;
	static byte[] textPalette;
	static int paletteIndex;
	static int fadeLevel;
	static byte[] fontData;
	static int fontHeight;
	static byte[][] stringTable;
	static short[] stringOffsets;
	static boolean stringsLoaded;
	static long loadTime;
	static byte[] pieceMoveKinds;
	static byte[] castleDone;
	static String errorText;
	static int errorCode;
	static long messageDuration;
	static long messageStart;
	/**
	 * run compares each frame's start with the previous one; a gap above stallLimit (4000 ms)
	 * counts as a stall and triggers onQuit followed by onShow.
	 */
	public static long lastFrameTime;
	public static long frameDelta;
	private static int stallCount;
	private static long lastStall;
	private static long stallLimit;

	static {
		for (int i = 0; i < 15; i++) {
			bestMoves[i] = new Move();
			killerMoves[i] = new Move();
			secondKillers[i] = new Move();
		}
		pieceIndex = new int[33];
		castleFlags = new int[4];
		castleSquares = new int[4];
		directions = new int[8];
		pieceSquareTables = new int[14][144];
		squareWeights = new int[144];
		kingSquares = new int[2];
		materialTotals = new int[2];
		pawnCounts = new int[2];
		pieceCounts = new int[2];
		positionalScores = new int[2];
		attackMap = new int[144];
		defenseMap = new int[144];
		scoreHistory = new int[60];
		lastMove = null;
		cursorMove = new Move();
		replyMove = new Move();
		undoMove = new Move();
		redoMove = new Move();
		tempMove = new Move();
		// activeMove starts as the same object as cursorMove, not a copy, so a change through
		// either reference is seen by both until activeMove is reassigned.
		activeMove = cursorMove;
		statusText = new String();
		moveText = "  ";
		whiteText = "  ";
		blackText = "  ";
		infoText = "  ";
		historyMoves = new int[1020];
		moveTimes = new int[1020];
		historyIndex = 0;
		historyLength = 0;
		historyStart = 0;
		historyScores = new int[1020];
		historyTable = new short[4096];
		historyCaptures = new byte[1020];
		levelSettings = new int[9];
		defaultMask = new byte[144];
		bishopMask = new byte[144];
		knightMask = new byte[144];
		whitePawnMask = new byte[144];
		blackPawnMask = new byte[144];
		centerMask = new byte[144];
		whiteKingMask = new byte[144];
		blackKingMask = new byte[144];
		board = new byte[144];
		// one mask per piece code
		pieceMasks = new byte[][] { defaultMask, whitePawnMask, blackPawnMask, knightMask, knightMask, defaultMask,
				defaultMask, defaultMask, defaultMask, defaultMask, defaultMask, bishopMask, bishopMask, defaultMask };
		playerColor = 0;
		frameCount = 0L;
		lastKeyTime = 0L;
		keyHoldTime = 0L;
		animationTime = 0L;
		thinkStartTime = 0L;
		thinkTime = 0L;
		idleTime = 0L;
		thinking = false;
		moveReady = false;
		nodeTotal = 0L;
		frameStartTime = 0L;
		thinkLimit = 10000L;
		messageTime = 0L;
		cursorX = 0;
		cursorY = 0;
		selectX = 0;
		selectY = 0;
		gameOver = false;
		gameResult = 0;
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
		// One slot per MIDI track index 0 to 10, as used by loadMusic.
		players = new Player[11];
		playingSound = -1;
		soundLevel = 0;
		pendingSound = -1;
		splashFrame = -1;
		fadeColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
		lineBuffer = new int[320];
		pressedKey = 0;
		keyHeld = false;
		keyRepeat = false;
		keyCode = -1;
		lastKeyCode = -1;
		repeatDelay = 100L;
		repeatTime = 0L;
		repeatInterval = 100L;
		repeatStart = 0L;
		scrollOffset = 0;
		selectedItem = -1;
		menuIndex = 0;
		menuTop = 0;
		menuCount = 0;
		textScroll = 0;
		textLines = 0;
		textDirty = false;
		inputText = "";
		inputTime = 0L;
		inputKey = 0;
		inputIndex = 0;
		inputActive = false;
		screenDirty = false;
		minScore = 99999;
		lastInputTime = 0L;
		inputCaps = false;
		// characters cycled through by each keypad key
		keyChars = new char[][] { { ' ', '0' }, { '1', '.', ',', '?', '!', '\'' }, { 'a', 'b', 'c', '2' },
				{ 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' },
				{ 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' },
				{ '-', '+', ':', '/', '@', '&', '*' } };
		nameChars = new char[15];
		playerName = "";
		nameLength = 0;
		showHint = false;
		showThreats = false;
		showLastMove = false;
		showCoordinates = false;
		selectedSquare = -1;
		targetSquare = -1;
		hoverSquare = -1;
		promotionPiece = 0;
		dragSquare = -1;
		animationStep = 0;
		settings = new int[4];
		savedGames = new byte[21][];
		savedHeaders = new byte[21][];
		saveResults = new byte[21];
		saveLevels = new byte[21];
		saveDates = new int[21];
		saveTimes = new int[21];
		saveMoves = new int[21];
		saveScores = new int[21];
		saveFlags = new int[21];
		imagePixels = null;
		imageWidth = 0;
		imageLoaded = false;
		imageHeight = 0;
		boardImage = null;
		boardDirty = false;
		panelDirty = false;
		itemX = new int[11];
		itemY = new int[11];
		itemWidth = new int[11];
		itemHeight = new int[11];
		titleText = "";
		undoAllowed = false;
		undoCount = 0;
		undoBuffer = new byte[200];
		undoLength = 0;
		undoIndex = -1;
		redoCount = 0;
		redoBuffer = new byte[200];
		menuActive = false;
		// Each row lists the item numbers of one menu group. menuChecks then gets a row of the
		// same length, so each check state lines up index for index with its item.
		menuGroups = new byte[][] { { 0, 1, 2, 3, 5, 4, 6, 8 }, { 54, 59, 62, 67, 58 },
				{ 9, 10, 11, 12, 13, 14, 15, 16, 17 }, { 18, 24, 25, 36 }, { 38, 39, 44, 45, 48 },
				{ 50, 51, 52, 53 } };
		menuChecks = new boolean[menuGroups.length][];
		for (int i = 0; i < menuChecks.length; i++) {
			menuChecks[i] = new boolean[menuGroups[i].length];
			for (int j = 0; j < menuChecks[i].length; j++) {
				menuChecks[i][j] = false;
			}
		}
		groupIndex = 0;
		itemIndex = 0;
		itemTop = 0;
		gameActive = false;
		whiteLevel = 0;
		maxThinkTime = 100;
		tutorialStep = 0;
		movesPlayed = 0;
		bufferLimit = 200;
		gameRecord = new byte[200];
		recordLength = 0;
		bookSize = 0;
		keyCodes = new int[20];
		keyTimes = new int[20];
		movePool = new Move[500];
		moveOrder = new int[500];
		for (int i = 0; i < 20; i++) {
			keyCodes[i] = 0;
			keyTimes[i] = 0;
		}
		for (int i = 0; i < movePool.length; i++) {
			movePool[i] = new Move();
		}
		poolSize = 0;
		paletteIndex = 0;
		fadeLevel = 0;
		stringsLoaded = false;
		pieceMoveKinds = new byte[] { 0, 4, 4, 1, 1, 0, 0, 4, 4, 4, 4, 1, 1, 0 };
		castleDone = new byte[] { 0, 0 };
		errorText = null;
		errorCode = 0;
		messageDuration = 1000L;
		messageStart = 0L;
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
	 * When a pause was requested, zeroes every field of cursorMove, clears the flag and makes the
	 * canvas current again. In every case it then asks for a repaint.
	 */
	public final void resetDisplay() {
		if (pauseRequested) {
			cursorMove.flags = 0;
			cursorMove.from = 0;
			cursorMove.to = 0;
			cursorMove.piece = 0;
			cursorMove.captured = 0;
			cursorMove.promoted = 0;
			cursorMove.score = 0;
			pauseRequested = false;
			Display.getDisplay(ChessMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Only raises the flag; the run loop and paint act on it on their next pass.
	 */
	public final void requestExit() {
		pauseRequested = true;
	}

	/**
	 * After silencing sound, a game that is active with more than 10 moves played is passed to
	 * startLevel(-1) and its counters are reset. A message is queued unless bytesFlag is set or
	 * the game is over. Setting the current displayable to null then moves the application to the
	 * background.
	 */
	public final void onPause() {
		stopSounds();
		if (gameActive && movesPlayed > 10) {
			startLevel(-1);
			movesPlayed = 1;
			pendingMoves = 0;
		}

		if (!bytesFlag && !gameOver) {
			showMessage(1, lookupString(1, 105));
		}

		Display.getDisplay(ChessMIDlet.instance).setCurrent(null);
	}

	/**
	 * Any sound that is playing stops on every visibility change, both here and in hideNotify.
	 */
	protected final void showNotify() {
		stopSounds();
	}

	/**
	 * Setting pressedKey to -1 discards a key that was held when the canvas was hidden. On the
	 * board screen the interruption opens the menu unless the game is over. If the menu is already
	 * open, it only sets controlFlag.
	 */
	protected final void hideNotify() {
		stopSounds();
		pressedKey = -1;
		switch (displayState) {
		case STATE_MENU:
			if (menuActive) {
				controlFlag = true;
				break;
			}
			if (!gameOver) {
				clearPoint(0);
				menuActive = true;
			}
			break;
		default:
			break;
		}
	}

	public final void initialize() {
		setFullScreenMode(true);
		initResources();
		long tick = System.currentTimeMillis();
		// splashFrame starts at -1, so the loop below draws frames 0 through 143, with at least
		// STATE_INTERVAL between them.
		displayState = 1;
		// splash animation frames
		while (splashFrame < 143) {
			repaint();
			serviceRepaints();
			splashFrame++;
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - tick < STATE_INTERVAL);
			tick = System.currentTimeMillis();
		}
		// The splash no longer uses smallFont, so its reference is dropped before the forced
		// garbage collection.
		smallFont = null;
		long menuTimeout = System.currentTimeMillis();
		displayState = 2;
		repaint();
		serviceRepaints();
		// Holds state 2 on screen for two seconds without redrawing.
		while (System.currentTimeMillis() - menuTimeout < 2000L) {
			Thread.yield();
		}

		System.gc();

		System.currentTimeMillis();
		displayState = 4;
		loadAssets();
		screenDirty = false;
		displayState = STATE_LANGUAGE;
		// Sound is on exactly when soundLevel is positive, and soundDisabled is kept as the
		// inverse.
		soundEnabled = soundLevel > 0;
		soundDisabled = !soundEnabled;
		// This method never sets selectionDone, so the loop ends only when other code sets it.
		// Until then the screen redraws every 50 ms, and firstFrame is false after the first pass.
		while (!selectionDone) {
			menuTimeout = System.currentTimeMillis();
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - menuTimeout < STATE_KEY_CODE_INTERVAL);
			repaint();
			serviceRepaints();
			firstFrame = false;
		}

		// Track 0 plays only at soundLevel 2 or higher, because at level 1 loadMusic skips every
		// index below 6.
		loadMusic(0);
		screenDirty = false;
		displayState = 5;
		pressedKey = -1;
		// frameCount starts at 1 and only grows here, so the loop exits only when another thread
		// sets it to zero or below.
		frameCount = 1L;
		// runs until another thread resets the frame counter
		while (frameCount > 0L) {
			menuTimeout = System.currentTimeMillis();
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - menuTimeout < STATE_KEY_CODE_INTERVAL);
			repaint();
			serviceRepaints();
			frameCount += 1L;
		}

		fonts[0] = null;
		System.gc();
		cursorIndex = 0;
		resetCursor(cursorIndex);
		loadRecords();
		// After loadRecords, settings[0] picks the start. Zero sets up a fresh board and opens the
		// menu on the board screen. Any other value loads saved game 1 and goes to state 25 if
		// gameActive is then true, or to state 15 if not.
		if (settings[0] == 0) {
			setupBoard(board);
			showMessage(-1, lookupString(1, 105));
			clearPoint(0);
			menuActive = true;
			displayState = STATE_MENU;
		} else {
			loadGame(1);
			displayState = gameActive ? 25 : 15;
		}
		stopSounds();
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
				update();
				repaint();
				serviceRepaints();
			}
			// The wait is measured from the frame start. A frame with 30 ms of work therefore
			// waits about 20 ms more, and one with 60 ms of work does not wait at all.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - tick < STATE_KEY_CODE_INTERVAL);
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
	 * first call after a stop. While gcFlag is set, clockElapsed is frozen but still stored. The
	 * value goes into moveTimes at the current history position, so each ply keeps the last clock
	 * reading seen for it.
	 */
	private static final void tickClock() {
		if (clockStopped)
			clockStart = System.currentTimeMillis();
		clockStopped = false;
		if (!gcFlag) {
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

		// screenGraphics is valid only during drawScreen, so drawing that uses it must happen
		// inside this call. The clip fixes the drawing area at 176 by 220 pixels.
		screenGraphics = graphics;
		screenGraphics.setClip(0, 0, 176, 220);
		// the clock only runs while the player is on move
		if (displayState == STATE_MENU || displayState == STATE_SETUP) {
			// The clock runs only when the menu is closed, the game is not over and the latest
			// position is shown (historyIndex equals historyLength), so stepping back through
			// moves pauses it.
			if (!menuActive && historyIndex == historyLength && !gameOver) {
				tickClock();
			} else
				stopClock();
		} else
			stopClock();

		drawScreen();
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
	private static boolean loadResource(String string, boolean bl) {
		clearResource();
		resourceFile = string;
		try {
			System.gc();
			InputStream inputStream = "a".getClass().getResourceAsStream(string);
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
			if (bl) {
				resourceData = new byte[resourceCount][];
				// Each entry's length is the gap to the next offset, so the last entry has no
				// length and is never loaded. A zero-length entry stays null.
				for (int i = 0; i < resourceCount - 1; i++) {
					int length = resourceOffsets[i + 1] - resourceOffsets[i];
					if (length > 0) {
						resourceData[i] = new byte[length];
						inputStream.read(resourceData[i]);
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
		resourceData = (byte[][]) null;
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
			InputStream inputStream = "a".getClass().getResourceAsStream(resourceFile);
			// Skips the 2-byte count and the 4-byte offsets to reach the data. With 3 entries and
			// an offset of 40, reading starts at byte 2 + 12 + 40 = 54.
			inputStream.skip(2 + 4 * resourceCount + resourceOffsets[resourceId]);
			returnBuffer = new byte[length];
			inputStream.read(returnBuffer);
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
	private static final void loadMusic(int index) {
		if (soundLevel == 0) {
			return;
		}
		if (soundLevel == 1 && index < 6) {
			return;
		}
		try {
			stopSounds();
			// Track 3, for example, loads from /3.mid at the root of the archive.
			String name = new StringBuffer().append("/").append(index).append(".mid").toString();
			InputStream inputStream = "a".getClass().getResourceAsStream(name);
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
			// swallowed and leaves playingSound unchanged.
			players[index].start();
			playingSound = index;
		} catch (Exception e) {
		}
	}
}

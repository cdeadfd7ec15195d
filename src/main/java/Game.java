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
	static volatile boolean lineFlag = false;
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
	static ChessMIDlet midlet;
	static Image overlayImage;
	static boolean promoScreenActive;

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
			cursorMove.enPassant = 0;
			cursorMove.from = 0;
			cursorMove.to = 0;
			cursorMove.capturedIndex = 0;
			cursorMove.captured = 0;
			cursorMove.promotion = 0;
			cursorMove.castling = 0;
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
		stopPlayer();
		if (gameActive && movesPlayed > 10) {
			startLevel(-1);
			movesPlayed = 1;
			pendingMoves = 0;
		}

		if (!bytesFlag && !gameOver) {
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
	 * Setting pressedKey to -1 discards a key that was held when the canvas was hidden. On the
	 * board screen the interruption opens the menu unless the game is over. If the menu is already
	 * open, it only sets controlFlag.
	 */
	protected final void hideNotify() {
		stopPlayer();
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
		createFonts();
		long tick = System.currentTimeMillis();
		// splashFrame starts at -1, so the loop below draws frames 0 through 143, with at least
		// STATE_INTERVAL between them.
		displayState = 1;
		// splash animation frames
		while (splashFrame < 143) {
			splashFrame++;
			repaint();
			serviceRepaints();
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
		loadGameData();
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
			synchronized (this) {
				frameCount += 1L;
			}
		}

		fonts[0] = null;
		System.gc();
		cursorIndex = 0;
		resetCursor(cursorIndex);
		refreshRecords();
		// After refreshRecords, settings[0] picks the start. Zero sets up a fresh board and opens the
		// menu on the board screen. Any other value loads saved game 1 and goes to state 25 if
		// gameActive is then true, or to state 15 if not.
		if (settings[0] == 0) {
			restart(board);
			saveToStore(-1, lookupString(1, 105));
			clearPoint(0);
			menuActive = true;
			displayState = STATE_MENU;
		} else {
			loadRecord(1);
			displayState = gameActive ? 25 : 15;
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

		// screenGraphics is valid only during updateFrame, so drawing that uses it must happen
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
	private static boolean loadResource(String string, boolean bl) {
		clearResource();
		resourceFile = string;
		try {
			System.gc();
			DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(string));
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
	private static final void loadMusic(int index) {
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
	 * reads resource bundles, builds glyph sets and fills tables, calling tick between steps so a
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
			closeIndex = Display.getDisplay(ChessMIDlet.instance).numAlphaLevels();
			loadResource("/d", true);
			smallFont = new BitmapFont();
			smallFont.load(readResource(1, false), 0);
			largeFont = new BitmapFont();
			largeFont.load(readResource(3, false), 0);
			mediumFont = new BitmapFont();
			mediumFont.load(readResource(4, false), 0);
			symbolFont = new BitmapFont();
			symbolFont.load(readResource(5, false), 0);
			// Only largeFont, mediumFont and symbolFont get their line gap reset; smallFont keeps the
			// gap it was loaded with.
			largeFont.resetLineGap();
			mediumFont.resetLineGap();
			symbolFont.resetLineGap();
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
		largeFont.paletteCount = 7;

		int row;
		for (row = 1; row < 7; ++row) {
			largeFont.palettes[row] = new int[3];
		}

		largeFont.palettes[0][0] = 0;
		largeFont.palettes[0][1] = -16777216;
		largeFont.palettes[0][2] = -22016;
		largeFont.palettes[1][0] = 0;
		largeFont.palettes[1][1] = -16777216;
		largeFont.palettes[1][2] = -1131691;
		largeFont.palettes[2][0] = 0;
		largeFont.palettes[2][1] = -16777216;
		largeFont.palettes[2][2] = -8947730;
		largeFont.palettes[3][0] = 0;
		largeFont.palettes[3][1] = 0;
		largeFont.palettes[3][2] = -10066330;
		largeFont.palettes[4][0] = 0;
		largeFont.palettes[4][1] = 0;
		largeFont.palettes[4][2] = -1;
		largeFont.palettes[5][0] = 0;
		largeFont.palettes[5][1] = 0;
		largeFont.palettes[5][2] = -8947849;
		largeFont.palettes[6][0] = 0;
		largeFont.palettes[6][1] = -16777216;
		largeFont.palettes[6][2] = -22016;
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
		symbolFont.paletteCount = 4;

		for (row = 1; row < 4; ++row) {
			symbolFont.palettes[row] = new int[3];
		}

		symbolFont.palettes[0][0] = 0;
		symbolFont.palettes[0][1] = -16777216;
		symbolFont.palettes[0][2] = -1;
		symbolFont.palettes[1][0] = 0;
		symbolFont.palettes[1][1] = -14540237;
		symbolFont.palettes[1][2] = -7824897;
		symbolFont.palettes[2][0] = 0;
		symbolFont.palettes[2][1] = -1;
		symbolFont.palettes[2][2] = -16777216;
		symbolFont.palettes[3][0] = 0;
		symbolFont.palettes[3][2] = -65536;
		symbolFont.palettes[3][1] = -16777216;
	}

	// Advances the loading progress and redraws it while loading is in progress.
	private final void tick() {
		// A negative pendingSound means no loading is under way, so calls before the first glyph set
		// or after loading ends do not repaint.
		if (pendingSound >= 0) {
			++pendingSound;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Loads everything the game needs in a fixed order: the version property, then 29 glyph sets
	 * from "/s", then tables, patterns and two string tables from "/d2", then the constant offset
	 * lists. The tick calls between steps drive the progress display. historyScores, levelSettings,
	 * castleFlags, castleSquares and directions are written here but not allocated, so they must
	 * already be arrays long enough.
	 */
	private void loadGameData() {
		syncRecords(false);
		versionText = ChessMIDlet.instance.getAppProperty(versionKey);

		try {
			loadResource("/s", true);
			fonts = new BitmapFont[29];

			for (int slot = 0; slot < 29; ++slot) {
				byte[] bytes = readResource(slot, false);
				fonts[slot] = new BitmapFont();
				fonts[slot].load(bytes, 0);
				System.gc();
				// Progress starts with the first slot. Slot 0 sets pendingSound to 0 and the tick
				// raises it to 1; after all 29 slots it is 29.
				if (slot == 0) {
					pendingSound = 0;
				}

				this.tick();
			}

			// Overrides entries 2 and 3 of font 5's first palette row after loading. Because this
			// sits inside the try, it is skipped if any glyph load fails.
			fonts[5].palettes[0][3] = 2130771712;
			fonts[5].palettes[0][2] = 2147418112;
		} catch (Exception e) {
		}

		this.tick();
		loadResource("/d2", true);
		this.tick();
		loadBoardTables();
		releaseResource(0);
		this.tick();
		loadPatterns();
		releaseResource(1);
		releaseResource(2);
		this.tick();
		// Entries 5 and 6 feed string table 0, and entries 7 and 8 feed table 1 below. Each pair
		// is then also passed to releaseResource.
		StringTable.loadTable(0, readResource(5, false), readResource(6, false));
		releaseResource(5);
		releaseResource(6);
		this.tick();
		StringTable.loadTable(1, readResource(7, false), readResource(8, false));
		releaseResource(7);
		releaseResource(8);
		this.tick();

		int index;
		for (index = 0; index < historyScores.length; ++index) {
			historyScores[index] = 0;
		}

		levelSettings[0] = 0;

		// Index 1 gets 8 and index 8 gets 1, counting down, while index 0 stays 0.
		for (index = 1; index < 9; ++index) {
			levelSettings[index] = 9 - index;
		}

		// Each pair holds a step and its negation, so one list covers both directions.
		castleFlags[0] = 12;
		castleFlags[1] = -12;
		castleFlags[2] = 1;
		castleFlags[3] = -1;
		castleSquares[0] = 11;
		castleSquares[1] = -11;
		castleSquares[2] = 13;
		castleSquares[3] = -13;
		directions[0] = 10;
		directions[1] = -10;
		directions[2] = 14;
		directions[3] = -14;
		directions[4] = 23;
		directions[5] = -23;
		directions[6] = 25;
		directions[7] = -25;
		this.tick();
		initRandomTables();
		this.tick();
		loadPosition(board);
		this.tick();
		// Setting -1 ends the progress display, so later tick calls do nothing.
		pendingSound = -1;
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
			System.arraycopy(data, offset, bishopMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, knightMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, whitePawnMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackPawnMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, centerMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, whiteKingMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackKingMask, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, board, 0, 144);
			offset += 144;

			// Little-endian 16-bit values follow the byte tables.
			for (int index = 0; index < replaceBuffer.length; ++index) {
				// Java evaluates left to right, so the low byte is read first. Masking with 255
				// stops sign extension. For example, bytes 0x34 then 0x12 give 0x1234.
				replaceBuffer[index] = (short)(data[offset++] & 255 | (data[offset++] & 255) << 8);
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
		if (showLastMove) {
			showCoordinates = true;
		}

		playerColor = 0;
		// initTables runs only when neither busy nor bytesFlag is set.
		if (!gameActive && !bytesFlag) {
			initTables();
		}

		waitForRender();
		keyHoldTime = 0L;
		animationTime = 0L;
		thinkStartTime = 0L;
		thinkTime = 0L;
		refreshPlayers();
		moveText = "     ";
		blackText = moveText;
		infoText = moveText;
		textLines = 40;
		gcFlag = false;
		getFlag = false;
		loadPosition(data);
		// When busy, the value of idleTime is kept in clockBase and idleTime restarts from zero.
		if (gameActive) {
			clockBase = idleTime;
			idleTime = 0L;
		}

		// An gameResult of 2 selects phase 1 and an gameResult of 1 selects phase 0. Any other value
		// keeps the previous cursorIndex.
		if (gameResult == 2) {
			cursorIndex = 1;
		} else if (gameResult == 1) {
			cursorIndex = 0;
		}

		resetCursor(cursorIndex);
		generateMoves(false);
		resetPatterns();
	}

	private static final void initDotCoords() {
		int index = 0;

		for (int band = 0; band < 8; ++band) {
			for (int line = 0; line < 20; ++line) {
				int distance = line - 10;
				if (distance < 0) {
					distance = -distance;
				}

				distance *= distance;
				lineBuffer[index++] = distance + band * 20 + Math.abs(random.nextInt() % 50);
				lineBuffer[index++] = distance + band * 20 + Math.abs(random.nextInt() % 50);
			}
		}

	}

	/**
	 * Draws count bands of 20 horizontal lines at y 100..119, each in colors[index]. Start x is
	 * inset from the left by the first coordinate, and end x is inset from the right edge at 176
	 * by the second. A larger offset moves both ends outward by offset*10. Lines whose start is
	 * not left of their end are skipped.
	 */
	private static final void drawDotBands(int count, int offset) {
	int index = 0;

	while (index < count) {
		screenGraphics.setColor(fadeColors[index]);
		int lineIndex = 0;

		while (lineIndex < 20) {
			int startX = lineBuffer[index * 40 + lineIndex * 2] - offset * 10;
			int endX = 176 - lineBuffer[index * 40 + lineIndex * 2 + 1] + offset * 10;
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
	 * counts with offset equal to the count, and frame 19 draws smallFont's frame 0.
	 */
	private static final void drawPanels() {
		if (splashFrame == 10) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
		}

		if (splashFrame == 10) {
			initDotCoords();
		}

		if (splashFrame >= 11 && splashFrame <= 19) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 90, 176, 40);
		}

		int lflag;
		if (splashFrame >= 11 && splashFrame <= 14) {
			lflag = (splashFrame - 10) * 2;
			drawDotBands(lflag, 2 * (9 - lflag));
		}

		if (splashFrame >= 15 && splashFrame <= 18) {
			lflag = (splashFrame - 14) * 2;
			drawDotBands(lflag, lflag);
		}

		if (splashFrame == 19) {
			smallFont.drawFrame(screenGraphics, 0, 0, 90, 0);
		}

	}

	/**
	 * The first call processes keys and sets lastKeyCode to -1 to force a redraw. After that, a
	 * screen is drawn only when it differs from the last one shown, and negative values draw
	 * nothing.
	 */
	private static void showScreen(int screen) {
		if (!keyHeld) {
			drawBoard();
			keyHeld = true;
			lastKeyCode = -1;
		}

		if (screen >= 0 && lastKeyCode != screen) {
			drawScreen(screen);
			lastKeyCode = screen;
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
		if (imageDirty) {
			return;
		}

		imageDirty = true;

		// A one-shot request: the flag is cleared before handleKeyCode runs, so the limit is
		// applied only once per request.
		if (screenDirty) {
			screenDirty = false;
			handleKeyCode(minScore);
		}

		// once a second while the clock runs
		if (bytesFlag && stringsLoaded && !menuActive && !textDirty && displayState == STATE_MENU) {
			long now = System.currentTimeMillis();

			// Compares against the time of the last tick rather than counting frames, so the clock
			// ticks at most once per second whatever the frame rate.
			if (now - loadTime > 1000) {
				loadTime = now;

				// When committed moves equal historyLength the clock stops, and startGame runs once
				// because stringsLoaded is now false.
				if (historyIndex == historyLength) {
					stringsLoaded = false;
					startGame(104, 48, 2000, 6);
				} else {
					// Marks the board for key handling later in this same frame.
					keyRepeat = true;
					redoMove();
				}
			}
		}

		// Records whether keys are handled this frame, so screen 6 does not call drawBoard a
		// second time.
		keyHeld = keyRepeat;
		if (keyRepeat) {
			drawBoard();
			keyRepeat = false;
		}

		// The screen drawn this frame, or -1 if none; screen 9 checks it against 0.
		lastKeyCode = keyCode;
		if (keyCode >= 0) {
			drawScreen(keyCode);
			keyCode = -1;
		}

		// Cases 12, 16 and 19 have no break and fall through to 13, 17 and 20, so the list is set
		// up and drawn in the same frame.
		switch (displayState) {
			case 1:
				drawPanels();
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
				if (pressedKey != 0) {
					if (fonts != null && fonts[0] != null) {
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 176, 220);

						for (int i = 0; i < 8; i++) {
							// Frame i is drawn at x = 6 + 26 * i, so frame 0 is at 6 and frame 3
							// at 84.
							fonts[0].drawFrame(screenGraphics, i, 0,
									8 + (i * 26) - 2, 0);
						}
					}
					pressedKey = 0;
				}
				// frameCount / 5 switches value every five ticks, so ticks 0 to 4 use palette 8,
				// ticks 5 to 9 use palette 9, and the pattern repeats.
				mediumFont.setPaletteIndex((frameCount / 5 % 2 == 0) ? 8 : 9);
				mediumFont.drawText(screenGraphics, lookupString(1, 138), 88,
						170, 1);
				break;
			case 6:
				// The prompt appears only outside timed play and when not busy; showCoordinates is cleared
				// first so it is shown just once.
				if (showCoordinates && !bytesFlag && !gameActive) {
					showCoordinates = false;
					drawNameEntry();
					displayState = 40;
					break;
				}

				if (!keyHeld) {
					drawBoard();
				}

				// A waiting hint is shown once, then cleared, and blinkTime restarts its
				// timer.
				if (titleText != "") {
					showMessage(titleText);
					titleText = "";
					blinkTime = System.currentTimeMillis();
				}

				// Records the frame at which the board screen began before the switch to screen 7.
				lastKeyTime = frameCount;
				displayState = STATE_MENU;
				break;
			// While menuActive is set only the thinking display updates; otherwise the board is updated
			// and then drawn.
			case STATE_MENU:
				if (menuActive) {
					updateThinking();
				} else {
					drawClocks();
					drawBoardDecorations();
				}
				break;
			// Commits the move in tempMove: it plays the blink animation when gameOver is set,
			// otherwise it makes the move, records it and decides the next screen.
			case STATE_SETUP:
				// While a game result is set and tempMove matches cursorMove, nothing is
				// committed and flushBuffer runs instead.
				if (moveNumber != 0 && isSameState(tempMove, cursorMove)) {
					flushBuffer();
					break;
				}

				if (gameOver) {
					// Each runFrame call is gated at 500 ms after messageTime; after six steps
					// the saved counters return and play goes back to screen 6.
					if (cursorX < 6) {
						if (frameStartTime - messageTime > 500) {
							runFrame(tempMove);
						}
					} else {
						historyLength = selectY;
						currentScore = selectX;
						gameOver = false;
						messageTime = 0;
						cursorX = 0;
						cursorIndex = playerColor;
						displayState = 6;
						getFlag = false;
					}
					break;
				}

				// The move is made before generateMoves, so the new move list is built from the
				// position after the move.
				applyMove(tempMove);
				activeMove = tempMove;

				generateMoves(true);

				// A capturedPiece of 0 or 13 counts as no capture; any other value raises
				// skipSteps at capturedPiece - 1, so a value of 3 raises index 2.
				if (tempMove.captured != 13 && tempMove.captured != 0) {
					skipSteps[tempMove.captured - 1]++;
					loadMusic(4);
				} else {
					loadMusic(2);
				}

				// The notation is built first and then passed with the move to formatMoveText, and
				// that result becomes the move text.
				moveText = new StringBuffer().append("").append(formatMove(tempMove)).toString();
				moveText = new StringBuffer().append("").append(formatMoveText(moveText, tempMove)).toString();
				// The same text is kept for side 0 in blackText and for side 1 in infoText,
				// and in both cases in whiteText.
				if (playerColor == 0) {
					blackText = moveText;
				} else {
					infoText =moveText;
				}

				whiteText = moveText;
				// The move is stored at the current historyIndex before the count is raised; the
				// counter snapshot then goes into the next slot of historyCaptures.
				historyMoves[historyIndex] = packMove(tempMove);
				historyIndex++;
				historyCaptures[historyIndex] = (byte)currentScore;
				historyLength++;

				refreshPlayers();

				// Flipped only after refreshPlayers, so refreshPlayers still sees the side that made the
				// move.
				playerColor = (byte)((playerColor + 1) % 2); // Change player

				markActive();
				countColors();
				// With gameResult at 2 the next turn starts at once, before the result is checked.
				if (gameResult == 2) {
					toggleBlink();
				}

				// A finished game goes to flushBuffer; otherwise check plays a sound and starts a
				// message, or play returns to screen 7 when menuActive is set and to screen 6 when it
				// is not.
				if (moveNumber != 0) {
					flushBuffer();
				} else {
					if (inCheck()) {
						loadMusic(5);
						startGame(44, 112, 1000, 6);
					} else {
						displayState = menuActive ? STATE_MENU : 6;
					}
					getFlag = false;
				}
				break;
			// Shows a timed message from errorText; graphicsState is restored once messageDuration has
			// passed.
			case 9:

				// Each step below runs only for bits set in both pressedKey and errorCode.
				if (pressedKey != 0) {
					// Handles keys to refresh the board unless that already happened this frame;
					// the saved screen is reset to -1 so screen 0 is drawn again below.
					if ((pressedKey & errorCode & 16) != 0) {
						if (!keyRepeat) {
							drawBoard();
							keyRepeat = false;
							lastKeyCode = -1;
						}
						// -17 is every bit except 16, so this clears only the board refresh
						// request.
						pressedKey &= -17;
					}

					// The wait uses blinkTime as its start time; leaving the switch keeps
					// pressedKey set, so the same checks run again next frame until the wait is
					// over.
					if (messageStart > 0 && (pressedKey & errorCode & 64) != 0) {
						if (blinkTime == 0) {
							blinkTime = System.currentTimeMillis();
						}

						if (System.currentTimeMillis() - blinkTime < messageStart) {
							break;
						}

						// Setting blinkTime to 0 when the wait ends makes the message timeout
						// below start counting from this frame, not from when the wait began.
						messageStart = 0;
						blinkTime = 0;
					}

					// Screen 0 is redrawn only when flag 32 is set and screen 0 was not already
					// drawn this frame.
					if ((pressedKey & errorCode & 32) != 0 && lastKeyCode != 0) {
						drawScreen(0);
						lastKeyCode = 0;
					}

					drawMessage(errorText);
					pressedKey = 0;
				}

				// Starts the countdown on the first frame; for example, with messageDuration at
				// 2000 the message stays for just over two seconds and then errorText is cleared and
				// graphicsState is shown.
				if (blinkTime == 0) {
					blinkTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - blinkTime > messageDuration) {
					errorText = null;
					blinkTime = 0;
					displayState = graphicsState;
				}
				break;
			case 10:
				drawOptions();
				break;
			// Shows the capture tally built from skipSteps.
			case 11:
				drawCachedBoard();
				symbolFont.setPaletteIndex(0);
				symbolFont.drawText(screenGraphics, lookupString(1, 19), 88, 14, 1);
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
					if (skipSteps[i] > 1) {
						mediumFont.setPaletteIndex((i & 1) == 0 ? 10 : 11);
						mediumFont.drawText(screenGraphics, new StringBuffer().append(skipSteps[i]).append("\u009e").toString(), 31 + 20 * (i >> 1), 75 + ((i + 1) & 1) * 60, 0);
					}

					if (skipSteps[i] > 0) {
						drawPiece(i + 1, 28 + 20 * (i >> 1), 85 + ((i + 1) & 1) * 60);
					}
				}

				drawSoftKeys(-1, 0);
				break;
			// The list takes its size from poolStart in two-player play and from settings[0]
			// otherwise, and then falls through to draw screen 13 in this frame.
			case 12:
				if (classFlag) {
					loadTables();
					saveCount = 5;
					saveIndex = poolStart;
					saveTop = 0;
				} else {
					saveCount = 5;

					saveSelected = 0;
					saveIndex = settings[saveSelected];
					saveTop = 0;
				}
				displayState = 13;
			// Redrawn in full every frame; classFlag picks the title and a wider list.
			case 13:
				drawCachedBoard();
				symbolFont.setPaletteIndex(0);

				if (classFlag) {
					symbolFont.drawText(screenGraphics, lookupString(0, 3), 88, 3, 1);
					drawLabel(lookupString(1, 11), 88, 30, 3, 2);
					drawMenuList(4, 45, 168, 14, 7, 7, true);
				} else {
					symbolFont.drawText(screenGraphics, lookupString(1, 9), 88, 3, 1);
					drawLabel(lookupString(1, 11), 88, 30, 3, 2);
					drawMenuList(14, 45, 148, 14, 7, 7, true);
				}
				drawSoftKeys(1, 0);
				break;
			// Acts on the chosen row: in two-player play it loads that position and shows its
			// details on screen 32; otherwise it maps the row through imagePixels and saveFlags and
			// hands the result to loadRecord.
			case 14:
				if (classFlag) {
					loadPosition(saveTop);
					displayState = 32;
				} else {
					loadRecord(saveFlags[imagePixels[saveTop]]);
					startGame(17, 32, 1000, gameActive ? 25 : 15);
				}
				break;
			// Runs flushBuffer when the game already has a result; otherwise play goes to screen
			// 6.
			case 15:
				if (moveNumber != 0) {
					flushBuffer();
				} else {
					displayState = 6;
				}
				break;
			// The list source depends on busy, and focus starts on the list (animPiece 2) only
			// when showThreats is set; otherwise focus starts on the text field and no row is
			// selected.
			case 16:
				saveCount = 3;

				saveSelected = gameActive ? 2 : 1;
				saveIndex = settings[saveSelected];

				if (showThreats) {
					saveTop = 0;
					animPiece = 2;
				} else {
					saveTop = -1;
					animPiece = 1;
				}
				displayState = 17;
			// animPiece 1 means the text field has focus and 2 means the list has focus; the
			// highlight style follows that.
			case 17:
				drawCachedBoard();
				symbolFont.setPaletteIndex(0);
				symbolFont.drawText(screenGraphics, lookupString(1, 8), 88, 3, 1);
				drawLabel(lookupString(1, 11), 88, 34, 3, animPiece == 1 ? 2 : 1);

				// The frame of the text field: four lines with open corners around a 147 by 13 box
				// starting at y 43.
				int rowY = 43;
				screenGraphics.setColor(0xFF0031B5);
				screenGraphics.drawLine(15, rowY, 161, rowY);
				screenGraphics.drawLine(15, rowY + 14, 161, rowY + 14);
				screenGraphics.drawLine(14, rowY + 1, 14, rowY + 14 - 1);
				screenGraphics.drawLine(162, rowY + 14 - 1, 162, rowY + 1);

				if (animPiece == 1) {
					screenGraphics.setColor(-1);
					screenGraphics.fillRect(15, rowY + 1, 147, 13);
				}

				// While the field is being edited the label is drawn with a cursor that is shown
				// on every fifth imageHeight, just past the text width that measureText leaves in
				// BitmapFont.textWidth.
				if (showHint) {
					mediumFont.setPaletteIndex(2);
					mediumFont.drawText(screenGraphics, playerName, 27, rowY + 3, 0);

					// blinking text cursor
					if (imageHeight % 5 == 0) {
						mediumFont.measureText(playerName);

						screenGraphics.setColor(0xFF0031B5);
						screenGraphics.fillRect(28 + BitmapFont.textWidth, rowY + 3, 2, 9);
					}

					controlFlag = true;
					// imageHeight wraps after 1000, so the blink pattern goes on without limit.
					if (imageHeight > 1000) {
						imageHeight = 0;
					} else {
						imageHeight++;
					}
				} else {
					mediumFont.setPaletteIndex(animPiece == 1 ? 7 : 0);
					mediumFont.drawText(screenGraphics, playerName, 27, rowY + 3, 0);
				}

				// The list section appears only when the chosen source has entries.
				if (settings[gameActive ? 2 : 1] > 0) {
					drawLabel(lookupString(1, 12), 88, 72, 3, animPiece == 2 ? 2 : 1);
					drawMenuList(14, 81, 148, 14, 7, 7, animPiece == 2);
				}

				// Soft key mode 6 is used with the field focused but not in editing; mode 1 in
				// every other case except an edit at nameLength 0, which keeps -1. The extra
				// value of 7 applies only while editing away from offset 0.
				int extra = showHint && nameLength != 0 ? 7 : 0;
				int mode = -1;

				if (animPiece == 1 && !showHint) {
					mode = 6;
				} else if (animPiece != 1 || !showHint || nameLength != 0) {
					mode = 1;
				}

				drawSoftKeys(mode, extra);
				break;
			// Two-option dialog: bit 1 of pressedKey also redraws screen 2 behind it, and
			// animPiece 0 or 1 marks which option is highlighted.
			case 18:
				if (pressedKey != 0) {
					if ((pressedKey & 1) != 0) {
						drawScreen(2);
					}

					drawBand(50, 120);
					drawLabel(lookupString(1, 13), 88, 75, 3, animPiece == 0 ? 2 : 1);
					drawLabel(lookupString(1, 15), 88, 95, 3, animPiece == 1 ? 2 : 1);
					pressedKey = 0;
				}
				break;
			// Builds the list from settings[3] and falls through to draw it on screen 20.
			case 19:
				saveCount = 5;

				saveSelected = 3;
				saveIndex = settings[saveSelected];
				saveTop = 0;

				displayState = 20;
			case 20:
				drawCachedBoard();
				symbolFont.setPaletteIndex(0);
				symbolFont.drawText(screenGraphics, lookupString(1, 10), 88, 3, 1);
				drawLabel(lookupString(1, 11), 88, 30, 3, 2);
				drawMenuList(14, 45, 148, 14, 7, 7, true);
				drawSoftKeys(1, 0);
				break;
			case 21:
				if (pressedKey != 0) {
					if ((pressedKey & 1) != 0) {
						drawScreen(2);
					}

					drawBand(50, 120);
					drawLabel(lookupString(1, 14), 88, 75, 3, animPiece == 0 ? 2 : 1);
					drawLabel(lookupString(1, 15), 88, 95, 3, animPiece == 1 ? 2 : 1);
					pressedKey = 0;
				}
				break;
			// Opens the list on screen 19 when it has entries; otherwise clearPoint(0) runs and
			// play goes straight to the thinking display on screen 7.
			case 22:
				if (settings[3] > 0) {
					displayState = 19;
				} else {
					clearPoint(0);
					menuActive = true;
					displayState = STATE_MENU;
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
				if (pressedKey != 0 || blinkTime == 0) {
					String label = lookupString(1, 53);
					int lineCount = countLines(label);
					// With a three-line label this gives 25 + 39 - 4 + 6 + 15 = 81, so yPos = (176
					// - 81) / 2 = 47.
					int boxHeight = 25 + lineCount * 13  - 4 + 6 + 15; // Height of current screen content
					int yPos = (176 - boxHeight) / 2;

					showScreen(0);
					drawBand(yPos, yPos + boxHeight);
					yPos += 6;

					symbolFont.setPaletteIndex(0);
					symbolFont.drawText(screenGraphics, lookupString(1, 52), 88, yPos, 1);
					yPos += 19;

					mediumFont.setPaletteIndex(6);
					mediumFont.setLineGap(4);
					mediumFont.drawMultilineText(screenGraphics, label, 88, yPos, 1);
					mediumFont.resetLineGap();

					// The score line goes 6 pixels under the last text line, found from 13 pixels
					// per line less the final 4.
					int lastY = yPos + ((lineCount * 13) - 4);
					lastY += 6;
					mediumFont.drawText(screenGraphics, new StringBuffer().append(lookupString(1, 69)).append(maxThinkTime).toString(), 88, lastY, 1);
					pressedKey = 0;
				}

				// This screen draws when pressedKey is set or its timer has not started, so the
				// first frame always draws before the timer begins.
				if (blinkTime == 0) {
					blinkTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - blinkTime > 8000) {
					blinkTime = 0;
					displayState = 25;
				}
				break;
			// The title and body strings are chosen by adding whiteLevel to a base string index;
			// the screen stays until something else changes displayState.
			case 25:
				if (pressedKey != 0 || blinkTime == 0) {
					String label = lookupString(1, 79 + whiteLevel);
					int lineCount = countLines(label);
					// With a two-line label this gives 55 + 26 - 4 + 19 + 13 = 109, so yPos = (176
					// - 109) / 2 = 33, rounding down.
					int boxHeight = 55 + lineCount * 13 - 4 + 19 + 13; // Height of current screen content
					int yPos = (176 - boxHeight) / 2;

					showScreen(1);
					drawBand(yPos, yPos + boxHeight);
					yPos += 7;

					mediumFont.setPaletteIndex(6);
					mediumFont.drawText(screenGraphics, new StringBuffer().append(lookupString(1, 55)).append(movesPlayed).append("/").append(10).toString(), 88, yPos, 1);
					yPos += 14;

					symbolFont.setPaletteIndex(0);
					symbolFont.drawText(screenGraphics, lookupString(1, 71 + whiteLevel), 88, yPos, 1);
					yPos += 34;

					mediumFont.setLineGap(4);
					mediumFont.drawMultilineText(screenGraphics, label, 88, yPos, 1);
					mediumFont.resetLineGap();

					int lastY = yPos + ((lineCount * 13) - 4);
					lastY += 19;
					drawLabel(lookupString(1, 56), 88, lastY, 3, 2);
					pressedKey = 0;
				}

				if (blinkTime == 0) {
					blinkTime = System.currentTimeMillis();
				}
				break;
			// Screens 26 and 27 share one layout and differ only in the title string index chosen
			// below.
			case 26:
			case 27:
				if (pressedKey != 0) {
					showScreen(1);
					drawBand(47, 129);
					symbolFont.setPaletteIndex(0);

					symbolFont.drawText(screenGraphics, lookupString(1, displayState == 26 ? 57 : 59), 88, 53, 1);

					mediumFont.setPaletteIndex(6);
					mediumFont.drawText(screenGraphics, lookupString(1, 66), 30, 72, 0);
					mediumFont.drawText(screenGraphics, lookupString(1, 67), 30, 84, 0);
					mediumFont.drawText(screenGraphics, lookupString(1, 69), 30, 96, 0);

					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(thinkDepth).toString(), 125, 72, 0);
					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(pendingMoves).toString(), 125, 84, 0);
					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(maxThinkTime).toString(), 125, 96, 0);
					// The button text uses string 1 once level has reached 10, and string 60
					// before that.
					drawLabel(lookupString(1, movesPlayed >= 10 ? 1 : 60), 88, 116, 3, 2);
					pressedKey = 0;
				}
				break;
			case 28:
				if (pressedKey != 0) {
					if ((pressedKey & 1) != 0) {
						showScreen(1);
					}

					drawBand(30, 106);
					symbolFont.setPaletteIndex(0);
					symbolFont.drawText(screenGraphics, lookupString(1, 58), 88, 50, 3);
					drawLabel(lookupString(1, 61), 88, 72, 3, animPiece == 0 ? 2 : 1);
					drawLabel(lookupString(1, 62), 88, 87, 3, animPiece == 1 ? 2 : 1);
					pressedKey = 0;
				}
				break;
			// Blinks redoMove for six steps 500 ms apart, then clears thinkDepth and forces a
			// full redraw of screen 27.
			case 29:
				if (cursorX < 6) {
					if (frameStartTime - messageTime > 500) {
						runFrame(redoMove);
					}
				} else {
					loadMusic(10);
					thinkDepth = 0;
					pressedKey = -1;
					displayState = 27;
				}
				break;
			// Screens 30 and 31 share a layout; 31 changes the title and the second label.
			case 30:
			case 31:
				if (pressedKey != 0) {
					showScreen(1);
					drawBand(49, 127);
					symbolFont.setPaletteIndex(0);

					if (displayState == 31) {
						symbolFont.drawText(screenGraphics, lookupString(1, 63), 88, 57, 1);
						mediumFont.setPaletteIndex(6);
						mediumFont.drawText(screenGraphics, lookupString(1, 68), 30, 77, 0);
						mediumFont.drawText(screenGraphics, lookupString(1, 70), 30, 89, 0);
					} else {
						symbolFont.drawText(screenGraphics, lookupString(1, 64), 88, 57, 1);
						mediumFont.setPaletteIndex(6);
						mediumFont.drawText(screenGraphics, lookupString(1, 68), 30, 77, 0);
						mediumFont.drawText(screenGraphics, lookupString(1, 69), 30, 89, 0);
					}

					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(pendingMoves).toString(), 125, 77, 0);
					mediumFont.drawText(screenGraphics, new StringBuffer().append("").append(maxThinkTime).toString(), 125, 89, 0);
					drawLabel(lookupString(1, 65), 88, 112, 3, 2);
					pressedKey = 0;
				}
				break;
			case 32:
				drawCachedBoard();

				// Each drawTextBlock call returns the y for the next row, so the rows stack starting
				// at 54.
				int row = 14;
				symbolFont.setPaletteIndex(1);
				symbolFont.drawText(screenGraphics, lookupString(0, 3), 88, row, 1);

				row += 40;

				row = drawTextBlock(row, 94, whitePalette, true);
				row = drawTextBlock(row, 95, blackPalette, true);
				row = drawTextBlock(row, 96, boardPalette, false);
				row = drawTextBlock(row, 97, textPalette, false);
				row = drawTextBlock(row, 98, tileImages[poolIndex], false);
				row = drawTextBlock(row, 99, pieceImages[poolIndex], false);
				row = drawTextBlock(row, 100, iconImages[poolIndex], false);

				drawSoftKeys(4, 0);
				break;
			// Screen 33 pages through fontData, and screen 35 through the book entry whose key
			// plus one equals sideToMove; with no match nothing more is drawn, not even the
			// soft keys.
			case 33:
			case 35:
				drawCachedBoard();
				symbolFont.setPaletteIndex(1);
				symbolFont.drawText(screenGraphics, lookupString(0, 3), 88, 14, 1);

				String text = null;

				if (displayState != 33) {
					for (int i = 0; i < fontHeight; ++i) {
						if (stringOffsets[i] + 1 == sideToMove) {
							text = StringTable.readCString(stringTable[i]);
							break;
						}
					}
				} else {
					text = StringTable.readCString(fontData);
				}

				if (text == null) {
					break;
				}

				// pages of the text are separated by '$'
				int dollarCount = 0;

				int searchFrom = 0;
				String page;
				// Skips '$' separators until paletteIndex of them have been passed, and takes
				// the text up to the next one. For "A$B$C" and depth 1 the page is "B"; a depth
				// past the last page, or a negative depth, gives the final page.
				while (true) {
					int dollarPos = text.indexOf('$', searchFrom);
					if (dollarPos == -1) {
						page = text.substring(searchFrom);
						break;
					}
					if (dollarCount == paletteIndex) {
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
				if (paletteIndex >= 0) {
					drawSoftKeys(4, 5);
				} else {
					drawSoftKeys(4, 0);
				}
				break;
			// Waits 1000 ms, then shows screen 35.
			case 34:
				if (blinkTime == 0) {
					blinkTime = System.currentTimeMillis();
				}

				if (System.currentTimeMillis() - blinkTime > 1000) {
					displayState = 35;
				}
				break;
			// Unless isGameOver has already switched to screen 34, play goes back to screen 6.
			case 36:
				isGameOver();

				if (displayState != 34) {
					displayState = 6;
				}
				break;
			case 37:
				drawTitle(130 + instanceState, 134 + instanceState, 88, 117, 3);
				break;
			case 38:
				drawTitle(120 + instanceState, 125 + instanceState, 5, 50, 4);
				break;
			case 39:
				drawTitle(114, 115 + instanceState, 88, 117, 3);
				break;
			case 40:
				if (pressedKey != 0) {
					drawNameEntry();
					pressedKey = 0;
				}
				break;
			// Draws both options every frame and moves the striped band to the one soundEnabled
			// picks, at y 125 or y 105; soundDisabled then takes the same value.
			case STATE_LANGUAGE:
				screenGraphics.setClip(0, 0, 176, 220);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 220);
				symbolFont.setPaletteIndex(2);
				symbolFont.drawText(screenGraphics, lookupString(1, 139), 88, 20, 1);
				symbolFont.drawText(screenGraphics, lookupString(1, 140), 88, 35, 1);
				symbolFont.drawText(screenGraphics, lookupString(1, 141), 88, 50, 1);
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
					symbolFont.setPaletteIndex(2);
					symbolFont.drawText(screenGraphics, lookupString(1, 143), 88, 120, 1);
				} else {
					screenGraphics.fillRect(0, 80, 176, 60);

					for (int i = -3; i <= 5; i++) {
						screenGraphics.setColor((i & 1) == 1 ? 0xFF0000FF : 0xFF0000A0);
						screenGraphics.drawLine(0, 105 + i, 176, 105 + i);
					}
					mediumFont.setPaletteIndex(0);
					mediumFont.drawText(screenGraphics, lookupString(1, 143), 88, 122, 1);
					symbolFont.setPaletteIndex(2);
					symbolFont.drawText(screenGraphics, lookupString(1, 142), 88, 100, 1);
				}

				soundDisabled = soundEnabled;
				break;
			case 42:
				if (pressedKey != 0) {
					// As with the other dialogs, bit 1 repaints screen 2 first, and animPiece 0
					// or 1 picks the highlighted option.
					if ((pressedKey & 1) != 0) {
						drawScreen(2);
					}

					drawBand(40, 130);

					symbolFont.setPaletteIndex(2);
					symbolFont.drawText(screenGraphics, lookupString(1, 144), 88, 50, 1);
					drawLabel(lookupString(1, 142), 88, 95, 3, animPiece == 0 ? 2 : 1);
					drawLabel(lookupString(1, 143), 88, 115, 3, animPiece == 1 ? 2 : 1);

					pressedKey = 0;
				}
				break;
			default:
				break;
		}

		imageDirty = false;
	}


	/*
	 * Runs a chess game on a MIDP GameCanvas. All state is static and shared by every method: the
	 * 12-wide board array, the move history, the search settings and the status-bar bitmasks. On each
	 * pass, tickGame either finishes a pending search action or, when it is the engine's turn and no
	 * mode blocks it, runs the search and moves to screen state 8 to show the result. pumpFrames keeps
	 * repainting about every 50 ms until the game is back in screen state 7. Painting maps squares
	 * 0..63 into the cell array, and updateHud redraws only the bar parts whose bits are set in
	 * selectedItem.
	 */

	/**
	 * Draws a label string from table 1 at x 50, then the C string from data at x 60. Each drawn
	 * line adds 12 to y, and the new y is returned. Empty or null text draws nothing and returns y
	 * unchanged.
	 */
	private static int drawTextBlock(int y, int id, byte[] data, boolean flag)
	{
		String s = StringTable.readCString(data);
		if(s == null || s.length() <= 0)
			return y;
		mediumFont.setPaletteIndex(7);
		mediumFont.drawText(screenGraphics, lookupString(1, id), 50, y, 8);
		mediumFont.setPaletteIndex(2);
		if(flag)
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
	 * number of calls leaves the position as it was. cursorY holds nodeCount across the made state
	 * so the odd step can restore it.
	 */
	private static final void runFrame(Move m)
	{
		if((cursorX & 1) == 0)
		{
			cursorY = nodeCount;
			applyMove(m);
		} else
		{
			unmakeMove(m);
			nodeCount = cursorY;
		}
		// Moves are regenerated after each change so the position and the move list stay in step.
		generateMoves(false);
		if(!keyHeld)
			drawBoard();
		drawPiece(m, playerColor == 0 ? 3 : 4);
		messageTime = frameStartTime;
		cursorX++;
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
		if(fillFlag)
		{
			// The search can clear fillFlag on its own, in which case the rest of the action
			// is dropped.
			boolean found = runSearch(playerColor);
			if(!fillFlag)
				return;
			// Keeps the screen repainting until 2000 ms have passed since blinkTime. It stops
			// early if fillFlag is cleared meanwhile.
			while(System.currentTimeMillis() - blinkTime < 2000L)
			{
				repaint();
				serviceRepaints();
				if(!fillFlag)
					return;
			}

			if(found)
			{
				moveNumber = 7;
				flushBuffer();
			} else
			{
				startGame(90, 48, 2000, 6);
			}
			fillFlag = false;
			return;
		}
		// The engine moves only in state 7 with every blocking flag clear. If gameResult is 1 it
		// also needs gameOver, and the viewer must be on the latest move (historyLength ==
		// historyIndex).
		if(gcFlag || inputActive || imageDirty || bytesFlag || classFlag || gameActive || menuActive || getFlag || displayState != STATE_MENU || gameResult == 1 && !gameOver || historyLength != historyIndex)
			return;
		// cursorIndex is the side the player controls, so a different playerColor means the engine
		// is to move.
		if(playerColor != cursorIndex && moveNumber == 0)
		{
			pieceCount = 0;
			int savedDepth = alphaLevels;
			// Clamps the depth while gameOver is set: 4 becomes 2, and 0 or 1 becomes 1. Because
			// 0 is raised to 1, the depth-0 branch below never runs in this mode. savedDepth
			// restores the value afterwards.
			if(gameOver)
				alphaLevels = alphaLevels <= 1 ? 1 : 2;
			// Depth 0 skips the timed search and takes replyMove as built by buildCandidates.
			if(alphaLevels == 0)
			{
				lineFlag = true;
				buildCandidates();
				lineFlag = false;
				tempMove.copyFrom(replyMove);
				if(gcFlag)
					return;
			} else
			{
				// These tune pumpFrames. The clock is read only on every 51st call, and a frame
				// tick needs at least 100 ms since the previous one.
				repeatDelay = 100L;
				repeatInterval = 50L;
				if(hintShown && gameOver && historyLength == 1)
					suggestedMove = null;
				lineFlag = true;
				tempMove.copyFrom(chooseMove());
				lineFlag = false;
				// If the search was cut short by exiting, no move is handed on. The depth is still
				// restored so the clamp does not persist.
				if(rectFlag)
				{
					if(gameOver)
					{
						alphaLevels = savedDepth;
						moveNumber = 0;
					}
					return;
				}
			}
			if(gameOver)
			{
				messageTime = frameStartTime;
				cursorX = 0;
				alphaLevels = savedDepth;
				moveNumber = 0;
			}
			moveReady = false;
			// Passes the chosen move in tempMove to screen state 8, and getFlag blocks
			// another search until that state is done.
			getFlag = true;
			displayState = STATE_SETUP;
		}
	}

	/**
	 * Spins with Thread.yield and repaints while the game is away from screen state 7. After that
	 * it counts calls and advances frameCount at most once per repeatDelay milliseconds.
	 */
	private static final void pumpFrames()
	{
		if(!recordsEnabled)
			return;
		boolean flag = true;
		while(flag) 
		{
			flag = false;
			do
			{
				if(rectFlag)
					break;
				// The inner loop leaves once the screen is 7 or 23 and neither menuActive nor paused is
				// set. Until then it repaints and busy-waits about 50 ms per turn.
				if(!menuActive && !classFlag && (displayState == STATE_MENU || displayState == 23))
					break;
				Thread.yield();
				long start = System.currentTimeMillis();
				if(!pauseRequested && !inputActive)
				{
					instance.repaint();
					instance.serviceRepaints();
				}
				for(; System.currentTimeMillis() - start < STATE_KEY_CODE_INTERVAL; Thread.yield());
			} while(true);
			if(rectFlag)
				continue;
			// Only every (repeatInterval + 1)th call reads the clock, which keeps the cost low when
			// this is called very often.
			if(repeatStart < repeatInterval)
			{
				repeatStart++;
				continue;
			}
			// A zero repeatTime means no time has been recorded yet, so this call only starts
			// the clock.
			if(repeatTime == 0L)
			{
				repeatTime = System.currentTimeMillis();
				repeatStart = 0L;
			} else
			{
				frameStartTime = System.currentTimeMillis();
				repeatStart = 0L;
				if(frameStartTime - repeatTime > repeatDelay)
				{
					frameCount++;
					Thread.yield();
					if(!inputActive)
					{
						instance.repaint();
						instance.serviceRepaints();
					}
					repeatTime = frameStartTime;
				}
			}
			// Screen state 23 passes the inner loop but fails this test, so the outer loop keeps
			// cycling until the state is 7.
			flag = !rectFlag && (classFlag || displayState != STATE_MENU);
		}
		if(!rectFlag && openingBook == null)
			initTables();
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
		if(valueBuffer[index] == 0)
			return;
		int col = colOf(index) - 1;
		int row = 7 - (rowOf(index) - 1);
		byte value;
		if(source > 0)
			value = valueBuffer[source];
		else
		if(source == -1)
			value = 13;
		else
			value = valueBuffer[index];
		int x = indexFlag ? 8 + (7 - col) * 20 : 8 + col * 20;
		int y = indexFlag ? 8 + (7 - row) * 20 : 8 + row * 20;
		int px = indexFlag ? 8 + (7 - file) * 20 : 8 + file * 20;
		int py = indexFlag ? 8 + (7 - rank) * 20 : 8 + rank * 20;
		fonts[18 + lengthValue].drawFrame(screenGraphics, (col + row) % 2 == 0 ? 1 : 0, x, y, 0);
		// In mode 1 or at low closeIndex, highlights go under the piece; otherwise they are drawn
		// over it in the block after drawPiece.
		if(!gameActive && !bytesFlag && (mode == 1 || closeIndex <= 2))
		{
			if(storeCount == 1 && value != 13 && isAlive(index))
				fonts[5].drawFrame(screenGraphics, closeIndex <= 2 ? 6 : 0, x, y, 0);
			if(storeCount == 2 && selectedSquare >= 0 && hasMove(squareToPixel(selectedSquare), index))
				fonts[5].drawFrame(screenGraphics, closeIndex <= 2 ? 7 : 1, x, y, 0);
		}
		drawPiece(value, x, y);
		if(!gameActive && !bytesFlag && mode != 1 && closeIndex > 2)
		{
			if(storeCount == 1 && value != 13 && isAlive(index))
				fonts[5].drawFrame(screenGraphics, closeIndex <= 2 ? 6 : 0, x, y, 0);
			if(storeCount == 2 && selectedSquare >= 0 && hasMove(squareToPixel(selectedSquare), index))
				fonts[5].drawFrame(screenGraphics, closeIndex > 2 ? 1 : 7, x, y, 0);
		}
		// scrollOffset runs 1 to 6, advancing at most once per frame tick, then returns to 0 and
		// stays there until it is set again.
		if(scrollOffset != 0 && frameCount - lastKeyTime > 0L)
		{
			lastKeyTime = frameCount;
			scrollOffset++;
			if(scrollOffset > 6)
				scrollOffset = 0;
		}
		if(idleTimedOut() && selectedSquare == -1)
			return;
		if(mode == 1)
		{
			// Palette 0 is used while a piece is picked up (selectedSquare != -1); otherwise the
			// palette follows the side to move.
			fonts[6].setPaletteIndex(selectedSquare != -1 ? 0 : playerColor != 0 ? 2 : 1);
			fonts[6].drawFrame(screenGraphics, scrollOffset, px, py, 0);
		} else
		if(mode == 2 && gameResult == 1)
			fonts[5].drawFrame(screenGraphics, playerColor == 0 ? 3 : 4, px, py, 0);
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
		fonts[7 + lengthValue].setPaletteIndex((piece & 1) != 1 ? 0 : 1);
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
		fonts[7 + lengthValue].drawFrame(screenGraphics, frame, x, y, 0);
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
		largeFont.setPaletteIndex(3);
		// Flipped, ranks read '1'..'8' from top to bottom and files 'H'..'A' from left to right;
		// unflipped they read '8'..'1' and 'A'..'H'.
		if(indexFlag)
		{
			for(int i = 0; i < 8; i++)
			{
				largeFont.drawText(screenGraphics, String.valueOf((char)(49 + i)), 6, 18 + i * 20, 10);
				largeFont.drawText(screenGraphics, String.valueOf((char)(49 + i)), 170, 18 + i * 20, 6);
				largeFont.drawText(screenGraphics, String.valueOf((char)(72 - i)), 18 + i * 20, 7, 33);
				largeFont.drawText(screenGraphics, String.valueOf((char)(72 - i)), 18 + i * 20, 169, 17);
			}

		} else
		{
			for(int j = 0; j < 8; j++)
			{
				largeFont.drawText(screenGraphics, String.valueOf((char)(56 - j)), 6, 18 + j * 20, 10);
				largeFont.drawText(screenGraphics, String.valueOf((char)(56 - j)), 170, 18 + j * 20, 6);
				largeFont.drawText(screenGraphics, String.valueOf((char)(65 + j)), 18 + j * 20, 7, 33);
				largeFont.drawText(screenGraphics, String.valueOf((char)(65 + j)), 18 + j * 20, 169, 17);
			}

		}
		int c = 0;
		for(int x = 8; c < 8; x += 20)
		{
			int r = 0;
			for(int y = 8; r < 8; y += 20)
			{
				fonts[18 + lengthValue].drawFrame(screenGraphics, (c + r) % 2 == 0 ? 1 : 0, x, y, 0);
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
				byte piece = valueBuffer[index];
				if(piece == 0)
					continue;
				int col = colOf(index) - 1;
				int row = 7 - (rowOf(index) - 1);
				if(indexFlag)
				{
					col = 7 - col;
					row = 7 - row;
				}
				if(!gameActive && !bytesFlag && closeIndex <= 2)
				{
					if(piece != 13 && storeCount == 1 && isAlive(index))
						fonts[5].drawFrame(screenGraphics, 6, 8 + col * 20, 8 + row * 20, 0);
					if(storeCount == 2 && selectedSquare >= 0 && hasMove(squareToPixel(selectedSquare), index))
						fonts[5].drawFrame(screenGraphics, 7, 8 + col * 20, 8 + row * 20, 0);
				}
				if(piece != 13)
					drawPiece(piece, 8 + col * 20, 8 + row * 20);
				if(!gameActive && !bytesFlag && closeIndex > 2)
				{
					if(piece != 13 && storeCount == 1 && isAlive(index))
						fonts[5].drawFrame(screenGraphics, 0, 8 + col * 20, 8 + row * 20, 0);
					if(storeCount == 2 && selectedSquare >= 0 && hasMove(squareToPixel(selectedSquare), index))
						fonts[5].drawFrame(screenGraphics, 1, 8 + col * 20, 8 + row * 20, 0);
				}
			}

		}

		if(!textDirty)
			drawStatusBar();
		// -1 sets every dirty bit so updateHud redraws the whole bar after this full repaint.
		selectedItem = -1;
		drawClocks();
		if(!gameActive)
			drawBoardDecorations();
		// Marks the last played move, decoded from the history, if hints are on.
		if(historyIndex > 0 && !gameActive && keyEnabled)
			drawPiece(decodeCell(historyMoves[historyIndex - 1]), playerColor != 0 ? 3 : 4);
	}

	/**
	 * Draws the two-column info panel under the board: palette 1 on the left with blackText,
	 * palette 2 on the right with infoText.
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
		largeFont.setPaletteIndex(1);
		largeFont.drawText(screenGraphics, lookupString(1, 91), 5, 176, 0);
		largeFont.drawText(screenGraphics, lookupString(1, 93), 5, 182, 0);
		largeFont.drawText(screenGraphics, blackText, 45, 182, 0);
		largeFont.setPaletteIndex(2);
		largeFont.drawText(screenGraphics, lookupString(1, 92), 102, 176, 0);
		largeFont.drawText(screenGraphics, lookupString(1, 93), 102, 182, 0);
		largeFont.drawText(screenGraphics, infoText, 142, 182, 0);
	}

	/**
	 * Shows one timed flag bit. The previous pending bit is cleared, both old and new bits are
	 * marked dirty, and updateHud clears the new bit after 10 calls.
	 */
	private static final void setFlag(int flag)
	{
		menuTop &= ~menuCount;
		selectedItem |= menuCount;
		textScroll = 10;
		menuCount = flag;
		menuTop |= menuCount;
		selectedItem |= menuCount;
	}

	/**
	 * Starts a ticker message, or appends to the one already scrolling with a separator. The width
	 * of the whole text is kept in inputIndex.
	 */
	private static final void showMessage(String s)
	{
		if(textDirty)
			inputText = (new StringBuffer()).append(inputText).append("    ...    ").append(s).toString();
		else
		{
			textDirty = true;
			inputText = s;
			inputTime = frameCount;
			inputKey = 0;
		}
		symbolFont.measureText(inputText);
		inputIndex = BitmapFont.textWidth;
	}

	/**
	 * Scrolls the ticker 4 pixels per frame tick from the right edge (x = 176 - inputKey). It
	 * stops once the text is empty or has scrolled past the width.
	 */
	private static final void updateMessage()
	{
		if(inputText.length() == 0 || inputKey > 180 + inputIndex)
		{
			textDirty = false;
			inputText = "";
			drawStatusBar();
			selectedItem = -1;
			return;
		}
		screenGraphics.setColor(-13421773);
		screenGraphics.fillRect(0, 176, 176, 44);
		symbolFont.setPaletteIndex(1);
		int x = 176 - inputKey;
		// Dropping the first character and adding its width back to x and inputKey keeps the
		// drawn text aligned. It also stops x from growing ever more negative.
		if(x < 0)
		{
			// drop the character that has scrolled off the left edge
			int frame = symbolFont.charToFrame(inputText.charAt(0));
			int width = (symbolFont.frameRects[frame * 4] & 0xff) - symbolFont.frameRects[frame * 4 + 2] + symbolFont.frameRects[2];
			inputText = inputText.substring(1, inputText.length());
			x += width;
			inputKey -= width;
		}
		symbolFont.drawText(screenGraphics, inputText, x, 192, 20);
		if(frameCount - inputTime > 0L)
		{
			inputTime = frameCount;
			inputKey += 4;
		}
	}

	/**
	 * While a ticker message runs it owns the bar and nothing else is updated. Otherwise the
	 * button bits are brought in line with the game flags and only dirty parts are painted.
	 */
	private static final void updateHud()
	{
		if(textDirty)
		{
			updateMessage();
			if(textDirty)
				return;
		}
		if(textScroll > 0)
		{
			textScroll--;
			if(textScroll == 0)
			{
				menuTop &= ~menuCount;
				selectedItem |= menuCount;
				menuCount = 0;
			}
		}
		// The 0x400 blink area is repainted on every call while textLines runs in state 7.
		if(textLines > 0 && displayState == STATE_MENU)
		{
			textLines--;
			selectedItem |= 0x400;
		}
		if(bytesFlag)
		{
			if(stringsLoaded)
			{
				// The XOR marks dirty the 0x1e bits not yet set, along with any other bits already
				// set in menuIndex, and then the 0x1e bits are set.
				selectedItem |= menuIndex ^ 0x1e;
				menuIndex |= 0x1e;
				if((menuTop & 0x2000) == 0)
				{
					menuTop |= 0x2000;
					selectedItem |= 0x2000;
				}
			} else
			{
				selectedItem |= menuIndex & 0x1e;
				menuIndex &= ~0x1e;
				if((menuTop & 0x2000) != 0)
				{
					menuTop &= ~0x2000;
					selectedItem |= 0x2000;
				}
			}
		} else
		if(!gameActive)
		{
			// Bit 0x20 is set while a move is shown, the game is over, or it is the engine's turn.
			if(getFlag || gcFlag || playerColor != cursorIndex)
			{
				selectedItem |= menuIndex ^ 0x20;
				menuIndex |= 0x20;
			} else
			{
				selectedItem |= menuIndex & 0x20;
				menuIndex &= ~0x20;
			}
			if(getFlag || gcFlag || gameOver || playerColor == cursorIndex || historyLength != historyIndex)
			{
				selectedItem |= menuIndex ^ 0x40;
				menuIndex |= 0x40;
			} else
			{
				selectedItem |= menuIndex & 0x40;
				menuIndex &= ~0x40;
			}
			// Bits 0x100 and 0x80 track storeCount 1 and 2. Each is marked dirty only when it
			// actually changes.
			if(storeCount == 1)
			{
				if((menuTop & 0x100) == 0)
				{
					menuTop |= 0x100;
					selectedItem |= 0x100;
				}
			} else
			if((menuTop & 0x100) != 0)
			{
				menuTop &= ~0x100;
				selectedItem |= 0x100;
			}
			if(storeCount == 2)
			{
				if((menuTop & 0x80) == 0)
				{
					menuTop |= 0x80;
					selectedItem |= 0x80;
				}
			} else
			if((menuTop & 0x80) != 0)
			{
				menuTop &= ~0x80;
				selectedItem |= 0x80;
			}
		}
		// bit 0 requests a full redraw of the bar
		if((selectedItem & 1) != 0)
			selectedItem = -1;
		// Nothing changed, so nothing is painted.
		if(selectedItem == 0)
			return;
		if((selectedItem & 1) != 0)
		{
			screenGraphics.setColor(-16777216);
			screenGraphics.fillRect(1, 206, 174, 14);
			if(gameActive)
			{
				mediumFont.setPaletteIndex(12);
				// Appends the score as five digits with leading zeros, so 1234 shows as "01234".
				// Values over 99999 keep only the last five digits.
				mediumFont.drawText(screenGraphics, (new StringBuffer()).append(lookupString(1, 69)).append(maxThinkTime / 10000 % 10).append(maxThinkTime / 1000 % 10).append(maxThinkTime / 100 % 10).append(maxThinkTime / 10 % 10).append(maxThinkTime % 10).toString(), 88, 193, 1);
			}
		}
		if(bytesFlag)
		{
			if((selectedItem & 4) != 0)
				drawPanel(14, 0, 4, "7", 28, 193);
			if((selectedItem & 2) != 0)
				drawPanel(46, 1, 2, "1", 60, 193);
			if((selectedItem & 0x2000) != 0)
			{
				screenGraphics.setColor(-16777216);
				screenGraphics.fillRect(78, 191, 21, 11);
				drawPanel(78, 2, 8192, "0", 92, 193);
			}
			if((selectedItem & 8) != 0)
				drawPanel(110, 3, 8, "3", 112, 193);
			if((selectedItem & 0x10) != 0)
				drawPanel(142, 4, 16, "9", 144, 193);
		} else
		if(gameActive)
		{
			if((selectedItem & 0x1000) != 0)
				drawPanel(13, 8, 4096, "7", 27, 193);
			if((selectedItem & 0x800) != 0)
				drawPanel(142, 7, 2048, "9", 144, 193);
		} else
		{
			if((selectedItem & 2) != 0)
				drawPanel(12, 1, 2, "1", 26, 193);
			if((selectedItem & 0x20) != 0)
				drawPanel(38, 6, 32, "7", 52, 193);
			// 0x180 covers both highlight bits; either change repaints the one icon, whose frame
			// is 19, 21 or 20 for modes 1, 2 and 0.
			if((selectedItem & 0x180) != 0)
			{
				if(storeCount == 1)
					fonts[2].drawFrame(screenGraphics, 19, 73, 191, 0);
				else
				if(storeCount == 2)
					fonts[2].drawFrame(screenGraphics, 21, 73, 191, 0);
				else
					fonts[2].drawFrame(screenGraphics, 20, 73, 191, 0);
				largeFont.setPaletteIndex(4);
				largeFont.drawText(screenGraphics, "0", 85, 193, 0);
			}
			if((selectedItem & 0x40) != 0)
				drawPanel(116, 5, 64, "9", 118, 193);
			if((selectedItem & 8) != 0)
				drawPanel(142, 3, 8, "3", 144, 193);
		}
		if((selectedItem & 0x400) != 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(11, 212, 20, 8);
			if(bytesFlag)
				drawPanel(142, 4, 16, "9", 144, 193);
			else
			if(gameActive)
				drawPanel(142, 7, 2048, "9", 144, 193);
			else
				drawPanel(142, 3, 8, "3", 144, 193);
			// The label is drawn on two calls and hidden on the next two, as textLines counts
			// down.
			if(textLines % 4 >= 2)
			{
				largeFont.setPaletteIndex(6);
				largeFont.drawText(screenGraphics, lookupString(1, 88), 11, 220, 36);
			}
			screenGraphics.setColor(-22016);
			screenGraphics.drawLine(7, 216, 3, 216);
			screenGraphics.drawLine(6, 217, 4, 217);
			screenGraphics.drawLine(5, 218, 5, 218);
		}
		// Every dirty part has now been painted, so the mask starts empty for the next call.
		selectedItem = 0;
	}


	/*
	 * Runs a board game with move history, puzzles and an options menu on a MIDP GameCanvas, keeping
	 * nearly all game, menu and timing state in static fields that every method reads and writes. Key
	 * events arrive through keyPressed, which either stores the key for later or passes it to
	 * handleKeyCode. From there a key goes to a selection list, to the options menu through
	 * handleNumericKey and dispatchAction, or to handleKey. Every played move passes through
	 * commitMove, which applies it, records its text, history and captures, and then either scores a
	 * puzzle attempt or hands the turn to the other side.
	 */

	// Draws a checkbox symbol followed by its label; unchecked entries are shifted right.
	private static void drawPanel(int y, int x, int flag, String text, int textX, int textY) {
		// The text palette is reset on every call, because an earlier call may have left it at 5.
		largeFont.setPaletteIndex(4);
		// A bit set in menuTop keeps the symbol at x with the default palettes; otherwise the
		// symbol moves 9 pixels right and is recoloured when the same bit is set in menuIndex.
		if ((menuTop & flag) == 0) {
			x += 9;
			if ((menuIndex & flag) != 0) {
				fonts[2].setPaletteIndex(1);
				largeFont.setPaletteIndex(5);
			}
		}
		fonts[2].drawFrame(screenGraphics, x, y, 191, 0);
		// Only the symbol font is put back to palette 0, so later symbol drawing is not tinted.
		fonts[2].setPaletteIndex(0);
		largeFont.drawText(screenGraphics, text, textX, textY, 0);
	}

	// Drops the oldest 20 plies from the move history buffers.
	private void trimHistory() {
		updateClocks(20);
		// The time marks are taken before the arrays shift, so they reflect the clocks at the
		// moment of trimming.
		thinkTime = animationTime;
		thinkStartTime = keyHoldTime;
		// The source range is 20 to 1019, so every history array needs at least 1020 entries; for
		// example historyLength 1000 becomes 980 after the shift.
		System.arraycopy(historyMoves, 20, historyMoves, 0, 1000);
		System.arraycopy(moveTimes, 20, moveTimes, 0, 1000);
		System.arraycopy(historyScores, 20, historyScores, 0, 1000);
		System.arraycopy(historyCaptures, 20, historyCaptures, 0, 1000);
		// historyStart adds up how many plies have been dropped in total.
		historyStart += 20;
		historyLength -= 20;
		historyIndex -= 20;
		sideToMove -= 20;
	}

	/**
	 * A wrong puzzle answer stays on the board until screen 28 takes it back, which restores the
	 * position and the history; this puts back the capture tally that the wrong move raised, so a
	 * retry starts from the puzzle as it was set.
	 */
	private static void restorePuzzle() {
		if (redoMove.captured != 13 && redoMove.captured != 0) {
			skipSteps[redoMove.captured - 1]--;
		}
	}

	private void commitMove() {
		// waitForRender must finish before applyMove changes the position that a frame may still be
		// drawing.
		waitForRender();
		applyMove(redoMove);
		generateMoves(!gameActive && !bytesFlag);
		if (redoMove.captured != 13 && redoMove.captured != 0) {
			skipSteps[redoMove.captured - 1]++;
			loadMusic(4);
		} else {
			loadMusic(2);
		}
		moveText = new StringBuffer().append("").append(statusText).toString();
		if (!gameActive) {
			moveText = new StringBuffer().append("").append(formatMoveText(moveText, redoMove)).toString();
		}
		activeMove = redoMove;
		if (playerColor == 0) {
			blackText = moveText;
		} else {
			infoText = moveText;
		}
		// Written at the index before the increment, while historyCaptures below is written at the
		// index after it, so historyCaptures[n] holds currentScore after ply n-1.
		historyMoves[historyIndex] = packMove(redoMove);
		// If the move is played from an earlier ply, the clock restarts from the time stored for
		// the previous ply, and setting historyLength to historyIndex below discards the later plies.
		if (historyIndex != historyLength) {
			if (historyIndex > 0) {
				clockElapsed = moveTimes[historyIndex - 1];
			} else if (!gameActive) {
				clockElapsed = 0L;
			}
			clockBase = clockElapsed;
		}
		tickClock();
		historyIndex++;
		historyCaptures[historyIndex] = (byte) currentScore;
		historyLength = historyIndex;
		statusText = "";
		if (gameActive) {
			// Puzzle mode: compare the played move with the expected solution
			if (moveText.compareTo(whiteText) == 0) {
				loadMusic(9);
				// Example: keyHoldTime 25000 with one hint gives 1000 - 250 - 300 = 450; any result
				// below 100 is raised to 100.
				thinkDepth = 1000 - (int) (keyHoldTime / 100L) - thinkProgress * 300;
				if (thinkDepth < 100) {
					thinkDepth = 100;
				}
				pendingMoves += thinkDepth;
				pressedKey = -1;
				displayState = 26;
			} else {
				loadMusic(10);
				restorePuzzle();
				animPiece = 0;
				pressedKey = -1;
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
		if (gameResult == 1) {
			toggleBlink();
		}
		// When moveNumber is nonzero the reply and the game-over check are skipped; only the side
		// and the activity time are updated.
		if (moveNumber != 0) {
			flushBuffer();
			refreshPlayers();
			playerColor = (byte) ((playerColor + 1) % 2);
			markActive();
			return;
		}
		chooseMove(activeMove);
		refreshPlayers();
		playerColor = (byte) ((playerColor + 1) % 2);
		markActive();
		if (inCheck()) {
			loadMusic(5);
			startGame(44, 112, 1000, 6);
		} else {
			displayState = 6;
		}
		countColors();
	}

	private void selectPrevious() {
		if (saveTop > 0) {
			saveTop--;
		} else if (classFlag) {
			saveTop = saveIndex - 1;
		}
	}

	private void selectNext() {
		if (saveTop < saveIndex - 1) {
			saveTop++;
		} else if (classFlag) {
			saveTop = 0;
		}
	}

	private void advanceColor(int flag) {
		// Its screen choices are the exact reverse of retreatColor's: here 0 opens 5, 5 opens 4, 4
		// opens 3, 3 opens 2 and 2 opens 0. Page 1 always goes to navigate.
		switch (menuSection) {
			case 0:
				clearPoint(5);
				break;
			case 1:
				navigate(flag);
				break;
			case 2:
				clearPoint(0);
				break;
			case 3:
				if (menuItem == 0) {
					syncRecords(true);
					clearPoint(2);
					break;
				}
				navigate(flag);
				break;
			case 4:
				if (menuItem != 2 && menuItem != 3 && menuItem != 4) {
					clearPoint(3);
					break;
				}
				navigate(flag);
				break;
			case 5:
				clearPoint(4);
				break;
			default:
				break;
		}
	}

	private void retreatColor(int flag) {
		// Reverse of advanceColor: 0 opens 2, 2 opens 3, 3 opens 4, 4 opens 5 and 5 opens 0. Page
		// 3 at column 0 and page 4 outside columns 2 to 4 change screen; other cases navigate.
		switch (menuSection) {
			case 0:
				clearPoint(2);
				break;
			case 1:
				navigate(flag);
				break;
			case 2:
				clearPoint(3);
				break;
			case 3:
				if (menuItem == 0) {
					syncRecords(true);
					clearPoint(4);
					break;
				}
				navigate(flag);
				break;
			case 4:
				if (menuItem != 2 && menuItem != 3 && menuItem != 4) {
					clearPoint(5);
					break;
				}
				navigate(flag);
				break;
			case 5:
				clearPoint(0);
				break;
			default:
				break;
		}
	}

	// Moves to the previous option in the current row, skipping disabled ones.
	private void prevColumn() {
		applyPending();
		// At least one option in the row must be enabled, or this loop never ends.
		do {
			menuItem--;
			if (menuItem < 0) {
				menuItem = (byte) (menuGroups[menuSection].length - 1);
			}
		} while (menuChecks[menuSection][menuItem]);
		// Landing on column 0 always clears panelDirty, the same as in nextColumn.
		if (menuItem == 0) {
			panelDirty = false;
		}
	}

	// Moves to the next option in the current row, skipping disabled ones.
	private void nextColumn() {
		applyPending();
		do {
			menuItem++;
			if (menuItem >= menuGroups[menuSection].length) {
				menuItem = 0;
			}
		} while (menuChecks[menuSection][menuItem]);
		if (menuItem == 0) {
			panelDirty = false;
		}
	}

	protected final void keyRepeated(int key) {
		// Routes held keys through keyPressed, so each repeat counts as activity and is handled
		// like a fresh press.
		keyPressed(key);
	}

	protected final void keyReleased(int arg0) {
	}

	private static boolean idleTimedOut() {
		// Short-circuit latch: once 10 seconds have passed since lastInputTime, the clock is not read
		// again until markActive clears inputCaps.
		return inputCaps || (inputCaps = System.currentTimeMillis() - lastInputTime > 10000L);
	}

	private void markActive() {
		lastInputTime = System.currentTimeMillis();
		inputCaps = false;
	}

	protected final void keyPressed(int key) {
		markActive();
		if (lineFlag) {
			handleKeyCode(key);
		} else {
			// While lineFlag is false the key is only stored in minScore and flagged through
			// screenDirty; it is not handled.
			minScore = key;
			screenDirty = true;
		}
	}

	// Maps a key code to a game action.
	protected final void handleKeyCode(int k) {
		// inputActive stays true for the whole dispatch and is cleared on every return path.
		inputActive = true;
		if (k < 0) {
			k = -k;
		}
		// While a selection list is open, every key except 5 and 6 goes to it, so those two can
		// still confirm.
		if (showHint && k != 6 && k != -6 && k != 5 && k != -5) {
			handleDigit(k);
			inputActive = false;
			return;
		}
		if (menuActive) {
			handleNumericKey(k);
			inputActive = false;
			return;
		}
		// Keys without a mapping leave tmp at 0, and it is still passed to handleKey.
		int tmp = 0;
		switch (k) {
			case -7:
			case 7:
				tmp = 18;
				break;
			case -6:
			case 6:
				if (displayState != STATE_MENU) {
					tmp = 5;
					break;
				}
				tmp = 16;
				break;
			case -5:
			case 5:
				tmp = 5;
				break;
			case -4:
			case 4:
				if (bytesFlag) {
					tmp = 8;
					break;
				}
				tmp = 4;
				break;
			case -3:
			case 3:
				if (bytesFlag) {
					tmp = 6;
					break;
				}
				tmp = 3;
				break;
			case -2:
			case 2:
				tmp = 2;
				break;
			case -1:
			case 1:
				tmp = 1;
				break;
			// Codes 48 to 57 match the MIDP KEY_NUM0 to KEY_NUM9 constants. In review mode and
			// while busy is set, several of them map to different actions.
			case 48:
				if (bytesFlag) {
					tmp = 10;
					break;
				}
				if (!gameActive) {
					tmp = 13;
				}
				break;
			case 49:
				tmp = 6;
				break;
			case 50:
				tmp = 1;
				break;
			case 51:
				if (displayState == 35) {
					tmp = 5;
					break;
				}
				tmp = 8;
				break;
			case 52:
				if (displayState != 37 && displayState != 38 && displayState != 39) {
					tmp = 3;
				}
				break;
			case 53:
				tmp = 5;
				break;
			case 54:
				if (displayState != 37 && displayState != 38 && displayState != 39) {
					tmp = 4;
				}
				break;
			case 55:
				if (bytesFlag) {
					tmp = 7;
					break;
				}
				if (gameActive) {
					tmp = 14;
					break;
				}
				tmp = 11;
				break;
			case 56:
				tmp = 2;
				break;
			case 57:
				if (bytesFlag) {
					tmp = 9;
					break;
				}
				if (gameActive) {
					tmp = 15;
					break;
				}
				tmp = 12;
				break;
			default:
				break;
		}
		handleKey(tmp);
		inputActive = false;
	}

	// Maps a key code to an options-menu action; other keys are ignored.
	protected final void handleNumericKey(int k) {
		int tmp;
		switch (k) {
			case -7:
			case 7:
				tmp = 17;
				break;
			case -6:
			case 6:
				tmp = 5;
				break;
			case -5:
			case 5:
				tmp = 5;
				break;
			case -4:
			case 4:
				tmp = 4;
				break;
			case -3:
			case 3:
				tmp = 3;
				break;
			case -2:
			case 2:
				tmp = 2;
				break;
			case -1:
			case 1:
				tmp = 1;
				break;
			case 50:
				tmp = 1;
				break;
			case 52:
				tmp = 3;
				break;
			case 53:
				tmp = 5;
				break;
			case 54:
				tmp = 4;
				break;
			case 56:
				tmp = 2;
				break;
			// Unmapped keys return before controlFlag is set, so they do not redraw the menu.
			default:
				return;
		}
		dispatchAction(tmp);
		controlFlag = true;
	}

	private void dispatchAction(int flag) {
		switch (flag) {
			case 1:
				prevColumn();
				return;
			case 2:
				nextColumn();
				return;
			case 3:
				advanceColor(flag);
				return;
			case 4:
				retreatColor(flag);
				return;
			case 5:
				if (menuSection == 1) {
					// Start a new game with the chosen options
					gameResult = menuGroups[1][1] == '<' ? (byte) 1 : (byte) 0;
					cursorIndex = menuGroups[1][2] == '>' ? (byte) 0 : (byte) 1;
					nextCount = menuGroups[1][3] - 64;
					recordId = clipMode;
					gameActive = false;
					bytesFlag = false;
					// Buffers are released and rendering is awaited before the saved game is
					// loaded, so drawing never sees a half-built position.
					releaseBuffers();
					waitForRender();
					refreshPlayers();
					displayState = 6;
					loadDifficulty();
					clearPoint(1);
					restart(board);
					// A full refresh runs only when applyPending reports nothing applied.
					if (!applyPending()) {
						syncRecords(true);
					}
					menuActive = false;
					keyRepeat = true;
					return;
				}
				if (menuSection != 3 && menuItem != 0) {
					navigate(flag);
				} else {
					finishTurn();
				}
				return;
			case 17:
				// Cancelling drops pending changes first; from page 1 it returns to screen 0, and
				// from other pages it leaves the menu.
				clearPending();
				if (menuSection == 1) {
					clearPoint(0);
				} else {
					finishTurn();
				}
				return;
			default:
				return;
		}
	}

	private static void finishTurn() {
		applyPending();
		menuActive = false;
		// A puzzle past level 10 goes to screen 30 with pressedKey -1, which sets every flag and
		// forces a full redraw.
		if (gameActive && movesPlayed > 10) {
			pressedKey = -1;
			displayState = 30;
		} else if (moveNumber != 0) {
			flushBuffer();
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
	 * handleDigit builds a name by multi-tap from number keys. drawBoardDecorations and its helpers turn the
	 * 12-wide board indices and the 0..63 cursor squares into 20-pixel cells offset 8 pixels from the
	 * origin.
	 */

	/**
	 * Applies one key code to the current screen, usually by changing screen, cursor and flag
	 * fields and calling the game and menu helpers. Codes 1 to 4 act as up, down, left and right,
	 * and 5 as select. On most list screens 18 goes back. Key codes 6 to 16 are game commands that
	 * only the board screen 7 handles. Screens with no case here ignore keys.
	 */
	private void handleKey(int keyName) {
		int pressedKey = 0;
		switch (displayState) {
			case 5: {
				// Any key on screen 5 sets frameCount to -1, under the lock of the title loop's step.
				synchronized (this) {
					frameCount = -1L;
				}
				break;
			}
			case STATE_MENU: {
				// Board screen: arrows move the cursor within the 8 by 8 board and stop at the
				// edges.
				switch (keyName) {
					// joystick left
					case 3: {
						// With a flipped board, left and right swap, so left raises the file and
						// stops at file 7.
						if (indexFlag) {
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
						if (indexFlag) {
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
						if (indexFlag) {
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
						if (indexFlag) {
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
						// when playerColor differs from cursorIndex.
						if (bytesFlag || gcFlag) break;
						if (lineFlag) break;
						if (playerColor != cursorIndex) break;
						if (selectedSquare == -1) {
							// Turns the cursor square into a board index. For square 52 (row 6,
							// file 4) that gives 120 - 7*12 + 2 + 4 = 42, which is row 3, column 6
							// of the 12-wide board.
							byte pieceValue = valueBuffer[120 - ((hoverSquare >> 3) + 1) * 12 + 2 + hoverSquare % 8];
							// Cell values 0 and 13 never count as a piece that can be picked.
							if (pieceValue == 0 || pieceValue == 13) break;
							// Only a piece whose low bit differs from cursorIndex can be picked.
							if ((pieceValue & 1) == cursorIndex) break;
							selectedSquare = hoverSquare;
							// Keeps the board index of the picked square; countNextColors reads it
							// next, so the index has to be set first.
							animToY = 120 - ((hoverSquare >> 3) + 1) * 12 + 2 + hoverSquare % 8;
							countNextColors();
							statusText = "";
							// Writes the file letter, 'a' plus the file. The next line writes the
							// rank digit, '8' minus the row, so square 52 gives "e2".
							statusText = new StringBuffer().append(statusText).append((char)(97 + hoverSquare % 8)).toString();
							statusText = new StringBuffer().append(statusText).append((char)(56 - hoverSquare / 8)).toString();
							loadMusic(1);
							displayState = 6;
							break;
						}
						// The second press appends the target square, making a four-character
						// string such as "e2e4".
						statusText = new StringBuffer().append(statusText).append((char)(97 + hoverSquare % 8)).toString();
						statusText = new StringBuffer().append(statusText).append((char)(56 - hoverSquare / 8)).toString();
						// Selecting the picked square again cancels the pick through
						// refreshPlayers.
						if (hoverSquare == selectedSquare) {
							refreshPlayers();
							displayState = 6;
							break;
						}
						if (gameActive) {
							alpha = 1;
						}
						// A move whose from field is 0 means findMove found no match.
						if (findMove(statusText).from != 0) {
							redoMove = findMove(statusText);
							// promotion moves — show promotion piece menu
							if (redoMove.promotion == 4 ||
								redoMove.promotion == 8 || redoMove.promotion == 10 ||
								redoMove.promotion == 12 ||
								redoMove.promotion == 3 || redoMove.promotion == 7 || redoMove.promotion == 9 || redoMove.promotion == 11) {
								// These move types open the promotion picker on screen 10 with its
								// first entry focused, and pressedKey -1 requests a full redraw.
								// The move is only completed there, once a piece letter is
								// appended.
								imageWidth = 0;
								Game.pressedKey = -1;
								displayState = 10;
								return;
							}
							commitMove();
							break;
						}
						// When findMove finds no match but isValidNotation accepts the string, the move
						// still goes ahead unless isSameState says it matches cursorMove.
						if (isValidNotation(statusText)) {
							redoMove = findMove(statusText);
							if (!isSameState(redoMove, cursorMove)) {
								commitMove();
								break;
							}
							// When it matches cursorMove, the cursor goes back to the picked square,
							// the pick is cleared and effect 3 plays before startGame is called.
							hoverSquare = selectedSquare;
							refreshPlayers();
							loadMusic(3);
							startGame(43, 48, 1000, 6);
							break;
						}
						refreshPlayers();
						displayState = 6;
						break;
					}
					case 6: {
						// Since && binds tighter than ||, the guard blocks while busy, or while a
						// menu shows and painting is set, or while stringsLoaded is set.
						if (gameActive || lineFlag && painting) break;
						if (stringsLoaded) break;
						// Each board command marks its own bit: 2, 4, 8 and 16 here, then 32, 64,
						// 2048 and 4096 below.
						setFlag(2);
						waitForRender();
						keyRepeat = true;
						undoMove();
						break;
					}
					case 7: {
						if (gameActive || lineFlag && painting) break;
						if (stringsLoaded) break;
						setFlag(4);
						waitForRender();
						keyRepeat = true;
						undoAll();
						break;
					}
					case 8: {
						if (gameActive || lineFlag && painting) break;
						if (stringsLoaded) break;
						setFlag(8);
						waitForRender();
						keyRepeat = true;
						redoMove();
						break;
					}
					case 9: {
						if (gameActive || lineFlag && painting) break;
						if (stringsLoaded) break;
						setFlag(16);
						waitForRender();
						keyRepeat = true;
						redoAll();
						break;
					}
					case 10: {
						if (!bytesFlag) break;
						// Only acts while paused, and records the toggle time in loadTime.
						stringsLoaded = !stringsLoaded;
						loadTime = System.currentTimeMillis();
						break;
					}
					case 11: {
						if (bytesFlag || gameActive || menuActive || getFlag || gcFlag) break;
						if (playerColor != cursorIndex) break;
						setFlag(32);
						showHint();
						break;
					}
					case 12: {
						if (!bytesFlag && !gameActive && !menuActive && !getFlag && !gcFlag) {
							if (gameOver) break;
							if (playerColor == cursorIndex) break;
							// Only when historyLength equals historyIndex, and only while it is not the
							// player's turn.
							if (historyLength != historyIndex) break;
							setFlag(64);
							moveReady = true;
						}
						break;
					}
					// cycles through three modes
					case 13: {
						if (menuActive) break;
						++storeCount;
						if (storeCount == 3) {
							storeCount = 0;
						}
						displayState = 6;
						break;
					}
					case 14: {
						if (menuActive) break;
						// Keys 14 and 15 only act while busy is set and menuActive is clear.
						if (!gameActive) break;
						setFlag(4096);
						resetClock();
						blinkTime = 0L;
						displayState = 25;
						break;
					}
					case 15: {
						if (menuActive) break;
						if (!gameActive) break;
						setFlag(2048);
						messageTime = frameStartTime;
						cursorX = 0;
						alpha = 1;
						// Finds the move named by whiteText, then switches to screen 29 with the
						// step counter reset and the start time taken from frameStartTime.
						redoMove = findMove(whiteText);
						displayState = 29;
						break;
					}
					case 16: {
						if (gameOver) break;
						clearPoint(0);
						menuActive = true;
						break;
					}
				}
				break;
			}
			case 40: {
				if (keyName != 5) break;
				displayState = 6;
				break;
			}
			case 38:
			case 39:
			case 37: {
				boolean bl = false;
				// Codes 5, 4 and 8 page forward and 18, 3 and 6 page back. For example, with
				// recordState 3 a forward press on page 2 leaves the screen.
				if (keyName == 5 || keyName == 4 || keyName == 8) {
					if (instanceState < recordState - 1) {
						++instanceState;
					} else {
						bl = true;
					}
				} else if (keyName == 18 || keyName == 3 || keyName == 6) {
					if (instanceState > 0) {
						--instanceState;
					} else {
						bl = true;
					}
				}
				// Leaving a paged screen returns to the board with clearPoint(5), and copies
				// resourceState into menuItem.
				if (!bl) break;
				displayState = STATE_MENU;
				clearPoint(5);
				menuItem = resourceState;
				menuActive = true;
				break;
			}
			case 35:
			case 33: {
				if (keyName == 5 || keyName == 4 || keyName == 8) {
					// Steps forward through fadeLevel entries. Reaching the count switches to
					// screen 6, but applyPending still runs for that final step.
					++paletteIndex;
					if (paletteIndex == fadeLevel) {
						displayState = 6;
					}
					// menuActive is cleared after each forward step.
					applyPending();
					menuActive = false;
					break;
				}
				if (keyName == 18 || keyName == 3 || keyName == 6) {
					--paletteIndex;
					// Stepping back below 0 leaves paletteIndex at -1: screen 33 returns to 32,
					// which resets it to 0 on its next forward press, while screen 35 opens the
					// menu and goes to screen 6.
					if (paletteIndex < 0) {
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
				if (keyName == 5 || keyName == 4 || keyName == 8) {
					displayState = 33;
					paletteIndex = 0;
					break;
				}
				if (keyName == 18 || keyName == 3 || keyName == 6) {
					displayState = 13;
					pressedKey = 5;
					classFlag = true;
					break;
				}
				break;
			}
			case 31: 
			case 30: {
				if (keyName != 5) break;
				if (displayState == 31) {
					// Screen 31 first copies pendingMoves into score and saves it, then both screens
					// return to the board.
					maxThinkTime = pendingMoves;
					syncRecords(true);
				}
				refreshPlayers();
				clearPoint(0);
				menuActive = true;
				displayState = STATE_MENU;
				break;
			}
			case 28: {
				if (keyName == 1 || keyName == 2) {
					// The prefix increment runs before the modulo, so each up or down press
					// switches between 0 and 1.
					animPiece = ++animPiece % 2;
					Game.pressedKey = 2;
					break;
				}
				if (keyName != 5) break;
				// Takes back the latest entry: historyIndex is lowered first, so that
				// historyMoves[historyIndex] names the move to undo. This needs historyIndex to be at least 1
				// on entry.
				--historyIndex;
				lastMove = decodeCell(historyMoves[historyIndex]);
				unmakeMove(lastMove);
				--historyLength;
				generateMoves(false);
				lastMove = null;
				refreshPlayers();
				// Choice 0 adds one to penalty and returns to screen 6; any other choice goes to
				// screen 29 with the move in whiteText, the same way board key 15 does.
				if (animPiece == 0) {
					++thinkProgress;
					tickClock();
					displayState = 6;
					break;
				}
				messageTime = frameStartTime;
				cursorX = 0;
				alpha = 1;
				redoMove = findMove(whiteText);
				displayState = 29;
				break;
			}
			case 26:
			case 27: {
				if (keyName != 5) break;
				// Below 10, level rises by one each press after the next level starts. At level 10
				// or above, the result screen is shown instead, 31 when pendingMoves is greater than
				// score and 30 otherwise. So a press at level 9 starts another level, and the next
				// press goes to a result screen.
				if (movesPlayed < 10) {
					resetClock();
					startLevel(-1);
					tickClock();
					++movesPlayed;
					break;
				}
				++movesPlayed;
				Game.pressedKey = -1;
				if (pendingMoves > maxThinkTime) {
					displayState = 31;
					break;
				}
				displayState = 30;
				break;
			}
			case 25: {
				if (keyName != 5) break;
				displayState = 6;
				break;
			}
			case 24: {
				if (blinkTime <= 0L) break;
				// Any key works here, but only once blinkTime is set and more than 1000 ms
				// have passed since that time.
				if (System.currentTimeMillis() - blinkTime <= 1000L) break;
				blinkTime = 0L;
				displayState = 25;
				break;
			}
			case 23: {
				if (keyName != 5) break;
				fillFlag = false;
				waitForRender();
				displayState = 6;
				break;
			}
			case 21: {
				if (keyName == 1 || keyName == 2) {
					animPiece = ++animPiece % 2;
					Game.pressedKey = 2;
					break;
				}
				if (keyName != 5) break;
				if (animPiece == 0) {
					// Choice 0 unlocks the item at the focused list position; any other choice
					// clears menuActive and returns to screen 19.
					removeRecord(saveFlags[imagePixels[saveTop]]);
					startGame(18, 32, 1000, 22);
					break;
				}
				menuActive = false;
				displayState = 19;
				break;
			}
			case 20: {
				if (keyName == 5) {
					// Opening the confirm screen focuses choice 1 first.
					animPiece = 1;
					Game.pressedKey = -1;
					displayState = 21;
					break;
				}
				if (keyName == 18) {
					clearPoint(0);
					menuActive = true;
					displayState = STATE_MENU;
					break;
				}
				if (keyName == 1) {
					selectPrevious();
					break;
				}
				if (keyName != 2) break;
				selectNext();
				break;
			}
			case 18: {
				if (keyName == 1 || keyName == 2) {
					animPiece = ++animPiece % 2;
					Game.pressedKey = 2;
					break;
				}
				if (keyName != 5) break;
				if (animPiece == 0) {
					// Choice 0 stores the chosen entry and calls startGame, with 25 or 6 as its
					// last argument depending on busy. Choice 1 returns to screen 16.
					if (saveToStore(saveFlags[nextElement], StringTable.readCString(savedGames[nextElement]))) {
						startGame(16, 32, 1000, gameActive ? 25 : 6);
					}
					break;
				}
				menuActive = false;
				displayState = 16;
				break;
			}
			case 17: {
				if (keyName == 5) {
					// In the text field, the first select only sets showHint; a later select
					// submits.
					if (!showHint && animPiece == 1) {
						showHint = true;
						break;
					}
					// A typed name is accepted with more than 2 characters when busy, or with at
					// least 1 otherwise; a list pick (animPiece above 1) is always accepted.
					if (playerName.length() > (gameActive ? 2 : 0) && animPiece == 1 || animPiece > 1) {
						if (animPiece == 1) {
							showHint = false;
							nextElement = -1;
							for (int counter = 0; counter < saveIndex; ++counter) {
								// Compares the names ignoring case and records the slot of the
								// first match.
								if (StringTable.readCString(savedGames[imagePixels[counter]]).toLowerCase().compareTo(playerName.toLowerCase()) != 0) continue;
								nextElement = imagePixels[counter];
								break;
							}
						} else {
							nextElement = imagePixels[saveTop];
						}
						// With no match the name is stored as a new entry; with a match, screen 18
						// asks for confirmation with choice 1 focused.
						if (nextElement == -1) {
							if (saveToStore(-1, playerName)) {
								startGame(16, 32, 1000, gameActive ? 25 : 6);
							}
						} else {
							animPiece = 1;
							Game.pressedKey = -1;
							displayState = 18;
						}
					}
				}
				// The select branch does not break, so this back check still runs. Back leaves
				// only when the field is empty, the list has focus, or no entry is in progress.
				if (keyName == 18 && (nameLength == 0 || animPiece != 1 || !showHint)) {
					showHint = false;
					clearPoint(0);
					menuActive = true;
					displayState = STATE_MENU;
				}
				if (animPiece == 1) {
					// Down moves focus from the field to the top of the list, unless an entry is
					// in progress or the count for the current mode is 0.
					if (keyName != 2 || showHint || settings[gameActive ? 2 : 1] <= 0) break;
					saveTop = 0;
					animPiece = 2;
					break;
				}
				if (keyName == 1) {
					// Up at the top of the list returns focus to the field with saveTop -1,
					// unless showThreats is set.
					if (saveTop == 0 && !showThreats) {
						saveTop = -1;
						animPiece = 1;
						break;
					}
					selectPrevious();
					break;
				}
				if (keyName != 2) break;
				selectNext();
				break;
			}
			case 13: {
				if (keyName == 5) {
					waitForRender();
					displayState = 14;
					break;
				}
				if (keyName == 18) {
					clearPoint(0);
					menuActive = true;
					classFlag = false;
					displayState = STATE_MENU;
					break;
				}
				if (keyName == 1) {
					selectPrevious();
					break;
				}
				if (keyName != 2) break;
				selectNext();
				break;
			}
			case 11: {
				if (keyName == 18) {
					displayState = STATE_MENU;
					clearPoint(4);
					menuActive = true;
					menuItem = 1;
				}
				break;
			}
			case 10: {
				if (keyName == 5) {
					int pieceType = -1;
					// Focus positions 0 to 3 map to string ids 38 to 35. The chosen string is
					// appended to the four-character move text before findMove is called again.
					switch (imageWidth) {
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
						statusText = new StringBuffer().append(statusText).append(lookupString(1, pieceType)).toString();
					}
					redoMove = findMove(statusText);
					// If no move matches, the screen stays open so another piece can be picked.
					if (redoMove.from != 0) {
						commitMove();
						break;
					}
					break;
				}
				if (keyName == 1) {
					// Up and down wrap around the four entries: up from 0 goes to 3, and down from
					// 3 goes to 0.
					if (imageWidth > 0) {
						--imageWidth;
					} else {
						imageWidth = 3;
					}
					Game.pressedKey = 2;
					break;
				}
				if (keyName != 2) break;
				if (imageWidth < 3) {
					++imageWidth;
				} else {
					imageWidth = 0;
				}
				Game.pressedKey = 2;
				break;
			}
			case 42: {
				if (keyName == 1 || keyName == 2) {
					animPiece = ++animPiece % 2;
					Game.pressedKey = 2;
					break;
				}
				if (keyName != 5) break;
				if (animPiece == 0) {
					displayState = 0;
					break;
				}
				menuActive = true;
				displayState = STATE_MENU;
				break;
			}
			case STATE_LANGUAGE: {
				if (keyName == 5) {
					// Switching off sets soundLevel to 0; switching on sets it to 2 only when it was
					// 0 and otherwise keeps the old value.
					if (!soundEnabled) {
						soundLevel = 0;
					} else if (soundLevel == 0) {
						soundLevel = 2;
					}
					syncRecords(true);
					selectionDone = true;
					break;
				}
				if (keyName == 1) {
					// Up and down both toggle the same flag.
					soundEnabled = !soundEnabled;
					break;
				}
				if (keyName != 2) break;
				soundEnabled = !soundEnabled;
				break;
			}
		}
	}

	// multi-tap text entry
	private void handleDigit(int n) {
		// Accepts '0' to '9' (48 to 57) or '*' (42) while fewer than 15 characters exist. With 15
		// characters, only a quick repeat of the same key is accepted, since that only changes the
		// last character.
		if (nameLength < 15 && (n >= 48 && n <= 57 || n == 42) || nameLength == 15 && caretX == n && System.currentTimeMillis() - caretTime < 1500L) {
			// A repeat within 1500 ms moves to the next character of the same group. caretTime is
			// not refreshed here, so the window counts from the press that began the cycle, unless
			// the group wraps.
			if (caretX == n && System.currentTimeMillis() - caretTime < 1500L) {
				++caretY;
				// When the group wraps, the cursor goes back to its first character. The decrement
				// here replaces the last character, because caretY is 0 and the decrement
				// below does not run.
				if (caretY >= keyChars[caretX == 42 ? 10 : caretX - 48].length) {
					caretY = 0;
					caretTime = System.currentTimeMillis();
					--nameLength;
				}
			} else {
				caretTime = System.currentTimeMillis();
				caretY = 0;
			}
			caretX = n;
			// For a repeat, the write goes into the previous slot. For example, pressing '2' twice
			// quickly writes group 2's first character at slot k, then its second character over
			// it, and nameLength ends at k + 1.
			if (caretY > 0) {
				--nameLength;
			}
			nameChars[nameLength] = keyChars[caretX == 42 ? 10 : caretX - 48][caretY];
			++nameLength;
		}
		// Codes 7, -7, 3 and -3 delete the last character; on an empty buffer they clear
		// showHint instead.
		if (n == 7 || n == -7 || n == 3 || n == -3) {
			if (nameLength > 0) {
				--nameLength;
			} else {
				showHint = false;
			}
		}
		// The label is rebuilt from the buffer after every key, so deletions show at once.
		playerName = "";
		int i = 0;
		while (i < nameLength) {
			playerName = new StringBuffer().append(playerName).append(nameChars[i]).toString();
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
		drawBand(topY - 14, topY + totalHeight + 10);
		topY += 6;
		symbolFont.setPaletteIndex(0);
		symbolFont.setLineGap(4);
		symbolFont.drawMultilineText(screenGraphics,
			lookupString(1, 112), 88, topY + 6, 3);
		symbolFont.resetLineGap();
		topY += 19;
		mediumFont.setPaletteIndex(2);
		mediumFont.drawMultilineText(screenGraphics, promptText, 88, topY, 1);
		// The bottom label sits below the prompt, whose height is 13 per line less 4, plus an
		// 11-pixel gap.
		int bottomLabelY = topY + (messageLines * 13 - 4);
		bottomLabelY += 11;
		drawLabel(lookupString(1, 1), 88, bottomLabelY, 3, 2);
		fonts[4].drawFrame(screenGraphics, 0, 135, 104, 0);
		fonts[4].drawFrame(screenGraphics, 3, 130, 117, 0);
	}

	/**
	 * Draws one marker per (square, status) byte pair in squares for the first count pairs,
	 * choosing the frame by which of the three status values matches. It only draws while
	 * showLastMove is set and busy is clear.
	 */
	private static final void drawSquares(byte[] squares, int count, int colorA, int colorB, int colorC) {
		if (gameActive) return;
		if (!showLastMove) return;
		int index = 0;
		while (index < count) {
			// The value from colOf sets the x cell and the value from rowOf sets the y
			// cell, with y counted from the bottom; both are mirrored when the board is flipped.
			int row = colOf(squares[index * 2]) - 1;
			int col = 7 - (rowOf(squares[index * 2]) - 1);
			if (indexFlag) {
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
			fonts[4].drawFrame(screenGraphics, colorIndex, 8 + row * 20, 8 + col * 20 + 20 - 7, 0);
			++index;
		}
	}

	/**
	 * Mode 0 puts the cursor on e2 (square 52) and any other mode on e7 (square 12). dragSquare is
	 * set too, so the next drawBoardDecorations erases no old highlight.
	 */
	private static final void resetCursor(byte mode) {
		hoverSquare = mode == 0 ? 52 : 12;
		dragSquare = hoverSquare;
	}

	/**
	 * Draws the board overlay: it erases old cursor and pick highlights, marks the last move, and
	 * then draws either the paused status bar or the current highlights with their square markers.
	 */
	private static final void drawBoardDecorations() {
		// Skipped on the other side's turn unless paused, and skipped after checkmate.
		if (playerColor != cursorIndex && !bytesFlag) return;
		if (gcFlag) return;
		// When the cursor has moved, the old square is redrawn plain and the move time is recorded
		// from frameCount.
		if (dragSquare != hoverSquare) {
			if (dragSquare != -1) {
				drawCell(dragSquare, 0, 0);
			}
			dragSquare = hoverSquare;
			lastKeyTime = frameCount;
		}
		// When the pick has changed, the old pick square is cleared. If there was none (targetSquare
		// -1), scrollOffset is set to 1 instead.
		if (targetSquare != selectedSquare) {
			if (targetSquare != -1) {
				drawCell(targetSquare, 0, 0);
			} else {
				scrollOffset = 1;
			}
			targetSquare = selectedSquare;
		}
		// The latest move is marked with frame 3 or 4 depending on playerColor.
		if (historyIndex > 0 && !gameActive && keyEnabled) {
			drawPiece(decodeCell(historyMoves[historyIndex - 1]), playerColor != 0 ? 3 : 4);
		}
		// While paused and not loading, the bottom strip is divided and filled with the current
		// book entry's two strings, and the method returns before any cursor highlight is drawn.
		if (bytesFlag && !textDirty) {
			screenGraphics.setColor(-13421773);
			screenGraphics.drawLine(0, 204, 175, 204);
			screenGraphics.drawLine(87, 204, 87, 219);
			screenGraphics.drawLine(88, 204, 88, 219);
			largeFont.setPaletteIndex(1);
			largeFont.drawText(screenGraphics,
				StringTable.readCString(tileImages[poolIndex]), 5, 206, 20);
			largeFont.setPaletteIndex(2);
			largeFont.drawText(screenGraphics,
				StringTable.readCString(pieceImages[poolIndex]), 100, 206, 20);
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
		// Before a pick, markers come from undoBuffer; after a pick, from redoBuffer.
		if (selectedSquare == -1) {
			drawSquares(undoBuffer, undoLength, redoLength, redoIndex, redoTop);
		} else {
			drawSquares(redoBuffer, redoCount, animFromX, animFromY, animToX);
		}
	}

	/**
	 * Outlines the from and to cells of a move with frame colorIndex of fonts[5].
	 */
	private static final void drawPiece(Move move, int colorIndex) {
		// The nested checks return only when every condition holds together: not paused, not busy,
		// not gameOver, gameResult not 1, the other side to move, and historyIndex equal to historyLength.
		if (!bytesFlag) {
			if (!gameActive) {
				if (!gameOver) {
					if (gameResult != 1) {
						if (playerColor != cursorIndex) {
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
		if (indexFlag) {
			col = 7 - col;
		} else {
			row = 7 - row;
		}
		// Each cell is 20 pixels square with an 8-pixel margin.
		fonts[5].drawFrame(screenGraphics, colorIndex, 8 + col * 20, 8 + row * 20, 0);
		row = move.to / 12 - 2;
		col = move.to - 12 * (row + 2) - 2;
		if (indexFlag) {
			col = 7 - col;
		} else {
			row = 7 - row;
		}
		fonts[5].drawFrame(screenGraphics, colorIndex, 8 + col * 20, 8 + row * 20, 0);
	}


	/*
	 * Holds the canvas's shared static state and moves it to and from the MIDP record store. It also
	 * derives and draws two clocks from the recorded move times. There are two kinds of save, chosen
	 * by busy: type 1 records hold the move list and an optional state snapshot, and type 2 records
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
	 * zero bases, moveTimes 5000, 12000, 20000 and y = 3 below historyLength: keyHoldTime = 5000 +
	 * (20000 - 12000) = 13000, and animationTime = 20000 - 13000 = 7000.
	 */
	private static final void updateClocks(int y) {
		long timeOffset = thinkStartTime + thinkTime;
		// At the live position tickClock runs first, because the y == historyLength branch below
		// reads moveTimes[y], one past the last stored move.
		if (y == historyLength) {
			tickClock();
		}
		animationTime = thinkTime;
		keyHoldTime = thinkStartTime;
		// With no moves yet, the whole span up to clockElapsed goes to the first clock.
		if (y == 0) {
			if (historyLength == 0) {
				keyHoldTime = clockElapsed - timeOffset;
			}
		} else {
			keyHoldTime += moveTimes[0] - timeOffset;
			for (int i = 2; i < y; i += 2) {
				keyHoldTime += moveTimes[i] - moveTimes[i - 1];
			}
			// At the live position the interval still running is included; an even y means it
			// belongs to the first clock.
			if (y == historyLength) {
				if (y % 2 == 0) {
					keyHoldTime += moveTimes[y] - moveTimes[y - 1];
				}
				// The second clock is whatever remains of the total so far.
				animationTime = moveTimes[y] - keyHoldTime;
			} else {
				animationTime = moveTimes[y - 1] - keyHoldTime;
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
		if (bytesFlag) {
			updateHud();
			return;
		}
		if (!gameOver) {
			// Recomputing at historyIndex makes the clocks show their values as of the position
			// being viewed.
			updateClocks(historyIndex);
		}
		if (!textDirty) {
			screenGraphics.setColor(0xFF000000);
			// Each readout area is cleared first so that shorter text leaves nothing behind. The
			// first clock is drawn in palette 1 at x 46 and the second in palette 2 at x 143.
			screenGraphics.fillRect(46, 176 + 1, 26 + 1, 3 + 2);
			largeFont.setPaletteIndex(1);
			largeFont.drawText(screenGraphics, formatTime(keyHoldTime), 46 - 1, 176, 20);
			screenGraphics.setColor(0xFF000000);
			screenGraphics.fillRect(143, 176 + 1, 26 + 1, 3 + 2);
			largeFont.setPaletteIndex(2);
			largeFont.drawText(screenGraphics, formatTime(animationTime), 143 - 1, 176, 20);
			// Serves as an animation counter: it rises by one per draw and restarts whenever an
			// earlier position is shown.
			animationStep++;
			if (historyLength != historyIndex) {
				animationStep = 0;
			}
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(76 + 1, 176 + 1, 3 + 3, 6 + 6);
			screenGraphics.fillRect(92 + 1, 176 + 1, 3 + 3, 6 + 6);
			// The marker is drawn only when nothing overlays the board, gameResult is not 1 and
			// playerColor differs from cursorIndex. It is placed beside the side to move, and its
			// frame steps every four draws through 7 frames; for example, a count of 30 gives 30 /
			// 4 = 7, and 7 % 7 selects frame 0.
			if (!bytesFlag && !gcFlag && !gameActive && gameResult != 1 && playerColor != cursorIndex) {
				fonts[3].drawFrame(screenGraphics, animationStep / 4 % 7, playerColor == 0 ? 76 + 1: 92 + 1, 176 + 1, 0);
			}
		}
		updateHud();
	}

	/**
	 * Copies all of bArr2 into bArr1 at toff and returns the offset just past it. The other write
	 * helpers return the next offset the same way, so calls chain.
	 */
	private static int copyBytes(byte[] bArr1, int toff, byte[] bArr2) {
		System.arraycopy(bArr2, 0, bArr1, toff, bArr2.length);
		return toff + bArr2.length;
	}

	/**
	 * Keeps only the low byte of each entry, so a value survives the round trip through readInts
	 * only if it lies in 0..255.
	 */
	private static int writeInts(byte[] bArr1, int toff, int[] iArr) {
		for (int i = 0; i < iArr.length; i++) {
			bArr1[toff++] = (byte) (iArr[i] & 0xff);
		}
		return toff;
	}

	/**
	 * Little-endian: 0x1234 is written as 0x34 and then 0x12.
	 */
	private static int writeShort(byte[] bArr, int toff, short s) {
		bArr[toff++] = (byte) (s & 0xff);
		bArr[toff++] = (byte) ( (s >>> 8) & 0xff);
		return toff;
	}

	private static int writeInt(byte[] bArr1, int toff, int temp) {
		bArr1[toff++] = (byte) (temp & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 8) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 16) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 24) & 0xff);
		return toff;
	}

	private static int writeLong(byte[] bArr1, int toff, long temp) {
		bArr1[toff++] = (byte) (temp & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 8) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 16) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 24) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 32) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 40) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 48) & 0xff);
		bArr1[toff++] = (byte) ( (temp >>> 56) & 0xff);
		return toff;
	}

	private static int readBytes(byte[] bArr1, int toff, byte[] bArr2) {
		System.arraycopy(bArr1, toff, bArr2, 0, bArr2.length);
		return toff + bArr2.length;
	}

	/**
	 * Reads each entry back as an unsigned value in 0..255.
	 */
	private static int readInts(byte[] bArr, int toff, int[] iArr) {
		for (int i = 0; i < iArr.length; i++) {
			iArr[i] = bArr[toff++] & 0xff;
		}
		return toff;
	}

	/**
	 * The read helpers receive the offset by value and do not return it, so callers advance toff
	 * by 2, 4 or 8 themselves. A stored value above 32767 comes back negative here.
	 */
	private static short readShort(byte[] bArr, int toff) {
		return (short) ( (bArr[toff++] & 0xff) | (bArr[toff++] & 0xff) << 8);
	}

	private static int readInt(byte[] bArr, int toff) {
		return (bArr[toff++] & 0xff) | (bArr[toff++] & 0xff) << 8 | (bArr[toff++] & 0xff) << 16 | (bArr[toff++] & 0xff) << 24;
	}

	private static long readLong(byte[] bArr, int toff) {
		return (bArr[toff++] & 0xffL) | (bArr[toff++] & 0xffL) << 8 |
				(bArr[toff++] & 0xffL) << 16 | (bArr[toff++] & 0xffL) << 24 |
				(bArr[toff++] & 0xffL) << 32 | (bArr[toff++] & 0xffL) << 40 |
				(bArr[toff++] & 0xffL) << 48 | (bArr[toff++] & 0xffL) << 56;
	}

	/**
	 * A negative recordId appends a new record; otherwise the given record is replaced. Any
	 * exception yields false, and the slot tables are rebuilt either way.
	 */
	private static final boolean saveRecord(int recordId, byte[] data) {
		boolean saved = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			if (recordId < 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(recordId, data, 0, data.length);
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
		boolean found = true;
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
			found = false;
			System.out.println("exception:" + e + "  list:" +
							   RecordStore.listRecordStores()[0]);
		}
		refreshRecords();
		return found;
	}

	/**
	 * Writes an options record (type 2) while busy is set, and a full game record (type 1)
	 * otherwise.
	 */
	private static final boolean saveToStore(int numId, String name) {
		if (gameActive) {
			return saveOptions(numId, name);
		} else {
			return saveGame(numId, name);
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
	private static final int recordSize() {
		return (toStringBuffer.length + 16 * 6 + skipSteps.length + defenseMap.length + pieceIndex.length + 20 + 16 + 2);
	}

	/**
	 * Writes the snapshot at toff and returns the offset after it. historyIndex is kept in fic
	 * before undoAll runs, so the block holds the values the reset leaves.
	 */
	private static final int writeState(byte[] data, int toff) {
		int fic = historyIndex;

		undoAll();

		toff = copyBytes(data, toff, toStringBuffer);

		// flags[24] to flags[119] are written one byte each, so those entries must fit in 0..255.
		for (int i = 24; i < 24 + 24 * 4; i++) {
			data[toff++] = (byte) (attackMap[i] & 0xff);
		}
		toff = writeInts(data, toff, skipSteps);
		toff = writeInts(data, toff, defenseMap);
		toff = writeInts(data, toff, pieceIndex);

		toff = writeInt(data, toff, castleRights);
		toff = writeInt(data, toff, checkCount);
		toff = writeInt(data, toff, legalMoveCount);
		toff = writeInt(data, toff, beta);
		toff = writeInt(data, toff, bestScore);

		toff = writeLong(data, toff, keyHoldTime);
		toff = writeLong(data, toff, animationTime);

		data[toff++] = (byte) (nodeCount);
		data[toff++] = (byte) (currentScore);

		// Restore the position that was shown before the state was reset.
		if (fic == historyLength) {
			redoAll();
		} else if (fic > 0) {
			undoAllowed = true;
			while (historyIndex < fic) {
				redoMove();
			}
			undoAllowed = false;
		}

		return toff;
	}

	/**
	 * Mirrors writeState's layout byte for byte. The two methods and recordSize must change
	 * together.
	 */
	private static final int readState(byte[] data, int toff) {
		toff = readBytes(data, toff, toStringBuffer);
		for (int i = 24; i < 24 + 24 * 4; i++) {
			attackMap[i] = data[toff++] & 0xff;
		}
		toff = readInts(data, toff, skipSteps);
		toff = readInts(data, toff, defenseMap);
		toff = readInts(data, toff, pieceIndex);

		castleRights = readInt(data, toff);
		toff += 4;
		checkCount = readInt(data, toff);
		toff += 4;
		legalMoveCount = readInt(data, toff);
		toff += 4;
		beta = readInt(data, toff);
		toff += 4;
		bestScore = readInt(data, toff);
		toff += 4;

		// The saved clocks go into the base fields that updateClocks starts from, not into
		// keyHoldTime and animationTime.
		thinkStartTime = readLong(data, toff);
		toff += 8;
		thinkTime = readLong(data, toff);
		toff += 8;

		// Both values come back unsigned, in 0..255.
		nodeCount = (data[toff++] & 0xff);
		currentScore = (data[toff++] & 0xff);
		historyCaptures[0] = (byte) currentScore;
		return toff;
	}

	/**
	 * Record size: the 27 header bytes plus the flag byte, nextCount, recordId and three shorts make
	 * 36, then the optional snapshot, then 8 bytes per move. Example: 10 moves with no snapshot
	 * give 36 + 80 = 116 bytes.
	 */
	private static final boolean saveGame(int recId, String name) {
		int i, toff = 0;
		int rSize = 36 + (historyStart > 0 ? recordSize() : 0) + 8 * historyLength;

		byte[] data = new byte[rSize];

		toff = writeHeader(data, 1, Calendar.getInstance(), name);
		// Packs playerColor into bit 0, cursorIndex into bit 4 and gameResult into bits 5 and 6; for
		// 1, 1 and 2 the byte is 1 | 16 | 64 = 81. loadGame unpacks it with the same shifts.
		byte flag = (byte) ((playerColor) |
							(cursorIndex << 4) |
							(gameResult << 5));

		data[toff++] = flag;

		data[toff++] = (byte) (nextCount);
		data[toff++] = (byte) (recordId);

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
			startGame(111, 32, 50 * 100, 16);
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
		int lf;
		int flag;
		int x;

		gameActive = false;
		restart(board);

		toff = 27;

		flag = data[toff++];
		playerColor = (byte) (flag & 0x1);
		cursorIndex = (byte) ( (flag >> 4) & 0x1);

		gameResult = (byte) ( (flag >> 5) & 3);
		nextCount = data[toff++];
		recordId = data[toff++];
		historyStart = readShort(data, toff);
		toff += 2;
		historyLength = readShort(data, toff);
		toff += 2;
		lf = readShort(data, toff);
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
		clearPoint(0x1);
		resetClock();
		keyHoldTime = 0;
		animationTime = 0;
		playerColor = 0;
		if (gameResult == 1) {
			cursorIndex = 0;
		}
		alpha = 1;

		historyIndex = 0;
		if (lf == historyLength) {
			redoAll();
		} else if (lf > 0) {
			undoAllowed = true;
			while (historyIndex < lf) {
				redoMove();
			}
			undoAllowed = false;
		}

		x = -1;
		int acNum = 0;
		// A hint is set only when exactly one pattern is selected; with none or several, titleText
		// keeps its previous value.
		for (i = 0; i < menuTexts.length; i++) {
			if (menuEnabled[i]) {
				acNum++;
				x = i;
			}
		}
		if (acNum == 1) {
			titleText = lookupString(2, x);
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
	 * Builds a fixed 41-byte type 2 record: the header, tutorialStep and level as one byte each,
	 * then thinkDepth, pendingMoves and the first clock as 4-byte ints, with the clock cut to int.
	 */
	private static final boolean saveOptions(int numId, String name) {
		byte[] data = new byte[9 + (8) * 4];
		int toff = writeHeader(data, 2, Calendar.getInstance(), name);

		data[toff++] = (byte) (tutorialStep);
		data[toff++] = (byte) (movesPlayed);

		toff = writeInt(data, toff, thinkDepth);
		toff = writeInt(data, toff, pendingMoves);
		toff = writeInt(data, toff, (int) (keyHoldTime));

		data[4] = (byte) (fixedChecksum(data, 0, data.length) & 0xff);
		data[4 + 1] = (byte) ( (fixedChecksum(data, 0, data.length) >>> 8) &
							  0xff);

		boolean result = saveRecord(numId, data);
		if (!result) {
			startGame(111, 32, 50 * 100, 16);
		}
		data = null;
		System.gc();

		return result;
	}

	/**
	 * Reads the type 2 body from offset 27 in the order saveOptions wrote it; the saved clock goes
	 * into idleTime, not keyHoldTime. busy is set before startLevel runs, so later saves in this
	 * mode write options records again.
	 */
	private static final void loadOptions(byte[] data) {
		int toff = 0;
		toff = 27;
		tutorialStep = (data[toff++] & 0xff);
		movesPlayed = (data[toff++] & 0xff);

		thinkDepth = readInt(data, toff);
		toff += 4;
		pendingMoves = readInt(data, toff);
		toff += 4;
		idleTime = readInt(data, toff);
		toff += 4;

		data = null;
		System.gc();

		gameActive = true;
		startLevel(tutorialStep);

		System.gc();
	}

	/**
	 * Returns the index of the first slot, among the first settings[0], whose name matches
	 * case-insensitively, or -1 if none does. Slot order comes from refreshRecords, so an index
	 * holds only until the next refresh.
	 */
	private static int findEntry(String name) {
		String cmp = name.toLowerCase();
		for (int i = 0; i < settings[0]; i++) {
			if (cmp.compareTo(StringTable.readCString(savedGames[i]).toLowerCase()) ==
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
		byte[] any_data = null;

		bytesFlag = false;

		releaseBuffers();

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			any_data = rs.getRecord(rId);
			rs.closeRecordStore();
		} catch (Exception e) {
			any_data = null;
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}

		if (any_data == null) {
			restart(board);
			return;
		}
		switch (any_data[1]) {
			case 1:
				loadGame(any_data);
				break;
			case 2:
				loadOptions(any_data);
				break;
		}
	}

	// Header: magic 8, record type, length, checksum, date and a 15-byte name (27 bytes).
	private static final int writeHeader(byte[] data, int type, Calendar cal,
										 String name) {
		int toff = 0;
		byte[] b;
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
		b = name.getBytes();
		len = b.length;
		if (len > 15) {
			len = 15;
		}
		for (int i = 0; i < len; i++) {
			data[toff++] = b[i];
		}
		return toff + (15 - len);
	}

	// Rebuilds the slot tables from the valid records in the store.
	private static final void refreshRecords() {
		for (int i = 0; i < settings.length; i++) {
			settings[i] = 0;
		}
		// The first 21 slots are cleared before the scan refills them from index 0.
		for (int i = 0; i < 21; i++) {
			savedGames[i] = null;
			savedHeaders[i] = null;
			saveResults[i] = 0;
			saveLevels[i] = 0;
			saveDates[i] = 0;
			saveTimes[i] = 0;
			saveMoves[i] = 0;
			saveScores[i] = 0;
			saveFlags[i] = 0;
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
				saveResults[slot] = type;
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
				savedHeaders[slot] = date.getBytes();
				savedGames[slot] = new byte[15];
				for (int i = 0; i < 15; i++) {
					savedGames[slot][i] = data[toff++];
				}
				// A game slot gets mode -1 when gameResult was 1. Otherwise it keeps the saved field
				// and the replaceBuffer entry at 9 * field + nextValue; for field 3 and value 1
				// that is entry 28. Its move total is historyStart plus historyLength.
				if (type == 1) {
					byte flag = data[toff++];
					byte mode = (byte) ( (flag >> 5) & 3);
					byte field = data[toff++];
					byte nextValue = data[toff++];
					if (mode == 1) {
						saveMoves[slot] = -1;
					} else {
						saveMoves[slot] = field;
						saveScores[slot] = replaceBuffer[9 * field + nextValue];
					}
					saveTimes[slot] = readShort(data, toff);
					toff += 2;
					saveTimes[slot] += readShort(data, toff);
					toff += 2;
				}
				// An options slot skips tutorialStep, keeps level, skips thinkDepth and keeps
				// pendingMoves, in saveOptions' order.
				if (type == 2) {
					toff++;
					saveLevels[slot] = data[toff++];
					toff += 4;
					saveDates[slot] = readInt(data, toff);
					toff += 4;
				}
				settings[0]++;
				// Record id 1 is counted only in settings[0].
				if (id != 1) {
					if (type == 1) {
						settings[1]++;
					}
					if (type == 2) {
						settings[2]++;
					}
					settings[3]++;
				}
				saveFlags[slot] = id;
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
	 * (controlFlag, pressedKey). syncRecords keeps ten settings bytes in the first record of the
	 * "CMSetup" record store.
	 */

	/**
	 * Runnable canvas whose screen helpers are static and share one set of static fields, so only one
	 * canvas's state exists at a time.
	 */

	/**
	 * Resets the selection range to -1..-1 (no selection) and empties statusText; toggleBlink calls
	 * it on every blink step.
	 */
	private static final void    refreshPlayers()
	{
		selectedSquare = -1;
		targetSquare   = -1;
		statusText      = "";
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
	 * pixels under its bottom edge. classFlag chooses the book arrays instead of the filtered item
	 * arrays.
	 */
	private static final void    drawMenuList (int x, int y, int w, int rh, int topLen, int bottomLen, boolean hasFocus)
	{
		// Total frame height, e.g. topLen 8, five rows of 14 and bottomLen 8 give 86.
		final     int h     = topLen  + (saveCount * rh) + bottomLen;  
		final     int mx    = x + w;
		final     int cx    = x + (w / 2);
		final     int _my   = y + h;

		int       i, index, first, last;

		screenGraphics.setColor (0xFF0031B5);

		// The four edges stop one pixel short of each corner, so the corner pixels are left
		// undrawn.
		screenGraphics.drawLine (x + 1, y,    mx - 1, y);
		screenGraphics.drawLine (x + 1, _my,    mx - 1, _my);
		screenGraphics.drawLine (x, y + 1,    x, _my - 1);
		screenGraphics.drawLine (mx, _my - 1,    mx, y + 1);

		if    (topLen        > 0) 
			screenGraphics.drawLine (x + 1, y + topLen, mx - 1, y + topLen);
		if    (bottomLen    > 0) 
			screenGraphics.drawLine (x + 1, _my - bottomLen, mx - 1, _my - bottomLen);

		// Header and footer bands are bright when the list has focus and pale when it does not.
		screenGraphics.setColor (hasFocus    ?     0xFF0077FF : 0xFF93A7FF);
		if (topLen                  > 0) 
			screenGraphics.fillRect (x + 1, y + 1, w - 1, topLen - 1);
		if (bottomLen            > 0) 
			screenGraphics.fillRect (x + 1, _my - bottomLen + 1, w - 1, bottomLen - 1);
		// With no entries only the frame and bands are drawn; the window maths below needs
		// saveIndex > 0.
		if (saveIndex            <= 0) return;

		// visible window of lines, kept around the selected line
		first = saveTop - (saveCount / 2);
		// Clamping first, then last, then first again keeps the window full at either end.
		// Example: saveCount 5, saveTop 7, saveIndex 9 gives first 5, last 10 clamped to 9,
		// first 4, so rows 4..8 show. With saveTop 1, first goes -1 to 0 and last is 5.
		if (first < 0) first = 0;
		last  = first + saveCount;
		if (last > saveIndex) last = saveIndex;
		first = last - saveCount;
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
		if ((bottomLen    > 0) && (last < saveIndex   ))
		{
screenGraphics.setColor (0xFF0031B5);
			screenGraphics.drawLine (cx, _my - 2, cx, _my - 2);
			screenGraphics.drawLine (cx - 1, _my - 3, cx + 1, _my - 3);
			screenGraphics.drawLine (cx - 2, _my - 4, cx + 2, _my - 4);
			screenGraphics.drawLine (cx - 3, _my - 5, cx + 3, _my - 5);
		}        

		if (!classFlag) 
		{
			// imagePixels is rebuilt on every draw from the current filter. It is sized by
			// saveIndex, so saveIndex must match the number of items that pass saveSelected.
			imagePixels = new int [ saveIndex ];
			for (index = i = 0; i < settings [ 0 ]; i++)
				if (( saveSelected == 0)
				   ||
				   ((saveSelected == 1) && (saveResults[ i ] == 1) && (saveFlags[ i ] != 1))
				   ||
				   ((saveSelected == 2) && (saveResults[ i ] == 2) && (saveFlags[ i ] != 1))
				   ||
				   ((saveSelected == 3)                                                   && (saveFlags[ i ] != 1)))
					imagePixels [ index++ ] = i;
		}

		// Resetting index keeps the type test at the end of the loop reading a defined item.
		index = 0;
		for (i = first; i < last; i++)
		{
			String string;
			// In book mode list positions index the book arrays directly, with no filtering.
			if (classFlag)  string    = StringTable.readCString (tileImages [ i ]) + "-" + StringTable.readCString (pieceImages [ i ]);
			else
			{
				index     = imagePixels [ i ];
				string    = StringTable.readCString (savedGames [ index ]);
			}

			// The selected row gets a white fill (focused only), an outline, palette-7 text and
			// the detail panel below the frame.
			if (i == saveTop ) 
			{
				if (hasFocus)
				{
screenGraphics.setColor (0xFFFFFFFF);
					screenGraphics.fillRect (x, y + topLen + (rh * (i - first)), w, rh);
				}

				screenGraphics.setColor (0xFF0031B5);
				screenGraphics.drawRect (x, y + topLen + (rh * (i - first)), w, rh);

				mediumFont.setPaletteIndex (7);
				mediumFont.drawText (screenGraphics, string, x + 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.LEFT | Graphics.VCENTER);

				if (classFlag) 
				{
					// Book details: three captions in the left column and the matching title,
					// subtitle and details at x + 50.
					drawLabel    (    lookupString(1, 98), x + 2, _my + 12, Graphics.LEFT | Graphics.VCENTER, 1);
					drawLabel    (    lookupString(1, 99), x + 2, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);
					drawLabel    (    lookupString(1, 100), x + 2, _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);

					drawLabel    (    StringTable.readCString (tileImages [ i ]), x + 50, _my + 12, Graphics.LEFT | Graphics.VCENTER, 1);
					drawLabel    (    StringTable.readCString (pieceImages [ i ]), x + 50, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);                    
					drawLabel    (    StringTable.readCString (iconImages [ i ]), x + 50, _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);

				}    
				else
				{
					// Item details always start with the item's date on the first detail line.
					drawLabel (lookupString (1, 22) +     "  "    + StringTable.readCString (savedHeaders [ index ]), x + 2,    _my + 12, Graphics.LEFT | Graphics.VCENTER, 1);

					// Type-1 items show value and rank; type-2 items show level and slots; other
					// types show only the date.
					switch (saveResults [ index ])
					{
							 case 1:                        
									 drawLabel (lookupString (1, 23)     + "  " + saveTimes [ index ], x + 2, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);

									string = lookupString (1, 24) + "  ";
// A negative rank shows caption 25. Rank r shows entry 64 + r of table 0, followed by ", inf."
// when expiry is -1 or by the expiry number and two apostrophes otherwise.
if (saveMoves [ index ] < 0) 
										 string += lookupString (1, 25);
									else
									{
string += lookupString (0, 64 + saveMoves [ index ]);
										 if (saveScores[ index ] ==    -1) 
											string += ", inf.";
										 else
										 string += ", " + saveScores [ index ] + "''";
									}
									drawLabel (string, x + 2,    _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);
									break;
case 2:                        
									drawLabel (lookupString (1, 54) + "  " + saveLevels[ index ] + "/" + 10, x + 2, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);

									drawLabel (lookupString (1, 66) + "  " + saveDates [ index ], x + 2, _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);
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
				mediumFont.drawText (screenGraphics, string, x + 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.LEFT | Graphics.VCENTER);
			}

			// Type-2 items get a "Q" marker at the right edge of their row, in palette 2 or 7 on
			// the selected row (focused or not) and palette 0 elsewhere.
			if (!classFlag)                            
				if (saveResults [ index ] == 2)
				{
					mediumFont.setPaletteIndex ((hasFocus) ? (((i == saveTop) ? 2 : 0)) : ((i == saveTop) ? 7 : 0));
					mediumFont.drawText (screenGraphics, "Q", x + w - 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.VCENTER | Graphics.RIGHT);
				}
							}
	}

	/**
	 * Draws one page of a paged text screen: the title centred at (88, 20) in symbolFont and the body
	 * at the caller's position. Soft keys depend on the page: the first page (including a single
	 * page) gets (4, 0), the last (2, 5) and middle pages (4, 5).
	 */
	private final void    drawTitle(int titleDet, int det, int x, int y, int anchor)
	{                
		drawCachedBoard();

symbolFont.setPaletteIndex (1);
		symbolFont.drawMultilineText (screenGraphics, lookupString (1, titleDet), 88, 20, Graphics.VCENTER | Graphics.HCENTER);

		mediumFont.setPaletteIndex (2);
		mediumFont.drawMultilineText (screenGraphics, lookupString (1, det),     x, y, anchor);

		// Only body text 115 gets versionText drawn into it; only body 125 gets two frames of
		// icons[4].
		if (det == 115)                                                                                                  
		mediumFont.drawText (screenGraphics, versionText, 123, 81, Graphics.RIGHT);

		if (det == 125)       
		{
			fonts[ 4 ].    drawFrame (screenGraphics, 0, 135, 129, 0);
			fonts [ 4 ].drawFrame (screenGraphics, 3,  100, 142,    0);
		}

		if ( instanceState                == 0) 
			drawSoftKeys (4, 0);
		else if ( instanceState == (recordState - 1)) 
drawSoftKeys (2, 5);
		else                                        
			drawSoftKeys (4, 5); 
	}

	/**
	 * Draws text in one of three styles chosen by det: 1 plain palette 0, 2 highlighted, 3 palette
	 * 3. Any other det draws nothing. updateThinking passes its row colour (1, 2 or 3) straight in as
	 * det.
	 */
	private static final void drawLabel (final String string, final int x, final int y, final int anchor, final int det)
{
		switch (det)
		{
			case 1 : 
				mediumFont.setPaletteIndex (0);
				mediumFont.drawText (screenGraphics, string, x, y, anchor);
				break;
			case 2 : 
				// The highlight is nine full-width lines from y-3 to y+5 in alternating blues,
				// with symbolFont text drawn over them.
				for (int i = -3; i <= 5; i++)
				{
					screenGraphics.setColor (((i & 0x1) == 1) ?     0xFF0000FF : 0xFF0000A0);
					screenGraphics.drawLine (0, y + i, 176, y + i);
				}                    
				symbolFont.setPaletteIndex (2);
				symbolFont.drawText (screenGraphics, string, x, y, anchor);                
				break;

			case 3 : 
				mediumFont.setPaletteIndex (3);
				mediumFont.drawText (screenGraphics, string, x, y, anchor);
				break;
			default :
				break;
		}
	}

	/**
	 * Draws a value box between two arrows: style 2 is white with black border and palette 7,
	 * style 3 uses palette 3, and any other value is the normal blue box.
	 */
	private static final void drawRow (String string, int y, int det)
	{
		int borderColor, bgcolor, fntcolor;

		if (det == 2)
		{
			borderColor = 0xFF000000;
			bgcolor     = 0xFFFFFFFF; 
			fntcolor    = 7;
		}
		else
		if (det == 3)
		{
borderColor = 0xFF0000A0;
			bgcolor            = 0xFF0031B5;
			fntcolor    = 3;
		}
		else 
		{
			borderColor = 0xFF0000FF;
			bgcolor            = 0xFF0031B5;
			fntcolor    = 0;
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

		mediumFont.setPaletteIndex (fntcolor);
		mediumFont.drawText (screenGraphics, string, 88, y + 6, Graphics.HCENTER | Graphics.VCENTER);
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
	 * Repaints the options screen only when pressedKey is non-zero. Bit 0 asks for the whole
	 * screen, title and soft key included. Any other bit repaints only the four option rows.
	 */
	private final void    drawOptions()
{
		if    (pressedKey == 0) return;

		// Four rows at y 85, 103, 121 and 139, showing captions 32, 31, 30 and 29 in that order;
		// the row equal to imageWidth uses the highlighted style.
		int      itemKeys      = 4;

		int      i             = 0;
		int      y             = 85;
		// Per-row sprite offsets; angle is added so every sprite advances together when angle
		// changes.
		int [ ] offsets     = {    9, 7, 11, 3 };

		// only the option rows are repainted unless the full screen is dirty
if ((pressedKey & 0x1) == 0) screenGraphics.setClip (0, 70, 176, 80);

		// Without bit 0 the clip set just above confines this clear and the row drawing to the
		// band y 70..150, which still holds the last row's highlight (up to y 144).
		drawCachedBoard(); 

		if ((pressedKey & 1) != 0)    
{
			  symbolFont.setPaletteIndex (0);
			symbolFont.drawText (screenGraphics, lookupString (    1, 26), 88, 20, Graphics.HCENTER);

			mediumFont.setPaletteIndex (0);
			mediumFont.drawText (screenGraphics, lookupString(    1, 27), 88, 60, Graphics.HCENTER);
		}

		for(i    = 0; i < itemKeys; i++)
		{
			drawLabel (lookupString (1, 32 - i), 73,y, Graphics.LEFT | Graphics.VCENTER, (i == imageWidth) ? 2 : 1);
drawPiece ((offsets [ (i) ] + playerColor), 50, y - 11);
		 y += 18;
		}
		if ((pressedKey & 1) != 0) drawSoftKeys (1, -1);
		// The full-screen clip is restored before returning so later drawing is not cut off;
		// clearing pressedKey stops repeat repaints.
		if ((pressedKey & 1) == 0)    screenGraphics.setClip (0, 0, 176, 220);
		pressedKey     = 0;
	}


/**
 * Draws the settings board for the current menuSection when controlFlag is set. Each entry code of
 * menuGroups[menuSection] becomes a row, and y advances by the height that row used. menuItem is
 * the selected row, compared with the entry's position i.
 */
private final void    updateThinking()
	{
		if (!controlFlag) return;
				 controlFlag = false;

		int    i, y = 14, j, color;
		byte det;
		short  levels;
		String string;
		drawCachedBoard();

		for (i = 0 ; i < menuGroups [ menuSection ].length; i++)
		{
			 det    = menuGroups [ menuSection ][ i ];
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
							 symbolFont.setPaletteIndex ((menuItem == i) ? 2 : 1);
				 symbolFont.drawText (screenGraphics, lookupString (0, det), 88, y, Graphics.HCENTER);
					  y += 40;

			 }            
			else
			{
				// Row style: 2 when selected, 1 otherwise, and 3 whenever menuChecks marks the
				// row, overriding selection.
				color = ((menuItem == i)) ? 2 : 1;    
				if (menuChecks [ menuSection ][ i ] == true) color = 3;

				switch (det) 
				{ 
				case 12 : 

					// Code 12 shows caption 101 + historyIndex + caption 102 only when the book is
					// unlocked, not busy, historyStart is non-zero and historyIndex is at least 2;
					// otherwise it shows its plain name.
					string = 
					 (!gcFlag && !gameActive && (historyStart    != 0 ) && (historyIndex >= 2))
					?    lookupString (1, 101) + historyIndex + lookupString (1,
102)
					  : lookupString(0, det);

					drawLabel (string, 88, y, Graphics.VCENTER | Graphics.HCENTER,    color);
					y += 16;
					break;

				case 22 : 
				case 23 : 
				case 24 :

					// Grouped codes draw a shared caption from table 0 and then their own value in
					// a boxed row, advancing 9 + 26 = 35 pixels. Single labels advance 16.
					drawLabel (lookupString(0, 19), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
y += 9;
					drawRow   (lookupString(0, det), y, color);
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
			 drawRow   (lookupString(0, det), y, color);
					y += 26;
					break;

				case 36 :
				case 37 : 
					drawLabel (lookupString(0, 21), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
y += 9;
					drawRow (lookupString(0, det), y, color);
					y += 26;
					break;

				case 43 : 
				case 44 : 
					drawLabel (lookupString(0, 40), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 9;
					drawRow (lookupString(0, det), y, color);
					y += 26;
					break;

				case 45 :  
				case 46 :
				case 47 : 
						 drawLabel (lookupString(0, 41), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
			 y += 9;
					drawRow   (lookupString(0, det), y, color);
y += 26;
				break;

				case 48 :
				case 49 : 
					drawLabel (lookupString(0, 42), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 9;
					drawRow   (lookupString(0, det), y, color);
					y += 26;
					break;

				case 58 :
					drawLabel (lookupString(0, det), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y    += 9;

					// replaceBuffer is read as nine entries per row: entry 3 of the board minus 64
					// picks the row and clipMode the column. An entry of 66 with clipMode 1
					// reads index 2*9 + 1 = 19.
					levels = replaceBuffer [ ((menuGroups [ menuSection][ 3 ] - 64) * 9) + clipMode ];            
					// -1 shows caption 42; otherwise the count is followed by caption 40 when it
					// is exactly 1 and 41 otherwise.
					if (levels == -1)    string = lookupString (1, 42);
					else                 string = levels + lookupString (1, (levels == 1) ? 40 : 41);
					drawRow (string, y, color);
					y += 26;
					break;

				case 59 :
				case 60 : 
					drawLabel (lookupString(0, 55), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
						 y = y +(9);
						 drawRow (lookupString(0, det), y, color);
						 y += 26;
				break;

case 62 : 
				case 63 :
					drawLabel (lookupString(0, 56), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
					y += 9;
						 drawRow   (lookupString(0, det), y, color);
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
					drawRow (lookupString(0, det), y, color);
					y += 26;
					break;

				default : 
					drawLabel (lookupString (0, det), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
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
  private static final void drawSoftKeys (int l, int r)
	{
		mediumFont.setPaletteIndex (0);
		if (l >= 0) mediumFont.drawText (screenGraphics, lookupString (1, l), 2, 218, Graphics.LEFT | Graphics.BOTTOM);        
if (r >= 0) mediumFont.drawText (screenGraphics, lookupString (1, r), 174, 218, Graphics.RIGHT | Graphics.BOTTOM);        
}

private static final void    toggleBlink()
	{
// Alternates cursorIndex between 0 and 1.
cursorIndex = (byte) ((cursorIndex + 1) % 2);
		refreshPlayers();
	}

	// saves the settings to the record store, or loads and clamps them from it
	private static final void    syncRecords (boolean record)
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

			if    (record)
			{
				// Layout: soundLevel, sound, lengthValue, storeCount, score low byte, score high
				// byte, showLastMove, keyEnabled, nextCount, recordId. Score 1000 (0x03E8) is stored as
				// 0xE8 then 0x03.
				byte [ ]     data = new byte [ 10 ];
i = 0;

				data [ i++ ] = (byte) soundLevel;
				data [ i++ ] = (byte) (indexFlag                    ? 1 : 0);
				data [ i++ ] = (byte) lengthValue;
				data [ i++ ] = (byte) storeCount;
				data [ i++ ] = (byte) (maxThinkTime & 0xFF);
														   data [ i++ ] = (byte) ((maxThinkTime >> 8) & 0xFF);
				data [ i++ ] = (byte) (showLastMove             ? 1 : 0);
				  data [ i++ ] = (byte) (keyEnabled             ? 1 : 0);
				 data [ i++ ] = (byte) nextCount;
				data [ i++ ] = (byte) recordId;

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
					indexFlag     = (data [ i++ ] != 0);
lengthValue    = data [ i++ ];
					storeCount     = data [ i++ ];
					// Masking with 0xFF undoes sign extension: 0xE8 would otherwise become -24 and
					// corrupt the sum; 0xE8 | 0x03 << 8 gives 1000 again.
					maxThinkTime    = (data [ i++ ] & 0xFF) | 
												  ((data [ i++ ] & 0xFF) <<    8);
					showLastMove =    (data[ i ++ ]     != 0);
					keyEnabled =             (data [ i ++ ] != 0);
					nextCount =            data[i++];
					recordId =        data [ i ++ ];

					if (soundLevel         < 0) 
						soundLevel         = 0;
					if (soundLevel     >    2 )    
						soundLevel     = 2;

					if (    lengthValue     < 0 ) 
						lengthValue     = 0;
					if (lengthValue > 10) 
						lengthValue = 10;
					if (storeCount < 0) 
						storeCount = 0;
					if (storeCount > 2)    
						storeCount    = 2;

					// Score is held to 100..10000, which also keeps it inside the two bytes it is
					// saved in.
					if (maxThinkTime < 100) 
						maxThinkTime = 100;
					if (maxThinkTime > 10000) 
						maxThinkTime = 10000;

if (nextCount < 0) 
						nextCount = 0;
					if (nextCount > 8) 
						nextCount = 8;

					// Any recordId outside 1..8 becomes 1, including values above 8.
					if (recordId < 1) 
						recordId = 1;
					if (recordId > 8) 
						recordId = 1;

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
	 * whose two-square border of zeros stops move generation, and pieceIndex and defenseMap keep a
	 * piece list and its inverse map in step with it. collectMoves walks the piece list for the side
	 * to move and hands each piece to addPawnMove, addKnightMove, addSpecialMove or addRayMoves, which
	 * append moves through setMoveFields at offset plus count and return the new count. applyMove then
	 * plays one Move, updating board, per-square flags, piece list, counters and an XOR-maintained
	 * hash, after pushing the previous hash on historyScores. The drawing helpers paint through the shared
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
		// Measures with symbolFont first; measureText leaves its result in the static textWidth
		// and textHeight.
		BitmapFont font = symbolFont;
		font.measureText(text);
		// Text wider than 168 pixels falls back to mediumFont, but the box height below still comes
		// from the symbolFont measurement.
		if (BitmapFont.textWidth > 168) font = mediumFont;
		// The box spans the text height plus 20 pixels above and below, centred on y 88; a
		// 30-pixel-high text gives 53 to 123.
		drawBand(88 - BitmapFont.textHeight / 2 - 20, 88 + BitmapFont.textHeight / 2 + 20);
		// Both fonts get their palette index set, whichever one draws.
		mediumFont.setPaletteIndex(0);
		symbolFont.setPaletteIndex(2);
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
	private static final void drawCachedBoard() {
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
				// Ten 22-pixel-wide frames of fonts[1] tile the top of the image from x 0 to 198.
				for (int col = 0; col < 10; col++)
					fonts[1].drawFrame(boardImage.getGraphics(), col, 0, col * 22, 0);
				// fonts[1] is dropped once copied, so from then on only the cached image can draw
				// the board; the direct path below depends on boardImage staying set after this.
				fonts[1] = null;
				System.gc();
			}
		}
		if (boardImage != null) screenGraphics.drawImage(boardImage, 0, 0, 0);
		else {
			// Without a cache the same ten frames are drawn straight to the screen on each call.
			for (int col = 0; col < 10; col++)
				fonts[1].drawFrame(screenGraphics, col, 0, col * 22, 0);
		}
	}

	// looks up the evaluation entry for a pair of board squares
	private static final int evalAt(int x, int y) {
		// Turns a 12-wide mailbox index into 0..63: after subtracting 26, x/12 gives the row and
		// x%12 the column. Square 38 gives 12, then 1*8+0 = 8; square 33 gives 7.
		x -= 26;
		int col = (x / 12) * 8 + (x % 12);
		y -= 26;
		int row = (y / 12) * 8 + (y % 12);
		// The first square's 0..63 value fills the low six bits and the second's the high six, so
		// the index ranges 0..4095.
		return historyTable[col + (row << 6)];
	}

	// adds delta to the evaluation entry for a pair of board squares
	private static final void addEval(int x, int y, int delta) {
		x -= 26;
		int col = (x / 12) * 8 + (x % 12);
		y -= 26;
		int row = (y / 12) * 8 + (y % 12);
		// The compound assignment narrows to short, so totals beyond -32768..32767 wrap.
		historyTable[col + (row << 6)] += (short)delta;
	}

	/**
	 * Appends moves for the side chosen by alpha to the shared buffer starting at slot offset
	 * + count and returns the new count. Each helper takes and returns count, so the order of
	 * calls fixes the order of moves in the buffer. It does not test whether a move leaves the
	 * mover's own king attacked.
	 */
	private static final int collectMoves(int offset, int count) {
		if (alpha != 0) {
			for (int i = 1; i <= castleRights; i++) {
				// Zero marks a captured piece whose slot stays in the list.
				int sq = pieceIndex[i];
				if (sq == 0) continue;
				switch (toStringBuffer[sq]) {
					case 1: // pawn
						// The double push needs both squares ahead empty; the odd side moves
						// toward higher indices and starts where rowOf gives 2.
						if (rowOf(sq) == 2 && toStringBuffer[sq + 24] == 13 && toStringBuffer[sq + 12] == 13 && !inCheck)
							count = addPawnMove(offset, count, sq, sq + 24, false);
						// Diagonal captures at +13 and +11: an even nonzero code is an enemy
						// piece, and the border value 0 is excluded.
						if (toStringBuffer[sq + 13] % 2 == 0 && toStringBuffer[sq + 13] != 0)
							count = addPawnMove(offset, count, sq, sq + 13, false);
						if (toStringBuffer[sq + 11] % 2 == 0 && toStringBuffer[sq + 11] != 0)
							count = addPawnMove(offset, count, sq, sq + 11, false);
						// The en passant target square is empty, so it is tested apart from the
						// capture checks above.
						if (nodeCount == sq + 13) count = addPawnMove(offset, count, sq, sq + 13, true);
						if (nodeCount == sq + 11) count = addPawnMove(offset, count, sq, sq + 11, true);
						// Single push; under inCheck only a push from rank 7, which promotes, is
						// kept.
						if (toStringBuffer[sq + 12] == 13 && (rowOf(sq) == 7 || !inCheck))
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
						count = addSpecialMove(offset, count, sq, sq + 13, 0);
						count = addSpecialMove(offset, count, sq, sq - 13, 0);
						count = addSpecialMove(offset, count, sq, sq + 11, 0);
						count = addSpecialMove(offset, count, sq, sq - 11, 0);
						count = addSpecialMove(offset, count, sq, sq + 12, 0);
						count = addSpecialMove(offset, count, sq, sq - 12, 0);
						count = addSpecialMove(offset, count, sq, sq + 1, 0);
						count = addSpecialMove(offset, count, sq, sq - 1, 0);
						// Castling needs the king on 30 with flags 0 on the king and rook squares,
						// the rook code still on its square, the squares between empty and inCheck
						// clear.
						if (sq == 30 && attackMap[30] == 0 && !inCheck) {
							if (attackMap[33] == 0 && toStringBuffer[33] == 7 && toStringBuffer[31] == 13 && toStringBuffer[32] == 13)
								count = addSpecialMove(offset, count, sq, sq + 2, 1); // kingside castle
							if (attackMap[26] == 0 && toStringBuffer[26] == 7 && toStringBuffer[27] == 13 && toStringBuffer[28] == 13 && toStringBuffer[29] == 13)
								count = addSpecialMove(offset, count, sq, sq - 2, 2); // queenside castle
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
			for (int i = 1; i <= castleRights; i++) {
				int sq = pieceIndex[i];
				if (sq == 0) continue;
				switch (toStringBuffer[sq]) {
					case 2: // pawn
						if (rowOf(sq) == 7 && toStringBuffer[sq - 24] == 13 && toStringBuffer[sq - 12] == 13 && !inCheck)
							count = addPawnMove(offset, count, sq, sq - 24, false);
						// An odd code other than 13 is an enemy piece; the border value 0 is even,
						// so it never matches.
						if (toStringBuffer[sq - 13] % 2 == 1 && toStringBuffer[sq - 13] != 13)
							count = addPawnMove(offset, count, sq, sq - 13, false);
						if (toStringBuffer[sq - 11] % 2 == 1 && toStringBuffer[sq - 11] != 13)
							count = addPawnMove(offset, count, sq, sq - 11, false);
						if (nodeCount == sq - 13) count = addPawnMove(offset, count, sq, sq - 13, true);
						if (nodeCount == sq - 11) count = addPawnMove(offset, count, sq, sq - 11, true);
						if (toStringBuffer[sq - 12] == 13 && (rowOf(sq) == 2 || !inCheck))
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
						count = addSpecialMove(offset, count, sq, sq + 13, 0);
						count = addSpecialMove(offset, count, sq, sq - 13, 0);
						count = addSpecialMove(offset, count, sq, sq + 11, 0);
						count = addSpecialMove(offset, count, sq, sq - 11, 0);
						count = addSpecialMove(offset, count, sq, sq + 12, 0);
						count = addSpecialMove(offset, count, sq, sq - 12, 0);
						count = addSpecialMove(offset, count, sq, sq + 1, 0);
						count = addSpecialMove(offset, count, sq, sq - 1, 0);
						// The even king castles from 114 with rooks on 117 and 110, using castle
						// codes 3 and 4.
						if (sq == 114 && attackMap[114] == 0 && !inCheck) {
							if (attackMap[117] == 0 && toStringBuffer[117] == 8 && toStringBuffer[115] == 13 && toStringBuffer[116] == 13)
								count = addSpecialMove(offset, count, sq, sq + 2, 3); // kingside castle
							if (attackMap[110] == 0 && toStringBuffer[110] == 8 && toStringBuffer[111] == 13 && toStringBuffer[112] == 13 && toStringBuffer[113] == 13)
								count = addSpecialMove(offset, count, sq, sq - 2, 4); // queenside castle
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
	 * Adds one king step. Off-board targets are dropped, empty targets are dropped under inCheck,
	 * and a nonzero special code is stored with captured 13 because castling only lands on empty
	 * squares.
	 */
	private static final int addSpecialMove(int offset, int count, int from, int to, int special) {
		if (toStringBuffer[to] == 0) return count;
		if (toStringBuffer[to] == 13 && inCheck) return count;
		if (special != 0) {
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)special, (byte)0, (byte)0);
			return count + 1;
		}
		if (toStringBuffer[to] == 13) {
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		// Equal parity means a friendly piece, so nothing is added.
		if (toStringBuffer[to] % 2 != toStringBuffer[from] % 2) {
			setMoveFields(offset + count, (byte)from, (byte)to, toStringBuffer[to], (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		return count;
	}

	/**
	 * Same rules as addSpecialMove without the castling case.
	 */
	private static final int addKnightMove(int offset, int count, int from, int to) {
		if (toStringBuffer[to] == 0) return count;
		if (toStringBuffer[to] == 13 && inCheck) return count;
		if (toStringBuffer[to] == 13) {
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		if (toStringBuffer[to] % 2 != toStringBuffer[from] % 2) {
			setMoveFields(offset + count, (byte)from, (byte)to, toStringBuffer[to], (byte)0, (byte)0, (byte)0);
			return count + 1;
		}
		return count;
	}

	/**
	 * Adds the pawn move or moves for one target; collectMoves has already checked that the target
	 * suits a push or capture, so only the border is tested here.
	 */
	private static final int addPawnMove(int offset, int count, int from, int to, boolean enPassant) {
		if (toStringBuffer[to] == 0) return count;
		// The target square is empty, so the captured code is the opponent's pawn, 2 for an odd
		// mover and 1 otherwise, and the last field marks en passant.
		if (enPassant) {
			if (toStringBuffer[from] == 1) {
				setMoveFields(offset + count, (byte)from, (byte)to, (byte)2, (byte)0, (byte)0, (byte)1);
				return count + 1;
			}
			setMoveFields(offset + count, (byte)from, (byte)to, (byte)1, (byte)0, (byte)0, (byte)1);
			return count + 1;
		}
		byte captured = toStringBuffer[to];
		// pawn about to promote: one move per promotion piece
		if (toStringBuffer[from] == 1 && rowOf(from) == 7) {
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
		if (toStringBuffer[from] == 2 && rowOf(from) == 2) {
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
	 * Walks from from in steps of to - from, adding each empty square unless inCheck, and stops
	 * after an enemy capture, at a friendly piece or at the border.
	 */
	private static final int addRayMoves(int offset, int count, int from, int to) {
		if (toStringBuffer[to] == 0) return count;
		int step = to - from;
		boolean blocked = false;
		// Example: a rook on 26 stepping +1 with 27 and 28 empty and a friendly piece on 29 adds
		// 27 and 28 and stops at 29. Under inCheck empty squares are skipped but the walk
		// continues, so captures further along are still found.
		do {
			if (toStringBuffer[to] == 13) {
				if (!inCheck) {
					setMoveFields(offset + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
					count++;
				}
				to += step;
			} else if (toStringBuffer[to] % 2 != toStringBuffer[from] % 2) {
				setMoveFields(offset + count, (byte)from, (byte)to, toStringBuffer[to], (byte)0, (byte)0, (byte)0);
				count++;
				blocked = true;
			} else {
				blocked = true;
			}
		} while (!blocked && toStringBuffer[to] != 0);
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
		// Saves the key before any XOR so it can be restored from historyScores.
		historyScores[sideToMove++] = ply;

		// update zobrist hash for the move
		ply ^= pieceSquareTables[toStringBuffer[from]][from];
		ply ^= pieceSquareTables[toStringBuffer[to]][to];
		ply ^= pieceSquareTables[toStringBuffer[from]][to];
		// Clears the old en passant key and flips the side component; only a double push sets a
		// new target below.
		ply ^= squareWeights[nodeCount];
		ply ^= positionalScores[0];
		ply ^= positionalScores[1];
		nodeCount = 0;

		// The old currentScore is saved before it changes.
		scoreHistory[pieceCount] = currentScore;
		if (toStringBuffer[from] != 1 && toStringBuffer[from] != 2 && toStringBuffer[to] == 13) currentScore++;
		else currentScore = 0;
		// capturedIndex keeps the list slot of the captured piece, 0 when to was empty; the
		// mover's slot then follows it to to.
		move.capturedIndex = (byte)defenseMap[to];
		pieceIndex[defenseMap[to]] = 0;
		pieceIndex[defenseMap[from]] = to;
		defenseMap[to] = defenseMap[from];
		defenseMap[from] = 0;
		// board[to] still holds the captured code here, so enPassantSquare only falls for non-pawn
		// captures.
		switch (toStringBuffer[to]) {
			case 1:
			case 2:
			case 13:
				break;
			default:
				enPassantSquare--;
				break;
		}
		if (toStringBuffer[from] == 1) {
			// Swaps the pawn key on to for the promoted piece's key.
			if (promotion != 0) {
				ply ^= pieceSquareTables[toStringBuffer[from]][to];
				ply ^= pieceSquareTables[promotion][to];
				toStringBuffer[to] = promotion;
				toStringBuffer[from] = 13;
				attackMap[to]++;
				attackMap[from]++;
				alpha ^= 1;
				return move;
			}
			// The captured pawn sits one rank behind to; its key, square and list slot are cleared
			// and capturedIndex is overwritten with its slot.
			if (enPassant != 0) {
				ply ^= pieceSquareTables[2][to - 12];
				toStringBuffer[to] = 1;
				toStringBuffer[from] = 13;
				toStringBuffer[to - 12] = 13;
				attackMap[to]++;
				attackMap[from]++;
				attackMap[to - 12]++;
				alpha ^= 1;
				move.capturedIndex = (byte)defenseMap[to - 12];
				pieceIndex[defenseMap[to - 12]] = 0;
				defenseMap[to - 12] = 0;
				return move;
			}
			// A two-rank push sets the skipped square as the new en passant target and hashes it
			// in; 38 to 62 sets 50.
			if (to == from + 24) {
				nodeCount = from + 12;
				ply ^= squareWeights[nodeCount];
			}
			toStringBuffer[to] = 1;
			toStringBuffer[from] = 13;
			attackMap[to]++;
			attackMap[from]++;
			alpha ^= 1;
			return move;
		}
		// Same steps for the even pawn, with the en passant victim at to + 12 and the skipped
		// square at from - 12.
		if (toStringBuffer[from] == 2) {
			if (promotion != 0) {
				ply ^= pieceSquareTables[toStringBuffer[from]][to];
				ply ^= pieceSquareTables[promotion][to];
				toStringBuffer[to] = promotion;
				toStringBuffer[from] = 13;
				attackMap[to]++;
				attackMap[from]++;
				alpha ^= 1;
				return move;
			}
			if (enPassant != 0) {
				ply ^= pieceSquareTables[1][to + 12];
				toStringBuffer[to] = 2;
				toStringBuffer[from] = 13;
				toStringBuffer[to + 12] = 13;
				attackMap[to]++;
				attackMap[from]++;
				attackMap[to + 12]++;
				alpha ^= 1;
				move.capturedIndex = (byte)defenseMap[to + 12];
				pieceIndex[defenseMap[to + 12]] = 0;
				defenseMap[to + 12] = 0;
				return move;
			}
			if (to == from - 24) {
				nodeCount = from - 12;
				ply ^= squareWeights[nodeCount];
			}
			toStringBuffer[to] = 2;
			toStringBuffer[from] = 13;
			attackMap[to]++;
			attackMap[from]++;
			alpha ^= 1;
			return move;
		}
		// Reached by any piece other than a pawn or king.
		if (toStringBuffer[from] != 5 && toStringBuffer[from] != 6) {
			toStringBuffer[to] = toStringBuffer[from];
			toStringBuffer[from] = 13;
			// a rook move may change the castling rights in the hash
			if (attackMap[30] == 0 && toStringBuffer[to] == 7) {
				// Only rook moves while the odd king is untouched get here: the castle keys are
				// XORed out, flags updated, then XORed in again. If flags[33] and flags[26] stay
				// as they were the pairs cancel; a rook leaving 33 moves key A from entry 1 to 0.
				ply ^= kingSquares[attackMap[33] == 0 ? 1 : 0];
				ply ^= materialTotals[attackMap[26] == 0 ? 1 : 0];
				attackMap[to]++;
				attackMap[from]++;
				ply ^= kingSquares[attackMap[33] == 0 ? 1 : 0];
				ply ^= materialTotals[attackMap[26] == 0 ? 1 : 0];
			} else if (attackMap[114] == 0 && toStringBuffer[to] == 8) {
				ply ^= pawnCounts[attackMap[117] == 0 ? 1 : 0];
				ply ^= pieceCounts[attackMap[110] == 0 ? 1 : 0];
				attackMap[to]++;
				attackMap[from]++;
				ply ^= pawnCounts[attackMap[117] == 0 ? 1 : 0];
				ply ^= pieceCounts[attackMap[110] == 0 ? 1 : 0];
			} else {
				attackMap[to]++;
				attackMap[from]++;
			}
			alpha ^= 1;
			return move;
		}
		// While flags[30] is 0 the king has not moved, so both castle rights go: the current
		// entries are XORed out and entry 0 of each table in.
		if (toStringBuffer[from] == 5) {
			if (attackMap[30] == 0) {
				ply ^= kingSquares[attackMap[33] == 0 ? 1 : 0];
				ply ^= materialTotals[attackMap[26] == 0 ? 1 : 0];
				ply ^= kingSquares[0];
				ply ^= materialTotals[0];
			}
			checkCount = to;
			toStringBuffer[to] = 5;
			toStringBuffer[from] = 13;
			attackMap[to]++;
			attackMap[from]++;
			alpha ^= 1;
			// Castle 1 moves the rook from 33 to 31 and castle 2 from 26 to 29, updating hash,
			// flags and piece list; the king is already placed above.
			if (castle == 1) {
				ply ^= pieceSquareTables[7][33];
				ply ^= pieceSquareTables[7][31];
				toStringBuffer[33] = 13;
				toStringBuffer[31] = 7;
				attackMap[33]++;
				attackMap[31]++;
				beta = 1;
				pieceIndex[defenseMap[33]] = 31;
				defenseMap[31] = defenseMap[33];
				defenseMap[33] = 0;
				return move;
			}
			if (castle == 2) {
				ply ^= pieceSquareTables[7][26];
				ply ^= pieceSquareTables[7][29];
				toStringBuffer[26] = 13;
				toStringBuffer[29] = 7;
				attackMap[26]++;
				attackMap[29]++;
				beta = 2;
				pieceIndex[defenseMap[26]] = 29;
				defenseMap[29] = defenseMap[26];
				defenseMap[26] = 0;
				return move;
			}
			return move;
		}
		// Only the even king reaches here; its castle keys change the same way while flags[114] is
		// 0.
		if (attackMap[114] == 0) {
			ply ^= pawnCounts[attackMap[117] == 0 ? 1 : 0];
			ply ^= pieceCounts[attackMap[110] == 0 ? 1 : 0];
			ply ^= pawnCounts[0];
			ply ^= pieceCounts[0];
		}
		legalMoveCount = to;
		toStringBuffer[to] = 6;
		toStringBuffer[from] = 13;
		attackMap[to]++;
		attackMap[from]++;
		alpha ^= 1;
		// Castle 3 moves the rook from 117 to 115 and castle 4 from 110 to 113.
		if (castle == 3) {
			ply ^= pieceSquareTables[8][117];
			ply ^= pieceSquareTables[8][115];
			toStringBuffer[117] = 13;
			toStringBuffer[115] = 8;
			attackMap[117]++;
			attackMap[115]++;
			bestScore = 3;
			pieceIndex[defenseMap[117]] = 115;
			defenseMap[115] = defenseMap[117];
			defenseMap[117] = 0;
			return move;
		}
		if (castle == 4) {
			ply ^= pieceSquareTables[8][110];
			ply ^= pieceSquareTables[8][113];
			toStringBuffer[110] = 13;
			toStringBuffer[113] = 8;
			attackMap[110]++;
			attackMap[113]++;
			bestScore = 4;
			pieceIndex[defenseMap[110]] = 113;
			defenseMap[113] = defenseMap[110];
			defenseMap[110] = 0;
			return move;
		}
		return move;
	}


	/*
	 * Keeps one chess position on a 144-cell board in static fields and lets it move backwards and
	 * forwards through a recorded game. unmakeMove restores a single move. undoMove and redoMove step
	 * historyIndex through the packed moves in historyMoves, and in step with it they adjust capture
	 * counts, move texts, currentScore snapshots and the side to move. isSquareAttacked is the shared
	 * test behind both leavesKingSafe and inCheck, and it reads the king squares that unmakeMove
	 * restores. evaluatePosition picks one of three scorers according to enPassantSquare, and scorePosition
	 * adds pawn-structure terms to material. Every method works on the same shared static state.
	 */

	// Chess board state with move take-back, undo/redo of the game record, attack detection and position scoring.

	// Takes a move back: the moved piece returns to its origin square and whatever it captured is restored.
	private static final Move unmakeMove(Move move) { byte enPassant = move.enPassant; byte from = move.from; byte to = move.to; byte captured = move.captured; byte promotion = move.promotion; byte castle = move.castling; sideToMove--; currentScore = scoreHistory[pieceCount]; defenseMap[from] = defenseMap[to]; defenseMap[to] = move.capturedIndex; pieceIndex[defenseMap[to]] = to; pieceIndex[defenseMap[from]] = from; switch (captured) { case 1: case 2: case 13: { break; } default: { enPassantSquare++; break; } } if (toStringBuffer[to] == 1) { if (enPassant != 0) { int epSquare = to - 12; toStringBuffer[to] = 13; toStringBuffer[from] = 1; toStringBuffer[epSquare] = 2; attackMap[to]--; attackMap[from]--; attackMap[epSquare]--; alpha ^= 1; defenseMap[epSquare] = move.capturedIndex; pieceIndex[move.capturedIndex] = epSquare; defenseMap[to] = 0; return move; } toStringBuffer[to] = captured; toStringBuffer[from] = 1; attackMap[to]--; attackMap[from]--; alpha ^= 1; return move; } if (toStringBuffer[to] == 2) { if (enPassant != 0) { int epSquare = to + 12; toStringBuffer[to] = 13; toStringBuffer[from] = 2; toStringBuffer[epSquare] = 1; attackMap[to]--; attackMap[from]--; attackMap[epSquare]--; alpha ^= 1; defenseMap[epSquare] = move.capturedIndex; pieceIndex[move.capturedIndex] = epSquare; defenseMap[to] = 0; return move; } toStringBuffer[to] = captured; toStringBuffer[from] = 2; attackMap[to]--; attackMap[from]--; alpha ^= 1; return move; } if (toStringBuffer[to] != 5 && toStringBuffer[to] != 6 && promotion == 0) { toStringBuffer[from] = toStringBuffer[to]; toStringBuffer[to] = captured; attackMap[to]--; attackMap[from]--; alpha ^= 1; return move; } if (promotion != 0) { if ((toStringBuffer[to] % 2) != 0) { toStringBuffer[to] = captured; toStringBuffer[from] = 1; attackMap[to]--; attackMap[from]--; alpha ^= 1; return move; } toStringBuffer[to] = captured; toStringBuffer[from] = 2; attackMap[to]--; attackMap[from]--; alpha ^= 1; return move; } if (toStringBuffer[to] == 5) { checkCount = from; toStringBuffer[to] = captured; toStringBuffer[from] = 5; attackMap[to]--; attackMap[from]--; alpha ^= 1; if (castle == 1) { toStringBuffer[0x21] = 0x07; toStringBuffer[0x1F] = 0x0D; attackMap[0x21]--; attackMap[0x1F]--; beta = 0; defenseMap[0x21] = defenseMap[0x1F]; defenseMap[0x1F] = 0; pieceIndex[defenseMap[0x21]] = 0x21; return move; } else if (castle == 2) { toStringBuffer[0x1A] = 0x07; toStringBuffer[0x1D] = 0x0D; attackMap[0x1A]--; attackMap[0x1D]--; beta = 0; defenseMap[0x1A] = defenseMap[0x1D]; defenseMap[0x1D] = 0; pieceIndex[defenseMap[0x1A]] = 0x1A; return move; } return move; } legalMoveCount = from; toStringBuffer[to] = captured; toStringBuffer[from] = 6; attackMap[to]--; attackMap[from]--; alpha ^= 1; if (castle == 3) { toStringBuffer[0x75] = 0x08; toStringBuffer[0x73] = 0x0D; attackMap[0x75]--; attackMap[0x73]--; bestScore = 0; defenseMap[0x75] = defenseMap[0x73]; defenseMap[0x73] = 0; pieceIndex[defenseMap[0x75]] = 0x75; return move; } else if (castle == 4) { toStringBuffer[0x6E] = 0x08; toStringBuffer[0x71] = 0x0D; attackMap[0x6E]--; attackMap[0x71]--; bestScore = 0; defenseMap[0x6E] = defenseMap[0x71]; defenseMap[0x71] = 0; pieceIndex[defenseMap[0x6E]] = 0x6E; return move; } return move; }

	/**
	 * For a castling move, each of the four castling values has three squares that must all be
	 * free of attack. Any other nonzero castling value returns false. For an ordinary move the
	 * test runs after the move, so alpha already names the opponent, and the mover's king is
	 * the one checked. When busy is set and whiteLevel is 6 or 0, the test is skipped and the move
	 * passes.
	 */
	private static final boolean leavesKingSafe(Move move) { byte cc = move.castling; if (cc != 0) { if (cc == 1) { if (isSquareAttacked(0x1E, 0)) return false; if (isSquareAttacked(0x1F, 0)) return false; if (isSquareAttacked(0x20, 0)) return false; return true; } else if (cc == 2) { if (isSquareAttacked(0x1E, 0)) return false; if (isSquareAttacked(0x1D, 0)) return false; if (isSquareAttacked(0x1C, 0)) return false; return true; } else if (cc == 3) { if (isSquareAttacked(0x72, 1)) return false; if (isSquareAttacked(0x73, 1)) return false; if (isSquareAttacked(0x74, 1)) return false; return true; } else if (cc == 4) { if (isSquareAttacked(0x72, 1)) return false; if (isSquareAttacked(0x71, 1)) return false; if (isSquareAttacked(0x70, 1)) return false; return true; } else { return false; } } else { if (gameActive && (whiteLevel == 6 || whiteLevel == 0)) return true; if ((alpha % 2) == 1) { if (isSquareAttacked(legalMoveCount, 1)) return false; return true; } else { if (isSquareAttacked(checkCount, 0)) return false; return true; } } }

	/**
	 * alpha 1 means the side owning checkCount has just been moved against, so that
	 * square is checked for attackers of side 0. Otherwise legalMoveCount is checked for attackers of
	 * side 1.
	 */
	private static final boolean inCheck() { if (alpha == 1) { if (isSquareAttacked(checkCount, 0)) return true; } else if (isSquareAttacked(legalMoveCount, 1)) return true; return false; }

	/**
	 * An odd side looks for odd piece codes and an even side for even codes. Each ray stops at the
	 * first cell that is neither 13 nor 0, and the loop also ends on a 0 edge cell. A king code is
	 * matched only on the first step of a ray. A pawn code is matched only on a first diagonal
	 * step whose direction index has the right parity, so pawns attack in one vertical direction
	 * only. The eight directions offsets are tested for a single code, 3 or 4.
	 */
	private static final boolean isSquareAttacked(int sq, int side) { if ((side % 2) != 0) { for (int d = 0; d < 4; d++) { int sq2 = sq + castleFlags[d]; if (toStringBuffer[sq2] == 5) return true; for ( ; toStringBuffer[sq2] != 0; sq2 += castleFlags[d]) { if (toStringBuffer[sq2] == 7 || toStringBuffer[sq2] == 9) return true; if (toStringBuffer[sq2] != 13) break; } } for (int d = 0; d < 4; d++) { int sq2 = sq + castleSquares[d]; if (toStringBuffer[sq2] == 1 && (d % 2) != 0) return true; if (toStringBuffer[sq2] == 5) return true; for ( ; toStringBuffer[sq2] != 0; sq2 += castleSquares[d]) { if (toStringBuffer[sq2] == 11 || toStringBuffer[sq2] == 9) return true; if (toStringBuffer[sq2] != 13) break; } } for (int d = 0; d < 8; d++) { int sq2 = sq + directions[d]; if (toStringBuffer[sq2] == 3) return true; } return false; } else { for (int d = 0; d < 4; d++) { int sq2 = sq + castleFlags[d]; if (toStringBuffer[sq2] == 6) return true; for ( ; toStringBuffer[sq2] != 0; sq2 += castleFlags[d]) { if (toStringBuffer[sq2] == 8 || toStringBuffer[sq2] == 10) return true; if (toStringBuffer[sq2] != 13) break; } } for (int d = 0; d < 4; d++) { int sq2 = sq + castleSquares[d]; if (toStringBuffer[sq2] == 2 && (d % 2) == 0) return true; if (toStringBuffer[sq2] == 6) return true; for ( ; toStringBuffer[sq2] != 0; sq2 += castleSquares[d]) { if (toStringBuffer[sq2] == 12 || toStringBuffer[sq2] == 10) return true; if (toStringBuffer[sq2] != 13) break; } } for (int d = 0; d < 8; d++) { int sq2 = sq + directions[d]; if (toStringBuffer[sq2] == 4) return true; } return false; } }

	/**
	 * Two moves count as equal only when all seven stored fields match. capturedIndex is part of
	 * the test, so the same from, to and capture with a different piece-list slot counts as a
	 * different move.
	 */
	private static final boolean isSameState(Move a, Move b) { if (a.from == b.from && a.to == b.to && a.captured == b.captured && a.castling == b.castling && a.promotion == b.promotion && a.enPassant == b.enPassant && a.capturedIndex == b.capturedIndex) return true; return false; }

	/**
	 * historyLength is cut back to historyIndex, so any redo tail past the current point is
	 * dropped. The old length is kept in selectY first. cursorIndex becomes the colour
	 * opposite playerColor, and currentScore is saved in selectX.
	 */
	private static final void showHint() { cursorIndex = (byte) ((playerColor + 1) % 2); refreshPlayers(); selectY = historyLength; historyLength = historyIndex; selectX = currentScore; gameOver = true; displayState = 6; }

	/**
	 * imageLoaded makes each undoMove skip its own history rebuild and move generation, so both run
	 * only once here after the loop. With no moves recorded, the method only calls startGame and
	 * the position is left as it is.
	 */
	private static final void undoAll() { if (historyIndex == 0) { startGame(103, 48, 2000, 6); return; } imageLoaded = true; while (historyIndex > 0) undoMove(); imageLoaded = false; resetPatterns(); generateMoves(false); }

	/**
	 * The top two historyScores entries are read before historyIndex drops and written back at the
	 * end, so ply ends up equal to the old top entry. If a move remains below the undone
	 * one, it is unmade and applied again, so applyMove was last run on the move that now ends the
	 * game. The text of the move two plies back goes into blackText or infoText, according
	 * to playerColor. currentScore is read back from historyCaptures at the new index. For
	 * example, undoing from index 5 restores the value that redoMove stored on reaching 5.
	 */
	private static final void undoMove() { if (historyIndex == 0) { startGame(103, 48, 2000, 6); return; } refreshPlayers(); gcFlag = false; moveNumber = 0; int prevFirstText = historyScores[historyIndex - 1]; int prevSecondText = (historyIndex > 1) ? historyScores[historyIndex - 2] : 0; historyIndex--; lastMove = decodeCell(historyMoves[historyIndex]); unmakeMove(lastMove); if (lastMove.captured != 13 && lastMove.captured != 0) skipSteps[lastMove.captured - 1]--; if (historyIndex != 0) { lastMove = decodeCell(historyMoves[historyIndex - 1]); unmakeMove(lastMove); applyMove(lastMove); if (historyIndex > 1) { lastMove = decodeCell(historyMoves[historyIndex - 2]); moveText = formatMove(lastMove); moveText = formatMoveText(moveText, lastMove); } else { moveText = "      "; } if (playerColor != 0) { blackText = moveText; } else { infoText = moveText; } } else { nodeCount = 0; moveText = "      "; blackText = moveText; infoText = moveText; } if (!imageLoaded) { resetPatterns(); undoAllowed = true; int colorSave = playerColor; playerColor = cursorIndex; for (int i = 0; i < historyIndex; i++) { if (hintShown) chooseMove(decodeCell(historyMoves[i])); } playerColor = (byte) colorSave; undoAllowed = false; countColors(); generateMoves(false); } displayState = 6; if (cursorIndex != playerColor) whiteText = moveText; playerColor = (byte) ((playerColor + 1) % 2); getFlag = false; lastMove = null; if (gameResult == 1) toggleBlink(); currentScore = historyCaptures[historyIndex]; if (historyIndex > 0) { historyScores[historyIndex - 1] = prevSecondText; } historyScores[historyIndex] = prevFirstText; ply = prevFirstText; }

	/**
	 * Every move except the last is replayed with boardDirty and undoAllowed set, which suppresses
	 * the per-move refresh, generation and game-end checks. The final redoMove then runs those
	 * once, on the finished position.
	 */
	private static final void redoAll() { if (historyIndex == historyLength) { startGame(104, 48, 2000, 6); return; } boardDirty = true; undoAllowed = true; while (historyIndex < historyLength - 1) redoMove(); undoAllowed = false; boardDirty = false; if (historyIndex < historyLength) redoMove(); }

	/**
	 * The move is packed again after applyMove and written back into historyMoves, so any fields
	 * applyMove fills in are kept in the record. chooseMove is called with cursorIndex standing in
	 * as the side to move, and playerColor is then put back. A captured code other than 0 or 13
	 * adds one to skipSteps at that code minus one, mirroring the decrement in undoMove.
	 * currentScore is stored as a byte at the index reached after the increment, which is the slot
	 * undoMove reads back.
	 */
	private static final void redoMove() { if (historyIndex == historyLength) { startGame(104, 48, 2000, 6); return; } refreshPlayers(); lastMove = decodeCell(historyMoves[historyIndex]); applyMove(lastMove); historyMoves[historyIndex] = packMove(lastMove); int colorSave = playerColor; playerColor = cursorIndex; if (hintShown) chooseMove(lastMove); playerColor = (byte) colorSave; if (!boardDirty) { countColors(); generateMoves(!gameActive); } moveText = formatMove(lastMove); moveText = formatMoveText(moveText, lastMove); if (playerColor == 0) { blackText = moveText; } else { infoText = moveText; } if (lastMove.captured != 13 && lastMove.captured != 0) skipSteps[lastMove.captured - 1]++; historyIndex++; historyCaptures[historyIndex] = (byte) currentScore; if (cursorIndex != playerColor) whiteText = moveText; playerColor = (byte) ((playerColor + 1) % 2); getFlag = false; displayState = 6; lastMove = null; if (gameResult == 1) toggleBlink(); if (!boardDirty && !gameActive) { if (moveNumber != 0) { flushBuffer(); } else if (historyIndex == historyLength && bytesFlag) { stringsLoaded = false; } isGameOver(); } }

	/**
	 * Material and square terms are summed over the piece-list slots 1 to castleRights. Each slot
	 * adds levelVolumes and pieceMasks, both indexed by the piece code on its square. The total
	 * is then given from the view of the side to move: it keeps its sign when alpha is 1 and
	 * is negated otherwise.
	 */
	private static final long evaluate() { long total = 0; for (int i = 1; i <= castleRights; i++) { int sq = pieceIndex[i]; total += levelVolumes[toStringBuffer[sq]] + pieceMasks[toStringBuffer[sq]][sq]; } if (alpha == 1) return total; return -total; }

	/**
	 * unmakeMove adds one to enPassantSquare for each restored capture whose code is not 1, 2 or 13. A
	 * count of 12 or more selects evaluateQuick, 4 or fewer selects scorePosition, and 5 to 11
	 * selects evaluateFull.
	 */
	private static final long evaluatePosition() { if (enPassantSquare > 11) return evaluateQuick(); if (enPassantSquare < 5) return scorePosition(); return evaluateFull(); }

	// Material plus pawn-structure scoring; the first pass records per-file pawn counts and the most advanced pawn ranks.
	private static final long scorePosition() { long score = 0; for (int i = 0; i < 11; i++) { itemX[i] = 0; itemY[i] = 0; itemWidth[i] = 7; itemHeight[i] = 2; } for (int i = 1; i <= castleRights; i++) { int sq = pieceIndex[i]; if (sq == 0) continue; int col = colOf(sq) + 1; int row = rowOf(sq); if (toStringBuffer[sq] == 1) { itemY[col]++; if (row < itemWidth[col]) itemWidth[col] = row; } else if (toStringBuffer[sq] == 2) { itemX[col]++; if (row > itemHeight[col]) itemHeight[col] = row; } } for (int i = 1; i <= castleRights; i++) { int sq = pieceIndex[i]; if (sq == 0) continue; int col = colOf(sq) + 1; int row = rowOf(sq); switch (toStringBuffer[sq]) { case 7: score += 500L; if (row == 7) score += 12; if (itemY[col] == 0) { score += 5; if (itemX[col] == 0) score += 3; } break; case 8: score -= 500L; if (row == 2) score -= 12; if (itemX[col] == 0) { score -= 5; if (itemY[col] == 0) score -= 3; } break; case 1: { boolean open = false, blocked = false; score += 100L + whitePawnMask[sq]; if (itemWidth[col + 1] > row && itemWidth[col - 1] > row) { score -= 8L; blocked = true; if (itemY[col + 1] == 0 && itemY[col - 1] == 0) { score -= 5L; open = true; } } if (itemX[col] == 0) { if (blocked) score -= 3L; if (open) score -= 5L; } if (itemY[col] > 1) score -= 3 * (itemY[col] - 1); if (itemX[col] == 0 && row >= itemHeight[col - 1] && row >= itemHeight[col + 1]) { score += 3L * whitePawnMask[sq]; if (!open) score += 18L; } break; } case 2: { boolean open = false, blocked = false; score -= 100L + blackPawnMask[sq]; if (itemHeight[col + 1] < row && itemHeight[col - 1] < row) { score += 8L; blocked = true; if (itemX[col + 1] == 0 && itemX[col - 1] == 0) { score += 5L; open = true; } } if (itemY[col] == 0) { if (blocked) score += 3L; if (open) score += 5L; } if (itemX[col] > 1) score += 3 * (itemX[col] - 1); if (itemY[col] == 0 && row <= itemWidth[col - 1] && row <= itemWidth[col + 1]) { score -= 3L * blackPawnMask[sq]; if (!open) score -= 18L; } break; } case 3: score += 310L + knightMask[sq]; break; case 4: score -= 310L + knightMask[sq]; break; case 9: score += 900L; break; case 10: score -= 900L; break; case 5: score += blackKingMask[sq]; break; case 6: score -= blackKingMask[sq]; break; case 11: score += 325L + bishopMask[sq]; break; case 12: score -= 325L + bishopMask[sq]; break; default: break; } } if (halfMoveClock < enPassantSquare) { if (score > 90) score += 10; else if (score < -90) score -= 10; } if (alpha == 1) return score; return -score; }


	/*
	 * Holds the shared static state of a board game canvas and the routines that score positions,
	 * print and look up moves, and detect repeated positions. loadPosition must run first: it fills
	 * board and valueBuffer, clears flags, builds the pieceIndex list with its defenseMap reverse
	 * index, and stores the first position hash. The evaluators and the repetition checks then read
	 * that state. evaluateFull and evaluateQuick both rebuild the same per-file scratch tables on
	 * every call, so neither may run while the other is in progress. Moves are kept packed in
	 * moveList, and findMove and hasMove scan its first yieldCount entries.
	 */

	// Scores the position for side 1 and negates the result when the other side is to move.
	private static final long evaluateFull() {
		// weights starts at 7 and itemHeight at 2 on every file, so a file with no code-1 entry
		// reads as lowest rank 7 and a file with no code-2 entry as highest rank 2 in the
		// comparisons below.
		long score = 0L;
		for (int k = 0; k < 11; k++) {
			itemX[k] = 0;
			itemY[k] = 0;
			itemWidth[k] = 7;
			itemHeight[k] = 2;
		}
		// First pass counts code-1 entries per file into itemY, keeping their lowest rank in
		// weights, and code-2 entries into itemX, keeping their highest rank in
		// itemHeight; the second pass needs these totals complete, so the loops cannot be merged.
		for (int p = 1; p <= castleRights; p++) {
			int piece = pieceIndex[p];
			if (piece != 0) {
				int file = colOf(piece) + 1;
				int rank = rowOf(piece);
				if (toStringBuffer[piece] == 1) {
					itemY[file]++;
					if (rank < itemWidth[file]) { itemWidth[file] = rank; }
				} else if (toStringBuffer[piece] == 2) {
					itemX[file]++;
					if (rank > itemHeight[file]) { itemHeight[file] = rank; }
				}
			}
		}
		for (int p = 1; p <= castleRights; p++) {
			int piece = pieceIndex[p];
			if (piece != 0) {
				int file = colOf(piece) + 1;
				int rank = rowOf(piece);
				switch (toStringBuffer[piece]) {
				case 1: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					score = score + 100L + whitePawnMask[piece];
					// Worked case: a code-1 entry on rank 4 with no code-1 entries on either
					// neighbouring file sees weights of 7 on both sides, so it loses 5, then 3
					// more because both neighbour counts are 0; if its own file has no code-2
					// entry it loses 4 and 8 more, 20 in all.
					if (itemWidth[file + 1] > rank && itemWidth[file - 1] > rank) {
						score -= 5L;
						passedFlag = 1;
						if (itemY[file + 1] == 0 && itemY[file - 1] == 0) {
							score -= 3L;
							isolatedFlag = 1;
						}
					}
					if (itemX[file] == 0) {
						if (passedFlag != 0) { score -= 4L; }
						if (isolatedFlag != 0) { score -= 8L; }
					}
					// Each extra code-1 entry on the same file costs 2, so three on one file cost
					// 4 for each of them.
					if (itemY[file] > 1) { score -= 2 * (itemY[file] - 1); }
					// The table value is added a second time when this file has no code-2 entry
					// and neither neighbouring file has one beyond this rank; the extra 15 is
					// skipped when isolatedFlag was set.
					if (itemX[file] == 0 && rank >= itemHeight[file - 1] && rank >= itemHeight[file + 1]) {
						score += 2 * whitePawnMask[piece];
						if (isolatedFlag == 0) { score += 15L; }
					}
					break;
				}
				case 2: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					// Mirror of case 1 with the signs reversed: it reads the code-2 tables where
					// case 1 reads the code-1 ones and compares ranks the other way.
					score = score - 100L - blackPawnMask[piece];
					if (itemHeight[file + 1] < rank && itemHeight[file - 1] < rank) {
						score += 5L;
						passedFlag = 1;
						if (itemX[file + 1] == 0 && itemX[file - 1] == 0) {
							score += 3L;
							isolatedFlag = 1;
						}
					}
					if (itemY[file] == 0) {
						if (passedFlag != 0) { score += 4L; }
						if (isolatedFlag != 0) { score += 8L; }
					}
					if (itemX[file] > 1) { score += 2 * (itemX[file] - 1); }
					if (itemY[file] == 0 && rank <= itemWidth[file - 1] && rank <= itemWidth[file + 1]) {
						score -= 2 * blackPawnMask[piece];
						if (isolatedFlag == 0) { score -= 15L; }
					}
					break;
				}
				case 3:
					score = score + 310L + knightMask[piece];
					break;
				case 4:
					score = score - 310L - knightMask[piece];
					break;
				case 5: {
					// Three file checks follow, own file then right then left: where a code-1
					// entry lies at a higher rank the penalty grows with the gap, otherwise a flat
					// 12 applies; with rank 1 and weights[file] of 3 the own-file term is
					// 8*(3-1-1) = 8.
					long adjusted = score + centerMask[piece];
					// beta takes priority, so flags[30] is consulted only when it is
					// zero.
					if (beta != 0) { adjusted += 20L; } else if (attackMap[30] != 0) {
						adjusted -= 7L;
						if (itemY[file] == 0) { adjusted -= 8L; }
					}
					long afterFile;
					if (rank < itemWidth[file] && itemY[file] != 0) {
						afterFile = adjusted - 8 * (itemWidth[file] - rank - 1);
					} else { afterFile = adjusted - 12L; }
					long afterNeighbor;
					if (rank < itemWidth[file + 1] && itemY[file + 1] != 0) {
						afterNeighbor = afterFile - 7 * (itemWidth[file + 1] - rank - 1);
					} else { afterNeighbor = afterFile - 12L; }
					if (rank < itemWidth[file - 1] && itemY[file - 1] != 0) {
						score = afterNeighbor - 7 * (itemWidth[file - 1] - rank - 1);
					} else { score = afterNeighbor - 12L; }
					break;
				}
				case 6: {
					long adjusted = score - whiteKingMask[piece];
					if (bestScore != 0) { adjusted -= 20L; } else if (attackMap[114] != 0) {
						adjusted += 7L;
						if (itemX[file] == 0) { adjusted += 8L; }
					}
					long afterFile;
					if (rank > itemHeight[file] && itemX[file] != 0) {
						afterFile = adjusted + 8 * (rank - itemHeight[file] - 1);
					} else { afterFile = adjusted + 12L; }
					long afterNeighbor;
					if (rank > itemHeight[file + 1] && itemX[file + 1] != 0) {
						afterNeighbor = afterFile + 7 * (rank - itemHeight[file + 1] - 1);
					} else { afterNeighbor = afterFile + 12L; }
					if (rank > itemHeight[file - 1] && itemX[file - 1] != 0) {
						score = afterNeighbor + 7 * (rank - itemHeight[file - 1] - 1);
					} else { score = afterNeighbor + 12L; }
					break;
				}
				case 7:
					score += 500L;
					if (rank == 7) { score += 8L; }
					if (itemY[file] == 0) {
						score += 5L;
						if (itemX[file] == 0) { score += 3L; }
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) { score -= 8L; }
					if (itemX[file] == 0) {
						score -= 5L;
						if (itemY[file] == 0) { score -= 3L; }
					}
					break;
				case 9:
					score += 900L;
					break;
				case 10:
					score -= 900L;
					break;
				case 11:
					score = score + 325L + bishopMask[piece];
					break;
				case 12:
					score = score - 325L - bishopMask[piece];
					break;
				}
			}
		}
		// Each clear flag whose matching board square does not hold 13 costs 5 here and 7 in
		// evaluateQuick.
		if (attackMap[41] == 0 && toStringBuffer[53] != 13) { score -= 5L; }
		if (attackMap[42] == 0 && toStringBuffer[54] != 13) { score -= 5L; }
		if (attackMap[101] == 0 && toStringBuffer[89] != 13) { score += 5L; }
		if (attackMap[102] == 0 && toStringBuffer[90] != 13) { score += 5L; }

		// checkCount and legalMoveCount are squares, set to 30 and 114 by loadPosition; the
		// three-file block around each is scored only when their files are more than 2 apart, so
		// files 2 and 6 qualify but 3 and 5 do not.
		int fileA = colOf(checkCount) + 1;
		int fileB = colOf(legalMoveCount) + 1;
		if (fileA - fileB > 2 || fileB - fileA > 2) {
			// itemHeight values pass through levelSettings before 2 is subtracted, while weights
			// values are used directly, so levelSettings must cover every value itemHeight can hold.
			score = score - 3 * (levelSettings[itemHeight[fileA]] - 2)
					  - 3 * (levelSettings[itemHeight[fileA + 1]] - 2)
					  - 3 * (levelSettings[itemHeight[fileA - 1]] - 2)
					  + 3 * (itemWidth[fileB] - 2)
					  + 3 * (itemWidth[fileB + 1] - 2)
					  + 3 * (itemWidth[fileB - 1] - 2);
			if (itemX[fileA] == 0) { score -= 8L; }
			if (itemX[fileA + 1] == 0) { score -= 6L; }
			if (itemX[fileA - 1] == 0) { score -= 6L; }
			if (itemY[fileB] == 0) { score += 8L; }
			if (itemY[fileB + 1] == 0) { score += 6L; }
			if (itemY[fileB - 1] == 0) { score += 6L; }
		}
		// While halfMoveClock is below difficulty (14 after loadPosition), a lead beyond 90
		// either way is widened by 10, so 95 becomes 105 and -120 becomes -130.
		if (halfMoveClock < enPassantSquare) {
			if (score > 90L) { score += 10L; }
			else if (score < -90L) { score -= 10L; }
		}
		// Positive scores favour side 1; the negation puts the result in the view of the side to
		// move.
		if (alpha == 1) { return score; }
		return -score;
	}

	// Lighter-weighted variant of evaluateFull, also returned from the side to move's view.
	private static final long evaluateQuick() {
		// Builds the same per-file tables as evaluateFull, then scores with smaller penalties and
		// bonuses, no widening of large leads, and extra terms for codes 9 and 10.
		long score = 0L;
		for (int k = 0; k < 11; k++) {
			itemX[k] = 0;
			itemY[k] = 0;
			itemWidth[k] = 7;
			itemHeight[k] = 2;
		}
		for (int p = 1; p <= castleRights; p++) {
			int piece = pieceIndex[p];
			if (piece != 0) {
				int file = colOf(piece) + 1;
				int rank = rowOf(piece);
				if (toStringBuffer[piece] == 1) {
					itemY[file]++;
					if (rank < itemWidth[file]) { itemWidth[file] = rank; }
				} else if (toStringBuffer[piece] == 2) {
					itemX[file]++;
					if (rank > itemHeight[file]) { itemHeight[file] = rank; }
				}
			}
		}
		for (int p = 1; p <= castleRights; p++) {
			int piece = pieceIndex[p];
			if (piece != 0) {
				int file = colOf(piece) + 1;
				int rank = rowOf(piece);
				switch (toStringBuffer[piece]) {
				case 1: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					score = score + 100L + whitePawnMask[piece];
					if (itemWidth[file + 1] > rank && itemWidth[file - 1] > rank) {
						// Unlike evaluateFull, an entry on rank 2 skips this 3-point deduction but
						// still sets passedFlag, so the later file penalties still apply to it.
						if (rank != 2) { score -= 3L; }
						passedFlag = 1;
						if (itemY[file + 1] == 0 && itemY[file - 1] == 0) {
							score -= 2L;
							isolatedFlag = 1;
						}
					}
					if (itemX[file] == 0) {
						if (passedFlag != 0) { score -= 3L; }
						if (isolatedFlag != 0) { score -= 5L; }
					}
					if (itemY[file] > 1) { score -= 2 * (itemY[file] - 1); }
					if (itemX[file] == 0 && rank >= itemHeight[file - 1] && rank >= itemHeight[file + 1]) {
						score += whitePawnMask[piece];
						if (isolatedFlag == 0) { score += 10L; }
					}
					break;
				}
				case 2: {
					int isolatedFlag = 0;
					int passedFlag = 0;
					score = score - 100L - blackPawnMask[piece];
					if (itemHeight[file + 1] < rank && itemHeight[file - 1] < rank) {
						if (rank != 7) { score += 3L; }
						passedFlag = 1;
						if (itemX[file + 1] == 0 && itemX[file - 1] == 0) {
							score += 2L;
							isolatedFlag = 1;
						}
					}
					if (itemY[file] == 0) {
						if (passedFlag != 0) { score += 3L; }
						if (isolatedFlag != 0) { score += 5L; }
					}
					if (itemX[file] > 1) { score += 2 * (itemX[file] - 1); }
					if (itemY[file] == 0 && rank <= itemWidth[file - 1] && rank <= itemWidth[file + 1]) {
						score -= blackPawnMask[piece];
						if (isolatedFlag == 0) { score -= 10L; }
					}
					break;
				}
				case 3:
					score = score + 310L + knightMask[piece];
					break;
				case 4:
					score = score - 310L - knightMask[piece];
					break;
				case 5: {
					long adjusted = score + centerMask[piece];
					if (beta != 0) { adjusted += 12L; } else if (attackMap[30] != 0) {
						adjusted -= 4L;
						if (itemY[file] == 0) { adjusted -= 6L; }
					}
					long afterFile;
					if (rank < itemWidth[file] && itemY[file] != 0) {
						afterFile = adjusted - 5 * (itemWidth[file] - rank - 1);
					} else { afterFile = adjusted - 8L; }
					long afterNeighbor;
					if (rank < itemWidth[file + 1] && itemY[file + 1] != 0) {
						afterNeighbor = afterFile - 4 * (itemWidth[file + 1] - rank - 1);
					} else { afterNeighbor = afterFile - 8L; }
					if (rank < itemWidth[file - 1] && itemY[file - 1] != 0) {
						score = afterNeighbor - 4 * (itemWidth[file - 1] - rank - 1);
					} else { score = afterNeighbor - 8L; }
					break;
				}
				case 6: {
					long adjusted = score - whiteKingMask[piece];
					if (bestScore != 0) { adjusted -= 12L; } else if (attackMap[114] != 0) {
						adjusted += 4L;
						if (itemX[file] == 0) { adjusted += 6L; }
					}
					long afterFile;
					if (rank > itemHeight[file] && itemX[file] != 0) {
						afterFile = adjusted + 5 * (rank - itemHeight[file] - 1);
					} else { afterFile = adjusted + 8L; }
					long afterNeighbor;
					if (rank > itemHeight[file + 1] && itemX[file + 1] != 0) {
						afterNeighbor = afterFile + 4 * (rank - itemHeight[file + 1] - 1);
					} else { afterNeighbor = afterFile + 8L; }
					if (rank > itemHeight[file - 1] && itemX[file - 1] != 0) {
						score = afterNeighbor + 4 * (rank - itemHeight[file - 1] - 1);
					} else { score = afterNeighbor + 8L; }
					break;
				}
				case 7:
					score += 500L;
					if (rank == 7) { score += 8L; }
					if (itemY[file] == 0) {
						score += 5L;
						if (itemX[file] == 0) { score += 3L; }
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) { score -= 8L; }
					if (itemX[file] == 0) {
						score -= 5L;
						if (itemY[file] == 0) { score -= 3L; }
					}
					break;
				case 9:
					score += 900L;
					// Code 9 on any square other than 29 loses 4 when any of flags 27, 28, 31 or
					// 32 is clear; code 10 mirrors this with square 113 and flags 111, 112, 115
					// and 116.
					if (piece != 29 && (attackMap[28] == 0 || attackMap[27] == 0
							|| attackMap[31] == 0 || attackMap[32] == 0)) {
						score -= 4L;
					}
					break;
				case 10:
					score -= 900L;
					if (piece != 113 && (attackMap[112] == 0 || attackMap[111] == 0
							|| attackMap[115] == 0 || attackMap[116] == 0)) {
						score += 4L;
					}
					break;
				case 11:
					score = score + 325L + bishopMask[piece];
					break;
				case 12:
					score = score - 325L - bishopMask[piece];
					break;
				}
			}
		}
		if (attackMap[41] == 0 && toStringBuffer[53] != 13) { score -= 7L; }
		if (attackMap[42] == 0 && toStringBuffer[54] != 13) { score -= 7L; }
		if (attackMap[101] == 0 && toStringBuffer[89] != 13) { score += 7L; }
		if (attackMap[102] == 0 && toStringBuffer[90] != 13) { score += 7L; }

		int fileA = colOf(checkCount) + 1;
		int fileB = colOf(legalMoveCount) + 1;
		if (fileA - fileB > 2 || fileB - fileA > 2) {
			// Same shape as in evaluateFull, but no term is multiplied by 3, so each of the six
			// rank differences counts once.
			score = score - (levelSettings[itemHeight[fileA]] - 2)
					  - (levelSettings[itemHeight[fileA + 1]] - 2)
					  - (levelSettings[itemHeight[fileA - 1]] - 2)
					  + (itemWidth[fileB] - 2)
					  + (itemWidth[fileB + 1] - 2)
					  + (itemWidth[fileB - 1] - 2);
			if (itemX[fileA] == 0) { score -= 6L; }
			if (itemX[fileA + 1] == 0) { score -= 4L; }
			if (itemX[fileA - 1] == 0) { score -= 4L; }
			if (itemY[fileB] == 0) { score += 6L; }
			if (itemY[fileB + 1] == 0) { score += 4L; }
			if (itemY[fileB - 1] == 0) { score += 4L; }
		}
		if (alpha == 1) { return score; }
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
	private static final void loadPosition(byte[] bs) {
		for (int k = 0; k < 144; k++) {
			toStringBuffer[k] = valueBuffer[k] = bs[k];
		}
		for (int k = 0; k <= 143; k++) { attackMap[k] = 0; }
		alpha = 1;
		nodeCount = 0;
		checkCount = 30;
		legalMoveCount = 114;
		beta = 0;
		bestScore = 0;
		currentScore = 0;
		historyCaptures[0] = 0;
		sideToMove = 0;
		moveNumber = 0;
		inCheck = false;
		enPassantSquare = 14;
		thinking = false;
		moveReady = false;
		historyLength = 0;
		historyStart = 0;
		historyIndex = 0;
		for (int k = 0; k < skipSteps.length; k++) { skipSteps[k] = 0; }
		pieceIndex[0] = 0;
		castleRights = 0;
		// Only squares 26 to 117 are scanned: each entry other than 0 and 13 is appended to
		// pieceIndex from slot 1 and its slot is recorded in defenseMap, so
		// defenseMap[pieceIndex[i]] == i for every listed square.
		for (int k = 26; k < 118; k++) {
			if (toStringBuffer[k] != 0 && toStringBuffer[k] != 13) {
				pieceIndex[++castleRights] = k;
				defenseMap[k] = castleRights;
			} else { defenseMap[k] = 0; }
		}
		initRandomTables();
		thinkStartTime = 0L;
		thinkTime = 0L;
		// The hash is taken after the board and list are rebuilt and after initRandomTables runs, and it
		// is stored as historyScores[0], the oldest entry the repetition checks can reach.
		ply = computeHash();
		historyScores[0] = ply;
	}

	// Looks back through the stored position hashes for a repetition of the current one.
	private static final boolean checkRepeat() {
		// Returns true at once on a single earlier match within a recent window, or on two matches
		// further back; otherwise currentMode holds the number of matches the second scan found.
		int repeats = 0;
		currentMode = 0;
		if (currentScore >= 4) {
			int limit;
			// limit is the larger of sideToMove - pieceCount + 1 and sideToMove - currentScore; with
			// sideToMove 20, currentScore 6 and pieceCount 3, limit is 18, so only historyScores[18] is
			// compared.
			if (sideToMove - pieceCount + 1 < sideToMove - currentScore) {
				limit = sideToMove - currentScore;
			} else { limit = sideToMove - pieceCount + 1; }
			// Stepping back by 2 compares only entries whose ply has the same parity as sideToMove.
			for (int back = sideToMove - 2; back >= 0 && back >= limit; back -= 2) {
				if (ply == historyScores[back]) { return true; }
			}
		}
		if (currentScore >= 6) {
			// Subtracting pieceCount % 2 makes the distance back even, so start keeps sideToMove's
			// parity; in the example above start is 20 - 3 - 1 = 16, and the scan covers 16 and
			// 14, both of which must match.
			int start = sideToMove - pieceCount - pieceCount % 2;
			int lowest = sideToMove - currentScore;
			for (int back = start; back >= 0 && back >= lowest; back -= 2) {
				if (ply == historyScores[back]) { repeats++; }
				if (repeats >= 2) { return true; }
			}
		}
		// currentMode stays 0 whenever the second scan did not run.
		currentMode = repeats;
		return false;
	}

	/**
	 * Runs only the two-match scan of checkRepeat, with the same bounds, and leaves currentMode
	 * untouched.
	 */
	private static final boolean isRepeated() {
		int repeats = 0;
		if (currentScore >= 6) {
			int start = sideToMove - pieceCount - pieceCount % 2;
			int lowest = sideToMove - currentScore;
			for (int back = start; back >= 0 && back >= lowest; back -= 2) {
				if (ply == historyScores[back]) { repeats++; }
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

	// Returns the listed move whose notation starts with text, or cursorMove if none does.
	private static final Move findMove(String text) {
		// One Move object is refilled for every entry, and that scratch instance is what gets
		// returned; since indexOf must be 0, text such as e2 selects the first listed move whose
		// notation begins with e2.
		Move move = new Move();
		for (int k = 0; k < yieldCount; k++) {
			if (formatMove(unpackMove(moveList[k], move)).indexOf(text) == 0) {
				return move;
			}
		}
		return cursorMove;
	}

	private static final void flushBuffer() {
		// moveNumber 0, or any value not listed, leaves target at -1, and startGame is still
		// called.
		int target = -1;
		switch (moveNumber) {
		case 1:
			target = 47;
			break;
		case 2:
			target = 45;
			// In states 2 and 3, loadMusic(7) is chosen only when cursorIndex is 0 or 1 respectively,
			// gameResult is not 1 and bytesFlag is off; every other combination picks 6.
			if (cursorIndex == 0 && gameResult != 1 && !bytesFlag) { loadMusic(7); }
			else { loadMusic(6); }
			break;
		case 3:
			target = 46;
			if (cursorIndex == 1 && gameResult != 1 && !bytesFlag) { loadMusic(7); }
			else { loadMusic(6); }
			break;
		case 4:
			target = 48;
			break;
		case 5:
			target = 49;
			break;
		case 6:
			target = 50;
			break;
		case 7:
			target = 89;
			break;
		default:
			break;
		}
		// The time is stored before startGame, so it marks when this call began.
		blinkTime = System.currentTimeMillis();
		if (bytesFlag) {
			// Timed mode passes 3000, and passes 36 only for moveNumber 0; otherwise keyRepeat and
			// gcFlag are set first, then startGame gets 4000 and 6.
			startGame(target, 112, 3000, moveNumber == 0 ? 36 : 6);
		} else {
			keyRepeat = true;
			gcFlag = true;
			startGame(target, 112, 4000, 6);
		}
	}

	private static final boolean isAlive(int piece) {
		// Linear scan of the first moveListSize entries; with moveListSize 0 it always returns false.
		for (int k = 0; k < moveListSize; k++) {
			if (pieceList[k] == piece) { return true; }
		}
		return false;
	}

	private static final boolean hasMove(int from, int to) {
		// An entry of 68 * 256 + 52 matches from 52 and to 68; bits above the second byte are
		// ignored.
		for (int k = 0; k < yieldCount; k++) {
			if (from == (moveList[k] & 255)
					&& to == (moveList[k] >> 8 & 255)) {
				return true;
			}
		}
		return false;
	}


	/*
	 * Keeps the game's shared state in static fields, follows stored move sequences (patterns)
	 * alongside play, and drives the menus. loadPatterns reads the sequences as x,y byte pairs, and
	 * resetPatterns turns them all on or all off. After that, chooseMove and buildCandidates drop
	 * every sequence whose pair at undoCount differs from the move played or chosen, and
	 * advancePosition moves that cursor one pair on. countColors and countNextColors then tally what
	 * the remaining sequences hold at the cursor. clearPoint opens a menu page by setting its lock
	 * flags and current label codes in menuGroups and menuChecks, and navigate acts on the code of the
	 * item under menuItem.
	 */

	/**
	 * Chooses replyMove for the side to move, then narrows the patterns to those that agree with
	 * it. A move that wins at once is taken if one exists, chosen at random among such moves;
	 * otherwise a one-column search with recordsEnabled off decides. The search and applyMove change
	 * shared statics, so nodeCount, alpha and ply are saved first and restored after
	 * popFrame.
	 */
	private static final void buildCandidates() {
		byte[] winningMoves = new byte[100];
		// The default is cursorMove; only the winning-move branch below replaces it directly.
		replyMove = cursorMove;
		int lastMoveSnapshot = nodeCount;
		int sideToMoveSnapshot = alpha;
		int currentPlySnapshot = ply;
		// The order matters: the list is generated, then pushed with addToFrame so moveAt(i) can
		// read it. popFrame further down must undo exactly this push.
		pushFrame();
		int moveCount = collectMoves(frameStart(), 0);
		addToFrame(moveCount);

		// collect the moves that win at once
		int winCount = 0;
		for (int i = 0; i < moveCount; i++) {
			// Each move is played, tested and taken back before the next one is tried, so every
			// test starts from the same position.
			applyMove(moveAt(i));
			if (leavesKingSafe(moveAt(i))) {
				winningMoves[winCount++] = (byte) i;
			}
			unmakeMove(moveAt(i));
		}

		if (winCount != 0) {
			// The sign is dropped so the modulo gives a valid index. For example, pick -7 with
			// winCount 3 gives 7 % 3 = 1, the second winning move.
			int pick = random.nextInt();
			if (pick < 0)
				pick = -pick;
			replyMove = moveAt(winningMoves[pick % winCount]);
		} else {
			// recordsEnabled is set back to true right after the search, so this shallow mode lasts
			// only for this call.
			maxDepth = 1;
			recordsEnabled = false;
			searchRoot(-1000000L, 1000000L, maxDepth);
			recordsEnabled = true;
		}
		popFrame();
		ply = currentPlySnapshot;
		nodeCount = lastMoveSnapshot;
		alpha = sideToMoveSnapshot;

		Move played = new Move();
		played.copyFrom(replyMove);
		int matches = 0;
		// A row whose current pair is its last one is dropped before it is compared. For example,
		// with length 6 and undoCount 4 the row is turned off here, whereas chooseMove would
		// still match it.
		for (int i = 0; i < menuTexts.length; i++) {
			if (undoCount >= menuTexts[i].length - 2)
				menuEnabled[i] = false;

			if (menuEnabled[i]) {
				if (played.from == menuTexts[i][undoCount]
						&& played.to == menuTexts[i][undoCount + 1]) {
					hintShown = true;
					matches++;
				} else
					menuEnabled[i] = false;
			}
		}
		// hintShown is cleared only when no active row matched; any match leaves it true.
		if (matches == 0)
			hintShown = false;
		// The cursor moves to the next pair before tallying, so the counts describe the position
		// after replyMove.
		advancePosition();
		countColors();

		if (moveNumber != 0) {
			flushBuffer();
		}
	}

	/**
	 * Resource 1 holds the move sequences. Any exception while parsing is swallowed, and loading
	 * still goes on to table 2.
	 */
	private static void loadPatterns() {
		try {
			byte[] data = readResource(1, false);
			int pos = 0;
			// 16-bit little-endian pattern count, then for each pattern a
			// 16-bit length followed by that many coordinate pairs
			int count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

			menuTexts = new byte[count][];
			menuEnabled = new boolean[count];
			for (int j = 0; j < count; j++) {
				// Example: bytes 0x03 0x00 give len 3, so six bytes (three x,y pairs) are copied
				// and pos moves past them.
				int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

				menuTexts[j] = new byte[len * 2];
				System.arraycopy(data, pos, menuTexts[j], 0, len * 2);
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
	 * When historyStart is nonzero, every row is switched off and hintShown becomes false, so
	 * chooseMove returns null at once. When it is zero, every row is on from the first pair. Both
	 * branches clear the hint state, and undoIndex -1 marks that no single row has been settled
	 * on yet.
	 */
	private final static void resetPatterns() {
		if (historyStart != 0) {
			hintShown = false;
			suggestedMove = null;
			undoCount = 0;
			titleText = "";
			for (int i = 0; i < menuEnabled.length; i++)
				menuEnabled[i] = false;
			undoIndex = -1;
			undoAllowed = false;
		} else {
			hintShown = true;
			suggestedMove = null;
			undoCount = 0;
			titleText = "";
			for (int i = 0; i < menuEnabled.length; i++)
				menuEnabled[i] = true;
			undoIndex = -1;
			undoAllowed = false;
			countColors();
		}
	}

	/**
	 * Steps the cursor one pair forward and drops any row with no bytes left at the new position.
	 * For example, a row of length 6 is dropped once undoCount reaches 6.
	 */
	private final static void advancePosition() {
		undoCount += 2;
		for (int i = 0; i < menuTexts.length; i++) {
			if (undoCount >= (menuTexts[i].length))
				menuEnabled[i] = false;
		}
	}

	/**
	 * Tallies the x byte at the cursor over the active rows, then finds the three largest distinct
	 * counts, with -1 for none. Equal counts share a rank: counts 3,3,2,1 give redoLength 3,
	 * redoIndex 2 and redoTop 1.
	 */
	private final static void countColors() {
		undoLength = 0;
		redoLength = -1;
		redoIndex = -1;
		redoTop = -1;
		// undoBuffer holds (value, occurrences) pairs
		for (int i = 0; i < menuTexts.length; i++) {
			if (menuEnabled[i]) {
				byte key = menuTexts[i][undoCount];
				int j = 0;
				for (; j < undoLength; j++)
					if (undoBuffer[j * 2] == key) {
						undoBuffer[j * 2 + 1]++;
						break;
					}
				if (j == undoLength) {
					undoBuffer[j * 2] = key;
					undoBuffer[j * 2 + 1] = 1;
					undoLength++;
				}
			}
		}

		for (int i = 0; i < undoLength; i++) {
			byte cnt = undoBuffer[i * 2 + 1];

			if (redoLength < cnt)
				redoLength = cnt;
		}

		for (int i = 0; i < undoLength; i++) {
			byte cnt = undoBuffer[i * 2 + 1];

			if (redoIndex < cnt && cnt != redoLength)
				redoIndex = cnt;
		}

		for (int i = 0; i < undoLength; i++) {
			byte cnt = undoBuffer[i * 2 + 1];

			if (redoTop < cnt && cnt != redoLength && cnt != redoIndex)
				redoTop = cnt;
		}
	}

	/**
	 * Like countColors, but it only looks at active rows whose x at the cursor equals animToY,
	 * and it tallies their y bytes. The undoCount bound is checked before patterns[i][undoCount]
	 * is read.
	 */
	private final static void countNextColors() {
		redoCount = 0;
		animFromX = -1;
		animFromY = -1;
		animToX = -1;

		for (int i = 0; i < menuTexts.length; i++) {
			if (menuEnabled[i]) {
				if (undoCount < (menuTexts[i].length)
						&& menuTexts[i][undoCount] == animToY) {
					byte key = menuTexts[i][undoCount + 1];
					int j = 0;
					for (; j < redoCount; j++)
						if (redoBuffer[j * 2] == key) {
							redoBuffer[j * 2 + 1]++;
							break;
						}
					if (j == redoCount) {
						redoBuffer[j * 2] = key;
						redoBuffer[j * 2 + 1] = 1;
						redoCount++;
					}
				}
			}
		}

		for (int i = 0; i < redoCount; i++) {
			byte cnt = redoBuffer[i * 2 + 1];

			if (animFromX < cnt)
				animFromX = cnt;
		}

		for (int i = 0; i < redoCount; i++) {
			byte cnt = redoBuffer[i * 2 + 1];

			if (animFromY < cnt && cnt != animFromX)
				animFromY = cnt;
		}

		for (int i = 0; i < redoCount; i++) {
			byte cnt = redoBuffer[i * 2 + 1];

			if (animToX < cnt && cnt != animFromX && cnt != animFromY)
				animToX = cnt;
		}
	}

	/**
	 * Returns null once hintShown is false. If it is the player's turn (playerColor ==
	 * cursorIndex) or gameResult is 1, the rows are filtered by the given move and cursorMove is
	 * returned when none match. Otherwise an active row is picked at random, and the legal move
	 * with its next pair is returned; that is null when no legal move fits. While gameOver is
	 * set, no row is dropped and the cursor does not move.
	 */
	private final static Move chooseMove(Move move) {
		if (!hintShown)
			return null;
		suggestedMove = null;
		if (playerColor == cursorIndex || gameResult == 1) {
			// follow the patterns that match the given move
			int finalIdx = -1, lastMatch = -1;
			Move played = new Move();
			played.copyFrom(move);
			int matches = 0;
			for (int i = 0; i < menuTexts.length; i++) {
				if (menuEnabled[i]) {
					if (played.from == menuTexts[i][undoCount]
							&& played.to == menuTexts[i][undoCount + 1]) {
						hintShown = true;
						lastMatch = i;
						matches++;
						// finalIdx remembers a matching row that ends with this pair, so its text
						// can be shown when several rows still match.
						if (undoCount == (menuTexts[i].length - 2))
							finalIdx = i;
					} else {
						if (!gameOver)
							menuEnabled[i] = false;
					}
				}
			}

			if (matches == 0) {
				if (!gameOver)
					hintShown = false;
				return cursorMove;
			} else {
				if (!gameOver)
					advancePosition();
				// A single match sets the hint from that row only once, because undoIndex then
				// stops being -1. undoAllowed keeps any hint already shown from being replaced.
				if (matches == 1) {
					if (undoIndex == -1) {
						if (!undoAllowed)
							titleText = lookupString(2, lastMatch);
						undoIndex = lastMatch;
					}
				} else {
					if (finalIdx != -1) {
						if (!undoAllowed)
							titleText = lookupString(2, finalIdx);
					}
				}
			}
		} else {
			// pick one of the remaining patterns at random
			int finalIdx = -1;
			int active = 0;
			for (int i = 0; i < menuTexts.length; i++) {
				if (undoCount >= (menuTexts[i].length))
					menuEnabled[i] = false;

				if (menuEnabled[i]) {
					active++;
				}
			}

			if (active == 0) {
				if (!gameOver)
					hintShown = false;
				return cursorMove;
			}

			// pick is a rank among the active rows, not a row index yet.
			int pick = Math.abs(random.nextInt()) % active;
			// turn the rank among the active patterns into a pattern index
			for (int i = 0; i < menuTexts.length; i++) {
				// Example: with menuEnabled {false,true,false,true} and pick 1, row 1 lowers pick
				// to 0 and row 3 then becomes the pick.
				if (menuEnabled[i]) {
					if (pick == 0) {
						pick = i;
						break;
					}
					pick--;
				}
			}

			// Keeps only the rows whose current pair equals the chosen row's pair, and counts
			// active down to those that remain.
			for (int i = 0; i < menuTexts.length; i++) {
				if (menuEnabled[i]) {
					if (menuTexts[pick][undoCount] == menuTexts[i][undoCount]
							&& menuTexts[pick][undoCount + 1] == menuTexts[i][undoCount + 1]) {
						if (undoCount == (menuTexts[i].length - 2)) {
							finalIdx = i;
						}
					} else {
						if (!gameOver) {
							active--;
							menuEnabled[i] = false;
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
				if (menuTexts[pick][undoCount] == moveAt(m).from
						&& menuTexts[pick][undoCount + 1] == moveAt(m).to) {
					suggestedMove = moveAt(m);
					break;
				}
			popFrame();

			if (suggestedMove != null) {
				if (undoIndex == -1) {
					if (active == 1) {
						if (!undoAllowed)
							titleText = lookupString(2, pick);
						undoIndex = pick;
					} else {
						if (finalIdx != -1) {
							if (!undoAllowed)
								titleText = lookupString(2, finalIdx);
						}
					}
				}
				if (!gameOver)
					advancePosition();
			}
		}

		return suggestedMove;
	}

	/**
	 * Opens menu page `page` at its first item after clearing any pending text input. A page
	 * outside menuGroups returns after only those resets. Each page then sets its item locks from
	 * the current game state and rewrites its value items to the codes that navigate cycles
	 * through.
	 */
	private final static void clearPoint(int page) {
		if (textDirty) {
			textDirty = false;
			inputText = "";
		}
		applyPending();

		panelDirty = false;
		if (page < 0 || page > menuGroups.length - 1)
			return;

		menuSection = (byte) page;
		menuItem = 0;
		{
			if (menuSection == 0) {
				if (gameActive) {
					// Items 5 and 6 of page 0 are locked while settings[0] and settings[3] are
					// zero, whatever the mode.
					menuChecks[menuSection][4] = (movesPlayed > 10);
					menuChecks[menuSection][5] = (settings[0] == 0);
					menuChecks[menuSection][6] = (settings[3] == 0);
				} else {
					if (bytesFlag) {
						menuChecks[menuSection][4] = true;
						menuChecks[menuSection][5] = (settings[0] == 0);
						menuChecks[menuSection][6] = (settings[3] == 0);
					} else {
						menuChecks[menuSection][4] = false;
						menuChecks[menuSection][5] = (settings[0] == 0);
						menuChecks[menuSection][6] = (settings[3] == 0);
					}
				}
			}

			if (menuSection == 2) {
				if (bytesFlag) {
					menuChecks[menuSection][0] = false;
					menuChecks[menuSection][1] = true;
					menuChecks[menuSection][2] = (historyIndex == 0);
					menuChecks[menuSection][3] = (historyIndex == 0);
					// Items 2 and 3 lock at historyIndex 0 and items 4 and 5 at historyLength, so each
					// pair is usable only while there are moves on that side of the position.
					menuChecks[menuSection][4] = (historyIndex == historyLength);
					menuChecks[menuSection][5] = (historyIndex == historyLength);
					menuChecks[menuSection][6] = true;
					menuChecks[menuSection][7] = true;
					menuChecks[menuSection][8] = true;
				} else if (gameActive) {
					menuChecks[menuSection][0] = false;
					for (int i = 1; i < menuChecks[menuSection].length; i++)
						menuChecks[menuSection][i] = true;
				} else {
					menuChecks[menuSection][0] = false;
					menuChecks[menuSection][1] = getFlag || gcFlag
							|| (playerColor != cursorIndex);
					menuChecks[menuSection][2] = (historyIndex == 0);
					menuChecks[menuSection][3] = (historyIndex == 0);
					menuChecks[menuSection][4] = (historyIndex == historyLength);
					menuChecks[menuSection][5] = (historyIndex == historyLength);
					menuChecks[menuSection][6] = getFlag || gcFlag
							|| (historyIndex != historyLength) || gameResult == 1;
					menuChecks[menuSection][7] = getFlag || gcFlag
							|| playerColor == cursorIndex
							|| (historyIndex != historyLength);
					menuChecks[menuSection][8] = getFlag || gcFlag
							|| playerColor != cursorIndex || gameResult == 1;
				}
			}

			if (menuSection == 3) {
				// Label codes hold the current settings: 22+soundLevel lies in the 22..24 cycle,
				// 25+lengthValue in 25..35, and 36 or 37 stands for indexFlag. These ranges match the
				// cases in navigate.
				menuGroups[3][1] = (byte) (22 + soundLevel);
				menuGroups[3][2] = (byte) (25 + lengthValue);
				menuGroups[3][3] = (byte) (indexFlag ? 37 : 36);
			}

			if (menuSection == 4) {
				if (gameActive) {
					menuChecks[menuSection][1] = true;
					menuChecks[menuSection][2] = true;
					menuChecks[menuSection][3] = true;
					menuChecks[menuSection][4] = true;
				} else if (bytesFlag) {
					menuChecks[menuSection][1] = false;
					menuChecks[menuSection][2] = true;
					menuChecks[menuSection][3] = true;
					menuChecks[menuSection][4] = false;
				} else {
					menuChecks[menuSection][1] = false;
					menuChecks[menuSection][2] = false;
					menuChecks[menuSection][3] = false;
					menuChecks[menuSection][4] = false;
				}

				// 43 or 44 for showLastMove, 45+storeCount inside 45..47, and 48 or 49 for keyEnabled.
				menuGroups[4][2] = (byte) (showLastMove ? 43 : 44);
				menuGroups[4][3] = (byte) (45 + storeCount);
				menuGroups[4][4] = (byte) (keyEnabled ? 48 : 49);
			}
			if (menuSection == 4) {
			}
			if (menuSection == 1) {
				menuChecks[menuSection][0] = true;
				if (gameResult == 1) {
					menuChecks[menuSection][2] = true;
					menuChecks[menuSection][3] = true;
					menuChecks[menuSection][4] = true;
				} else {
					menuChecks[menuSection][2] = false;
					menuChecks[menuSection][3] = false;
					menuChecks[menuSection][4] = false;
				}
				// 59+gameResult gives 59 or 60, matching the lock toggle in navigate, and
				// 64+nextCount selects a replaceBuffer row in 64..72. clipMode goes back to its
				// default each time the page opens.
				menuGroups[1][1] = (byte) (59 + gameResult);
				menuGroups[1][2] = (byte) (cursorIndex == 0 ? 62 : 63);
				menuGroups[1][3] = (byte) (64 + nextCount);
				clipMode = recordId;
			}
			return;
		}
	}

	/**
	 * x is the key code: 6 or 3 lowers a value item, 8 or 4 raises it, and 5 confirms where a case
	 * checks for it. Action items ignore x, clear menuActive and usually choose the next screen through
	 * displayState.
	 */
	private final void navigate(int x) {
		switch (menuGroups[menuSection][menuItem]) {
		case 2:
			menuActive = false;
			bytesFlag = false;
			// Before a new level starts, the buffers and the large per-game arrays are released
			// and collected, after waitForRender returns.
			releaseBuffers();
			waitForRender();
			moveScores = null;
			openingBook = null;
			bookOffsets = null;
			bookMoves = null;

			System.gc();

			startLevel(-1);
			movesPlayed = 1;
			pendingMoves = 0;
			blinkTime = 0L;

			displayState = 24;
			break;
		case 10:
			if (!getFlag && !gcFlag && playerColor == cursorIndex) {
				menuActive = false;

				showHint();
			}
			break;
		case 17:
			if (playerColor == cursorIndex) {
				fillFlag = true;
				menuActive = false;
				keyRepeat = true;
				keyCode = 1;
				// Marks the start time for the timed run.
				blinkTime = System.currentTimeMillis();
				displayState = 23;
			}
			break;
		case 1:
			clearPoint(1);
			menuItem = 1;
			break;
		case 3:
			menuActive = false;
			classFlag = true;
			displayState = 12;
			break;
		case 16:
			if (!getFlag && !gcFlag && !gameOver && playerColor != cursorIndex
					&& historyIndex == historyLength) {
				moveReady = true;
				menuActive = false;

				displayState = 6;
			}
			break;
		case 15:
			if (!getFlag && historyIndex == historyLength) {
				waitForRender();
				toggleBlink();

				menuActive = false;

				displayState = 6;
			}
			break;
		case 8:
			waitForRender();
			menuActive = false;

			displayState = 42;
			pressedKey = -1;
			break;
		case 5:
			menuActive = false;

			// At ten or more entries in the count for this mode, the startGame path is taken.
			// Otherwise a default name is made ready for editing.
			if (settings[gameActive ? 2 : 1] >= 10) {
				showThreats = true;
				playerName = "";
				nameChars[0] = 0;
				nameLength = 0;

				startGame(110, 32, 5000, 16);
			} else {
				showThreats = false;

				// first free default name: prefix followed by a number
				String prefix = lookupString(1, (gameActive ? 106 : 107));
				// Tries prefix1, prefix2, and so on; findEntry below 0 means the name is free.
				// For example, if prefix1 and prefix2 exist, prefix3 is chosen. The name is then
				// copied into nameChars with a 0 end marker.
				for (int i = 1; true; i++) {

					playerName = prefix + i;
					if (findEntry(playerName) < 0)

						break;
				}
				nameLength = playerName.length();
				for (int i = 0; i < nameLength; i++)
					nameChars[i] = playerName.charAt(i);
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
			keyRepeat = true;
			waitForRender();
			undoAll();

			break;
		case 12:
			menuActive = false;
			keyRepeat = true;
			waitForRender();
			undoMove();

			break;
		case 13:
			menuActive = false;
			keyRepeat = true;
			waitForRender();
			redoMove();

			break;
		case 14:
			menuActive = false;
			keyRepeat = true;
			waitForRender();
			redoAll();

			if (moveNumber != 0) {
				flushBuffer();
			}
			break;

		case 22:

		case 23:

		case 24:
			if (x == 6 || x == 3) {
				// Cycles through 22..24 with wrap-around: lowering 22 gives 21, which becomes 24.
				// setPending records which item changed.
				menuGroups[menuSection][menuItem]--;

				if (menuGroups[menuSection][menuItem] < 22)
					menuGroups[menuSection][menuItem] = 24;
				setPending(3, menuSection,
						menuItem);
			} else if (x == 8 || x == 4) {
				menuGroups[menuSection][menuItem]++;

				if (menuGroups[menuSection][menuItem] > 24)
					menuGroups[menuSection][menuItem] = 22;
				setPending(3, menuSection,
						menuItem);

			}

			break;
		case 39:
			if (x == 5) {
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
			if (x == 6 || x == 3) {
				// v is the offset from 25, kept in 0..10. Lowering 25 gives -1, which wraps to 10
				// (code 35); raising 35 gives 11, which wraps to 0.
				int v = (menuGroups[menuSection][menuItem] - 25 - 1);
				if (v < 0)
					v = 10;

				menuGroups[menuSection][menuItem] = (byte) (25 + v);

				setPending(4, menuSection,
						menuItem);
			} else if (x == 8 || x == 4) {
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
			instanceState = 0;
			recordState = 5;
			resourceState = 2;
			displayState = 38;
			break;
		case 53:
			menuActive = false;
			instanceState = 0;
			recordState = 5;
			resourceState = 3;
			displayState = 39;
			break;
		case 51:
			menuActive = false;
			instanceState = 0;
			recordState = 4;
			resourceState = 1;
			displayState = 37;
			break;
		case 59:
			// Toggles between 59 and 60 and locks or unlocks items 2..4 to match, as clearPoint
			// does for gameResult.
			menuGroups[menuSection][menuItem] = (byte) (59 + 1);
			menuChecks[menuSection][2] = true;
			menuChecks[menuSection][3] = true;
			menuChecks[menuSection][4] = true;

			break;

		case 60:
			menuGroups[menuSection][menuItem] = (byte) (59);
			menuChecks[menuSection][2] = false;
			menuChecks[menuSection][3] = false;
			menuChecks[menuSection][4] = false;

			break;
		case 43:
		case 44:
			// Any of the four step keys flips between 43 and 44. Key 5 applies the settings and
			// then either flushes or goes to screen 6.
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((menuGroups[menuSection][menuItem] == 44) ? 43
						: 44);
				setPending(5, menuSection,
						menuItem);
			}
			if (x == 5) {

				applyPending();

				menuActive = false;

				if (moveNumber != 0) {
					flushBuffer();

				} else

				{
					displayState = 6;
				}
			}
			break;
		case 45:
		case 46:
		case 47:
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((x == 6 || x == 3)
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
			if (x == 5) {

				applyPending();

				menuActive = false;

				if (moveNumber != 0) {

					flushBuffer();

				} else

				{
					displayState = 6;
				}
			}

			break;
		case 48:
		case 49:
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((menuGroups[menuSection][menuItem] == 49) ? 48
						: 49);

				setPending(6, menuSection,
						menuItem);

			}
			if (x == 5) {

				applyPending();

				menuActive = false;

				if (moveNumber != 0) {

					flushBuffer();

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
			if (x == 6 || x == 3) {
				// The row starts at 9*(level code-64), for example 18 for code 66. Stepping down
				// from 1 wraps to 8 and then moves back past zero entries; stepping up wraps to 1
				// once the current entry is -1.
				if (clipMode == 1) {
					clipMode = (8);
					while (replaceBuffer[9 * (menuGroups[menuSection][3] - 64)
							+ clipMode] == 0)
						clipMode--;
				} else
					clipMode--;

			} else if (x == 8 || x == 4) {
				if (replaceBuffer[9 * (menuGroups[menuSection][3] - 64) + clipMode] == -1) {
					clipMode = 1;
				} else
					clipMode++;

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
			if ((x == 6 || x == 3) || (x == 8 || x == 4)) {
				menuGroups[menuSection][menuItem] = (byte) ((x == 6 || x == 3)
						? (menuGroups[menuSection][menuItem] - 1)
						: (menuGroups[menuSection][menuItem] + 1));
				if (menuGroups[menuSection][menuItem] > 72)
					menuGroups[menuSection][menuItem] = 64;
				if (menuGroups[menuSection][menuItem] < 64)
					menuGroups[menuSection][menuItem] = 72;
				// A new level code wraps within 64..72, and clipMode is reset from entry 0 of
				// that level's row, which is read through item 3 of the page.
				clipMode = replaceBuffer[9 * (menuGroups[menuSection][3] - 64)];
			}

			break;

		default:

		}
	}


	/*
	 * Runs a board game against a computer opponent on a 12-by-12 mailbox board of 144 squares, whose
	 * inner 8-by-8 area starts at square 26. A level is built from a packed record in a book file, and
	 * chooseMove deepens iteratively from depth 1 to alphaLevels within a millisecond budget.
	 * searchRoot, searchDeep and the quiescence search searchBest share global state: pieceCount
	 * (the current ply), per-frame move lists with moveOrder, the principal-variation table
	 * principalVariation, killer slots and a Zobrist hash held in ply. Each applyMove must be paired
	 * with unmakeMove, followed by restoring nodeCount and ply.
	 */

	/**
	 * Queues one settings change. If a change of another kind is already pending, that change is
	 * applied first, so it is never lost; a change of the same kind just overwrites the row and
	 * column.
	 */
	private static final void setPending(int kind, int row, int col) {
		if (groupIndex != 0 && groupIndex != kind) {
			applyPending();
		}
		groupIndex = kind;
		itemIndex = row;
		itemTop = col;
	}

	/**
	 * Reads the queued byte menuGroups[itemIndex][itemTop] into the setting named by groupIndex,
	 * then saves settings and clears the queue. An unknown kind clears the queue without saving
	 * and returns false.
	 */
	private static final boolean applyPending() {
		if (groupIndex == 0) {
			return false;
		}
		switch (groupIndex) {
			case 1:
				storeCount = menuGroups[itemIndex][itemTop] - 45;
				break;
			case 2:
				indexFlag = menuGroups[itemIndex][itemTop] == 37;
				break;
			case 3:
				soundLevel = menuGroups[itemIndex][itemTop] - 22;
				break;
			case 4:
				lengthValue = menuGroups[itemIndex][itemTop] - 25;
				break;
			case 5:
				if (menuGroups[itemIndex][itemTop] == 43) {
					// showCoordinates is raised only on the transition into showLastMove, so repeating the
					// same choice does not set it again.
					if (!showLastMove) {
						showCoordinates = true;
						showLastMove = true;
					}
					break;
				}
				showCoordinates = false;
				showLastMove = false;
				break;
			case 6:
				keyEnabled = menuGroups[itemIndex][itemTop] == 48;
				break;
			default:
				groupIndex = 0;
				return false;
		}
		syncRecords(true);
		groupIndex = 0;
		return true;
	}

	private static final void clearPending() {
		groupIndex = 0;
	}

	/**
	 * Splits the level number into a search depth and a parity, then looks up the time limit.
	 * Example: nextCount 5 gives parity 0 and alphaLevels 3, so a table time of 20 becomes
	 * 18; with nextCount 3, alphaLevels is 2 and the time is not reduced.
	 */
	private static final void loadDifficulty() {
		outValue = (nextCount + 1) % 2;
		alphaLevels = (nextCount + 1) / 2;
		prefetchCount = replaceBuffer[(9 * nextCount) + recordId];
		if (outValue == 0 && alphaLevels != 0 && alphaLevels != 2) {
			prefetchCount = (prefetchCount * 9) / 10;
		}
	}

	private static final void startLevel(int requested) {
		byte[] board = new byte[144];
		// Marks the inner 64 squares as empty (kind 13) while the border stays 0. Row 1, col 2
		// maps to 12 + 26 + 2 = 40.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				board[(row * 12) + 26 + col] = 13;
			}
		}
		thinkProgress = 0;
		// A negative request picks a random entry, preferring entries not yet picked while
		// bufferLimit is above zero.
		if (requested < 0) {
			if (bufferLimit > 0) {
				tutorialStep = random.nextInt();
				if (tutorialStep < 0) {
					tutorialStep = -tutorialStep;
				}
				// Turns r into the index of the (r+1)-th unpicked flag. Example: flags {1,0,0,1,0}
				// with r = 1 stops at k = 2, which is then marked as picked.
				tutorialStep %= bufferLimit;
				int seen = 0;
				int k = 0;
				while (k < gameRecord.length) {
					if (gameRecord[k] == 0) {
						seen++;
					}
					if (seen == tutorialStep + 1) {
						break;
					}
					k++;
				}
				tutorialStep = k;
				gameRecord[k] = (byte) 1;
				bufferLimit--;
			} else {
				tutorialStep = random.nextInt();
				if (tutorialStep < 0) {
					tutorialStep = -tutorialStep;
				}
				// Once every entry has been picked, any of the 200 entries may repeat.
				tutorialStep %= 200;
			}
		} else {
			tutorialStep = requested;
		}
		// King squares are used when the record names no piece of kind 5 or 6, or when reading the
		// book fails.
		byte fromSquare = (byte) 30;
		byte toSquare = (byte) 114;
		try {
			byte[] bookBytes = readResource(3, false);
			int pos = 0;
			int entry = 0;
			// Each record is a 4-byte header (colour, two square codes, count) followed by count
			// (kind, square) pairs; records before the chosen one are skipped by count * 2 bytes.
			while (entry < 200) {
				byte e0 = bookBytes[pos];
				pos++;
				byte e1 = bookBytes[pos];
				pos++;
				byte e2 = bookBytes[pos];
				pos++;
				byte count = bookBytes[pos];
				pos++;
				if (entry == tutorialStep) {
					whiteLevel = e0;
					blackLevel = e1;
					difficulty = e2;
					// Builds a text label from the two square codes. File index 1 becomes 'a', so
					// file 5, rank 2 reads "e2".
					whiteText = new StringBuffer().append("").append((char) ((colOf(blackLevel) + 97) - 1)).append(rowOf(blackLevel)).append((char) ((colOf(difficulty) + 97) - 1)).append(rowOf(difficulty)).toString();
					for (int m = 0; m < count; m++) {
						byte kind = bookBytes[pos];
						pos++;
						byte sq = bookBytes[pos];
						pos++;
						board[sq] = kind;
						if (kind == 5) {
							fromSquare = sq;
						} else if (kind == 6) {
							toSquare = sq;
						}
					}
					break;
				}
				pos += count * 2;
				entry++;
			}
		} catch (Exception e3) {
		}
		gcFlag = false;
		releaseBuffers();
		// The king squares are assigned both before and after restart, so the values taken from
		// the book are the ones that remain.
		checkCount = fromSquare;
		legalMoveCount = toSquare;
		gameActive = true;
		restart(board);
		checkCount = fromSquare;
		legalMoveCount = toSquare;
		generateMoves(false);
		alpha = 1;
		cursorIndex = (byte) 0;
		playerColor = (byte) 0;
		blinkTime = 0;
		displayState = 25;
	}

	// Scores the moves of the current frame for ordering: captures, the hash move,
	// the principal-variation move, the position bonus and the killer moves.
	private static final void fillScores(int start, int count, Move best) {
		// The move that the previous iteration's principal variation played at this ply.
		Move lastBest = decodeCell(principalVariation[1][pieceCount]);
		// substringFlag stays true only while the moves searched so far follow the previous principal
		// variation. It is cleared here and set again only when the matching move is found.
		if (substringFlag) {
			substringFlag = false;
			for (int s = 0; s < count; s++) {
				byte from = moveAt(s).from;
				byte to = moveAt(s).to;
				byte piece = moveAt(s).promotion;
				byte kind = moveAt(s).captured;
				if (kind != 13) {
					// Most valuable victim first, least valuable attacker next. Example: a pawn
					// (100) taking a queen (955) scores 955 - 100 + 1000 = 1855, above every quiet
					// move.
					moveOrder[start + s] = (lowerCaseVolumes[kind] - lowerCaseVolumes[toStringBuffer[from]]) + 1000;
				} else {
					moveOrder[start + s] = 0;
				}
				if (from == best.from && to == best.to && piece == best.promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 990000;
				}
				// The principal-variation move gets the highest bonus and skips the history and
				// killer bonuses.
				if (from == lastBest.from && to == lastBest.to && piece == lastBest.promotion) {
					substringFlag = true;
					moveOrder[start + s] = moveOrder[start + s] + 1000000;
				} else {
					// The history bonus is shifted right by the iteration depth, so it carries
					// less weight in deeper iterations.
					moveOrder[start + s] = moveOrder[start + s] + (evalAt(from, to) >> maxDepth);
					if (gameResult != 1) {
						if (from == bestMoves[pieceCount].from && to == bestMoves[pieceCount].to && piece == bestMoves[pieceCount].promotion) {
							moveOrder[start + s] = moveOrder[start + s] + 1000;
						} else if (from == killerMoves[pieceCount].from && to == killerMoves[pieceCount].to && piece == killerMoves[pieceCount].promotion) {
							moveOrder[start + s] = moveOrder[start + s] + 500;
						} else if (from == secondKillers[pieceCount].from && to == secondKillers[pieceCount].to && piece == secondKillers[pieceCount].promotion) {
							moveOrder[start + s] = moveOrder[start + s] + 250;
						}
					}
				}
			}
		} else {
			for (int s = 0; s < count; s++) {
				byte from = moveAt(s).from;
				byte to = moveAt(s).to;
				byte piece = moveAt(s).promotion;
				byte kind = moveAt(s).captured;
				if (kind != 13) {
					moveOrder[start + s] = (lowerCaseVolumes[kind] - lowerCaseVolumes[toStringBuffer[from]]) + 1000;
				} else {
					moveOrder[start + s] = 0;
				}
				if (from == best.from && to == best.to && piece == best.promotion) {
					// Outside the principal variation, the hash move alone gets 1001000, which
					// ranks it above every capture.
					moveOrder[start + s] = moveOrder[start + s] + 1001000;
				}
				moveOrder[start + s] = moveOrder[start + s] + (evalAt(from, to) >> maxDepth);
				if (from == bestMoves[pieceCount].from && to == bestMoves[pieceCount].to && piece == bestMoves[pieceCount].promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 1000;
				} else if (from == killerMoves[pieceCount].from && to == killerMoves[pieceCount].to && piece == killerMoves[pieceCount].promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 500;
				} else if (from == secondKillers[pieceCount].from && to == secondKillers[pieceCount].to && piece == secondKillers[pieceCount].promotion) {
					moveOrder[start + s] = moveOrder[start + s] + 250;
				}
			}
		}
	}

	// Quiescence search: stands pat on the static score and searches the generated moves only.
	private static final long searchBest(long alpha, long beta, int depth) {
		int idx = 0;
		long bestValue = -1000000L;
		pumpFrames();
		if ((frameStartTime - nodeTotal < thinkLimit || thinkLimit <= 0) && !rectFlag && !moveReady) {
			int allMoves;
			if (depth == 0) {
				return evaluatePosition();
			}
			// Empties this ply's principal-variation row before any moves are tried.
			pvLength[pieceCount] = (short) pieceCount;
			int savedL = ply;
			int savedM = nodeCount;
			long staticEval = evaluatePosition();
			// Stand pat: if the static score already beats beta, no capture sequence is needed to
			// refute this line.
			if (staticEval >= beta) {
				return staticEval;
			}
			if (staticEval > alpha) {
				alpha = staticEval;
			}
			allMoves = 1;
			pushFrame();
			int count = collectMoves(frameStart(), 0);
			addToFrame(count);
			fillScores(frameStart(), count, cursorMove);
			while (true) {
				idx = pickMaxIndex(idx, frameStart(), count);
				if (idx == -1) {
					break;
				}
				applyMove(moveAt(idx));
				pieceCount++;
				boolean madeMove = false;
				if (leavesKingSafe(moveAt(idx))) {
					bestValue = -searchBest(-beta, -alpha, depth - 1);
					allMoves = 0;
					madeMove = true;
				}
				pieceCount--;
				unmakeMove(moveAt(idx));
				// The saved en passant square and hash are restored after unmakeMove, whatever
				// unmakeMove left in them.
				nodeCount = savedM;
				ply = savedL;
				if (bestValue > alpha && madeMove) {
					if (bestValue >= beta) {
						recordBest(moveAt(idx), bestValue);
						popFrame();
						return beta;
					}
					alpha = bestValue;
					// Stores this move at the head of the row, then copies the child's line behind
					// it up to the child's length marker.
					principalVariation[pieceCount][pieceCount] = packMove(moveAt(idx));
					for (int j = pieceCount + 1; j < pvLength[pieceCount + 1]; j++) {
						principalVariation[pieceCount][j] = principalVariation[pieceCount + 1][j];
					}
					pvLength[pieceCount] = pvLength[pieceCount + 1];
				}
			}
			popFrame();
			// If no generated move was legal, the static score stands.
			if (allMoves != 0) {
				return staticEval;
			}
			return alpha;
		}
		thinking = true;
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

	private static final long searchDeep(long alpha, long beta, int depth, boolean extend) {
		Move hashMove = new Move();
		int idx = 0;
		int extra = 0;
		int nullCount = 0;
		long bestValue = -1000000L;
		long score = 0;
		pumpFrames();
		// Stops on time, forced win or exit. Callers test thinking and discard the 0.
		if ((frameStartTime - nodeTotal >= thinkLimit && thinkLimit > 0) || moveReady || rectFlag) {
			thinking = true;
			return 0;
		} else if (checkRepeat() || insufficientMaterial()) {
			return -2L * evaluate();
		} else {
			// A non-zero recordLength of 2, 3 or 4 returns the probed score at once; 1 only turns
			// off the null move.
			pvLength[pieceCount] = (short) pieceCount;
			if (currentMode >= 1) {
				extend = false;
			} else {
				score = evaluateLeaf(alpha, beta, depth, nullCount, hashMove);
			}
			if (recordLength != 0) {
				switch (recordLength) {
					case 1:
						extend = false;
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
			int savedL = ply;
			int savedM = nodeCount;
			long alphaIn = alpha;
			if (inCheck()) {
				// When inCheck() is true, the depth is extended by one within the first
				// plies, so such lines are not cut off early.
				if (pieceCount < alphaLevels + 1 || ((pieceCount == alphaLevels + 1 && alphaLevels == 2 && outValue == 1) || (pieceCount == alphaLevels + 1 && pieceCount == 2))) {
					extra++;
				}
			} else if (extend && enPassantSquare >= 5 && depth >= 3) {
				// null move: pass the turn and search with a reduced depth
				historyScores[sideToMove] = ply;
				sideToMove++;
				currentScore++;
				ply ^= positionalScores[0];
				ply ^= positionalScores[1];
				ply ^= squareWeights[nodeCount];
				ply ^= squareWeights[0];
				Game.alpha ^= 1;
				pieceCount++;
				nodeCount = 0;
				// Zero-window search with depth reduced by 3 in total. A null move is never
				// followed by another, because extend is passed as false.
				long nullScore = -searchDeep(-beta, (-beta) + 1, (depth - 2) - 1, false);
				nodeCount = savedM;
				pieceCount--;
				Game.alpha ^= 1;
				sideToMove--;
				currentScore--;
				ply ^= positionalScores[0];
				ply ^= positionalScores[1];
				ply ^= squareWeights[nodeCount];
				ply ^= squareWeights[0];
				if (thinking) {
					popFrame();
					return 0;
				}
				if (nullScore >= beta) {
					popFrame();
					return beta;
				}
				// If passing leads to a score near a mate against this side, the depth is extended
				// by one.
				if (nullScore < -1000000 + (10 * alphaLevels)) {
					extra++;
				}
			}
			if (depth + extra == 0) {
				inCheck = true;
				// At the horizon the quiescence search runs with at most alphaLevels further
				// plies; inCheck is true for its duration.
				long quiet = searchBest(alpha, beta, alphaLevels);
				inCheck = false;
				popFrame();
				return quiet;
			}
			int one = 1;
			int count = collectMoves(frameStart(), 0);
			addToFrame(count);
			fillScores(frameStart(), count, hashMove);
			while (true) {
				idx = pickMaxIndex(idx, frameStart(), count);
				if (idx == -1) {
					break;
				}
				applyMove(moveAt(idx));
				pieceCount++;
				boolean madeMove = false;
				if (leavesKingSafe(moveAt(idx))) {
					// The extension is added to every child's depth, not only to the move that
					// caused it.
					bestValue = -searchDeep(-beta, -alpha, (depth - 1) + extra, true);
					one = 0;
					madeMove = true;
				}
				pieceCount--;
				unmakeMove(moveAt(idx));
				nodeCount = savedM;
				ply = savedL;
				if (thinking) {
					popFrame();
					return 0;
				}
				if (bestValue > alpha && madeMove) {
					addEval(moveAt(idx).from, moveAt(idx).to, depth);
					if (bestValue >= beta) {
						recordBest(moveAt(idx), bestValue);
						recordNode(alphaIn, depth, bestValue, 4, moveAt(idx));
						popFrame();
						return beta;
					}
					alpha = bestValue;
					principalVariation[pieceCount][pieceCount] = packMove(moveAt(idx));
					for (int j = pieceCount + 1; j < pvLength[pieceCount + 1]; j++) {
						principalVariation[pieceCount][j] = principalVariation[pieceCount + 1][j];
					}
					pvLength[pieceCount] = pvLength[pieceCount + 1];
				}
			}
			// No legal move: mated (when inCheck() is true) scores -1000000 plus the ply, so
			// quicker mates rank worse. Otherwise it is a draw scoring 0. Example: mated at ply 3
			// gives -999997.
			if (one != 0) {
				if (inCheck()) {
					alpha = -1000000 + pieceCount;
				} else {
					alpha = 0;
				}
			} else if (currentScore > 100) {
				popFrame();
				return 0;
			}
			// Kind 2 is passed when alpha rose with the principal-variation move, and kind 3 when
			// nothing beat the original alpha. Cutoffs pass kind 4.
			if (alpha > alphaIn) {
				recordNode(alphaIn, depth, alpha, 2, decodeCell(principalVariation[pieceCount][pieceCount]));
			} else {
				recordNode(alphaIn, depth, alpha, 3, cursorMove);
			}
			popFrame();
			return alpha;
		}
	}

	/**
	 * Searches every legal root move and returns the best, setting searchStartTime and moveNumber.
	 * moveNumber codes: 1 draw by no moves, 2 or 3 mate by side, 4 counter draw, 5 game end, 6
	 * insufficient material.
	 */
	private static final Move searchRoot(long alpha, long beta, int depth) {
		pushFrame();
		Move bestSoFar = cursorMove;
		Move hashMove = new Move();
		int idx = 0;
		int extra = 0;
		int nullCount = 0;
		long bestValue = -1000000L;
		long rootAlpha = -1000000L;
		long bestScore = -1000000L;
		colorMode = 0;
		pieceCount = 1;
		if (checkRepeat() || insufficientMaterial()) {
			moveNumber = 5;
			if (insufficientMaterial()) {
				moveNumber = 6;
			}
			searchStartTime = -2L * evaluate();
			pvLength[pieceCount] = 0;
			popFrame();
			return cursorMove;
		}
		int one = 1;
		substringFlag = true;
		thinking = false;
		// Sets halfMoveClock from difficulty and resets cursorMove, its state compared via
		// isSameState.
		halfMoveClock = enPassantSquare;
		pvLength[pieceCount] = (short) pieceCount;
		int savedM = nodeCount;
		int savedL = ply;
		evaluateLeaf(alpha, beta, depth, nullCount, hashMove);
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
			pieceCount++;
			boolean madeMove = false;
			if (leavesKingSafe(moveAt(idx))) {
				colorMode++;
				bestValue = -searchDeep(-beta, -alpha, (depth - 1) + extra, true);
				one = 0;
				madeMove = true;
			}
			pieceCount--;
			unmakeMove(moveAt(idx));
			nodeCount = savedM;
			ply = savedL;
			// On abort, the move found so far is kept only when it differs from cursorMove or
			// undoMove. An exit returns at once.
			if ((thinking || moveReady) && (!isSameState(bestSoFar, cursorMove) || !isSameState(undoMove, cursorMove)) || rectFlag) {
				popFrame();
				return bestSoFar;
			}
			// The bestScore test accepts the first legal move even when it does not beat alpha, so
			// bestSoFar is always a legal move once one exists.
			if ((bestValue > alpha || bestValue > bestScore) && madeMove) {
				recordBest(moveAt(idx), bestValue);
				addEval(moveAt(idx).from, moveAt(idx).to, depth);
				alpha = bestValue;
				bestSoFar = moveAt(idx);
				searchStartTime = alpha;
				bestScore = bestValue;
				recordNode(rootAlpha, depth, alpha, 2, bestSoFar);
				principalVariation[pieceCount][pieceCount] = packMove(moveAt(idx));
				for (int j = pieceCount + 1; j < pvLength[pieceCount + 1]; j++) {
					principalVariation[pieceCount][j] = principalVariation[pieceCount + 1][j];
				}
				pvLength[pieceCount] = pvLength[pieceCount + 1];
			}
		}
		if (one != 0) {
			if (inCheck()) {
				if (Game.alpha == 1) {
					moveNumber = 2;
				} else {
					moveNumber = 3;
				}
			} else {
				moveNumber = 1;
			}
		} else if (currentScore > 100) {
			moveNumber = 4;
			searchStartTime = 0;
			popFrame();
			return cursorMove;
		}
		// 999998 means the opponent is mated at ply 2, directly after this move: the child returns
		// -1000000 + 2, which is negated here. moveNumber then names the winner.
		if (bestScore == 999998L) {
			if (Game.alpha == 1) {
				moveNumber = 3;
			} else {
				moveNumber = 2;
			}
		}
		popFrame();
		return bestSoFar;
	}

	// Iterative deepening within the time limit, after trying the opening book.
	private static final Move chooseMove() {
		Move result;
		int i;
		undoMove.copyFrom(cursorMove);
		searchTimeLimit = -1000000L;
		// Book moves are tried first; a returned move with from not equal to 0 is played without
		// searching.
		if (gameOver && historyLength > 1 && hintShown) {
			chooseMove(activeMove);
		}
		Move book = chooseMove(activeMove);
		if (book != null && book.from != 0) {
			return book;
		}
		if (book == null) {
			book = cursorMove;
		}
		// The time limit is given in seconds and thinkLimit in milliseconds: 10 seconds gives
		// 10000.
		thinkLimit = prefetchCount * 1000;
		long start = System.currentTimeMillis();
		frameStartTime = start;
		nodeTotal = start;
		clearBoard();
		maxDepth = 1;
		while (maxDepth <= alphaLevels) {
			int savedM = nodeCount;
			result = searchRoot(-1000000L, 1000000L, maxDepth);
			nodeCount = savedM;
			if (rectFlag) {
				return result;
			}
			// Deepening stops early on abort, on a mate score beyond 999990, or when
			// colorMode shows only one legal root move.
			if (thinking || moveReady || Math.abs(searchStartTime) > 999990L || colorMode == 1) {
				// A move from an interrupted iteration is used only if it differs from cursorMove
				// and scores above the previous iteration; otherwise the last completed
				// iteration's move is returned.
				if (!isSameState(result, cursorMove) && searchStartTime > searchTimeLimit) {
					undoMove.copyFrom(result);
					result = undoMove;
					searchTimeLimit = searchStartTime;
					return result;
				}
				if (!isSameState(undoMove, cursorMove)) {
					result = undoMove;
					searchStartTime = searchTimeLimit;
					return result;
				}
				if (thinking || moveReady) {
					return book;
				}
			}
			undoMove.copyFrom(result);
			book = undoMove;
			searchTimeLimit = searchStartTime;
			// Killer scores are reset after each iteration so that the next iteration refills
			// them.
			for (i = 0; i < 15; i++) {
				plyNodes[i] = -1000000L;
				plyHashes[i] = -1000000L;
			}
			maxDepth++;
		}
		return book;
	}

	// Keeps the two best cutoff moves of the current ply (killer moves).
	private static final void recordBest(Move move, long score) {
		// Shifts the slots down. Example: with scores 50 and 30 stored, a cutoff at 70 makes the
		// order new, old best, old second, and drops the third; a cutoff at 40 replaces only the
		// second.
		if (score > plyNodes[pieceCount]) {
			plyHashes[pieceCount] = plyNodes[pieceCount];
			plyNodes[pieceCount] = score;
			secondKillers[pieceCount].copyFrom(killerMoves[pieceCount]);
			killerMoves[pieceCount].copyFrom(bestMoves[pieceCount]);
			bestMoves[pieceCount].copyFrom(move);
		} else if (score > plyHashes[pieceCount]) {
			plyHashes[pieceCount] = score;
			secondKillers[pieceCount].copyFrom(killerMoves[pieceCount]);
			killerMoves[pieceCount].copyFrom(move);
		}
	}

	// Zobrist hash of pieces, en passant square, castling rights and side to move.
	private static final int computeHash() {
		int i = 1;
		int hash = 0;
		// Slots 1 to castleRights of pieceIndex hold the occupied squares.
		while (i <= castleRights) {
			int square = pieceIndex[i];
			hash ^= pieceSquareTables[toStringBuffer[square]][square];
			i++;
		}
		// Each castling key index is 1 only while both flags, the one at the king square (30 or
		// 114) and the one at that side's corner square, are zero.
		return hash ^ squareWeights[nodeCount] ^ kingSquares[attackMap[30] == 0 && attackMap[33] == 0 ? 1 : 0] ^ materialTotals[attackMap[30] == 0 && attackMap[26] == 0 ? 1 : 0]
				^ pawnCounts[attackMap[114] == 0 && attackMap[117] == 0 ? 1 : 0] ^ pieceCounts[attackMap[114] == 0 && attackMap[110] == 0 ? 1 : 0] ^ positionalScores[alpha];
	}

	private static final void initTables() {
		int two = 2;
		// searchDepth becomes 1. The four two-element arrays are allocated once, then zeroed on
		// every call.
		searchDepth = two - 1;
		if (moveScores == null) {
			moveScores = new int[two];
			openingBook = new byte[two];
			bookOffsets = new int[two];
			bookMoves = new short[two];
		}
		for (int i = 0; i < two; i++) {
			moveScores[i] = 0;
			openingBook[i] = (byte) 0;
			bookOffsets[i] = 0;
			bookMoves[i] = (short) 0;
		}
	}

	private static final void initRandomTables() {
		int sq;
		// Kinds 0 and 13 hash to zero, so empty and border squares never change the hash.
		for (int i = 0; i < 144; i++) {
			pieceSquareTables[0][i] = 0;
			pieceSquareTables[13][i] = 0;
		}
		int k = 1;
		while (k <= 12) {
			for (sq = 0; sq < 144; sq++) {
				pieceSquareTables[k][sq] = random.nextInt();
			}
			k++;
		}
		// Square 0 means no en passant square and contributes nothing.
		squareWeights[0] = 0;
		for (sq = 1; sq < 144; sq++) {
			squareWeights[sq] = random.nextInt();
		}
		// random is unseeded, so these keys differ on every run; a hash is only comparable with
		// others from the same run.
		for (int k2 = 0; k2 < 2; k2++) {
			kingSquares[k2] = random.nextInt();
			materialTotals[k2] = random.nextInt();
			pawnCounts[k2] = random.nextInt();
			pieceCounts[k2] = random.nextInt();
			positionalScores[k2] = random.nextInt();
		}
	}

	/**
	 * Looks the position up in the transposition table, slot ply & searchDepth: moveScores holds
	 * the hash, openingBook the depth (bits 3-7) and bound (bits 0-2), bookOffsets the score (bits
	 * 8-31) and the move's captured, promotion or castling nibbles, bookMoves its squares less 26
	 * (bit 14 en passant, bit 15 castling; 0 is the empty move). The stored move goes into scratch.
	 * A bound 2 (exact) entry, or a bound 4 (lower) or 3 (upper) one that cuts off, answers its
	 * score with recordLength set to the bound; otherwise 0, with recordLength 1 when a shallower
	 * upper bound below beta makes the null move pointless.
	 */
	private static final long evaluateLeaf(long alpha, long beta, int depth, int extra, Move scratch) {
		recordLength = 0;
		int slot = ply & searchDepth;
		if (moveScores[slot] != ply)
			return 0;
		if (bookMoves[slot] == 0) {
			scratch.copyFrom(cursorMove);
		} else {
			scratch.capturedIndex = 0;
			scratch.from = (byte) ((bookMoves[slot] & 127) + 26);
			scratch.to = (byte) ((bookMoves[slot] >> 7 & 127) + 26);
			scratch.enPassant = (byte) (bookMoves[slot] >> 14 & 1);
			scratch.captured = (byte) (bookOffsets[slot] & 15);
			boolean castle = (bookMoves[slot] & 32768) != 0;
			scratch.castling = castle ? (byte) (bookOffsets[slot] >> 4 & 15) : 0;
			scratch.promotion = castle ? 0 : (byte) (bookOffsets[slot] >> 4 & 15);
		}
		long stored = bookOffsets[slot] >> 8;
		int storedDepth = openingBook[slot] >> 3 & 31;
		int bound = openingBook[slot] & 7;
		// Mate scores were stored counted from this ply; they are read back counted from the root.
		if (Math.abs(stored) > 999900L)
			stored += stored > 0 ? -pieceCount : pieceCount;
		if (storedDepth >= depth - 2 && stored < beta && bound == 3)
			recordLength = 1;
		if (storedDepth >= depth) {
			if (bound == 2) {
				recordLength = 2;
				return stored;
			}
			if (bound == 4 && stored >= beta) {
				recordLength = 4;
				return beta;
			}
			if (bound == 3 && stored <= alpha) {
				recordLength = 3;
				return alpha;
			}
		}
		return 0;
	}

	/**
	 * Stores the score beta found at this depth, with its bound kind and move, in the slot that
	 * evaluateLeaf reads; an entry gives way only to a search as deep or deeper.
	 */
	private static final void recordNode(long alpha, int depth, long beta, int kind, Move scratch) {
		int slot = ply & searchDepth;
		if (depth < (openingBook[slot] >> 3 & 31))
			return;
		if (Math.abs(beta) > 999900L)
			beta += beta > 0 ? pieceCount : -pieceCount;
		moveScores[slot] = ply;
		openingBook[slot] = (byte) (depth << 3 | kind & 7);
		bookOffsets[slot] = (int) beta << 8;
		if (isSameState(scratch, cursorMove)) {
			bookMoves[slot] = 0;
		} else {
			bookMoves[slot] = (short) (scratch.from - 26 & 127 | (scratch.to - 26 & 127) << 7 | scratch.enPassant << 14);
			if (scratch.castling != 0)
				bookMoves[slot] |= (short) 32768;
			bookOffsets[slot] |= (scratch.castling != 0 ? scratch.castling : scratch.promotion) << 4 | scratch.captured & 15;
		}
	}

	// Unpacks a move: from (bits 0-7), to (8-15), captured (16-19), promotion (20-23), 24-28 and 29-31.
	private static final Move decodeCell(int cell) {
		// Bits 24-28 hold capturedSlot minus one, and bits 29-31 hold category. Example: 30 | (42
		// << 8) | (13 << 16) decodes as 30 to 42 with no capture and capturedSlot 0.
		Move move = new Move();
		move.from = (byte) (cell & 255);
		move.to = (byte) ((cell >> 8) & 255);
		move.captured = (byte) ((cell >> 16) & 15);
		move.promotion = (byte) ((cell >> 20) & 15);
		move.enPassant = (byte) 0;
		// A promotion nibble of 15 is a flag: the move gets special = 1 and no promotion piece.
		if (move.promotion == 15) {
			move.promotion = (byte) 0;
			move.enPassant = (byte) 1;
		}
		move.capturedIndex = move.captured != 13 && move.captured != 0 ? (byte) (((cell >> 24) & 31) + 1) : (byte) 0;
		move.castling = (byte) ((cell >> 29) & 7);
		return move;
	}


	/*
	 * Keeps the game's shared state in static fields and runs the core routines on it: packing moves
	 * into ints, generating legal moves on a stack of move frames, reading length-prefixed entries
	 * from record 4, wrapping text into pages, and driving the search and screen states. Move
	 * generation pushes a frame on movePool and fills it through collectMoves. It tests each move by
	 * applying and undoing it, and keeps the legal ones packed in moveList. loadTables must run
	 * before loadPosition, because loadPosition finds its entry through the offsets that loadTables
	 * fills. The search and the rendering thread coordinate through lineFlag and rectFlag.
	 */

	// Packed layout: from(8) | to(8) | kind(4) | value(4) | count-1(5) | side(3)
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
	private static final void generateMoves(boolean score) {
		// The snapshot and the saved nodeCount, alpha and ply let the trial apply and
		// undo leave the position as it was found.
		System.arraycopy(toStringBuffer, 0, valueBuffer, 0, 144);
		int savedLast = nodeCount;
		int savedSide = alpha;
		int savedPly = ply;

		yieldCount = 0;
		moveListSize    = 0;

		// Pass 0 scans the side to move and keeps its legal moves; pass 1 scans the other side,
		// because alpha is flipped at the end of each pass.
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
						moveList[yieldCount] =
								packMove(moveAt(i));
						yieldCount++;
					}
				} else {
					// This test runs after unmakeMove, so it reads the target cell as it stands in
					// the original position and skips cells holding 13.
					if (toStringBuffer[moveAt(i).to] != 13) {
						pieceList[moveListSize] = moveAt(i).to;
						moveListSize++;
					}
				}
			}
			popFrame();
			alpha = alpha ^ 1;
		}

		// Two flips have already returned alpha to its start; restoring the saved values also
		// covers any change made by applyMove and unmakeMove.
		ply = savedPly;
		nodeCount      = savedLast;
		alpha      = savedSide;
		if (score)
			updateStatus(yieldCount);
	}

	private static final void updateStatus(int n) {
		// Zero legal moves gives state 2 or 3 by side when inCheck is true, else state 1.
		if (n == 0) {
			if (inCheck())
				moveNumber = (alpha == 1) ? 2 : 3;
			else
				moveNumber = 1;
		} else {
			// These tests run in order and each later match overwrites the earlier one, so a
			// currentScore above 100 wins over states 5 and 6.
			if (isRepeated()) moveNumber = 5;
			if (insufficientMaterial()) moveNumber = 6;
			if (currentScore > 100) moveNumber = 4;
		}
	}

	private static final int squareToPixel(int sq) {
		// Row is sq >> 3 and column is sq % 8. Example: sq 10 has row 1 and column 2, giving 120 -
		// 24 + 2 + 2 = 100.
		return ((120 - ((sq >> 3) + 1) * 12) + 2) + sq % 8;
	}

	private static final void waitForRender() {
		// Asks the worker to yield, then spins until lineFlag clears; runSearch sets lineFlag
		// around chooseMove.
		rectFlag = true;
		while (lineFlag) Thread.yield();
		rectFlag = false;
	}

	// ==================================================================
	//  Search initialisation
	// ==================================================================
	private static final void clearBoard() {
		for (int d = 0; d < 15; d++)
			for (int a = 0; a < 15; a++)
				principalVariation[d][a] = 0;
		// historyTable must already be allocated with at least 4096 entries.
		for (int i = 0; i < 4096; i++)
			historyTable[i] = 0;

		for (int p = 0; p < 15; p++) {
			plyNodes[p]   = -1000000L;
			plyHashes[p] = -1000000L;
			// Every element of bestMoves, killerMoves and secondKillers, and cursorMove itself, must be
			// non-null before this runs.
			bestMoves[p].copyFrom(cursorMove);
			killerMoves[p].copyFrom(cursorMove);
			secondKillers[p].copyFrom(cursorMove);
		}
	}

	// ==================================================================
	//  Move-frame management (stored in movePool[])
	// ==================================================================
	private static final int pushFrame() {
		// Example: if frame 1 starts at 0 and holds 30 moves, the pushed frame 2 starts at 30.
		keyCodes[bookSize + 1] =
				keyCodes[bookSize] + keyTimes[bookSize];
		bookSize++;
		return keyCodes[bookSize];
	}

	private static final void popFrame() {
		// The count is zeroed before the pop, so the next push at this level starts with an empty
		// frame.
		keyTimes[bookSize] = 0;
		bookSize--;
	}

	private static final void addToFrame(int n) {
		keyTimes[bookSize] += n;
		// poolSize keeps the highest movePool index reached, as a high-water mark across all
		// frames.
		if (keyCodes[bookSize] + keyTimes[bookSize]
				> poolSize)
			poolSize = keyCodes[bookSize]
						+ keyTimes[bookSize];
	}

	private static final int frameStart() {
		return keyCodes[bookSize];
	}

	// Convenience: get the i-th move in the current frame
	private static final Move moveAt(int i) {
		// Index i is relative to the current frame's start, not to movePool as a whole.
		return movePool[keyCodes[bookSize] + i];
	}

	// Convenience: copy-set fields into a movePool entry
	private static void setMoveFields(int idx,
			byte ft, byte tc, byte kd,
			byte sd, byte vl, byte fl) {
		// The count field is left untouched, so it keeps whatever the entry held before.
		movePool[idx].from = ft;
		movePool[idx].to   = tc;
		movePool[idx].captured     = kd;
		movePool[idx].castling     = sd;
		movePool[idx].promotion    = vl;
		movePool[idx].enPassant     = fl;
	}

	// ==================================================================
	//  Buffer release
	// ==================================================================
	private static final void releaseBuffers() {
		// Dropping these references lets System.gc reclaim the data; loadTables reallocates the
		// arrays when sortKeys is null.
		sortKeys = null;
		tileImages    = null;
		pieceImages      = null;
		iconImages       = null;
		whitePalette    = null;
		blackPalette    = null;
		boardPalette    = null;
		textPalette    = null;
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
			rec = readResource(4, false);
			poolStart = (rec[idx++] & 0xff)
						 + (rec[idx++] & 0xff) * 256; limit = 2;
			// The arrays are sized only on the first load or after releaseBuffers, so a later
			// record with a larger count would index past them.
			if (sortKeys == null) {
				sortKeys = new int[poolStart];
				pieceImages      = new byte[poolStart][];
				tileImages    = new byte[poolStart][];
				iconImages       = new byte[poolStart][];
			}
			for (int b = 0; b < poolStart; b++) {
				sortKeys[b] = (rec[idx++] & 0xff)
								  + (rec[idx++] & 0xff) * 256;
				limit += 2;
			}
			for (int b = 0; b < poolStart; b++) {
				// Skips any gap between the current position and the entry's stored offset.
				// Example: with two entries the header is 6 bytes, so an offset of 6 skips
				// nothing.
				idx += sortKeys[b] - limit;
				int st = sortKeys[b];

				// These four blocks are the setup data that loadPosition reads into whitePalette to
				// textPalette.
				for (int s = 0; s < 4; s++) {
					int n = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
					idx += n; st += n + 2;
				}

				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				tileImages[b] = new byte[nb];
				for (int j = 0; j < nb; j++) tileImages[b][j] = rec[idx++];
				st += nb + 2;
				StringTable.readCString(tileImages[b]);

				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				pieceImages[b] = new byte[nb];
				for (int j = 0; j < nb; j++) pieceImages[b][j] = rec[idx++];
				st += nb + 2;
				StringTable.readCString(pieceImages[b]);

				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				iconImages[b] = new byte[nb];
				for (int j = 0; j < nb; j++) iconImages[b][j] = rec[idx++];
				// Puts limit at the first byte after this entry, ready for the next offset.
				limit = st + (nb + 2);
				StringTable.readCString(iconImages[b]);
			}
			rec = null;
			System.gc();
		} catch (Exception e) {}
	}

	// ==================================================================
	//  Load a single opening position
	// ==================================================================
	public static final void loadPosition(int n) {
		if (n < 0 || n >= poolStart) return;
		int idx = 0, nb = 0;
		try {
			byte[] rec = readResource(4, false);
			// Uses idx briefly to index sortKeys[n], then restarts idx at the entry's
			// absolute offset.
			int st = sortKeys[idx += n]; idx = 0;
			idx += st;
			poolIndex = n;

			bytesFlag = true;
			restart(board);

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			whitePalette = new byte[nb];
			for (int k = 0; k < nb; k++) whitePalette[k] = rec[idx++];
			st += nb + 2;

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			blackPalette = new byte[nb];
			for (int k = 0; k < nb; k++) blackPalette[k] = rec[idx++];
			st += nb + 2;

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			boardPalette = new byte[nb];
			for (int k = 0; k < nb; k++) boardPalette[k] = rec[idx++];

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			textPalette = new byte[nb];
			for (int k = 0; k < nb; k++) textPalette[k] = rec[idx++];

			// Skips the three text blocks that loadTables already keeps in tileImages, pieceImages
			// and iconImages.
			for (int s = 0; s < 3; s++) {
				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				idx += nb; st += nb + 2;
			}

			nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
			fontData = new byte[nb];
			for (int k = 0; k < nb; k++) fontData[k] = rec[idx++];
			// wrapText marks line and page breaks in fontData and returns its page count.
			fadeLevel = wrapText(fontData, 166, 200, false);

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

			fontHeight = (rec[idx++] & 0xff)
						   + (rec[idx++] & 0xff) * 256;
			stringTable = new byte[fontHeight][];
			stringOffsets    = new short[fontHeight];

			// Each entry is a 16-bit key followed by a length-prefixed text block; the key is
			// matched later by isGameOver.
			for (int e = 0; e < fontHeight; e++) {
				stringOffsets[e] = (short) ((rec[idx++] & 0xff)
						+ (rec[idx++] & 0xff) * 256);
				nb = (rec[idx++] & 0xff) + (rec[idx++] & 0xff) * 256;
				stringTable[e] = new byte[nb];
				for (int k = 0; k < nb; k++)
					stringTable[e][k] = rec[idx++];
				wrapText(stringTable[e], 166, 200, false);
			}

			// The position then resets the game, clears the cached game data and switches to
			// screen state 32.
			classFlag = false;
			clearPoint(1);
			resetClock();
			keyHoldTime  = 0L;
			animationTime  = 0L;
			displayState     = 32;
			stringsLoaded    = false;
			paletteIndex = 0;
			gameActive        = false;
			historyIndex    = 0;
			playerColor   = 0;
			alpha       = 1;
			openingBook      = null;
			moveScores      = null;
			bookMoves      = null;
			bookOffsets   = null;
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
			// Reading stops at the first zero byte; carriage returns become spaces, and every byte
			// keeps its index, so the breaks below mark the right bytes.
			if (buf[i] == 0) break;
			if (buf[i] == '\r') sb.append(' ');
			else sb.append((char)(buf[i] & 0xff));
		}
		String s = sb.toString();
		sb = null; System.gc();

		BitmapFont font = bold ? symbolFont : mediumFont;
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
		// Scans the loaded entries for one whose key plus one equals sideToMove.
		if (!bytesFlag) return false;
		for (int b = 0; b < fontHeight; b++) {
			if (stringOffsets[b] + 1 == sideToMove) {
				// The entry's page count comes from the '$' markers that wrapText wrote.
				fadeLevel = countSeparators(stringTable[b]);
				paletteIndex = 0;
				// Screen 9 is the timed message screen set by startGame, so the switch to 34 is
				// deferred through graphicsState; otherwise it happens at once and the start time is
				// recorded.
				if (displayState == 9)
					 graphicsState = 34;
				else { displayState = 34; blinkTime = System.currentTimeMillis(); }
				return true;
			}
		}
		return false;
	}

	// ==================================================================
	//  Draw-by-insufficient-material test
	// ==================================================================
	private static final boolean insufficientMaterial() {
		castleDone[0] = 0;
		castleDone[1] = 0;
		// Piece squares are listed from index 1, and 0 marks a removed piece.
		for (int i = 1; i <= castleRights; i++) {
			int sq = pieceIndex[i];
			if (sq == 0) continue;
			int pc = toStringBuffer[sq];
			// The low bit of the cell value picks the side, and pieceMoveKinds gives each piece's
			// weight.
			castleDone[pc & 1] += pieceMoveKinds[pc];
		}
		// Returns true only when both sides' totals are below 2.
		if (castleDone[0] < 2 && castleDone[1] < 2) return true;
		return false;
	}

	// ==================================================================
	//  Search
	// ==================================================================
	private static final boolean runSearch(int searchOrBook) {
		switch (alphaLevels) {
			case 0:
				// With depth 0 no search runs; the result only reports whether any stored or
				// history moves exist.
				return historyStart + historyLength > 0;
			default:
				if (hintShown) return false;
				int savedSide  = alpha;
				int savedDepth = alphaLevels;
				// Searches one level shallower when the depth is above 2. Example: depth 4
				// searches at 3, then is restored.
				if (alphaLevels > 2) alphaLevels--;
				repeatDelay   = 100L;
				repeatInterval    = 50L;
				alpha = (searchOrBook == 0) ? 0 : 1;
				// lineFlag stays set while chooseMove runs, so waitForRender spins until it
				// finishes.
				lineFlag = true;
				tempMove.copyFrom(chooseMove());
				lineFlag = false;
				alphaLevels    = savedDepth;
				alpha = savedSide;
				// A moveReady result is consumed and reported as false.
				if (moveReady) { moveReady = false; return false; }
				// True only when the root score falls below -530.
				return searchStartTime < -530L;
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
		switch (moveNumber) {
			case 2: case 3: r += "#"; break;
			default: if (inCheck()) r += "+";
		}
		return r;
	}

	private static final void startGame(int titleId,
										int flags, int timeout,
										int nextState) {
		// A negative titleId keeps the previous errorText.
		if (titleId >= 0)
			errorText = lookupString(1, titleId);
		errorCode  = flags;
		messageDuration = timeout;
		// Flag bit 0x40 adds a 500 ms pause.
		messageStart = ((flags & 0x40) != 0) ? 500L : 0L;
		graphicsState = nextState;
		blinkTime = 0L;
		// -1 sets every dirty bit, so the whole message screen is redrawn.
		pressedKey    = -1;
		// Screen 9 shows the message, then moves to nextState.
		displayState    = 9;
	}

	static final String lookupString(int pack, int id) {
		return StringTable.getString(pack, id);
	}

	protected final void onShow() {
		pauseRequested = false;
		switch (displayState) {
			case STATE_MENU:
				// Only screen 7 does work on show.
				clearPoint(0); menuActive = true; controlFlag = true;
				break;
		}
	}

	protected final void onQuit() {
		// pauseRequested is set before shutdown.
		System.gc(); pauseRequested = true; onPause();
	}

}

/*
 * Loads fonts, board tables and text from resource packs at startup, repainting after each step so
 * a progress animation runs during the blocking load. It then builds the step-offset and distance
 * tables and sets up the starting position. All shared state is static: fonts, palettes, board
 * tables, clocks, flags and drawing state. Methods pass data through these fields, not through
 * parameters. loadResources must finish before anything reads the fonts, the 144-byte tables or
 * the offset arrays. loadGame resets clocks, selection and move text before it installs a position
 * and generates moves.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class ChessCanvas extends GameCanvas implements Runnable {

	static Random random = new Random();

	private static String version = "x.x.x";
	private static String versionKey = "MIDlet-Version";

	private static String copyright = "\u25CE 2004 Example Studio." + "\n" +
	"All Rights Reserved." + "\n" +
	"Example Studio" + "\n" +
	"and the Example Studio logo" + "\n" +
	"are trademarks of Example Studio" + "\n" +
	"in the US" + "\n" +
	"and/or other countries." + "\n" +
	"Chessmaster is a registered" + "\n" +
	"trademark of Example Publisher" + "\n" +
	"in the US" + "\n" +
	"and/or other countries.";

	private static String setupName = "CMSetup";

	static int storeIndex;

	static BitmapFont frame;
	static BitmapFont frameColors;
	static BitmapFont cellColors;
	static BitmapFont menuColors;
	static BitmapFont[] fonts;

	static boolean deleteFlag = false;
	static boolean destroyFlag = false;
	static boolean destroyAppFlag = false;
	static boolean imageFlag = false;
	static boolean lineFlag = true;
	static boolean rectFlag = false;
	static boolean recordsFlag = false;
	static boolean fillFlag = false;
	static boolean animating = false;
	static boolean getFlag = false;
	static int state = 0;
	static int keyRepeat = 3;
	static int maxRecords = 10;

	static short[] levelWords = new short[81];
	static int[] pieceValues = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
	static short[] cellCount = new short[15];


	static long[] timers = new long[15];

	static int sideToMove, lastTick;
	static int[] rookOffsets, bishopOffsets, knightOffsets;
	static String moveText2, moveTextWhite, blackMoveText;
	static int[] moveScores;
	static int[] rankMirror;
	static byte[] bishopBonus, boardC, boardD, blackPawnBonus, boardF, blackRookBonus, boardH, startPosition;

	static byte activeSide, humanColor;

	static long whiteTime, blackClock, clockBase, bestTime;
	static long elapsedF;

	static byte playMode;
	public static MainMenuScreen dialogBox;
	public static Image backgroundImage;

	static long savedTime;
	static Graphics graphics;
	static int frameTick;
	static int loadProgress;
	static int[] barColors;
	static int[] barPoints;
	static boolean boardDrawn;
	static int lastKey;
	static int blinkTimer;


	static boolean showBookMoves;
	static boolean finishRequested;
	static boolean puzzleMode;

	// Fills the colour palettes of the frame, cell and menu styles.
	private static final void initPalettes() {
		// Only indexes 1 to 6 are allocated here, so palette 0 must already exist before this
		// call. Every entry holds three ints, and slot 0 is always set to 0.
		frameColors.paletteCount = 7;
		for (int i = 1; i < 7; i++) {
			frameColors.palettes[i] = new int[3];
		}
		frameColors.palettes[0][0] = 0;
		frameColors.palettes[0][1] = 0xFF000000;
		frameColors.palettes[0][2] = 0xFFFFAA00;
		frameColors.palettes[1][0] = 0;
		frameColors.palettes[1][1] = 0xFF000000;
		frameColors.palettes[1][2] = 0xFFEEBB55;
		frameColors.palettes[2][0] = 0;
		frameColors.palettes[2][1] = 0xFF000000;
		frameColors.palettes[2][2] = 0xFF7777EE;
		frameColors.palettes[3][0] = 0;
		frameColors.palettes[3][1] = 0;
		frameColors.palettes[3][2] = 0xFF666666;
		frameColors.palettes[4][0] = 0;
		frameColors.palettes[4][1] = 0;
		frameColors.palettes[4][2] = 0xFFFFFFFF;
		frameColors.palettes[5][0] = 0;
		frameColors.palettes[5][1] = 0;
		frameColors.palettes[5][2] = 0xFF777777;
		frameColors.palettes[6][0] = 0;
		frameColors.palettes[6][1] = 0xFF000000;
		frameColors.palettes[6][2] = 0xFFFFAA00;

		cellColors.paletteCount = 14;
		for (int i = 1; i < 14; i++) {
			cellColors.palettes[i] = new int[3];
		}
		cellColors.palettes[0][0] = 0;
		cellColors.palettes[0][1] = 0xFF000000;
		cellColors.palettes[0][2] = 0xFF93A7FF;
		cellColors.palettes[1][0] = 0;
		cellColors.palettes[1][1] = 0xFF0055FF;
		cellColors.palettes[1][2] = 0xFF000000;
		cellColors.palettes[2][0] = 0;
		cellColors.palettes[2][1] = 0xFF000000;
		cellColors.palettes[2][2] = 0xFFEEBB55;
		cellColors.palettes[3][0] = 0;
		cellColors.palettes[3][1] = 0xFF0031B5;
		cellColors.palettes[3][2] = 0xFF93A7FF;
		cellColors.palettes[4][0] = 0;
		cellColors.palettes[4][1] = 0xFF000000;
		cellColors.palettes[4][2] = 0xFFFFFFFF;
		cellColors.palettes[5][0] = 0;
		cellColors.palettes[5][1] = 0xFF000000;
		cellColors.palettes[5][2] = 0xFFCC9911;
		cellColors.palettes[6][0] = 0;
		cellColors.palettes[6][1] = 0xFFFFFFFF;
		cellColors.palettes[6][2] = 0;
		cellColors.palettes[7][0] = 0;
		cellColors.palettes[7][1] = 0xFFFFFFFF;
		cellColors.palettes[7][2] = 0xFF000000;
		cellColors.palettes[8][0] = 0;
		cellColors.palettes[8][1] = 0xFF000000;
		cellColors.palettes[8][2] = 0xFFCC9911;
		cellColors.palettes[9][0] = 0;
		cellColors.palettes[9][1] = 0xFF000000;
		cellColors.palettes[9][2] = 0xFFFFAA00;
		cellColors.palettes[10][0] = 0;
		cellColors.palettes[10][2] = 0xFFE7BC57;
		cellColors.palettes[10][1] = 0xFF000000;
		cellColors.palettes[11][0] = 0;
		cellColors.palettes[11][2] = 0xFF000CAD;
		cellColors.palettes[11][1] = 0xFFFFFFFF;
		cellColors.palettes[12][0] = 0;
		cellColors.palettes[12][1] = 0xFF638484;
		cellColors.palettes[12][2] = 0xFF000000;
		cellColors.palettes[13][0] = 0;
		cellColors.palettes[13][2] = 0xFFFF0000;
		cellColors.palettes[13][1] = 0xFF000000;

		menuColors.paletteCount = 4;
		for (int i = 1; i < 4; i++) {
			menuColors.palettes[i] = new int[3];
		}
		menuColors.palettes[0][0] = 0;
		menuColors.palettes[0][1] = 0xFF000000;
		menuColors.palettes[0][2] = 0xFFFFFFFF;
		menuColors.palettes[1][0] = 0;
		menuColors.palettes[1][1] = 0xFF222233;
		menuColors.palettes[1][2] = 0xFF8899FF;
		menuColors.palettes[2][0] = 0;
		menuColors.palettes[2][1] = 0xFFFFFFFF;
		menuColors.palettes[2][2] = 0xFF000000;
		menuColors.palettes[3][0] = 0;
		menuColors.palettes[3][2] = 0xFFFF0000;
		menuColors.palettes[3][1] = 0xFF000000;
	}

	/**
	 * frameTick below zero turns progress reporting off. serviceRepaints blocks until the paint
	 * completes, so the screen changes even though loading holds the thread.
	 */
	private final void updateProgress() {
		if (frameTick >= 0) {
			frameTick++;
			repaint();
			serviceRepaints();
		}
	}

	private void loadResources() {

		prepareLoading(false);

		version = GloftCHMS.instance.getAppProperty(versionKey);

		try {

			openPack("/s", true);

			// Font i comes from pack entry i. The byte array is dropped and gc is requested after
			// each font to keep peak memory low.
			fonts = new BitmapFont[29];

			for (int i = 0; i < 29; i++) {
				byte[] fontData = readPackEntry(i, false);
				fonts[i] = new BitmapFont();
				fonts[i].load(fontData, 0);
				fontData = null;
				System.gc();

				// frameTick becomes 0 only after font 0 has loaded, which lets updateProgress
				// start repainting from this point.
				if (i == 0) {
					frameTick = 0;
				}
				updateProgress();
			}
			// Overwrites two colours of font 5's first palette with half-transparent (alpha 0x7F)
			// green and red.
			fonts[5].palettes[0][3] = 0x7F00FF00;
			fonts[5].palettes[0][2] = 0x7FFF0000;
		} catch (Exception e) {}

		updateProgress();

		openPack("/d2", true);

		updateProgress();

		// Reads entry 0 of the "/d2" pack, so that entry can be released right after.
		loadBoardTables();

		releasePackEntry(0);

		{
			updateProgress();

			loadPatterns();

			releasePackEntry(1);

			releasePackEntry(2);

			updateProgress();

			ByteText.load(0, readPackEntry(5, false), readPackEntry(6, false));

			releasePackEntry(5);
			releasePackEntry(6);

			updateProgress();

			ByteText.load(1, readPackEntry(7, false), readPackEntry(8, false));

			releasePackEntry(7);
			releasePackEntry(8);

			updateProgress();
			for (int i = 0; i < moveScores.length; i++) {
				moveScores[i] = 0;
			}

			// Index 0 holds 0 and indexes 1 to 8 hold 9 - i, so 1 gives 8 and 8 gives 1.
			rankMirror[0] = 0;
			for (int ii = 1; ii < 9; ii++) {
				rankMirror[ii] = 9 - ii;
			}


			// Offsets assume a board 12 squares wide: ±12 moves one rank and ±1 one file. This
			// matches the 144-byte (12×12) tables. Eight files plus two border columns on each
			// side let a knight's two-square jump land on the border instead of wrapping.
			rookOffsets[0] = 12;
			rookOffsets[1] = -12;
			rookOffsets[2] = 1;
			rookOffsets[3] = -1;

			// Diagonal steps: one rank plus or minus one file, 12-1 = 11 and 12+1 = 13.
			bishopOffsets[0] = 11;
			bishopOffsets[1] = -11;
			bishopOffsets[2] = 13;
			bishopOffsets[3] = -13;

			// Knight steps: 12-2 = 10 and 12+2 = 14 for one rank and two files; 24-1 = 23 and 24+1
			// = 25 for two ranks and one file.
			knightOffsets[0] = 10;
			knightOffsets[1] = -10;
			knightOffsets[2] = 14;
			knightOffsets[3] = -14;
			knightOffsets[4] = 23;
			knightOffsets[5] = -23;
			knightOffsets[6] = 25;
			knightOffsets[7] = -25;


			updateProgress();

			initZobrist();

			updateProgress();

			setupBoard(startPosition);
		}

		updateProgress();

		dialogBox = new MainMenuScreen();

		try {
			backgroundImage = Image.createImage("/new.png");
		} catch (Exception e) {}

		updateProgress();

		// -1 stops updateProgress from repainting once loading is done.
		frameTick = -1;


		System.gc();
	}

	/**
	 * Entry layout is eight 144-byte tables followed by 81 little-endian shorts, 1314 bytes in
	 * all. For example, bytes 0x34, 0x12 give 0x1234. Each destination array must hold at least
	 * 144 bytes. An exception ends the copy at that point and leaves later tables unchanged.
	 */
	private static void loadBoardTables() {
		try {
			byte[] data = readPackEntry(0, false);

			int j = 0;
			System.arraycopy(data, j, bishopBonus, 0, 144);
			j += 144;
			System.arraycopy(data, j, boardC, 0, 144);
			j += 144;
			System.arraycopy(data, j, boardD, 0, 144);
			j += 144;
			System.arraycopy(data, j, blackPawnBonus, 0, 144);
			j += 144;
			System.arraycopy(data, j, boardF, 0, 144);
			j += 144;
			System.arraycopy(data, j, blackRookBonus, 0, 144);
			j += 144;
			System.arraycopy(data, j, boardH, 0, 144);
			j += 144;
			System.arraycopy(data, j, startPosition, 0, 144);
			j += 144;

			for (int i = 0; i < levelWords.length; i++) {
				levelWords[i] = (short)((data[j++] & 0xFF) | (data[j++] & 0xFF) << 8);
			}
		} catch (Exception e) {}
	}

	private static final void loadGame(byte[] data) {
		if (showBookMoves) {
			finishRequested = true;
		}

		activeSide = 0;

		// initTable is skipped in puzzle mode or while animating is set.
		if (!puzzleMode && !animating) {
			initTable();
		}

		resetBoard();

		whiteTime = 0;
		blackClock = 0;
		clockBase = 0;
		bestTime = 0;

		resetSelection();

		// Five spaces act as a blank placeholder, and all three move texts share that one string.
		moveText2 = "     ";
		moveTextWhite = moveText2;
		blackMoveText = moveText2;
		blinkTimer = 40;

		recordsFlag = false;
		fillFlag = false;
		setupBoard(data);

		// In puzzle mode, the elapsed time is kept in savedTime and the running
		// counter restarts from zero.
		if (puzzleMode) {
			savedTime = elapsedF;
			elapsedF = 0;
		}

		// playMode 2 forces phase 1 and playMode 1 forces phase 0. Any other value keeps the
		// current phase.
		if (playMode == 2) {
			humanColor = 1;
		} else if (playMode == 1) {
			humanColor = 0;
		}

		applyBlinkPhase(humanColor);
		generateMoves(false);

		resetPatterns();
	}

	/**
	 * Fills 8 bands × 20 rows × 2 values = 320 entries, so barPoints needs at least that many.
	 * Each value is the band offset (0, 20, … 140) plus (l-10)², which is 100 at l=0 and 0 at
	 * l=10, plus a random 0 to 49.
	 */
	private static final void initBars() {
		int k = 0;
		int bandOffset = 0;
		for (int j = 0; j < 8; j++) {
			for (int l = 0; l < 20; l++) {
				int curve = l - 10;
				curve *= curve;
				if (curve < 0) {
					curve = -curve;
				}
				barPoints[k++] = bandOffset + curve + Math.abs(random.nextInt() % 50);
				barPoints[k++] = bandOffset + curve + Math.abs(random.nextInt() % 50);
			}

			bandOffset += 20;
		}
	}

	/**
	 * Draws the first step bands, 20 horizontal lines each at y 92 to 111. The left end is the
	 * stored value minus 10·x and the right end is 176 minus the paired value plus 10·x. For
	 * example, values 100 and 100 with x=2 give a line from 80 to 96. A row whose ends cross is
	 * skipped.
	 */
	private static final void drawBars(int step, int x) {
		int k = 0;
		for (int l = 0; l < step; l++) {
			graphics.setColor(barColors[l]);
			for (int j = 0; j < 20; j++) {
				int leftX = barPoints[k++] - 10 * x;
				int rightX = barPoints[k++];
				rightX = (88 << 1) - rightX + 10 * x;
				if (leftX < rightX) {
					graphics.drawLine(leftX, 92 + j, rightX, 92 + j);
				}
			}
		}
	}

	/**
	 * loadProgress 10 clears the whole 176×205 area and seeds new bars. Values 11 to 19 clear only
	 * the strip y 82 to 121 before redrawing.
	 */
	private static final void drawProgress() {

		if (loadProgress == 10) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 88 << 1, 205);
		}

		if (loadProgress == 10) {
			initBars();
		}

		if (loadProgress >= 10 + 1 && loadProgress <= 10 + 9) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 82, 88 << 1, 40);
		}

		int stage = loadProgress;
		// Values 11 to 14 give 2, 4, 6 or 8 bands with x = 14, 10, 6 or 2. For example, 12 gives 4
		// bands and x=10. barColors therefore needs at least 8 entries.
		if (stage >= 10 + 1 && stage <= 14) {
			stage = (stage - 10) * 2;
			drawBars(stage, 2 * (9 - stage));
		}
		// This test reads the rewritten stage, which is only 2 to 8 after the first branch, so it
		// never fires for 11 to 14. Values 15 to 18 give stage = 2, 4, 6, 8 with x equal to stage.
		if (stage >= 15 && stage <= 18) {
			stage = (stage - 14) * 2;
			drawBars(stage, stage);
		}

		if (loadProgress == 19) {
			frame.drawFrame(graphics, 0, 0, 82, 0);
		}

	}

	/**
	 * The first call builds the screens and sets lastKey to -1 so any screen shows. Later calls
	 * show a screen only when it differs from the last one shown. A negative value only performs
	 * the first-call setup.
	 */
	private static void setScreen(int screen) {

		if (!boardDrawn) {
			initScreens();
			boardDrawn = true;
			lastKey = -1;
		}



		if (screen >= 0 && lastKey != screen) {
			showScreen(screen);

			lastKey = screen;
		}

	}
}

/*
 * Sets up and drives the game canvas, with static state shared across the class: bitmap fonts,
 * lookup tables, clocks, move text and intro animation data. Loading runs in stages. loadGameData
 * reads resource bundles, builds glyph sets and fills tables, calling tick between steps so a
 * progress counter advances and the screen repaints. restart clears clocks, board and move text,
 * then applies saved data and regenerates moves. The intro draws bands of horizontal lines from
 * randomized coordinates, and showScreen redraws only when the requested screen changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

class Game extends GameCanvas implements Runnable {
	static Game instance;
	static Random random = new Random();
	private static String version = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	private static String copyright = "◎ 2004 Acme Studio.\nAll Rights Reserved.\nAcme Studio\nand the Acme Studio logo\nare trademarks of Acme Studio\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Example Publishing\nin the US\nand/or other countries.";
	private static String gamesStore = "CMGames";
	private static String setupStore = "CMSetup";
	static int alphaLevels;
	static BitmapFont fontA;
	static BitmapFont fontB;
	static BitmapFont fontC;
	static BitmapFont fontD;
	static BitmapFont[] fonts;
	static boolean destroyed;
	static boolean appDestroyed;
	static boolean imageFlag;
	static boolean lineFlag;
	static boolean rectFlag;
	static boolean recordsFlag = true;
	static boolean fillFlag;
	static boolean gameOver;
	static boolean getFlag;
	static boolean bytesFlag;
	static boolean keyFlag = true;
	static int outCount;
	static short[] shortTable = new short[81];
	static int currentPlayer;
	static int[] moveHistory2 = new int[512];
	static short[] pieceValues = new short[15];
	static long[] bestScores = new long[15];
	static int sideToMove;
	static int blackCaptures;
	static int[] colorCounts;
	static int[] bishopOffsets;
	static int[] castleRights;
	static String moveText2;
	static String firstBuffer;
	static String blackMoveText;
	static int[] moveStack;
	static int[] rankWeights;
	static byte[] blackScores;
	static byte[] pieceBonus;
	static byte[] bishopTiles;
	static byte[] blackBonus;
	static byte[] pawnTiles;
	static byte[] blackAttack;
	static byte[] blackTiles;
	static byte[] drawData;
	static byte sideToMove2;
	static byte blinkPhase;
	static long cTime;
	static long bTime;
	static long clockC;
	static long clockD;
	static long clockE;
	static byte autoPlay;
	static long savedTime;
	static Graphics graphics;
	static Player[] musicPlayers;
	static int currentTrack;
	static int lastTrack;
	static int introFrame;
	static int[] colors;
	static int[] dotCoords;
	static boolean boardDrawn;
	static int lastMenuCursor;
	static int blinkTimer;
	static boolean aiThinking;
	static boolean aiReady;
	static boolean busy;

	/**
	 * Closes the current track's player and sets currentTrack to -1. A negative index makes the
	 * call a no-op, so calling it twice is harmless. Exceptions from close are swallowed, so the
	 * index is reset either way.
	 */
	public static final void stopPlayer() {
		if (currentTrack < 0) {
			return;
		}
		try {
			if (musicPlayers[currentTrack] != null) {
				musicPlayers[currentTrack].close();
				musicPlayers[currentTrack] = null;
			}
		} catch (Exception e) {
		}
		currentTrack = -1;
	}

	/**
	 * Stores the display's alpha level count, reads the "/d" resource and builds four fonts from
	 * entries 1, 3, 4 and 5 before setting up palettes, frames and sprites. Any exception silently
	 * abandons the remaining steps, which can leave later fonts null.
	 */
	private static void createFonts() {
		try {
			alphaLevels = Display.getDisplay(ChessMIDlet.instance).numAlphaLevels();
			readResource("/d", true);
			fontA = new BitmapFont();
			fontA.load(loadBytes(1, false), 0);
			fontB = new BitmapFont();
			fontB.load(loadBytes(3, false), 0);
			fontC = new BitmapFont();
			fontC.load(loadBytes(4, false), 0);
			fontD = new BitmapFont();
			fontD.load(loadBytes(5, false), 0);
			// Only fonts B, C and D get their line gap reset; fontA keeps the gap it was loaded
			// with.
			fontB.resetLineGap();
			fontC.resetLineGap();
			fontD.resetLineGap();
			initPalettes();
			initFrames();
			initSprites();
		} catch (Exception e) {
		}
	}

	/**
	 * Row 0 of each palettes array is written but never allocated here, so it must already exist.
	 * Rows 1 onward are created fresh, and paletteCount is set to the number of rows filled: 7, 14
	 * and 4.
	 */
	private static final void initPalettes() {
		fontB.paletteCount = 7;

		int row;
		for (row = 1; row < 7; ++row) {
			fontB.palettes[row] = new int[3];
		}

		fontB.palettes[0][0] = 0;
		fontB.palettes[0][1] = -16777216;
		fontB.palettes[0][2] = -22016;
		fontB.palettes[1][0] = 0;
		fontB.palettes[1][1] = -16777216;
		fontB.palettes[1][2] = -1131691;
		fontB.palettes[2][0] = 0;
		fontB.palettes[2][1] = -16777216;
		fontB.palettes[2][2] = -8947730;
		fontB.palettes[3][0] = 0;
		fontB.palettes[3][1] = 0;
		fontB.palettes[3][2] = -10066330;
		fontB.palettes[4][0] = 0;
		fontB.palettes[4][1] = 0;
		fontB.palettes[4][2] = -1;
		fontB.palettes[5][0] = 0;
		fontB.palettes[5][1] = 0;
		fontB.palettes[5][2] = -8947849;
		fontB.palettes[6][0] = 0;
		fontB.palettes[6][1] = -16777216;
		fontB.palettes[6][2] = -22016;
		fontC.paletteCount = 14;

		for (row = 1; row < 14; ++row) {
			fontC.palettes[row] = new int[3];
		}

		fontC.palettes[0][0] = 0;
		fontC.palettes[0][1] = -16777216;
		fontC.palettes[0][2] = -7100417;
		fontC.palettes[1][0] = 0;
		fontC.palettes[1][1] = -16755201;
		fontC.palettes[1][2] = -16777216;
		fontC.palettes[2][0] = 0;
		fontC.palettes[2][1] = -16777216;
		fontC.palettes[2][2] = -1131691;
		fontC.palettes[3][0] = 0;
		fontC.palettes[3][1] = -16764491;
		fontC.palettes[3][2] = -7100417;
		fontC.palettes[4][0] = 0;
		fontC.palettes[4][1] = -16777216;
		fontC.palettes[4][2] = -1;
		fontC.palettes[5][0] = 0;
		fontC.palettes[5][1] = -16777216;
		fontC.palettes[5][2] = -3368687;
		fontC.palettes[6][0] = 0;
		fontC.palettes[6][1] = -1;
		fontC.palettes[6][2] = 0;
		fontC.palettes[7][0] = 0;
		fontC.palettes[7][1] = -1;
		fontC.palettes[7][2] = -16777216;
		fontC.palettes[8][0] = 0;
		fontC.palettes[8][1] = -16777216;
		fontC.palettes[8][2] = -3368687;
		fontC.palettes[9][0] = 0;
		fontC.palettes[9][1] = -16777216;
		fontC.palettes[9][2] = -22016;
		fontC.palettes[10][0] = 0;
		fontC.palettes[10][2] = -1590185;
		fontC.palettes[10][1] = -16777216;
		fontC.palettes[11][0] = 0;
		fontC.palettes[11][2] = -16773971;
		fontC.palettes[11][1] = -1;
		fontC.palettes[13][0] = 0;
		fontC.palettes[13][2] = -65536;
		fontC.palettes[13][1] = -16777216;
		fontC.palettes[12][0] = 0;
		fontC.palettes[12][1] = -10255228;
		fontC.palettes[12][2] = -16777216;
		fontD.paletteCount = 4;

		for (row = 1; row < 4; ++row) {
			fontD.palettes[row] = new int[3];
		}

		fontD.palettes[0][0] = 0;
		fontD.palettes[0][1] = -16777216;
		fontD.palettes[0][2] = -1;
		fontD.palettes[1][0] = 0;
		fontD.palettes[1][1] = -14540237;
		fontD.palettes[1][2] = -7824897;
		fontD.palettes[2][0] = 0;
		fontD.palettes[2][1] = -1;
		fontD.palettes[2][2] = -16777216;
		fontD.palettes[3][0] = 0;
		fontD.palettes[3][2] = -65536;
		fontD.palettes[3][1] = -16777216;
	}

	// Advances the loading progress and redraws it while loading is in progress.
	private final void tick() {
		// A negative lastTrack means no loading is under way, so calls before the first glyph set
		// or after loading ends do not repaint.
		if (lastTrack >= 0) {
			++lastTrack;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Loads everything the game needs in a fixed order: the version property, then 29 glyph sets
	 * from "/s", then tables, patterns and two string tables from "/d2", then the constant offset
	 * lists. The tick calls between steps drive the progress display. moveStack, rankWeights,
	 * colorCounts, bishopOffsets and castleRights are written here but not allocated, so they must
	 * already be arrays long enough.
	 */
	private void loadGameData() {
		setFlag(false);
		version = ChessMIDlet.instance.getAppProperty(versionKey);

		try {
			readResource("/s", true);
			fonts = new BitmapFont[29];

			for (int slot = 0; slot < 29; ++slot) {
				byte[] bytes = loadBytes(slot, false);
				fonts[slot] = new BitmapFont();
				fonts[slot].load(bytes, 0);
				Object released = null;
				System.gc();
				// Progress starts with the first slot. Slot 0 sets lastTrack to 0 and the tick
				// raises it to 1; after all 29 slots it is 29.
				if (slot == 0) {
					lastTrack = 0;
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
		readResource("/d2", true);
		this.tick();
		loadTables();
		loadSlot(0);
		this.tick();
		loadPatterns();
		loadSlot(1);
		loadSlot(2);
		this.tick();
		// Entries 5 and 6 feed string table 0, and entries 7 and 8 feed table 1 below. Each pair
		// is then also passed to loadSlot.
		StringTable.loadTable(0, loadBytes(5, false), loadBytes(6, false));
		loadSlot(5);
		loadSlot(6);
		this.tick();
		StringTable.loadTable(1, loadBytes(7, false), loadBytes(8, false));
		loadSlot(7);
		loadSlot(8);
		this.tick();

		int index;
		for (index = 0; index < moveStack.length; ++index) {
			moveStack[index] = 0;
		}

		rankWeights[0] = 0;

		// Index 1 gets 8 and index 8 gets 1, counting down, while index 0 stays 0.
		for (index = 1; index < 9; ++index) {
			rankWeights[index] = 9 - index;
		}

		// Each pair holds a step and its negation, so one list covers both directions.
		colorCounts[0] = 12;
		colorCounts[1] = -12;
		colorCounts[2] = 1;
		colorCounts[3] = -1;
		bishopOffsets[0] = 11;
		bishopOffsets[1] = -11;
		bishopOffsets[2] = 13;
		bishopOffsets[3] = -13;
		castleRights[0] = 10;
		castleRights[1] = -10;
		castleRights[2] = 14;
		castleRights[3] = -14;
		castleRights[4] = 23;
		castleRights[5] = -23;
		castleRights[6] = 25;
		castleRights[7] = -25;
		this.tick();
		initRandomTables();
		this.tick();
		applyData(drawData);
		this.tick();
		// Setting -1 ends the progress display, so later tick calls do nothing.
		lastTrack = -1;
		System.gc();
	}

	/**
	 * Splits entry 0 into eight 144-byte tables in fixed order, then reads 81 shorts. The entry
	 * must hold at least 8*144 + 81*2 = 1314 bytes. Shorter data throws, and the remaining tables
	 * are left unfilled without notice.
	 */
	private static void loadTables() {
		try {
			byte[] data = loadBytes(0, false);
			int offset = 0;
			System.arraycopy(data, offset, blackScores, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, pieceBonus, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, bishopTiles, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackBonus, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, pawnTiles, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackAttack, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, blackTiles, 0, 144);
			offset += 144;
			System.arraycopy(data, offset, drawData, 0, 144);
			offset += 144;

			// Little-endian 16-bit values follow the byte tables.
			for (int index = 0; index < shortTable.length; ++index) {
				// Java evaluates left to right, so the low byte is read first. Masking with 255
				// stops sign extension. For example, bytes 0x34 then 0x12 give 0x1234.
				short value = (short)(data[offset++] & 255 | (data[offset++] & 255) << 8);
				shortTable[index] = value;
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
		if (aiThinking) {
			aiReady = true;
		}

		sideToMove2 = 0;
		// initTables runs only when neither busy nor bytesFlag is set.
		if (!busy && !bytesFlag) {
			initTables();
		}

		resetScores();
		cTime = 0L;
		bTime = 0L;
		clockC = 0L;
		clockD = 0L;
		resetBoard();
		moveText2 = "     ";
		firstBuffer = moveText2;
		blackMoveText = moveText2;
		blinkTimer = 40;
		gameOver = false;
		getFlag = false;
		applyData(data);
		// When busy, the value of clockE is kept in savedTime and clockE restarts from zero.
		if (busy) {
			savedTime = clockE;
			clockE = 0L;
		}

		// An autoPlay of 2 selects phase 1 and an autoPlay of 1 selects phase 0. Any other value
		// keeps the previous blinkPhase.
		if (autoPlay == 2) {
			blinkPhase = 1;
		} else if (autoPlay == 1) {
			blinkPhase = 0;
		}

		resetCursor(blinkPhase);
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
				dotCoords[index++] = distance + band * 20 + Math.abs(random.nextInt() % 50);
				dotCoords[index++] = distance + band * 20 + Math.abs(random.nextInt() % 50);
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
        graphics.setColor(colors[index]);
        int lineIndex = 0;

        while (lineIndex < 20) {
            int startX = dotCoords[index * 40 + lineIndex * 2] - offset * 10;
            int endX = 176 - dotCoords[index * 40 + lineIndex * 2 + 1] + offset * 10;
            if (startX < endX) {
                graphics.drawLine(startX, 100 + lineIndex, endX, 100 + lineIndex);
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
	 * counts with offset equal to the count, and frame 19 draws fontA's frame 0.
	 */
	private static final void drawPanels() {
		if (introFrame == 10) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
		}

		if (introFrame == 10) {
			initDotCoords();
		}

		if (introFrame >= 11 && introFrame <= 19) {
			graphics.setColor(0);
			graphics.fillRect(0, 90, 176, 40);
		}

		int lflag;
		if (introFrame >= 11 && introFrame <= 14) {
			lflag = (introFrame - 10) * 2;
			drawDotBands(lflag, 2 * (9 - lflag));
		}

		if (introFrame >= 15 && introFrame <= 18) {
			lflag = (introFrame - 14) * 2;
			drawDotBands(lflag, lflag);
		}

		if (introFrame == 19) {
			fontA.drawFrame(graphics, 0, 0, 90, 0);
		}

	}

	/**
	 * The first call processes keys and sets lastMenuCursor to -1 to force a redraw. After that, a
	 * screen is drawn only when it differs from the last one shown, and negative values draw
	 * nothing.
	 */
	private static void showScreen(int screen) {
		if (!boardDrawn) {
			processKeys();
			boardDrawn = true;
			lastMenuCursor = -1;
		}

		if (screen >= 0 && lastMenuCursor != screen) {
			drawScreen(screen);
			lastMenuCursor = screen;
		}

	}
}

/*
 * Saves and restores chess games and game settings as byte records in the MIDP record store, and
 * redraws the clock strip under the board. A save builds a buffer that starts with a 27-byte
 * header from writeHeader, then little-endian fields from the write helpers, and hands it to
 * writeRecord. writeRecord and deleteRecord always finish by calling reloadEntries, which rebuilds
 * the parallel entry arrays that list the saved records. loadRecord sends a record to applyRecord
 * or applySettings by its type byte. syncSettings keeps the preferences as one 11-byte record in a
 * second store. All of these work on shared static fields, so a load overwrites the live game
 * state.
 */
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Only static members are shown, so every method here reads and writes one shared game state
 * rather than per-instance fields.
 */
class ChessCanvas extends GameCanvas implements Runnable {

    static Random random = new Random();
    /**
     * Store that holds both saved games (type 1) and settings records (type 2). writeRecord,
     * deleteRecord, loadRecord and reloadEntries open it by this name.
     */
    private static String recordStoreName = "CMGames";
    /**
     * Separate store used only by syncSettings, which keeps a single preferences record in it.
     */
    private static String settingsStoreName = "CMSetup";
    static BitmapFont font, bigFont, smallFont;
    static BitmapFont[] frameFonts;
    static boolean loaded = false, sfxOn = true, paused = false, dirty = false;
    static boolean loading = false, animating = false, saving = false, firstRun = true;
    static int state = 0, selectedEntry = 0, frameStep = 0, entryCount = 0;
    static byte fileVersion = 0;
    static int savedRecordId = -1;
    static boolean sound = false, vibration = true;
    static int difficulty = 0, speed = 0, gameMode = 3, pieceSet = 1;
    static int maxLevel = 2, minLevel = 1;
    static int levelIndex = 0;
    static int maxRecords = 10;
    /**
     * Computed once at class load from the initial maxLevel of 2, giving -1 here, 0 for minCount
     * and 1 for defaultLevel. Changing maxLevel later does not update these fields.
     */
    static int headerIndex = maxLevel - 3;
    static int minCount = maxLevel - 2, defaultLevel = maxLevel - 1;

    // 9 x 9 table, indexed by 9 * gameMode + pieceSet
    static short[] lookupTable = new short[81];
    static int startLevel = 1;
    static int rateIndex = 0;
    static int colorIndex = 0;
    static short[] offsets = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};

    /**
     * Saved by writeInts at one byte per entry, so only values from 0 to 255 survive a save and
     * reload.
     */
    static int[] pattern = { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };

    static int[] bounds = {0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};

    /**
     * Copied byte for byte into a game record's state block, so its 144-byte length is part of the
     * format counted by stateSize.
     */
    static byte[] header = new byte[144];

    static int bestFrom = 0;
    static int statusValue;
    /**
     * Written to a record as a single byte and read back masked, so it round-trips only in the
     * range 0 to 255.
     */
    static int enPassantSquare;
    static int sideToMove;
    static int lastTick;
    static int spare;
    static int fiftyMoveCount;
    static int squareCount;
    static int whiteKingSquare;
    static int bishopSquare;
    static int[] pieceSquares;
    static int[] squareMoveCounts;
    static int[] pieceIndex;
    /**
     * historyMoves and moveTimes hold historyLength paired entries. Each pair is saved as two 4-byte ints,
     * and applyRecord uses the last moveTimes as endTime.
     */
    static int[] historyMoves;
    static int[] moveTimes;
    static int historyIndex;
    /**
     * Number of move pairs stored in historyMoves and moveTimes. historyIndex is the replay position
     * within them, and the two are equal when replay is at the end.
     */
    static int historyLength;
    /**
     * When this is positive, saveGame adds the full state block from writeState, and applyRecord
     * reads it back with readState.
     */
    static int baseOffset;
    static byte[] halfMoveHistory;
    static byte[] startPosition;
    static byte activeSide;
    static byte humanColor;
    static long whiteTime, blackClock, clockBase, bestTime, elapsedF;
    static boolean hintActive;
    static byte playMode;
    public static boolean hasSave;
    static long savedTime;
    static long endTime;
    static Graphics graphics;
    static int soundLevel;
    static boolean busy;
    static boolean showBookMoves;
    static int animationTick;

    /**
     * Counters rebuilt by reloadEntries: [0] counts all valid records, [1] type 1 records, [2]
     * type 2 records, and [3] both types. Slots 1 to 3 skip the record with id 1.
     */
    static int saveCounts[];

    /**
     * entryNames through saveRecordIds are parallel arrays indexed by listing position. reloadEntries
     * clears the first 21 slots before refilling them.
     */
    static byte entryNames[][];

    static byte entryLabels[][];

    static byte entryTypes[];

    static byte entryLevels[];

    static int entryScores[];

    static int entryValues[];

    static int entryMinValues[];

    static int entryTimes[];

    /**
     * reloadEntries stores the record store id here, which maps a listing position back to a
     * record for loadRecord or deleteRecord.
     */
    static int saveRecordIds[];

    static byte helpPages[][];

    static boolean helpShown[];

    static String currentLevelName;

    static boolean helpDone;

    static boolean puzzleMode;

    static int puzzleScore;
    static int totalScore;
    static int highScore;
    static int chosenSlot;
    static int puzzleNumber;

    /**
     * While animating, only finishFrame runs. Otherwise the position is redrawn unless hintActive
     * is set, and both clocks plus a turn indicator are drawn unless busy.
     */
    private static final void updateScreen() {
        if (animating) {
            finishFrame();
            return;
        }
        if (!hintActive) {
            drawPosition(historyIndex);
        }
        if (!busy) {
            // Each clock area is blacked out before its text is drawn, so shorter time strings do
            // not leave old digits showing.
            graphics.setColor(0xff000000);
            graphics.fillRect(46, 177, 27, 5);
            font.setFrame(1);
            font.drawText(graphics, formatTime(whiteTime), 45, 176, 20);
            graphics.setColor(0xff000000);
            graphics.fillRect(143, 177, 27, 5);
            font.setFrame(2);
            font.drawText(graphics, formatTime(blackClock), 142, 176, 20);
            animationTick++;
            // The tick restarts whenever replay is not at the last move, so the indicator animates
            // only at the live end of the game.
            if (historyLength != historyIndex) {
                animationTick = 0;
            }
            graphics.setColor(0);
            // Both indicator slots are cleared first, so only the slot for the current side shows.
            // The x position is 77 for side 0 and 93 otherwise.
            graphics.fillRect(77, 177, 6, 12);
            graphics.fillRect(93, 177, 6, 12);
            if (!animating && !dirty && !puzzleMode && playMode != 1) {
                if (activeSide != humanColor) {
                    // The frame advances once every 4 updates and cycles through 7 frames. For
                    // example, tick 29 gives 29/4 = 7, and 7 % 7 = 0.
                    frameFonts[3].drawFrame(graphics, (animationTick / 4) % 7, activeSide == 0 ? 77 : 93, 177, 0);
                }
            }
        }
        finishFrame();
    }

    /**
     * Each write and read helper returns the offset just past the bytes it handled, so callers can
     * chain them through one running index.
     */
    private static int writeBytes(byte[] buffer, int offset, byte[] source) {
        System.arraycopy(source, 0, buffer, offset, source.length);
        return offset + source.length;
    }

    /**
     * Only the low 8 bits of each value are kept. For example, 300 is stored as 44.
     */
    private static int writeInts(byte[] buffer, int offset, int[] values) {
        for (int k = 0; k < values.length; k++) {
            buffer[offset++] = (byte) (values[k] & 0xFF);
        }
        return offset;
    }

    /**
     * Little-endian: 0x1234 is stored as 0x34 followed by 0x12.
     */
    private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        return offset;
    }

    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 24) & 0xFF);
        return offset;
    }

    private static int writeLong(byte[] buffer, int offset, long value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 32) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 40) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 48) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 56) & 0xFF);
        return offset;
    }

    private static int readBytes(byte[] buffer, int offset, byte[] target) {
        System.arraycopy(buffer, offset, target, 0, target.length);
        return offset + target.length;
    }

    private static int readInts(byte[] buffer, int offset, int[] target) {
        for (int k = 0; k < target.length; k++) {
            target[k] = buffer[offset++] & 0xFF;
        }
        return offset;
    }

    /**
     * The result is a signed short, so a value stored as 32768 to 65535 reads back negative.
     */
    private static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset++] & 0xFF) | ((buffer[offset++] & 0xFF) << 8));
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFF) | ((buffer[offset++] & 0xFF) << 8) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 24);
    }

    private static long readLong(byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFFL) | ((buffer[offset++] & 0xFFL) << 8) | ((buffer[offset++] & 0xFFL) << 16) | ((buffer[offset++] & 0xFFL) << 24)
                | ((buffer[offset++] & 0xFFL) << 32) | ((buffer[offset++] & 0xFFL) << 40) | ((buffer[offset++] & 0xFFL) << 48) | ((buffer[offset++] & 0xFFL) << 56);
    }

    /**
     * A negative id adds a new record, and any other id overwrites that record. Any store
     * exception returns false. reloadEntries runs either way, so the listing matches the store
     * afterwards.
     */
    private static final boolean writeRecord(int recordId, byte[] data) {
        boolean success = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            if (recordId < 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            success = false;
            try { store.closeRecordStore(); } catch (Exception e2) { }
        }
        reloadEntries();
        return success;
    }

    /**
     * The listing is rebuilt even when the delete fails.
     */
    private static final boolean deleteRecord(int recordId) {
        boolean success = true;
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            store.deleteRecord(recordId);
            store.closeRecordStore();
        } catch (Exception e) {
            success = false;
        }
        reloadEntries();
        return success;
    }

    /**
     * applySettings sets puzzleMode and applyRecord clears it, so the kind of record loaded
     * last decides which format the next save uses.
     */
    private static final boolean storeRecord(int recordId, String name) {
        if (puzzleMode) {
            return saveSettings(recordId, name);
        }
        return saveGame(recordId, name);
    }

    /**
     * clearLevelData runs before the read. If the record is missing or unreadable, the board is
     * set up fresh instead.
     */
    private static final void loadRecord(int recordId) {
        animating = false;
        clearLevelData();
        byte[] record;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            record = store.getRecord(recordId);
            store.closeRecordStore();
        } catch (Exception e) {
            record = null;
            try { store.closeRecordStore(); } catch (Exception e2) { }
        }
        if (record == null) {
            setupBoard(startPosition);
            return;
        }
        // Byte 1 is the type written by writeHeader. An unknown type leaves the cleared state with
        // no board setup.
        switch (record[1]) {
            case 1:
                applyRecord(record);
                break;
            case 2:
                applySettings(record);
                break;
        }
    }

    // Header: version, type, length, checksum, date (6 bytes), name (15 bytes) = 27 bytes
    private static final int writeHeader(byte[] buffer, int type, Calendar date, String name) {
        int index = 0;
        // Version byte. isValidRecord rejects any record whose first byte is not 8.
        buffer[index++] = 8;
        buffer[index++] = (byte) type;
        // The length is taken from the buffer, so the caller must allocate the full record size
        // before writing the header.
        index = writeShort(buffer, index, (short) buffer.length);
        // Checksum slot, left at zero here and filled by the caller once every byte is written.
        index = writeShort(buffer, index, (short) 0);
        // Calendar field 5 is DAY_OF_MONTH and field 2 is MONTH. MONTH counts from zero, hence the
        // +1.
        buffer[index++] = (byte) date.get(5);
        buffer[index++] = (byte) (date.get(2) + 1);
        // Calendar field 1 is YEAR, split into a low byte and then a high byte. reloadEntries
        // joins them back the same way.
        buffer[index++] = (byte) (date.get(1) % 256);
        buffer[index++] = (byte) (date.get(1) / 256);
        // Field 11 is HOUR_OF_DAY, on a 24-hour clock, and field 12 is MINUTE.
        buffer[index++] = (byte) date.get(11);
        buffer[index++] = (byte) date.get(12);
        // getBytes uses the platform default encoding, and names longer than 15 bytes are cut to
        // 15.
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;
        if (nameLen > 15) {
            nameLen = 15;
        }
        for (int k = 0; k < nameLen; k++) {
            buffer[index++] = nameBytes[k];
        }
        // Unused name bytes stay zero, so the return value is always 27. For example, a 3-byte
        // name gives 12 + 3 + 12 = 27.
        return index + (15 - nameLen);
    }

    // Always yields the fixed value 0x1234
    private static final short checksum(byte[] buffer, int offset, int length) {
        return (short) 0x1234;
    }

    private static final boolean isValidRecord(byte[] buffer) {
        // 27 is the fixed header size from writeHeader. Shorter buffers cannot hold a header.
        if (buffer.length < 27) {
            return false;
        }
        if (buffer[0] != 8) {
            return false;
        }
        short storedLength = readShort(buffer, 2);
        if (buffer.length < storedLength) {
            return false;
        }
        short stored = readShort(buffer, 4);
        // The checksum slot is zeroed so the computation sees the same bytes as at save time, then
        // restored so the caller's buffer is unchanged.
        writeShort(buffer, 4, (short) 0);
        short computed = checksum(buffer, 0, storedLength);
        writeShort(buffer, 4, stored);
        if (computed != stored) {
            return false;
        }
        return true;
    }

    /**
     * Size of the block writeState emits: 144 header bytes, 96 bytes for squareMoveCounts indices 24
     * to 119, one byte per element of three arrays, 5 ints, 2 longs and 2 single bytes.
     */
    private static final int stateSize() {
        return header.length + 96 + pattern.length + pieceIndex.length + pieceSquares.length + 4 * 5 + 8 * 2 + 2;
    }

    private static final int writeState(byte[] buffer, int offset) {
        // The replay position is remembered because resetGame runs before serialising. Afterwards
        // the position is restored, either by resetPlayback when it was at the end or by stepping
        // the replay forward to the saved move with helpDone set.
        int savedFrame = historyIndex;
        resetGame();
        int index = offset;
        index = writeBytes(buffer, index, header);
        // Only indices 24 to 119 are saved, which is the 96 counted in stateSize.
        for (int k = 24; k < 120; k++) {
            buffer[index++] = (byte) (squareMoveCounts[k] & 0xFF);
        }
        index = writeInts(buffer, index, pattern);
        index = writeInts(buffer, index, pieceIndex);
        index = writeInts(buffer, index, pieceSquares);
        index = writeInt(buffer, index, squareCount);
        index = writeInt(buffer, index, whiteKingSquare);
        index = writeInt(buffer, index, bishopSquare);
        index = writeInt(buffer, index, lastTick);
        index = writeInt(buffer, index, spare);
        index = writeLong(buffer, index, whiteTime);
        index = writeLong(buffer, index, blackClock);
        buffer[index++] = (byte) enPassantSquare;
        buffer[index++] = (byte) fiftyMoveCount;
        if (savedFrame == historyLength) {
            resetPlayback();
        } else if (savedFrame > 0) {
            helpDone = true;
            while (historyIndex < savedFrame) {
                stepReplay();
            }
            helpDone = false;
        }
        return index;
    }

    /**
     * Reads the fields in the same order writeState writes them, but the two 8-byte values go into
     * clockBase and bestTime rather than the clocks they came from.
     */
    private static final int readState(byte[] buffer, int offset) {
        int index = offset;
        index = readBytes(buffer, index, header);
        for (int k = 24; k < 120; k++) {
            squareMoveCounts[k] = buffer[index++] & 0xFF;
        }
        index = readInts(buffer, index, pattern);
        index = readInts(buffer, index, pieceIndex);
        index = readInts(buffer, index, pieceSquares);
        squareCount = readInt(buffer, index);
        index += 4;
        whiteKingSquare = readInt(buffer, index);
        index += 4;
        bishopSquare = readInt(buffer, index);
        index += 4;
        lastTick = readInt(buffer, index);
        index += 4;
        spare = readInt(buffer, index);
        index += 4;
        clockBase = readLong(buffer, index);
        index += 8;
        bestTime = readLong(buffer, index);
        index += 8;
        enPassantSquare = buffer[index++] & 0xFF;
        fiftyMoveCount = buffer[index++] & 0xFF;
        // halfMoveHistory[0] is seeded with the second square read here.
        halfMoveHistory[0] = (byte) fiftyMoveCount;
        return index;
    }

    private static final boolean saveGame(int recordId, String name) {
        byte[] buffer;
        // 36 bytes is the 27-byte header plus the flags, mode and piece-set bytes plus three
        // shorts. Each move adds 8 bytes, so 10 moves without a state block need 116 bytes.
        buffer = new byte[36 + (baseOffset > 0 ? stateSize() : 0) + historyLength * 8];
        int index = writeHeader(buffer, 1, Calendar.getInstance(), name);
        // Bit 0 holds activeSide, bit 4 holds humanColor and bits 5 up hold playMode.
        // applyRecord keeps only two bits of playMode.
        byte flags = (byte) (activeSide | (humanColor << 4));
        flags = (byte) (flags | (playMode << 5));
        buffer[index++] = flags;
        buffer[index++] = (byte) gameMode;
        buffer[index++] = (byte) pieceSet;
        index = writeShort(buffer, index, (short) baseOffset);
        index = writeShort(buffer, index, (short) historyLength);
        index = writeShort(buffer, index, (short) historyIndex);
        if (baseOffset > 0) {
            index = writeState(buffer, index);
        }
        for (int k = 0; k < historyLength; k++) {
            index = writeInt(buffer, index, historyMoves[k]);
            index = writeInt(buffer, index, moveTimes[k]);
        }
        // The checksum is written last, after every other byte, and into the slot writeHeader left
        // at zero.
        writeShort(buffer, 4, checksum(buffer, 0, buffer.length));
        boolean success = writeRecord(recordId, buffer);
        if (!success) {
            setStatus(111, 32, 5000, 16);
        }
        buffer = null;
        // The buffer reference is dropped and a collection requested right away, to free the
        // record buffer before play continues.
        System.gc();
        return success;
    }

    private static final void applyRecord(byte[] buffer) {
        puzzleMode = false;
        setupBoard(startPosition);
        // Skips the 27-byte header. The fields are read in the order saveGame wrote them.
        int index = 27;
        byte flags = buffer[index++];
        activeSide = (byte) (flags & 1);
        humanColor = (byte) ((flags >> 4) & 1);
        playMode = (byte) ((flags >> 5) & 3);
        gameMode = buffer[index++];
        pieceSet = buffer[index++];
        baseOffset = readShort(buffer, index);
        index += 2;
        historyLength = readShort(buffer, index);
        index += 2;
        short savedFrame = readShort(buffer, index);
        index += 2;
        if (baseOffset > 0) {
            index = readState(buffer, index);
        }
        for (int k = 0; k < historyLength; k++) {
            historyMoves[k] = readInt(buffer, index);
            index += 4;
            moveTimes[k] = readInt(buffer, index);
            index += 4;
        }
        buffer = null;
        System.gc();
        updateParams();
        setupMenu(1);
        prepareGame();
        whiteTime = 0L;
        blackClock = 0L;
        // The side read from the flags is seen only by updateParams, setupMenu and prepareGame.
        // Replay then restarts from side 0 with zeroed clocks.
        activeSide = 0;
        if (playMode == 1) {
            humanColor = 0;
        }
        sideToMove = 1;
        historyIndex = 0;
        // Same restore rule as writeState: at the end, resetPlayback is used; otherwise the moves
        // are stepped through until the saved position is reached.
        if (savedFrame == historyLength) {
            resetPlayback();
        } else if (savedFrame > 0) {
            helpDone = true;
            while (historyIndex < savedFrame) {
                stepReplay();
            }
            helpDone = false;
        }
        int activeIndex = -1;
        int count = 0;
        for (int k = 0; k < helpPages.length; k++) {
            if (helpShown[k]) {
                count++;
                activeIndex = k;
            }
        }
        // A level name is set only when exactly one help page is marked shown. With none or
        // several, currentLevelName keeps its earlier value.
        if (count == 1) {
            currentLevelName = lookupText(2, activeIndex);
        }
        endTime = 0L;
        if (historyLength > 0) {
            endTime = moveTimes[historyLength - 1];
            savedTime = endTime;
        }
        System.gc();
    }

    private static final boolean saveSettings(int recordId, String name) {
        // 41 bytes is the 27-byte header plus two bytes plus three 4-byte ints.
        byte[] buffer = new byte[41];
        int index = writeHeader(buffer, 2, Calendar.getInstance(), name);
        buffer[index++] = (byte) chosenSlot;
        buffer[index++] = (byte) puzzleNumber;
        index = writeInt(buffer, index, puzzleScore);
        index = writeInt(buffer, index, totalScore);
        // The long is narrowed to int, so only its low 32 bits are stored.
        index = writeInt(buffer, index, (int) whiteTime);
        writeShort(buffer, 4, checksum(buffer, 0, buffer.length));
        boolean success = writeRecord(recordId, buffer);
        if (!success) {
            setStatus(111, 32, 5000, 16);
        }
        buffer = null;
        System.gc();
        return success;
    }

    /**
     * The third int is read into elapsedF, not whiteTime. Setting puzzleMode makes the next
     * storeRecord save settings again.
     */
    private static final void applySettings(byte[] buffer) {
        int index = 27;
        chosenSlot = buffer[index++] & 0xFF;
        puzzleNumber = buffer[index++] & 0xFF;
        puzzleScore = readInt(buffer, index);
        index += 4;
        totalScore = readInt(buffer, index);
        index += 4;
        elapsedF = readInt(buffer, index);
        index += 4;
        buffer = null;
        System.gc();
        puzzleMode = true;
        loadLevel(chosenSlot);
        System.gc();
    }

    /**
     * Case-insensitive exact match over the first saveCounts[0] listing slots. Returns a listing
     * index, not a record id, or -1 when no name matches.
     */
    private static int findEntry(String name) {
        String target = name.toLowerCase();
        int found = -1;
        for (int k = 0; k < saveCounts[0]; k++) {
            if (target.compareTo(TextUtil.bytesToString(entryNames[k]).toLowerCase()) == 0) {
                return k;
            }
        }
        return -1;
    }

    private static final void reloadEntries() {
        for (int k = 0; k < saveCounts.length; k++) {
            saveCounts[k] = 0;
        }
        for (int i = 0; i < 21; i++) {
            entryNames[i] = null;
            entryLabels[i] = null;
            entryTypes[i] = 0;
            entryLevels[i] = 0;
            entryScores[i] = 0;
            entryValues[i] = 0;
            entryMinValues[i] = 0;
            entryTimes[i] = 0;
            saveRecordIds[i] = 0;
        }
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            // If opening fails, enumeration stays null. The next block then throws, the exception
            // is swallowed, and the listing stays empty.
            enumeration = store.enumerateRecords(null, null, false);
        } catch (Exception e) {
        }
        try {
            int entry = 0;
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(recordId);
                // Records failing the header checks are skipped without using a slot, so listing
                // positions are not record ids.
                if (!isValidRecord(record)) {
                    continue;
                }
                byte type = record[1];
                entryTypes[entry] = type;
                int pos = 6;
                byte day = record[pos++];
                byte month = record[pos++];
                int year = (record[pos++] & 0xFF) + ((record[pos++] & 0xFF) << 8);
                byte hour = record[pos++];
                byte minute = record[pos++];
                // Builds a zero-padded label such as 03/07/<year> 09:05 from month 3, day 7, hour
                // 9 and minute 5. The year is not padded.
                String dateText = "";
                if (month < 10) {
                    dateText += "0";
                }
                dateText += month + "/";
                if (day < 10) {
                    dateText += "0";
                }
                dateText += day + "/";
                dateText += year + " ";
                if (hour < 10) {
                    dateText += "0";
                }
                dateText += hour + ":";
                if (minute < 10) {
                    dateText += "0";
                }
                dateText += minute;
                entryLabels[entry] = dateText.getBytes();
                entryNames[entry] = new byte[15];
                for (int k = 0; k < 15; k++) {
                    entryNames[entry][k] = record[pos++];
                }
                // For a game record, the stored mode and piece set index lookupTable as 9 * mode +
                // set. For example, mode 3 with set 1 gives index 28. A playMode of 1 instead
                // marks the entry with -1 and no time.
                if (type == 1) {
                    byte flags = record[pos++];
                    byte storedSide = (byte) (flags & 1);
                    byte storedBlink = (byte) ((flags >> 4) & 1);
                    byte storedDebugLevel = (byte) ((flags >> 5) & 3);
                    byte storedMode = record[pos++];
                    byte storedPieceSet = record[pos++];
                    if (storedDebugLevel == 1) {
                        entryMinValues[entry] = -1;
                    } else {
                        entryMinValues[entry] = storedMode;
                        entryTimes[entry] = lookupTable[9 * storedMode + storedPieceSet];
                    }
                    // The listing value is baseOffset plus the move count, the two shorts that
                    // follow in the record.
                    entryValues[entry] = readShort(record, pos);
                    pos += 2;
                    entryValues[entry] += readShort(record, pos);
                    pos += 2;
                }
                // For a settings record, this skips chosenSlot and keeps puzzleNumber. It then
                // skips the first int and keeps the second as the score.
                if (type == 2) {
                    pos++;
                    entryLevels[entry] = record[pos++];
                    pos += 4;
                    entryScores[entry] = readInt(record, pos);
                    pos += 4;
                }
                saveCounts[0]++;
                // The record with id 1 counts only toward the total in slot 0.
                if (recordId != 1) {
                    if (type == 1) {
                        saveCounts[1]++;
                    }
                    if (type == 2) {
                        saveCounts[2]++;
                    }
                    saveCounts[3]++;
                }
                saveRecordIds[entry] = recordId;
                entry++;
            }
        } catch (Exception e) {
        }
        try {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passing true writes the 11 preference bytes over the first record, or adds one if the store
     * is empty. Passing false reads them back. Every exception is swallowed, so a failure leaves
     * the fields unchanged.
     */
    private static final void syncSettings(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(settingsStoreName, true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] buffer = new byte[11];
                int index = 0;
                buffer[index++] = (byte) soundLevel;
                buffer[index++] = (byte) (sound ? 1 : 0);
                buffer[index++] = (byte) difficulty;
                buffer[index++] = (byte) speed;
                // Stored as 16 bits, low byte first. Reading joins the two bytes the same way.
                buffer[index++] = (byte) (highScore & 255);
                buffer[index++] = (byte) ((highScore >> 8) & 255);
                buffer[index++] = (byte) (showBookMoves ? 1 : 0);
                buffer[index++] = (byte) (vibration ? 1 : 0);
                buffer[index++] = (byte) gameMode;
                buffer[index++] = (byte) pieceSet;
                buffer[index++] = (byte) (hasSave ? 1 : 0);
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int index = 0;
                // Records shorter than 11 bytes are ignored, and updateParams runs only after a
                // full read.
                if (record != null && record.length >= 11) {
                    soundLevel = record[index++];
                    sound = record[index++] != 0;
                    difficulty = record[index++];
                    speed = record[index++];
                    highScore = (record[index++] & 255) | ((record[index++] & 255) << 8);
                    showBookMoves = record[index++] != 0;
                    vibration = record[index++] != 0;
                    gameMode = record[index++];
                    pieceSet = record[index++];
                    byte saveFlag = record[index++];
                    if (soundLevel < 0) {
                        soundLevel = 0;
                    }
                    if (soundLevel > 2) {
                        soundLevel = 2;
                    }
                    if (difficulty < 0) {
                        difficulty = 0;
                    }
                    if (difficulty > 10) {
                        difficulty = 10;
                    }
                    if (speed < 0) {
                        speed = 0;
                    }
                    if (speed > 2) {
                        speed = 2;
                    }
                    // Values are clamped to 100 to 10000. For example, a stored 50 becomes 100.
                    if (highScore < 100) {
                        highScore = 100;
                    }
                    if (highScore > 10000) {
                        highScore = 10000;
                    }
                    if (gameMode < 0) {
                        gameMode = 0;
                    }
                    if (gameMode > 8) {
                        gameMode = 8;
                    }
                    if (pieceSet < 1) {
                        pieceSet = 1;
                    }
                    // An out-of-range piece set above 8 falls back to 1, not 8.
                    if (pieceSet > 8) {
                        pieceSet = 1;
                    }
                    hasSave = saveFlag != 0;
                    updateParams();
                }
            }
        } catch (Exception e) {
        }
        try {
            if (enumeration != null) {
                enumeration.destroy();
                enumeration = null;
            }
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

}

/*
 * Holds the canvas's shared static state and moves it to and from the MIDP record store. It also
 * derives and draws two clocks from the recorded move times. There are two kinds of save, chosen
 * by busy: type 1 records hold the move list and an optional state snapshot, and type 2 records
 * hold level and score values. Both kinds start with the same 27-byte header, which writeHeader
 * writes and isValidRecord checks. Every write or removal ends with refreshRecords, which rebuilds
 * the slot tables that findEntry searches. Loading a game decodes the fields, resets the board and
 * replays the moves, and the clocks are then recomputed from moveTimes.
 */
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the state is shared by all instances and the helpers need no
 * instance.
 */
class Game extends GameCanvas implements Runnable {
    static Random random = new Random();

    private static String versionKey = "MIDlet-Version";

    /**
     * Name of the store that holds every save; removeRecord deletes and recreates it under this
     * same name.
     */
    private static String recordStoreName = "CMGames";

    static int menuIndex;

    static Sprite boardSprite;

    static Sprite fontBig;

    static Sprite menuSprite;

    static Sprite cursorSprite;

    static Sprite[] fontArray;

    static boolean flagDestroy = false;

    static boolean quitPending = false;

    static boolean redrawNeeded = false;

    static boolean flagLine = false;

    static boolean flagRect = false;

    static boolean flagEnum = true;

    static boolean flagFill = false;

    static boolean dialogShown = false;

    static boolean flagGet = false;

    static boolean menuActive = false;

    static boolean flagClass = false;

    static boolean flagControl = true;

    static int displayValue = 0;

    static int graphicsValue = 0;

    static int menuSelection = 0;

    static int recordCount = 0;

    static byte loadStage = 0;

    static int slotIndex = -1;

    static boolean popupShown = false;

    static boolean keysEnabled = true;

    static int lengthValue = 0;

    static int listOffset = 0;

    /**
     * nextField and nextId are saved as single bytes, and refreshRecords uses them to index
     * replaceTable at 9 * field + id, so both must stay in 0..8.
     */
    static int nextField = 3;

    static int nextId = 1;

    static int alphaLevelCount = 2;

    static int levelCount = 1;

    /**
     * A 9-by-9 table read at 9 * field + value; with the defaults 3 and 1 it reads entry 28.
     */
    static short[] replaceTable = new short[81];

    /**
     * Saved by writeInts one byte per entry, so entries must fit in 0..255.
     */
    static int[] skipTable = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};

    /**
     * Copied byte for byte into the snapshot block of a game record.
     */
    static byte[] stateBuffer = new byte[144];

    static int[] workBuffer = new int[512];

    static int tickCount = 0;

    static int gameMode;

    static int lastMove;

    static int sideToMove;

    static int blackCaptures;

    static int enPassantFile;

    static int drawCounter;

    static int scrollOffset;

    static int occupiedCount;

    static int frameCount;

    static int accentColor;

    static int[] pieceSquares;

    static int[] flags;

    static int[] groupLinks;

    static int[] moveHistory;

    /**
     * Parallel to moveHistory and holding running time stamps: updateClocks credits the first
     * clock with the intervals ending at even indices and the second clock with the rest.
     */
    static int[] moveTimes;

    /**
     * The position being shown; it is below moveCount while the player steps back through history.
     */
    static int currentMove;

    static int moveCount;

    /**
     * When above zero, game records carry a state snapshot, and refreshRecords adds this value to
     * the slot's move total.
     */
    static int historyBase;

    static byte[] compressedBuffer;

    static byte[] drawData;

    static byte sideToMove2;

    static byte blinkPhase;

    static long firstClock;

    static long secondClock;

    /**
     * Clock start values read from a snapshot; updateClocks begins from them before adding
     * intervals.
     */
    static long firstClockBase;

    static long secondClockBase;

    static long loadedTime;

    /**
     * While set, drawClocks shows the last computed times instead of recomputing them.
     */
    static boolean clocksFrozen;

    /**
     * Two bits, stored as bits 5 and 6 of the saved flag byte. The value 1 makes loadGame clear
     * blinkPhase and makes refreshRecords list the save with mode -1.
     */
    static byte autoPlay;

    static long savedTime;

    static long lastMoveTime;

    static Graphics graphics;

    static boolean isLoading;

    static int captureCount;

    /**
     * Filled by refreshRecords: [0] counts all valid records, [1] type 1 records, [2] type 2
     * records and [3] every valid record, but [1] to [3] leave out record id 1.
     */
    static int[] slotCounts;

    static byte[][] slotNames;

    static byte[][] slotDates;

    static byte[] slotTypes;

    static byte[] slotLevels;

    static int[] slotScores;

    static int[] slotMoves;

    static int[] slotModes;

    static int[] slotValues;

    /**
     * Record store id behind each slot, so a slot index maps back to its record.
     */
    static int[] slotRecordIds;

    static byte[][] patterns;

    static boolean[] patternSelected;

    static String hintText;

    static boolean hintShown;

    /**
     * Selects which kind of record saveToStore writes; loadOptions sets it and loadGame clears it.
     */
    static boolean busy;

    static int bonusPoints;

    static int blackScore;

    static int stageIndex;

    static int level;

    /**
     * Splits the elapsed time between the two clocks for the position after y moves. Example with
     * zero bases, moveTimes 5000, 12000, 20000 and y = 3 below moveCount: firstClock = 5000 +
     * (20000 - 12000) = 13000, and secondClock = 20000 - 13000 = 7000.
     */
    private static final void updateClocks(int y) {
        long timeOffset = firstClockBase + secondClockBase;
        // At the live position appendData runs first, because the y == moveCount branch below
        // reads moveTimes[y], one past the last stored move.
        if (y == moveCount) {
            appendData();
        }
        secondClock = secondClockBase;
        firstClock = firstClockBase;
        // With no moves yet, the whole span up to lastMoveTime goes to the first clock.
        if (y == 0) {
            if (moveCount == 0) {
                firstClock = lastMoveTime - timeOffset;
            }
        } else {
            firstClock += moveTimes[0] - timeOffset;
            for (int i = 2; i < y; i += 2) {
                firstClock += moveTimes[i] - moveTimes[i - 1];
            }
            // At the live position the interval still running is included; an even y means it
            // belongs to the first clock.
            if (y == moveCount) {
                if (y % 2 == 0) {
                    firstClock += moveTimes[y] - moveTimes[y - 1];
                }
                // The second clock is whatever remains of the total so far.
                secondClock = moveTimes[y] - firstClock;
            } else {
                secondClock = moveTimes[y - 1] - firstClock;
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
        if (menuActive) {
            drawStatusFrame();
            return;
        }
        if (!clocksFrozen) {
            // Recomputing at currentMove makes the clocks show their values as of the position
            // being viewed.
            updateClocks(currentMove);
        }
        if (!isLoading) {
            graphics.setColor(0xFF000000);
            // Each readout area is cleared first so that shorter text leaves nothing behind. The
            // first clock is drawn in palette 1 at x 46 and the second in palette 2 at x 143.
            graphics.fillRect(46, 176 + 1, 26 + 1, 3 + 2);
            fontBig.setPaletteIndex(1);
            fontBig.drawText(graphics, formatTime(firstClock), 46 - 1, 176, 20);
            graphics.setColor(0xFF000000);
            graphics.fillRect(143, 176 + 1, 26 + 1, 3 + 2);
            fontBig.setPaletteIndex(2);
            fontBig.drawText(graphics, formatTime(secondClock), 143 - 1, 176, 20);
            // Serves as an animation counter: it rises by one per draw and restarts whenever an
            // earlier position is shown.
            captureCount++;
            if (moveCount != currentMove) {
                captureCount = 0;
            }
            graphics.setColor(0x0);
            graphics.fillRect(76 + 1, 176 + 1, 3 + 3, 6 + 6);
            graphics.fillRect(92 + 1, 176 + 1, 3 + 3, 6 + 6);
            // The marker is drawn only when nothing overlays the board, autoPlay is not 1 and
            // sideToMove2 differs from blinkPhase. It is placed beside the side to move, and its
            // frame steps every four draws through 7 frames; for example, a count of 30 gives 30 /
            // 4 = 7, and 7 % 7 selects frame 0.
            if (!menuActive && !dialogShown && !busy && autoPlay != 1 && sideToMove2 != blinkPhase) {
                fontArray[3].drawFrame(graphics, captureCount / 4 % 7, sideToMove2 == 0 ? 76 + 1: 92 + 1, 176 + 1, 0);
            }
        }
        drawStatusFrame();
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
        return (bArr[toff++] & 0xff) | (bArr[toff++] & 0xff) << 8 |
                (bArr[toff++] & 0xff) << 16 | (bArr[toff++] & 0xff) << 24 |
                (bArr[toff++] & 0xff) << 32 | (bArr[toff++] & 0xff) << 40 |
                (bArr[toff++] & 0xff) << 48 | (bArr[toff++] & 0xff) << 56;
    }

    /**
     * A negative recordId appends a new record; otherwise the given record is replaced. Any
     * exception yields false, and the slot tables are rebuilt either way.
     */
    private static final boolean saveRecord(int recordId, byte[] data) {
        boolean saved = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (recordId < 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(recordId, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            saved = false;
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
        if (busy) {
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
        writeShort(data, 4, (short) (sum));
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
        return (stateBuffer.length + 16 * 6 + skipTable.length + groupLinks.length + pieceSquares.length + 20 + 16 + 2);
    }

    /**
     * Writes the snapshot at toff and returns the offset after it. currentMove is kept in fic
     * before resetState runs, so the block holds the values the reset leaves.
     */
    private static final int writeState(byte[] data, int toff) {
        int fic = currentMove;

        resetState();

        toff = copyBytes(data, toff, stateBuffer);

        // flags[24] to flags[119] are written one byte each, so those entries must fit in 0..255.
        for (int i = 24; i < 24 + 24 * 4; i++) {
            data[toff++] = (byte) (flags[i] & 0xff);
        }
        toff = writeInts(data, toff, skipTable);
        toff = writeInts(data, toff, groupLinks);
        toff = writeInts(data, toff, pieceSquares);

        toff = writeInt(data, toff, occupiedCount);
        toff = writeInt(data, toff, frameCount);
        toff = writeInt(data, toff, accentColor);
        toff = writeInt(data, toff, blackCaptures);
        toff = writeInt(data, toff, enPassantFile);

        toff = writeLong(data, toff, firstClock);
        toff = writeLong(data, toff, secondClock);

        data[toff++] = (byte) (lastMove);
        data[toff++] = (byte) (drawCounter);

        // Restore the position that was shown before the state was reset.
        if (fic == moveCount) {
            readAllRecords();
        } else if (fic > 0) {
            hintShown = true;
            while (currentMove < fic) {
                loadNextRecord();
            }
            hintShown = false;
        }

        return toff;
    }

    /**
     * Mirrors writeState's layout byte for byte. The two methods and recordSize must change
     * together.
     */
    private static final int readState(byte[] data, int toff) {
        toff = readBytes(data, toff, stateBuffer);
        for (int i = 24; i < 24 + 24 * 4; i++) {
            flags[i] = data[toff++] & 0xff;
        }
        toff = readInts(data, toff, skipTable);
        toff = readInts(data, toff, groupLinks);
        toff = readInts(data, toff, pieceSquares);

        occupiedCount = readInt(data, toff);
        toff += 4;
        frameCount = readInt(data, toff);
        toff += 4;
        accentColor = readInt(data, toff);
        toff += 4;
        blackCaptures = readInt(data, toff);
        toff += 4;
        enPassantFile = readInt(data, toff);
        toff += 4;

        // The saved clocks go into the base fields that updateClocks starts from, not into
        // firstClock and secondClock.
        firstClockBase = readLong(data, toff);
        toff += 8;
        secondClockBase = readLong(data, toff);
        toff += 8;

        // Both values come back unsigned, in 0..255.
        lastMove = (data[toff++] & 0xff);
        drawCounter = (data[toff++] & 0xff);
        compressedBuffer[0] = (byte) drawCounter;
        return toff;
    }

    /**
     * Record size: the 27 header bytes plus the flag byte, nextField, nextId and three shorts make
     * 36, then the optional snapshot, then 8 bytes per move. Example: 10 moves with no snapshot
     * give 36 + 80 = 116 bytes.
     */
    private static final boolean saveGame(int recId, String name) {
        int i, toff = 0;
        int rSize = 36 + (historyBase > 0 ? recordSize() : 0) + 8 * moveCount;

        byte[] data = new byte[rSize];

        toff = writeHeader(data, 1, Calendar.getInstance(), name);
        // Packs sideToMove2 into bit 0, blinkPhase into bit 4 and autoPlay into bits 5 and 6; for
        // 1, 1 and 2 the byte is 1 | 16 | 64 = 81. loadGame unpacks it with the same shifts.
        byte flag = (byte) ((sideToMove2) |
                            (blinkPhase << 4) |
                            (autoPlay << 5));

        data[toff++] = (byte) (flag);

        data[toff++] = (byte) (nextField);
        data[toff++] = (byte) (nextId);

        // These counts are stored as shorts, so each must fit in 16 bits.
        toff = writeShort(data, toff, (short) (historyBase));
        toff = writeShort(data, toff, (short) (moveCount));
        toff = writeShort(data, toff, (short) (currentMove));
        if (historyBase > 0) {
            toff = writeState(data, toff);
        }
        for (i = 0; i < moveCount; i++) {
            toff = writeInt(data, toff, moveHistory[i]);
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
     * Restores a type 1 record by decoding the fields after the 27-byte header. moveHistory and
     * moveTimes must hold at least moveCount entries. lf is the saved current move that the replay
     * below stops at.
     */
    private static final void loadGame(byte[] data) {
        int i, toff = 0;
        int lf;
        int flag;
        int x;

        busy = false;
        applyDrawData(drawData);

        toff = 27;

        flag = data[toff++];
        sideToMove2 = (byte) (flag & 0x1);
        blinkPhase = (byte) ( (flag >> 4) & 0x1);

        autoPlay = (byte) ( (flag >> 5) & 3);
        nextField = data[toff++];
        nextId = data[toff++];
        historyBase = readShort(data, toff);
        toff += 2;
        moveCount = readShort(data, toff);
        toff += 2;
        lf = readShort(data, toff);
        toff += 2;
        if (historyBase > 0) {
            toff = readState(data, toff);
        }
        for (i = 0; i < moveCount; i++) {
            moveHistory[i] = readInt(data, toff);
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
        resetBoard();
        firstClock = 0;
        secondClock = 0;
        sideToMove2 = 0;
        if (autoPlay == 1) {
            blinkPhase = 0;
        }
        sideToMove = 1;

        currentMove = 0;
        if (lf == moveCount) {
            readAllRecords();
        } else if (lf > 0) {
            hintShown = true;
            while (currentMove < lf) {
                loadNextRecord();
            }
            hintShown = false;
        }

        x = -1;
        int acNum = 0;
        // A hint is set only when exactly one pattern is selected; with none or several, hintText
        // keeps its previous value.
        for (i = 0; i < patterns.length; i++) {
            if (patternSelected[i]) {
                acNum++;
                x = i;
            }
        }
        if (acNum == 1) {
            hintText = lookupString(2, x);
        }
        // With no stored moves, lastMoveTime is 0 and savedTime is left unchanged.
        lastMoveTime = 0;
        if (moveCount > 0) {
            lastMoveTime = moveTimes[moveCount - 1];
            savedTime = lastMoveTime;
        }
        System.gc();
    }

    /**
     * Builds a fixed 41-byte type 2 record: the header, stageIndex and level as one byte each,
     * then bonusPoints, blackScore and the first clock as 4-byte ints, with the clock cut to int.
     */
    private static final boolean saveOptions(int numId, String name) {
        byte[] data = new byte[9 + (8) * 4];
        int toff = writeHeader(data, 2, Calendar.getInstance(), name);

        data[toff++] = (byte) (stageIndex);
        data[toff++] = (byte) (level);

        toff = writeInt(data, toff, bonusPoints);
        toff = writeInt(data, toff, blackScore);
        toff = writeInt(data, toff, (int) (firstClock));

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
     * into loadedTime, not firstClock. busy is set before startLevel runs, so later saves in this
     * mode write options records again.
     */
    private static final void loadOptions(byte[] data) {
        int toff = 0;
        toff = 27;
        stageIndex = (data[toff++] & 0xff);
        level = (data[toff++] & 0xff);

        bonusPoints = readInt(data, toff);
        toff += 4;
        blackScore = readInt(data, toff);
        toff += 4;
        loadedTime = readInt(data, toff);
        toff += 4;

        data = null;
        System.gc();

        busy = true;
        startLevel(stageIndex);

        System.gc();
    }

    /**
     * Returns the index of the first slot, among the first slotCounts[0], whose name matches
     * case-insensitively, or -1 if none does. Slot order comes from refreshRecords, so an index
     * holds only until the next refresh.
     */
    private static int findEntry(String name) {
        String cmp = name.toLowerCase();
        for (int i = 0; i < slotCounts[0]; i++) {
            if (cmp.compareTo(StringTable.readCString(slotNames[i]).toLowerCase()) ==
                0) {
                return i;
            }
        }
        return - 1;
    }

    /**
     * Dispatches on the type byte at offset 1: 1 restores a game, 2 restores options, and any
     * other value loads nothing. If the record cannot be read, applyDrawData runs instead.
     */
    private static final void loadRecord(int rId) {
        byte[] any_data = null;

        menuActive = false;

        releaseBuffers();

        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            any_data = rs.getRecord(rId);
            rs.closeRecordStore();
        } catch (Exception e) {
            any_data = null;
        }

        if (any_data == null) {
            applyDrawData(drawData);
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
        // The month is stored 1-based and the year as a low byte then a high byte; HOUR is the
        // 12-hour field, 0 to 11.
        data[toff++] = (byte) (cal.get(cal.DAY_OF_MONTH));
        data[toff++] = (byte) (cal.get(cal.MONTH) + 1);
        data[toff++] = (byte) (cal.get(Calendar.YEAR) % 256);
        data[toff++] = (byte) (cal.get(Calendar.YEAR) / 256);

        data[toff++] = (byte) (cal.get(cal.HOUR));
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
        for (int i = 0; i < slotCounts.length; i++) {
            slotCounts[i] = 0;
        }
        // The first 21 slots are cleared before the scan refills them from index 0.
        for (int i = 0; i < 21; i++) {
            slotNames[i] = null;
            slotDates[i] = null;
            slotTypes[i] = 0;
            slotLevels[i] = 0;
            slotScores[i] = 0;
            slotMoves[i] = 0;
            slotModes[i] = 0;
            slotValues[i] = 0;
            slotRecordIds[i] = 0;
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
                slotTypes[slot] = type;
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
                slotDates[slot] = date.getBytes();
                slotNames[slot] = new byte[15];
                for (int i = 0; i < 15; i++) {
                    slotNames[slot][i] = data[toff++];
                }
                // A game slot gets mode -1 when autoPlay was 1. Otherwise it keeps the saved field
                // and the replaceTable entry at 9 * field + nextValue; for field 3 and value 1
                // that is entry 28. Its move total is historyBase plus moveCount.
                if (type == 1) {
                    byte flag = data[toff++];
                    byte mode = (byte) ( (flag >> 5) & 3);
                    byte field = data[toff++];
                    byte nextValue = data[toff++];
                    if (mode == 1) {
                        slotModes[slot] = -1;
                    } else {
                        slotModes[slot] = field;
                        slotValues[slot] = replaceTable[9 * field + nextValue];
                    }
                    slotMoves[slot] = readShort(data, toff);
                    toff += 2;
                    slotMoves[slot] += readShort(data, toff);
                    toff += 2;
                }
                // An options slot skips stageIndex, keeps level, skips bonusPoints and keeps
                // blackScore, in saveOptions' order.
                if (type == 2) {
                    toff++;
                    slotLevels[slot] = data[toff++];
                    toff += 4;
                    slotScores[slot] = readInt(data, toff);
                    toff += 4;
                }
                slotCounts[0]++;
                // Record id 1 is counted only in slotCounts[0].
                if (id != 1) {
                    if (type == 1) {
                        slotCounts[1]++;
                    }
                    if (type == 2) {
                        slotCounts[2]++;
                    }
                    slotCounts[3]++;
                }
                slotRecordIds[slot] = id;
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
}

/**
 * Hardcoded layout tables for the phone's UI components (240x320 px display).
 *
 * Rectangles are stored as int arrays in the form [x, y, width, height].
 */
public final class LayoutData {

    // ========== Shell bar ==========
    // Bottom bar buttons: [x, y, width, height]
    public static int[] menuButtonBounds = {0, 300, 50, 20};
    /**
     * A zero width and height give a rectangle covering no pixels, since x plus w equals x and y
     * plus h equals y. As with every final array here, final fixes only the reference, so the four
     * elements can still be written.
     */
    public static final int[] zeroButtonBounds = {0, 0, 0, 0};
    /**
     * Holds the same values as menuButtonBounds but is a separate array. A write to
     * menuButtonBounds, which is not final, leaves this one unchanged. It spans x 0 to 49 and y
     * 300 to 319, meeting the bottom edge at 320.
     */
    public static final int[] okButtonBounds = {0, 300, 50, 20};     // Same position as menu
    /**
     * Mirrors the left button: x 190 plus width 50 ends at 240, the right edge of the 240-pixel
     * display, at the same y 300 and height 20.
     */
    public static final int[] cancelButtonBounds = {190, 300, 50, 20};
    /**
     * Width 105 makes this span x 0 to 104, so it covers the whole left button area (x 0 to 49)
     * and more; the two rectangles overlap rather than sit side by side.
     */
    public static final int[] clearButtonBounds = {0, 300, 105, 20};
    /**
     * Spans x 225 to 238, one pixel short of the right edge, and lies wholly inside the cancel
     * rectangle (x 190 to 239) on the same rows.
     */
    public static final int[] backspaceButtonBounds = {225, 300, 14, 20};
    /**
     * Spans y 305 to 319, ending at the bottom edge, and x 0 to 14, so it sits inside the left
     * button rectangle.
     */
    public static final int[] indicatorBounds = {0, 305, 15, 15};

    // ========== Screen content area ==========
    public static final int[] screenBounds = {0, 0, 240, 320};  // Full screen area
    // Header icons
    public static final int[] topLeftIconBounds = {0, 12, 25, 30};    // [x, y, w, h]
    /**
     * Mirrors the top-left icon: 215 plus width 25 reaches 240, while the left one starts at 0.
     * Both use y 12 and height 30.
     */
    public static final int[] topRightIconBounds = {215, 12, 25, 30};  // [x, y, w, h]
    /**
     * Spans x 20 to 218 and y 17 to 35. It overlaps the left icon (x 0 to 24) by five columns and
     * the right icon (from x 215) by four.
     */
    public static final int[] titleBarBounds = {20, 17, 199, 19};      // [x, y, w, h]

    // ========== Menu row bounds ==========
    // 9-row layout: [x, y, w, h] for each row
    public static int[][] rowBoundsFull = {
        {20, 58, 200, 25},
        {20, 83, 200, 25},
        {20, 108, 200, 25},
        {20, 133, 200, 25},
        {20, 158, 200, 25},
        {20, 183, 200, 25},
        {20, 208, 200, 25},
        {20, 233, 200, 25},
        {20, 258, 200, 25},
    };

    // 8-row layout
    public static int[][] rowBoundsShort = {
        {20, 58, 200, 25},
        {20, 83, 200, 25},
        {20, 108, 200, 25},
        {20, 133, 200, 25},
        {20, 158, 200, 25},
        {20, 183, 200, 25},
        {20, 208, 200, 25},
        {20, 233, 200, 25},
    };

    // Tab bar bounds
    public static int[][] tabBounds = {
        {0, 63, 0, 0},
        {0, 119, 0, 0},
        {0, 174, 0, 0},
    };

    // ========== 3-row layout constants ==========
    // Navigation arrows [x, y, w, h] per row — 12px wide tap targets
    public static final int[][] leftArrowBounds = {
        {13, 83, 12, 22},
        {13, 138, 12, 22},
        {13, 193, 12, 22},
    };
    /**
     * Index i here pairs with index i of leftArrowBounds and itemBounds, and rows start 55
     * pixels apart (83, 138, 193). The left arrow covers x 13 to 24, the item x 26 to 213 and this
     * arrow x 215 to 226. That leaves a one-pixel gap at x 25 and at x 214.
     */
    public static final int[][] rightArrowBounds = {
        {215, 83, 12, 22},
        {215, 138, 12, 22},
        {215, 193, 12, 22},
    };
    // 3-row item geometry: [x, y, w, h]
    public static final int[][] itemBounds = {
        {26, 83, 188, 22},
        {26, 138, 188, 22},
        {26, 193, 188, 22},
    };

    // ========== Single row ==========
    public static int[][] singleRowBounds = {
        {20, 60, 200, 22},
    };

    // ========== Content area ==========
    // Left/right arrow column bounds [x, y, w, h] — 12px wide rects, 22px tall
    public static final int[][] leftArrowLowBounds = {
        {13, 108, 12, 22},
        {13, 163, 12, 22},
        {13, 218, 12, 22},
    };
    /**
     * Same columns as the arrows above, but each row sits 25 pixels lower (108 against 83, 163
     * against 138, 218 against 193); the 55-pixel pitch is unchanged.
     */
    public static final int[][] rightArrowLowBounds = {
        {215, 108, 12, 22},
        {215, 163, 12, 22},
        {215, 218, 12, 22},
    };
    // 3-row geometry: [x, y, w, h]
    public static final int[][] threeRowBounds = {
        {20, 58, 200, 25},
        {20, 83, 200, 25},
        {20, 108, 200, 25},
    };
    // Alternative content bounds
    public static int[][] threeRowAltBounds = {
        {20, 58, 200, 25},
        {20, 83, 200, 25},
        {20, 108, 200, 25},
    };
    // 4-tab bounds
    public static int[][] fourTabBounds = {
        {0, 63, 0, 0},
        {0, 119, 0, 0},
        {0, 174, 0, 0},
        {0, 229, 0, 0},
    };

    // ========== 4-row layout constants ==========
    // 4-row navigation arrows [x, y, w, h]
    public static final int[][] fourLeftArrowBounds = {
        {13, 83, 12, 22},
        {13, 138, 12, 22},
        {13, 193, 12, 22},
        {13, 248, 12, 22},
    };
    /**
     * The first three rows repeat the three-row arrow positions. The fourth continues the 55-pixel
     * step to y 248 and ends at 269, above the label row at 296.
     */
    public static final int[][] fourRightArrowBounds = {
        {215, 83, 12, 22},
        {215, 138, 12, 22},
        {215, 193, 12, 22},
        {215, 248, 12, 22},
    };
    // 4-row geometry
    public static final int[][] fourItemBounds = {
        {26, 83, 188, 22},
        {26, 138, 188, 22},
        {26, 193, 188, 22},
        {26, 248, 188, 22},
    };
    /**
     * Unlike rowBoundsFull, whose 25-pixel rows touch (58 plus 25 gives 83), these rows start 50
     * pixels apart with height 22. That leaves a 28-pixel gap, e.g. 56 to 77, then 106 to 127.
     */
    public static final int[][] fourRowBounds = {
        {20, 56, 200, 22},
        {20, 106, 200, 22},
        {20, 156, 200, 22},
        {20, 206, 200, 22},
    };

    // Row bounds cache (not initialized here)
    public static int[][] rowBoundsCache;

    // Label bounds along the bottom bar
    public static final int[] labelBoundsA = {15, 296, 30, 14};
    /**
     * Spans x 194 to 223, while labelBoundsA spans 15 to 44, so the pair sits 15 pixels from the
     * left and 16 from the right. These 14-pixel-high labels cover y 296 to 309, which overlaps
     * the bottom buttons' rows 300 to 309.
     */
    public static final int[] labelBoundsB = {194, 296, 30, 14};
    /**
     * Spans x 56 to 85, between labelBoundsA ending at 44 and wideLabelBounds starting at 97.
     */
    public static final int[] labelBoundsC = {56, 296, 30, 14};
    /**
     * Spans x 97 to 141, so its centre of 119.5 sits at the middle of the 240-pixel width. It
     * starts one row lower than the 30-wide labels, at y 297.
     */
    public static final int[] wideLabelBounds = {97, 297, 45, 14};
    /**
     * Spans x 153 to 182, between wideLabelBounds ending at 141 and labelBoundsB starting at 194.
     */
    public static final int[] labelBoundsD = {153, 296, 30, 14};
    /**
     * Same values as labelBoundsC but in a separate array, so changing one leaves the other as it
     * is.
     */
    public static final int[] labelBoundsE = {56, 296, 30, 14};
    /**
     * Same values as labelBoundsD, held in its own array.
     */
    public static final int[] labelBoundsF = {153, 296, 30, 14};
    /**
     * Same values as labelBoundsA, held in its own array.
     */
    public static final int[] labelBoundsG = {15, 296, 30, 14};
    /**
     * Spans x 105 to 134, centred at 119.5 like wideLabelBounds, and its columns lie inside that
     * label's 97 to 141.
     */
    public static final int[] labelBoundsH = {105, 296, 30, 14};
    /**
     * Same values as labelBoundsB, held in its own array.
     */
    public static final int[] labelBoundsI = {194, 296, 30, 14};
    /**
     * The wideBar bands are all full width (x 0 to 239) and 20 high, and differ only in y. This
     * one covers y 154 to 173.
     */
    public static final int[] wideBarBoundsA = {0, 154, 240, 20};
    /**
     * Covers y 101 to 120.
     */
    public static final int[] wideBarBoundsB = {0, 101, 240, 20};
    /**
     * Spans x 7 to 36, while labelBoundsK spans 203 to 232. The pair sits exactly 7 pixels from
     * each edge, closer in than labelBoundsA and labelBoundsB.
     */
    public static final int[] labelBoundsJ = {7, 296, 30, 14};
    /**
     * Right-side partner of labelBoundsJ: 240 minus (203 plus 30) is 7.
     */
    public static final int[] labelBoundsK = {203, 296, 30, 14};
    /**
     * Covers y 137 to 156, overlapping wideBarBoundsA (from 154) by three rows.
     */
    public static final int[] wideBarBoundsC = {0, 137, 240, 20};
    /**
     * Covers y 117 to 136, ending one row before wideBarBoundsC starts. It overlaps wideBarBoundsB
     * (up to 120) by four rows.
     */
    public static final int[] wideBarBoundsD = {0, 117, 240, 20};
    /**
     * Covers y 144 to 163.
     */
    public static final int[] wideBarBoundsE = {0, 144, 240, 20};

    // ========== Misc bounds ==========
    public static final int[] bottomBarBounds = {0, 237, 240, 22};
    /**
     * Spans x 203 to 232 and y 155 to 191. smallKeyBoundsB has the same size and rows but starts
     * at x 0, so the two sit 7 and 0 pixels from their edges and are not mirror images.
     */
    public static final int[] smallKeyBoundsA = {203, 155, 30, 37};
    public static final int[] smallKeyBoundsB = {0, 155, 30, 37};
    /**
     * Spans x 14 to 224 and y 57 to 70, starting on the row right after the scroll bar's last row
     * at 56.
     */
    public static final int[] textFieldBounds = {14, 57, 211, 14};
    /**
     * Seven rows high, y 50 to 56, with the same columns as textFieldBounds.
     */
    public static final int[] scrollBarBounds = {14, 50, 211, 7};
    /**
     * Holds the same values as scrollBarBounds, so it spans the whole track. It is a separate
     * array, so writing its elements leaves scrollBarBounds unchanged.
     */
    public static final int[] scrollThumbBounds = {14, 50, 211, 7};
    /**
     * Two columns wider than textFieldBounds (x 14 to 226) and spanning y 48 to 61, so it overlaps
     * the scroll bar rows 50 to 56.
     */
    public static final int[] textAreaBounds = {14, 48, 213, 14};
    /**
     * Spans x 90 to 148 (centre 119) and y 123 to 138. shortButtonBoundsB keeps the same columns
     * at y 144, five rows below this one's end.
     */
    public static final int[] shortButtonBoundsA = {90, 123, 59, 16};
    /**
     * Covers y 144 to 159.
     */
    public static final int[] shortButtonBoundsB = {90, 144, 59, 16};
    /**
     * Spans x 76 to 163 and y 125 to 140. It overlaps shortButtonBoundsA on rows 125 to 138 and
     * covers that button's columns entirely.
     */
    public static final int[] labelWideBounds = {76, 125, 88, 16};
    /**
     * Same values as shortButtonBoundsB, held in its own array.
     */
    public static final int[] shortButtonBoundsC = {90, 144, 59, 16};

    // ========== Glyph offsets ==========
    public static final int[][] glyphOffsetsA = {{0, -3, 0, 3, 0}, {0, -3, -1, -3, -6}, {0, 3, -1, 3, -6}, {0, -4, -6, -5, -6}, {0, 4, -6, 5, -6}, {0, -5, -6, 0, -11}, {0, 5, -6, 0, -11}};
    /**
     * Rows in these glyph tables are ragged. A row beginning with 3 has seven entries, and rows
     * beginning with 0, 1 or 2 have five, so code reading them cannot assume one fixed length. The
     * second row here is such a seven-entry row.
     */
    public static final int[][] glyphOffsetsB = {{0, -6, 0, 1, 0}, {3, 2, -3, 5, 0, 2, 3}, {0, 6, -5, 6, 5}};
    /**
     * Same rule: the third row starts with 3 and holds seven values, while the first two hold
     * five. All values across these tables stay within -11 to 6.
     */
    public static final int[][] glyphOffsetsC = {{0, 1, 0, 1, -5}, {0, 0, 0, -7, 0}, {3, -8, -3, -11, 0, -8, 3}};
    /**
     * Both row lengths appear here: a five-value row led by 2, then a seven-value row led by 3.
     */
    public static final int[][] glyphOffsetsD = {{2, -4, -2, 4, 5}, {3, -5, -5, -10, 0, -5, 5}};
    /**
     * Three five-value rows led by 0, followed by one seven-value row led by 3.
     */
    public static final int[][] glyphOffsetsE = {{0, 0, -4, 0, 1}, {0, -2, 1, -2, 1}, {0, 2, 1, 2, 1}, {3, -2, 2, 0, 4, 2, 2}};
    /**
     * Every row is five values long and led by 1, so like glyphOffsetsA this table has no
     * seven-value row.
     */
    public static final int[][] glyphOffsetsF = {{1, -2, -2, 4, 4}, {1, -3, -3, 1, 1}, {1, -3, 2, 1, 1}, {1, 2, -3, 1, 1}, {1, 2, 2, 1, 1}};

    // ========== Keyboard key label tables ==========
    public static final String[][][][] keyLabelTables = {
        {{{"a", "AZERTYUIOP", "b"}, {"t", "QSDFGHJKLM", "h"}, {"s", "WXCVBN,;:", "n"}, {"c", "i\u00C9\u00C8", " ", "\u00C7\u00C0\u00D9", "!"}}},
        {{{"a", "AZERTYUIOP", "b"}, {"t", "QSDFGHJKLM", "h"}, {"s", "WXCVBN?./", "n"}, {"c", "i&@"," ","\"\'-", "_"}}},
        {{
            {"a", "\u00B2", "\u00C0\u00C1\u00C2\u00C3\u00C4", "\u00C5\u00C6", "\u00C7", "\u00D0", "b"},
            {"t", "\u00C8\u00C9\u00CA", "\u00CB", "\u00CC\u00CD\u00CE", "\u00CF", "\u00D1\u00BF", "h"},
            {"s", "\u00D8", "\u0152\u00D2\u00D3\u00D4\u00D5\u00D6", "\u00DF\u00DE", "n"},
            {"c", "i\u00D9\u00DA", "\u00DB", "\u00DC", "\u00DD\u00A7\u00B6", "`\\", "\u00B5"}
        }},
        {{
            {"a", "~\u00C0\u00C1\u00C2\u00C3\u00C4", "\u00C5\u00C6", "\u00C7", "\u00D0", "b"},
            {"t", "\u00C8\u00C9\u00CA", "\u00CB", "\u00CC\u00CD\u00CE", "\u00CF", "\u00D1\u00A1", "h"},
            {"s", "\u00D8", "\u0152\u00D2\u00D3\u00D4\u00D5\u00D6", "\u00DF\u00DE", "n"},
            {"c", "i\u00D9\u00DA", "\u00DB", "\u00DC", "\u00DDp\u00AB\u00BB\u00AE", "\u00A9"}
        }},
        {
            {
                {"a", "[]{}", " ", "789", " ", "#%=b"},
                {"^", ",.<>", " ", "456", " ", "+-*/"},
                {"\u00A4", "\u00B0", ":\\|", " ", "123", " ", "dulr"},
                {"$", "\u00A2", "\u20AC\u00A3\u00A5", " ", "(0)", " ", "t", "e", "n"}
            }
        },
    };

    // ========== Keyboard key indent levels ==========
    public static final int[][] indentLevels = {{20},{20},{20},{20},{20}};

    // Zero-filled grid cells, one set per keyboard layout
    public static final int[][][] emptyGridCells = {{{0, 0, 0, 0, 0, 0, 0}},{{0, 0, 0, 0, 0, 0, 0}},{{0, 0, 0, 0, 0, 0, 0}},{{0, 0, 0, 0, 0, 0, 0}},{{0, 0, 0, 0, 0, 0, 0}}};

    // Key widths per row for the shared text layout
    public static final int[][][] tabLayoutSpec = {{{20, 20, 19},{27, 20, 12},{34, 20, 25},{19, 20, 81, 20, 19}}};

    // ========== Keyboard layouts ==========
    // Variable-width keys per layout per row
    public static final int[][][][] tabLayouts = {
        tabLayoutSpec,
        tabLayoutSpec,
        {{
            {20, 20, 20, 20, 20, 20, 19},
            {27, 20, 20, 20, 20, 20, 12},
            {34, 20, 20, 20, 25},
            {19, 20, 20, 21, 20, 20, 19},
        }},
        {{
            {20, 20, 20, 20, 20, 19},
            {27, 20, 20, 20, 20, 20, 12},
            {34, 20, 20, 20, 25},
            {19, 20, 20, 21, 20, 19},
        }},
        // Number pad (4 rows)
        {{
            {19, 17, 6, 20, 6, 20},
            {19, 17, 6, 20, 6, 20},
            {19, 17, 17, 6, 20, 6, 20},
            {19, 17, 17, 6, 20, 6, 24, 38, 18},
        }},
    };

    // ========== Grid key tile mask tables ==========
    public static final int[][][] tileMaskTable = {
        {{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,251658240,251658240,0,251658240,63},{251658240,268435455,251658240,0,0,251658240,63}},
        {{263172015,262119327,0,0,251658240,0,6},{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,0,0,0,251658240,63}},
        {{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,0,251658240,0,251658240,63},{251658240,268435455,0,251658240,0,251658240,63}},
        {{263172015,262119327,0,251658240,251658240,0,6},{251658240,268435455,0,251658240,251658240,251658240,63},{251658240,268435455,0,251658240,0,251658240,63},{251658240,268435455,0,251658240,0,251658240,63},{251658240,268435455,0,251658240,0,251658240,63}},
    };

    // ========== Grid key tile mask row groups ==========
    public static final int[][] tileMaskRowsA = {
        {263172015, 262119327, 0, 0, 251658240, 0, 6},
        {251658240, 268435455, 251658240, 251658240, 251658240, 251658240, 63},
        {263172015, 262119327, 0, 0, 0, 0, 0},
        {251658240, 268435455, 251658240, 251658240, 251658240, 251658240, 63},
        {263172015, 262119327, 0, 263172015, 0, 0, 0},
        {251658240, 268435455, 251658240, 251658240, 251658240, 251658240, 63},
        {251658240, 268435455, 0, 0, 0, 251658240, 63},
    };
    /**
     * Five rows of seven ints, repeating rows also found in tileMaskRowsA and tileMaskTable.
     * tileMaskSets holds both this array and tileMaskRowsA by reference in two of its sets. Its
     * first two sets reuse tileMaskTable and that table's rows. Writing an element in any of these
     * arrays therefore changes every set that shares it.
     */
    public static final int[][] tileMaskRowsB = {{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,0,0,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,0,263172015,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},};

    // Tile mask sets, one per keyboard layout
    public static final int[][][][][] tileMaskSets = {{tileMaskTable},{{tileMaskTable[0],tileMaskTable[1],tileMaskTable[2],{tileMaskTable[3][0],tileMaskTable[3][1],tileMaskTable[3][2],tileMaskTable[3][3],{263172015,262119327,0,251658240,0,251658240,24}}}},{{{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,251658240,263172015,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,251658240,263172015,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,251658240,0,0,0,0},{251658240,268435455,251658240,0,251658240,251658240,63},},tileMaskRowsA,tileMaskRowsB,{{263172015,262119327,0,251658240,251658240,0,6},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,0,251658240,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},{263172015,262119327,0,251658240,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,0,251658240,0,251658240,24},},},{{{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,251658240,263172015,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,251658240,0,0,0,0},{251658240,268435455,251658240,0,251658240,251658240,63},},tileMaskRowsA,tileMaskRowsB,{{263172015,262119327,0,251658240,251658240,0,6},{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,0,251658240,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},{263172015,262119327,0,251658240,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},},},{{{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,251658240,251658240,0,251658240,63},{251658240,268435455,251658240,0,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,251658240,0,0,0,0},{251658240,268435455,251658240,251658240,251658240,251658240,63},},{{251658240,268435455,0,251658240,251658240,251658240,63},{251658240,268435455,0,251658240,0,251658240,63},{251658240,268435455,0,0,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},{251658240,268435455,0,0,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},},{{263172015,262119327,0,0,251658240,263172015,6},{263172015,262119327,0,263172015,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},{251658240,268435455,0,0,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},{251658240,268435455,0,0,0,0,0},{263172015,262119327,0,0,251658240,251658240,30},},{{251658240,268435455,251658240,251658240,251658240,251658240,63},{263172015,262119327,0,251658240,0,263172015,0},{263172015,262119327,0,251658240,0,251658240,24},{251658240,268435455,0,251658240,0,0,0},{251658240,268435455,0,251658240,251658240,251658240,63},{251658240,268435455,0,251658240,0,0,0},{263172015,262119327,263172015,251658240,251658240,0,6},{251658240,268435455,251658240,251658240,251658240,251658240,63},{251658240,268435455,251658240,251658240,251658240,251658240,63},},},};

}

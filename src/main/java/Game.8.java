/*
 * Draws the menu, title, options and settings screens of a MIDP game canvas, and saves and loads
 * its settings. All state is held in static fields that the drawing helpers share. The static
 * graphics context must be set before any helper runs, because every helper draws through it on
 * what they treat as a 176x220 screen. Text comes from lookupString tables and is drawn with
 * BitmapFont palette indices. The screen methods skip their work unless a flag asks for a repaint
 * (needsRedraw, dirtyFlags). syncRecords keeps ten settings bytes in the first record of the
 * "CMSetup" record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runnable canvas whose screen helpers are static and share one set of static fields, so only one
 * canvas's state exists at a time.
 */
class Game extends GameCanvas implements Runnable
{   
    static     int               currentIndex             = 0;
    static     boolean           aiThinking;
    
    static     BitmapFont        bigFont;
    static     BitmapFont        font ;
    static     BitmapFont [ ]    icons;
    
    static     int               aiLevel                  = 3;      
    static     boolean           lockedBook           = false;   
    /**
     * bookData holds one row of entry codes per colorCode. Entry 0 is drawn as the title and the
     * rest as option rows. needsRedraw gates drawBoard, which clears it on entry.
     */
    static     byte [ ][ ]   bookData;    static    boolean       needsRedraw          = true;  
    /**
     * Shown in the menu details as "level/10" for type-2 items.
     */
    static     byte              itemLevels     [ ];
static     byte              angle;
    static     byte              blinkPhase;
    static     int               score    ;
    
    static     boolean           soundOn           = false;
    static     int               slotId       = 1;
/**
 * Only itemCounts[0] is read here: it is how many items drawMenuList scans when it builds
 * menuOrder.
 */
static     int [ ]           itemCounts;
    /**
     * Target of every static drawing helper; it must be assigned before any of them is called.
     */
    static     Graphics          graphics;
    private static String versionText = "x.x.x";
    private static String recordStoreName        = "CMSetup";
    
    static     int moveIndex     = 0;
    static     int [ ]           timeSteps       = new int [ ] { 0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0 };    
    static     int [ ]           cycleSteps      = new int [ ] { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4 };
    static     int colCount;
    static     int historyBase;
    static     boolean           busy;
    static     int               pageIndex       = 0;
    static     int               pageCount       = 0;
    static     int               stepLimit       = 10;
    static     int               alphaLevelLow   = Game.numAlphaLevels - 3;
    static     int               alphaLevelHigh  = Game.numAlphaLevels - 1;
    static     int               colorIndex      = 0;
    static     int [ ]           workBuffer      = new int [ 512 ];
    static     int               stateCounter    = 0;
    static     int               screenState;
    static     int               selectionStart;
    static     int               selectionEnd;
    /**
     * Resets the selection range to -1..-1 (no selection) and empties userInput; toggleBlink calls
     * it on every blink step.
     */
    private static final void    refreshPlayers()
    {
        selectionStart = -1;
        selectionEnd   = -1;
        userInput      = "";
    }
static     byte              colorCode;
    static     byte              columnIndex;
    /**
     * Indexed [colorCode][row]; true makes drawBoard draw that row with style 3 even when it is
     * selected.
     */
    static     boolean [ ][ ]    cellLocked;
    static     boolean           hintsOn               = true;
    /**
     * itemSlots through itemTypes, plus itemLevels and itemDates, are parallel arrays indexed by
     * item number; menuOrder translates list positions into these indices.
     */
    static     int [ ]           itemSlots;
    static     int [ ]           itemValues;
    static     int [ ]           itemRanks;
    static     int [ ]           itemExpiry;
    static     int [ ]           itemLocked;
    static     byte [ ][ ]       itemNames;
    static     byte [ ]          itemTypes;
    /**
     * Number of list rows drawMenuList shows at once; it also sets the frame height.
     */
    static     int               visibleRows;
    /**
     * menuCurrent is the total number of list entries and menuIndex the selected one (0-based).
     */
    static     int               menuCurrent;
    static     int               menuIndex;
    /**
     * 0 lists every item; 1 and 2 list unlocked items of type 1 or type 2; 3 lists every unlocked
     * item (itemLocked != 1).
     */
    static     int               filterMode;
    static     byte [ ][ ]       bookTitles;
    static     byte [ ][ ]       bookSubtitles;
    static     byte [ ][ ]       bookDetails;
        /**
         * Draws both soft-key labels at the bottom edge (y 218). Unlike drawSoftKeys, the right
         * label uses palette 10.
         */
        private static    final     void    printFooter()
        {
            font.setPaletteIndex (0);
            font.drawText (graphics, lookupString (1, 3), 2, 218, Graphics.LEFT | Graphics.BOTTOM);
            font.setPaletteIndex (10);
font.drawText (graphics, lookupString (1, 0), 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
}
    static     long              recordLimit               = 150;
    
    /**
     * Draws a framed, scrollable list with optional header (topLen) and footer (bottomLen) bands.
     * The selected entry's details are drawn in three lines below the frame, at 12, 26 and 40
     * pixels under its bottom edge. bookMode chooses the book arrays instead of the filtered item
     * arrays.
     */
    private static final void    drawMenuList (int x, int y, int w, int rh, int topLen, int bottomLen, boolean hasFocus)
    {
        // Total frame height, e.g. topLen 8, five rows of 14 and bottomLen 8 give 86.
        final     int h     = topLen  + (visibleRows * rh) + bottomLen;  
        final     int mx    = x + w;
        final     int cx    = x + (w / 2);
        final     int _my   = y + h;
        
        int       i, index, first, last;
        
        graphics.setColor (0xFF0031B5);
        
        // The four edges stop one pixel short of each corner, so the corner pixels are left
        // undrawn.
        graphics.drawLine (x + 1, y,    mx - 1, y);
        graphics.drawLine (x + 1, _my,    mx - 1, _my);
        graphics.drawLine (x, y + 1,    x, _my - 1);
        graphics.drawLine (mx, _my - 1,    mx, y + 1);

        if    (topLen        > 0) 
            graphics.drawLine (x + 1, y + topLen, mx - 1, y + topLen);
        if    (bottomLen    > 0) 
            graphics.drawLine (x + 1, _my - bottomLen, mx - 1, _my - bottomLen);
        
        // Header and footer bands are bright when the list has focus and pale when it does not.
        graphics.setColor (hasFocus    ?     0xFF0077FF : 0xFF93A7FF);
        if (topLen                  > 0) 
            graphics.fillRect (x + 1, y + 1, w - 1, topLen - 1);
        if (bottomLen            > 0) 
            graphics.fillRect (x + 1, _my - bottomLen + 1, w - 1, bottomLen - 1);
        // With no entries only the frame and bands are drawn; the window maths below needs
        // menuCurrent > 0.
        if (menuCurrent            <= 0) return;
        
        // visible window of lines, kept around the selected line
        first = menuIndex - (visibleRows / 2);
        // Clamping first, then last, then first again keeps the window full at either end.
        // Example: visibleRows 5, menuIndex 7, menuCurrent 9 gives first 5, last 10 clamped to 9,
        // first 4, so rows 4..8 show. With menuIndex 1, first goes -1 to 0 and last is 5.
        if (first < 0) first = 0;
        last  = first + visibleRows;
        if (last > menuCurrent) last = menuCurrent;
        first = last - visibleRows;
        if (first < 0) first = 0;
        
        /* draw _up & _down triangle of list */
        if ((topLen        > 0  )    && (first > 0)) 
        {
            graphics.setColor (0xFF0031B5);
            graphics.drawLine (cx, y + 2, cx, y + 2);
            graphics.drawLine (cx - 1, y + 3, cx + 1, y + 3);
            graphics.drawLine (cx - 2, y + 4, cx + 2, y + 4);
            graphics.drawLine (cx - 3, y + 5, cx + 3, y + 5);
        }
        // The down marker is the mirror image, shown only when rows exist below the window.
        if ((bottomLen    > 0) && (last < menuCurrent   ))
        {
graphics.setColor (0xFF0031B5);
            graphics.drawLine (cx, _my - 2, cx, _my - 2);
            graphics.drawLine (cx - 1, _my - 3, cx + 1, _my - 3);
            graphics.drawLine (cx - 2, _my - 4, cx + 2, _my - 4);
            graphics.drawLine (cx - 3, _my - 5, cx + 3, _my - 5);
        }        
        
        if (!bookMode) 
        {
            // menuOrder is rebuilt on every draw from the current filter. It is sized by
            // menuCurrent, so menuCurrent must match the number of items that pass filterMode.
            menuOrder = new int [ menuCurrent ];
            for (index = i = 0; i < itemCounts [ 0 ]; i++)
                if (( filterMode == 0)
                   ||
                   ((filterMode == 1) && (itemTypes[ i ] == 1) && (itemLocked[ i ] != 1))
                   ||
                   ((filterMode == 2) && (itemTypes[ i ] == 2) && (itemLocked[ i ] != 1))
                   ||
                   ((filterMode == 3)                                                   && (itemLocked[ i ] != 1)))
                    menuOrder [ index++ ] = i;
        }
       
        // Resetting index keeps the type test at the end of the loop reading a defined item.
        index = 0;
        for (i = first; i < last; i++)
        {
            String string;
            // In book mode list positions index the book arrays directly, with no filtering.
            if (bookMode)  string    = StringTable.readCString (bookTitles [ i ]) + "-" + StringTable.readCString (bookSubtitles [ i ]);
            else
            {
                index     = menuOrder [ i ];
                string    = StringTable.readCString (itemNames [ index ]);
            }
            
            // The selected row gets a white fill (focused only), an outline, palette-7 text and
            // the detail panel below the frame.
            if (i == menuIndex ) 
            {
                if (hasFocus)
                {
graphics.setColor (0xFFFFFFFF);
                    graphics.fillRect (x, y + topLen + (rh * (i - first)), w, rh);
                }

                graphics.setColor (0xFF0031B5);
                graphics.drawRect (x, y + topLen + (rh * (i - first)), w, rh);
                                  
                font.setPaletteIndex (7);
                font.drawText (graphics, string, x + 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.LEFT | Graphics.VCENTER);
                
                if (bookMode) 
                {
                    // Book details: three captions in the left column and the matching title,
                    // subtitle and details at x + 50.
                    drawLabel    (    lookupString(1, 98), x + 2, _my + 12, Graphics.LEFT | Graphics.VCENTER, 1);
                    drawLabel    (    lookupString(1, 99), x + 2, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);
                    drawLabel    (    lookupString(1, 100), x + 2, _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);
                    
                    drawLabel    (    StringTable.readCString (bookTitles [ i ]), x + 50, _my + 12, Graphics.LEFT | Graphics.VCENTER, 1);
                    drawLabel    (    StringTable.readCString (bookSubtitles [ i ]), x + 50, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);                    
                    drawLabel    (    StringTable.readCString (bookDetails [ i ]), x + 50, _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);
 
                }    
                else
                {
                    // Item details always start with the item's date on the first detail line.
                    drawLabel (lookupString (1, 22) +     "  "    + StringTable.readCString (itemDates [ index ]), x + 2,    _my + 12, Graphics.LEFT | Graphics.VCENTER, 1);
                    
                    // Type-1 items show value and rank; type-2 items show level and slots; other
                    // types show only the date.
                    switch (itemTypes [ index ])
                    {
                             case 1:                        
                                     drawLabel (lookupString (1, 23)     + "  " + itemValues [ index ], x + 2, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);
                                  
                                    string = lookupString (1, 24) + "  ";
// A negative rank shows caption 25. Rank r shows entry 64 + r of table 0, followed by ", inf."
// when expiry is -1 or by the expiry number and two apostrophes otherwise.
if (itemRanks [ index ] < 0) 
                                         string += lookupString (1, 25);
                                    else
                                    {
string += lookupString (0, 64 + itemRanks [ index ]);
                                         if (itemExpiry[ index ] ==    -1) 
                                            string += ", inf.";
                                         else
                                         string += ", " + itemExpiry [ index ] + "''";
                                    }
                                    drawLabel (string, x + 2,    _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);
                                    break;
case 2:                        
                                    drawLabel (lookupString (1, 54) + "  " + itemLevels[ index ] + "/" + 10, x + 2, _my + 26, Graphics.LEFT | Graphics.VCENTER, 1);
                                  
                                    drawLabel (lookupString (1, 66) + "  " + itemSlots [ index ], x + 2, _my + 40, Graphics.LEFT | Graphics.VCENTER, 1);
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
    graphics.setColor (0xFF0077FF);                 
                    graphics.fillRect (x, y + topLen + (rh * (i - first)), w, rh);
                }
                
                graphics.setColor (0xFF0031B5);
                graphics.drawRect (x, y + topLen + (rh * (i - first)), w, rh);

                font.setPaletteIndex (0);
                font.drawText (graphics, string, x + 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.LEFT | Graphics.VCENTER);
            }
            
            // Type-2 items get a "Q" marker at the right edge of their row, in palette 2 or 7 on
            // the selected row (focused or not) and palette 0 elsewhere.
            if (!bookMode)                            
                if (itemTypes [ index ] == 2)
                {
                    font.setPaletteIndex ((hasFocus) ? (((i == menuIndex) ? 2 : 0)) : ((i == menuIndex) ? 7 : 0));
                    font.drawText (graphics, "Q", x + w - 2, y + topLen + (rh * (i - first)) + (rh / 2),  Graphics.VCENTER | Graphics.RIGHT);
                }
                            }
    }
    /**
     * Draws one page of a paged text screen: the title centred at (88, 20) in bigFont and the body
     * at the caller's position. Soft keys depend on the page: the first page (including a single
     * page) gets (4, 0), the last (2, 5) and middle pages (4, 5).
     */
    private final void    drawTitle(int titleDet, int det, int x, int y, int anchor)
    {                
        clearScreen();

bigFont.setPaletteIndex (1);
        bigFont.drawMultilineText (graphics, lookupString (1, titleDet), 88, 20, Graphics.VCENTER | Graphics.HCENTER);
        
        font.setPaletteIndex (2);
        font.drawMultilineText (graphics, lookupString (1, det),     x, y, anchor);
        
        // Only body text 115 gets versionText drawn into it; only body 125 gets two frames of
        // icons[4].
        if (det == 115)                                                                                                  
        font.drawText (graphics, versionText, 123, 81, Graphics.RIGHT);

        if (det == 125)       
        {
            icons[ 4 ].    drawFrame (graphics, 0, 135, 129, 0);
            icons [ 4 ].drawFrame (graphics, 3,  100, 142,    0);
        }

        if ( pageIndex                == 0) 
            drawSoftKeys (4, 0);
        else if ( pageIndex == (pageCount - 1)) 
drawSoftKeys (2, 5);
        else                                        
            drawSoftKeys (4, 5); 
    }
    /**
     * Draws text in one of three styles chosen by det: 1 plain palette 0, 2 highlighted, 3 palette
     * 3. Any other det draws nothing. drawBoard passes its row colour (1, 2 or 3) straight in as
     * det.
     */
    private static final void drawLabel (final String string, final int x, final int y, final int anchor, final int det)
{
        switch (det)
        {
            case 1 : 
                font.setPaletteIndex (0);
                font.drawText (graphics, string, x, y, anchor);
                break;
            case 2 : 
                // The highlight is nine full-width lines from y-3 to y+5 in alternating blues,
                // with bigFont text drawn over them.
                for (int i = -3; i <= 5; i++)
                {
                    graphics.setColor (((i & 0x1) == 1) ?     0xFF0000FF : 0xFF0000A0);
                    graphics.drawLine (0, y + i, 176, y + i);
                }                    
                bigFont.setPaletteIndex (2);
                bigFont.drawText (graphics, string, x, y, anchor);                
                break;

            case 3 : 
                font.setPaletteIndex (3);
                font.drawText (graphics, string, x, y, anchor);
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
        graphics.setColor (bgcolor);
graphics.fillRect (23, y,  130, 13);
        graphics.setColor (borderColor);
        graphics.drawRect (22, y - 1, 131, 14);
        // The 13-pixel arrows sit just outside the box: the left arrow's border column is at 20
        // and the right arrow's at 155, around a box spanning 22..153.
        drawLeftArrow (8, y, 13, borderColor, bgcolor);
        drawRightArrow (167, y, 13, borderColor, bgcolor);

        font.setPaletteIndex (fntcolor);
        font.drawText (graphics, string, 88, y + 6, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * x is the arrow's left edge. The loop fills (size+1)/2 + 1 vertical lines, each one shorter
     * nearer the tip. For size 13 that is i from 7 down to 0, with columns x+4..x+11. The two
     * diagonals and the right-hand vertical line then outline the triangle.
     */
    private static final void drawLeftArrow (int x, int y, int size,    int borderColor, int bgColor)
    {
        graphics.setColor (bgColor);
        for    (int i = (size + 1) / 2; i >= 0; i--)
        graphics.drawLine (x + size - 2 - i, y - 1 + i, x + size - 2 - i, y + size - i);

graphics.setColor (borderColor);
        graphics.drawLine (x + size - 1, y - 1, x + size - 1, y + size);
        graphics.drawLine (x + size - 2, y - 1, x + size - 2 - ((size + 1) / 2), y - 1 + ((size + 1) / 2));
        graphics.drawLine (x + size - 2, y + size, x + size - 2 - ((size + 1) / 2), y + size - ((size + 1) / 2));
   }
    /**
     * Mirror of drawLeftArrow: x is the right edge, so the fill columns and tip extend rightward
     * from x - size + 2.
     */
    private static final void drawRightArrow (int x, int    y, int size, int    borderColor, int bgColor)
    {
        graphics.setColor (bgColor);
        for    (int i = ((size + 1) / 2); i >= 0; i--)
        graphics.drawLine (x - size + 2 + i, y - 1 + i, x - size + 2 + i, y + size - i);
graphics.setColor (borderColor);
        graphics.drawLine (x - size + 1, y - 1, x - size + 1, y + size);
graphics.drawLine (x - size + 2, y - 1, x - size + 2 + ((size + 1) / 2), y - 1 + ((size + 1) / 2));
        graphics.drawLine (x - size + 2, y + size, x - size + 2 + ((size + 1) / 2), y + size - ((size + 1) / 2));
   }
    /**
     * Repaints the options screen only when dirtyFlags is non-zero. Bit 0 asks for the whole
     * screen, title and soft key included. Any other bit repaints only the four option rows.
     */
    private final void    drawOptions()
{
        if    (dirtyFlags == 0) return;

        // Four rows at y 85, 103, 121 and 139, showing captions 32, 31, 30 and 29 in that order;
        // the row equal to focusIndex uses the highlighted style.
        int      itemKeys      = 4;

        int      i             = 0;
        int      y             = 85;
        // Per-row sprite offsets; angle is added so every sprite advances together when angle
        // changes.
        int [ ] offsets     = {    9, 7, 11, 3 };

        // only the option rows are repainted unless the full screen is dirty
if ((dirtyFlags & 0x1) == 0) graphics.setClip (0, 70, 176, 80);

        // Without bit 0 the clip set just above confines this clear and the row drawing to the
        // band y 70..150, which still holds the last row's highlight (up to y 144).
        clearScreen(); 

        if ((dirtyFlags & 1) != 0)    
{
              bigFont.setPaletteIndex (0);
            bigFont.drawText (graphics, lookupString (    1, 26), 88, 20, Graphics.HCENTER);
            
            font.setPaletteIndex (0);
            font.drawText (graphics, lookupString(    1, 27), 88, 60, Graphics.HCENTER);
        }

        for(i    = 0; i < itemKeys; i++)
        {
            drawLabel (lookupString (1, 32 - i), 73,y, Graphics.LEFT | Graphics.VCENTER, (i == focusIndex) ? 2 : 1);
drawSprite ((offsets [ (i) ] + angle), 50, y - 11);
         y += 18;
        }
        if ((dirtyFlags & 1) != 0) drawSoftKeys (1, -1);
        // The full-screen clip is restored before returning so later drawing is not cut off;
        // clearing dirtyFlags stops repeat repaints.
        if ((dirtyFlags & 1) == 0)    graphics.setClip (0, 0, 176, 220);
        dirtyFlags     = 0;
    } 
    
/**
 * Draws the settings board for the current colorCode when needsRedraw is set. Each entry code of
 * bookData[colorCode] becomes a row, and y advances by the height that row used. columnIndex is
 * the selected row, compared with the entry's position i.
 */
private final void    drawBoard()
    {
        if (!needsRedraw) return;
                 needsRedraw = false;

        int    i, y = 14, j, color, dy;
        byte det;
        short  levels;
        String string;
        clearScreen();

        for (i = 0 ; i < bookData [ colorCode ].length; i++)
        {
             det    = bookData [ colorCode ][ i ];
             // Entry 0 is the title: striped highlight when selected, side arrows unless colorCode
             // is 1, and a 40-pixel advance.
             if (i == 0)
             {
                // title row with selection rectangle
                if (columnIndex == i)
                {
                    graphics.setColor (0xFF0000A0);
                    for (j = 4; j <= 10; j += 2) graphics.drawLine (16, y + j, 159,    y + j);
                    graphics.setColor (0xFF0000FF);
                    for (j = 5; j <= 9; j += 2) graphics.drawLine (16, y + j, 159, y + j);
                    graphics.drawRect (16, y + 3, 143, 8);                
}

                if (colorCode != 1)
                {
                    int bg_color;
                    if (columnIndex == i)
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
                             bigFont.setPaletteIndex ((columnIndex == i) ? 2 : 1);
                 bigFont.drawText (graphics, lookupString (0, det), 88, y, Graphics.HCENTER);
                      y += 40;
   
             }            
            else
            {
                // Row style: 2 when selected, 1 otherwise, and 3 whenever cellLocked marks the
                // row, overriding selection.
                color = ((columnIndex == i)) ? 2 : 1;    
                if (cellLocked [ colorCode ][ i ] == true) color = 3;

                switch (det) 
                { 
                case 12 : 
                        
                    // Code 12 shows caption 101 + colCount + caption 102 only when the book is
                    // unlocked, not busy, historyBase is non-zero and colCount is at least 2;
                    // otherwise it shows its plain name.
                    string = 
                     (!lockedBook && !busy && (historyBase    != 0 ) && (colCount >= 2))
                    ?    lookupString (1, 101) + colCount + lookupString (1,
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
                    dy    = 0;
                    drawLabel (lookupString(0, 42), 88, y + dy, Graphics.VCENTER | Graphics.HCENTER, color);
                    y += 9 + dy;
                    drawRow   (lookupString(0, det), y, color);
                    y += 26;
                    break;

                case 58 :
                    drawLabel (lookupString(0, det), 88, y, Graphics.VCENTER | Graphics.HCENTER, color);
                    y    += 9;
                    
                    // shortTable is read as nine entries per row: entry 3 of the board minus 64
                    // picks the row and levelOffset the column. An entry of 66 with levelOffset 1
                    // reads index 2*9 + 1 = 19.
                    levels = shortTable [ ((bookData [ colorCode][ 3 ] - 64) * 9) + levelOffset ];            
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
        if (colorCode == 1) printFooter();
             else             drawSoftKeys (1, 0);    
    }             
  /**
   * Draws the left and right soft-key captions at the bottom edge in palette 0; a negative index
   * leaves that side empty.
   */
  private static final void drawSoftKeys (int l, int r)
    {
        font.setPaletteIndex (0);
        if (l >= 0) font.drawText (graphics, lookupString (1, l), 2, 218, Graphics.LEFT | Graphics.BOTTOM);        
if (r >= 0) font.drawText (graphics, lookupString (1, r), 174, 218, Graphics.RIGHT | Graphics.BOTTOM);        
}
    
private static final void    toggleBlink()
    {
// Alternates blinkPhase between 0 and 1.
blinkPhase = (byte) ((blinkPhase + 1) % 2);
        refreshPlayers();
    }
    /**
     * Maps each visible list position to an item index; drawMenuList rebuilds it in item mode.
     */
    static     int [ ]           menuOrder      ;    
    
    static     boolean           bookMode            = false;    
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
            rs                         = RecordStore.openRecordStore (recordStoreName, true);
            re    = rs.enumerateRecords (null, null, false);
            
            if    (record)
            {
                // Layout: menuStyle, sound, speedLevel, boardStyle, score low byte, score high
                // byte, aiThinking, hintsOn, aiLevel, slotId. Score 1000 (0x03E8) is stored as
                // 0xE8 then 0x03.
                byte [ ]     data = new byte [ 10 ];
i = 0;

                data [ i++ ] = (byte) menuStyle;
                data [ i++ ] = (byte) (soundOn                    ? 1 : 0);
                data [ i++ ] = (byte) speedLevel;
                data [ i++ ] = (byte) boardStyle;
                data [ i++ ] = (byte) (score & 0xFF);
                                                           data [ i++ ] = (byte) ((score >> 8) & 0xFF);
                data [ i++ ] = (byte) (aiThinking             ? 1 : 0);
                  data [ i++ ] = (byte) (hintsOn             ? 1 : 0);
                 data [ i++ ] = (byte) aiLevel;
                data [ i++ ] = (byte) slotId;
                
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
                    menuStyle         = data [ i++ ];
                    soundOn     = (data [ i++ ] != 0);
speedLevel    = data [ i++ ];
                    boardStyle     = data [ i++ ];
                    // Masking with 0xFF undoes sign extension: 0xE8 would otherwise become -24 and
                    // corrupt the sum; 0xE8 | 0x03 << 8 gives 1000 again.
                    score    = (data [ i++ ] & 0xFF) | 
                                                  ((data [ i++ ] & 0xFF) <<    8);
                    aiThinking =    (data[ i ++ ]     != 0);
                    hintsOn =             (data [ i ++ ] != 0);
                    aiLevel =            data[i++];
                    slotId =        data [ i ++ ];

                    if (menuStyle         < 0) 
                        menuStyle         = 0;
                    if (menuStyle     >    2 )    
                        menuStyle     = 2;
                    
                    if (    speedLevel     < 0 ) 
                        speedLevel     = 0;
                    if (speedLevel > 10) 
                        speedLevel = 10;
                    if (boardStyle < 0) 
                        boardStyle = 0;
                    if (boardStyle > 2)    
                        boardStyle    = 2;
                    
                    // Score is held to 100..10000, which also keeps it inside the two bytes it is
                    // saved in.
                    if (score < 100) 
                        score = 100;
                    if (score > 10000) 
                        score = 10000;
                    
if (aiLevel < 0) 
                        aiLevel = 0;
                    if (aiLevel > 8) 
                        aiLevel = 8;
                    
                    // Any slotId outside 1..8 becomes 1, including values above 8.
                    if (slotId < 1) 
                        slotId = 1;
                    if (slotId > 8) 
                        slotId = 1;
                    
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
    
    static     int               focusIndex;    
    /**
     * 81 entries read as 9 rows of 9 by drawBoard.
     */
    static     short [ ]         shortTable      = new short [ 81 ];

    static     int               boardStyle           = 0;           
    static     int             speedLevel             = 0;
    
     /**
      * Column used within each 9-entry row of shortTable.
      */
     static       int levelOffset             = 1;     
    static     int               lastAction          = 0;
    static     int menuStyle;    
    
    /**
     * Bit flags for drawOptions: bit 0 asks for a full-screen repaint, any non-zero value asks for
     * at least the option rows.
     */
    static     int               dirtyFlags;
     
    static     byte [ ][ ]   itemDates      ;
    
                 /**
                  * Emptied together with the selection range by refreshPlayers.
                  */
                 static String userInput;
}

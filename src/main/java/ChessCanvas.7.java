/*
 * Draws the game's menus, option rows, scrolling lists and text pages on a 176 by 205 canvas, all
 * through the shared static graphics context and three bitmap fonts. Most screens first blit a
 * cached background with drawScreenBuffer, then add text from lookupText, value boxes and arrows,
 * and finally soft-key labels along the bottom row. drawText and drawItem own the row styles 1 to
 * 3 and the one-shot highlightNext flag, so a caller sets that flag just before the call it should
 * affect. Redraws are gated by redrawNeeded and dirtyFlags, which the drawing methods clear once
 * they have painted. List screens read the parallel entry arrays through gameOrder, which
 * drawOptionsList rebuilds from filterMode outside edit mode.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose static fields hold the screen state shared by every drawing method. All
 * methods below draw through the static graphics field, so that field must be set before any of
 * them runs.
 */
class ChessCanvas extends GameCanvas implements Runnable
{
    static ChessCanvas                  instance;
    static Random                       random                  = new Random();
    /**
     * Drawn by drawPage beside body text 115.
     */
    private static String               versionText             = "x.x.x";
    /**
     * Name of the standard MIDlet version attribute.
     */
    private static String               versionProperty         = "MIDlet-Version";
    private static String               setupStoreName          = "CMSetup";

    static BitmapFont                   smallFont;
    static BitmapFont                   bodyFont;
    static BitmapFont                   titleFont;
    static BitmapFont[]                 sprites;

    static boolean                      lineVisible             = true;
    static boolean                      rectVisible             = false;
    static boolean                      recordsLoaded           = false;
    static boolean                      fillVisible             = false;
    static boolean                      gcPending               = false;
    static boolean                      editMode                = false;
    /**
     * Flag indicating whether the whole menu needs to be redrawn in next
     * repaint
     */
    static boolean                      redrawNeeded            = true;

    static int                          state                   = 0;
    static int                          frame                   = 0;

    /** The currently selected menu option index on the secondary menu. */
    static int                          optIndex                = 0;
    /** The number of options on the secondary menu. */
    static int                          optCount                = 0;
    static byte                         mnuShowFirst            = 0;
    static int                          iTabAdj                 = 0;

    /**
     * Read by drawMenu as a 9 by 9 table at index 9 * row + valueColumn, so its 81 entries cover
     * rows and columns 0 to 8. A value of -1 gets its own text.
     */
    static short[]                      levelValues             = new short[81];
    /**
     * Column used for that lookup; it must stay within a row of nine.
     */
    static int                          valueColumn             = 1;
    static int                          clipX                   = 0;
    static int                          clipY                   = 0;
    static byte[]                       boardState              = new byte[144];
    static byte[]                       savedBoardState         = new byte[144];
    static int[]                        moveBuffer              = new int[512];
    static int                          moveBufferCount         = 0;

    /** The string to display the last entered move when in move entry mode. */
    static String                       moveText;
    static int                          historyIndex;
    static int                          baseOffset;
    /**
     * Addressed by getCellValue and addCellValue as col + row * 64, so each row spans 64 shorts.
     */
    static short[]                      gridCells;

    /** Offset added to the icon frames of the option rows. */
    static byte                         activeSide;
    /**
     * Alternated between 0 and 1 by toggleBlink.
     */
    static byte                         humanColor;

    /**
     * On page 0, drawMenu's blink timer flips its active flag, and its labels are loaded there
     * while hasSave is false.
     */
    public static MainMenuScreen        dialogBox;

    /**
     * When false, page 0 of drawMenu loads dialogBox labels, and style 2 text flagged by
     * highlightNext shifts 7 pixels left.
     */
    public static boolean               hasSave;

    /**
     * When set, the next text drawn by {@link #drawText} uses the highlight
     * frame; it is cleared after every call.
     */
    public static boolean               highlightNext;

    /** Frame counter used to blink the main menu. */
    public static int                   frameCounter;

    /**
     * Target of every drawing call here; drawOptionRows narrows its clip and then restores it.
     */
    static Graphics                     graphics;

    /** Bit 0 set: redraw the whole options screen; otherwise only the option rows. */
    static int                          dirtyFlags;

    /**
     * Both are set to -1 by resetSelection.
     */
    static int                          patternX;
    static int                          patternY;

    /**
     * saveCounts[0] bounds the entry scan in drawOptionsList.
     */
    static int[]                        saveCounts;
    /**
     * The entry arrays below are parallel and indexed by entry number; gameOrder maps list rows
     * onto them.
     */
    static byte[][]                     entryNames;
    static byte[][]                     entryLabels;
    static byte[]                       entryTypes;
    static byte[]                       entryLevels;
    static int[]                        entryScores;
    static int[]                        entryValues;
    static int[]                        entryMinValues;
    static int[]                        entryTimes;
    static int[]                        saveRecordIds;

    /** Number of visible rows in the list. */
    static int                          menuLevel;
    /**
     * Number of rows in the list; with none, drawOptionsList draws only its frame.
     */
    static int                          gameCount;
    /** The selected row of the list. */
    static int                          listIndex;
    /**
     * 0 shows every entry. 1 and 2 keep only entries of type 1 or 2 whose flag is not 1. 3 keeps
     * entries of any type whose flag is not 1.
     */
    static int                          filterMode;
    /**
     * Map from row to entry, rebuilt by drawOptionsList outside edit mode and sized by gameCount.
     */
    static int[]                        gameOrder;
    /**
     * Option row that drawOptionRows draws highlighted.
     */
    static int                          activeOption;

    /** Cached background image of the screen. */
    static Image                        screenBuffer;

    /**
     * Selects the menuLayout page that drawMenu shows. Page 0 blinks; page 1 has no title arrows
     * and ends with drawFooter.
     */
    static byte                         pageType;
    /**
     * Row of the current page drawn as selected; row 0 is the title.
     */
    static byte                         cursorIndex;
    /**
     * For each page, the text ids of its rows, with row 0 as the title. The id also picks how
     * drawMenu lays out that row.
     */
    static byte[][]                     menuLayout;
    /**
     * Same shape as menuLayout; a true cell forces style 3 on that row even when it is selected.
     */
    static boolean[][]                  itemHighlights;
    /**
     * While set, drawMenu shows the plain label on the row with id 12.
     */
    static boolean                      puzzleMode;

    /**
     * Used in edit mode: a row's name joins leftValues and levelSetups with a dash, and the info
     * lines show all three arrays.
     */
    static byte[][]                     leftValues;
    static byte[][]                     levelSetups;
    static byte[][]                     levelScripts;

    private static final void drawOptionsList( int mL, int mT, int mW, int rowHeight, int topHeight, int bottomHeight, boolean fillRows ) {

        int firstRow;
        int i, endRow, mH, bottomY, centerX, mX2;
        int listPos;
        int entryIndex;

        mH = topHeight + ( rowHeight * menuLevel ) + bottomHeight;
        mX2 = mL + mW;
        // Horizontal centre, where the scroll arrows are drawn.
        centerX = mL + ( mW / 2 );
        bottomY = mT + mH;

        // Border.
        graphics.setColor( -16764491 );
        // The four edges stop one pixel short of each corner, leaving the corners open.
        graphics.drawLine( ( mL+1 ), mT, mX2 - 1, mT);
        graphics.drawLine( ( mL+1 ), bottomY, mX2 - 1, bottomY);
        graphics.drawLine( mL, ( mT + 1 ), mL, bottomY - 1 );
        graphics.drawLine( mX2, ( bottomY - 1 ), mX2, mT + 1 );
        // Min-top area.
        if ( topHeight > 0 )
            graphics.drawLine( ( mL+1 ), mT + topHeight, ( mX2 - 1 ), mT + topHeight);
        // Max-bottom area.
        if ( bottomHeight > 0 )
            graphics.drawLine( ( mL+1 ), bottomY - bottomHeight, ( mX2 - 1 ), bottomY - bottomHeight);

        // Select color for the top and bottom areas.
        if ( fillRows )
            graphics.setColor( -16746497 );
        else
            graphics.setColor( -7100417 );

        // Fill min-top area with needed color.
        if ( topHeight > 0 ) {
        	graphics.fillRect( mL + 1, mT + 1, mW - 1, topHeight - 1);
        }

        // Fill max-bottom area with needed color.
        if ( bottomHeight > 0 ) {
        	graphics.fillRect( mL + 1, bottomY - bottomHeight + 1, mW - 1, bottomHeight - 1);
        }

        // With an empty list only the frame and strips are drawn: no arrows, rows or details.
        if ( gameCount <= 0 ) {
            return;
        }

        // Centres the window on listIndex and clamps it to the list. For listIndex 9, menuLevel 5
        // and gameCount 10: listPos is 7, endRow is cut from 12 to 10 and firstRow becomes 5, so
        // rows 5 to 9 show. For listIndex 1 with 3 entries: listPos -1 becomes 0, endRow becomes 3,
        // and firstRow -2 becomes 0.
        listPos = listIndex - ( menuLevel / 2 );
        if ( listPos < 0 ) listPos = 0;
        endRow = listPos + menuLevel;
        if ( endRow > gameCount ) endRow = gameCount;
        firstRow = endRow - menuLevel;
        if ( firstRow < 0 ) firstRow = 0;
        // The up arrow appears only when rows exist above the window and the top strip has room
        // for it.
        if ( ( topHeight > 0 ) && ( firstRow > 0 ) ) {

            // Print the up arrow.

            graphics.setColor( -16764491 );
            // Lines of width 1, 3, 5 and 7 centred on centerX form a small upward triangle; the
            // down arrow mirrors it from the bottom edge.
            graphics.drawLine( centerX, mT + 2, centerX, mT + 2);
            graphics.drawLine( centerX - 1, mT + 3, centerX + 1, mT + 3);
            graphics.drawLine( centerX - 2, mT + 4, centerX + 2, mT + 4);
            graphics.drawLine( centerX - 3, mT + 5, centerX + 3, mT + 5);
        }
        // The down arrow appears when endRow stops before the end of the list.
        if ( ( bottomHeight > 0 ) && ( endRow < gameCount ) ) {

            // Print the down arrow.

            graphics.setColor( -16764491 );
            graphics.drawLine( centerX, bottomY - 2, centerX, bottomY - 2 );
            graphics.drawLine( centerX - 1, bottomY - 3, centerX + 1, bottomY - 3);
            graphics.drawLine( centerX - 2, bottomY - 4, centerX + 2, bottomY - 4 );
            graphics.drawLine( centerX - 3, bottomY - 5, centerX + 3, bottomY - 5 );
        }

        // Build the list of entries that pass the current filter.

        if ( !editMode ) {

            // Rebuilt on every call, so changes to filterMode or the entry arrays show on the next
            // draw. Edit mode reads leftValues directly and needs no map.
            gameOrder = new int[ gameCount ];

            entryIndex = 0;
            // Scans saveCounts[0] entries and packs the indices that pass the filter at the
            // front of gameOrder, keeping their order.
            for ( int b = 0; b < saveCounts[ 0 ]; b++ ) {

                if ( ( filterMode == 0 ) ||
                     ( ( filterMode == 1 ) && ( entryTypes[ b ] == 1 ) && ( saveRecordIds[ b ] != 1 ) ) ||
                     ( ( filterMode == 2 ) && ( entryTypes[ b ] == 2 ) && ( saveRecordIds[ b ] != 1 ) ) ||
                     ( ( filterMode == 3 ) && ( saveRecordIds[ b ] != 1 ) ) )
                    gameOrder[ entryIndex++ ] = b;
            }
        }

        // Holds the entry index of the current row; it stays 0 in edit mode.
        entryIndex = 0;

        // i is the list row and i - firstRow is its slot in the window, which puts the row's top
        // at mT + topHeight + rowHeight * (i - firstRow).
        for ( i = firstRow; i < endRow; ++i ) {

            String rowName;

            if ( editMode ) {

                rowName = new StringBuffer().append( ByteText.toText( leftValues[ i ] ) ).append( "-" ).append( ByteText.toText( levelSetups[ i ] ) ).toString();

            }
            else{

                entryIndex = gameOrder[ i ];

                rowName = ByteText.toText( entryNames[ entryIndex ] );
            }

            // The selected row gets frame 7 text, plus a light fill when fillRows is set, and its
            // details go below the panel.
            if ( i == listIndex ) {

                if ( fillRows ) {

                    graphics.setColor( -1 );
                    graphics.fillRect( mL, mT + topHeight + ( rowHeight * ( i - firstRow ) ), mW, rowHeight);
                }

                // Print the row frame.

                graphics.setColor( -16764491 );
                graphics.drawRect( mL, mT + topHeight + ( rowHeight * ( i - firstRow ) ), mW, rowHeight);

                bodyFont.setFrame( 7 );
                bodyFont.drawText( graphics, rowName, mL + 2, mT + topHeight + ( rowHeight * ( i - firstRow ) ) + ( rowHeight / 2 ), 6 );

                // Write the entry info below the list.

                if ( editMode ) {

                    drawText( lookupText(1, 98), mL + 2, bottomY + 12, 6, 1);
                    drawText( lookupText(1, 99), mL + 2, bottomY + 26, 6, 1);
                    drawText( lookupText(1, 100), mL + 2, bottomY + 40, 6, 1);
                    drawText( ByteText.toText( leftValues[ i ] ), mL + 50, bottomY + 12, 6, 1);
                    drawText( ByteText.toText( levelSetups[ i ] ), mL + 50, bottomY + 26, 6, 1);
                    drawText( ByteText.toText( levelScripts[ i ] ), mL + 50, bottomY + 40, 6, 1);

                } else {

                    drawText( new StringBuffer().append( lookupText(1, 22) ).append( "  " ).append( ByteText.toText( entryLabels[ entryIndex ] ) ).toString(), mL + 2, bottomY + 12, 6, 1);

                    // Type 1 shows entryValues and a third line built from entryMinValues and
                    // entryTimes. Type 2 shows its level out of 10 and its score. Other types show
                    // only the label line.
                    switch( entryTypes[ entryIndex ] ) {
                        case 1:
                            drawText( new StringBuffer().append( lookupText(1, 23) ).append("  ").append(entryValues[entryIndex]).toString(), mL + 2, bottomY + 26, 6, 1);

                            String infoLine = lookupText(1, 24);
                            String infoPrefix = new StringBuffer().append( infoLine ).append("  ").toString();

                            // A negative minimum gives text 25 alone. Otherwise table 0 text 64 +
                            // entryMinValues is used (2 gives text 66), followed by ", inf." when
                            // entryTimes is -1, or else by the time and two single quotes, such as
                            // 30 then two quotes.
                            if ( entryMinValues[ entryIndex ] < 0 ) {
                                infoLine = new StringBuffer().append( infoPrefix ).append( lookupText(1, 25) ).toString();
                            } else {

                                infoLine = new StringBuffer().append( infoPrefix ).append( lookupText(0, 64 + entryMinValues[ entryIndex ] ) ).toString();
                                if ( entryTimes[ entryIndex ] == ( -1 ) )
                                    infoLine = new StringBuffer().append( infoLine ).append(", inf.").toString();
                                else
                                    infoLine = new StringBuffer().append( infoLine ).append(", ").append(entryTimes[entryIndex]).append("''").toString();
                            }
                            drawText(infoLine, mL + 2, bottomY + 40, 6, 1);
                        break;
                        case 2:
                            drawText(new StringBuffer().append(lookupText(1, 54)).append("  ").append(entryLevels[entryIndex]).append("/").append(10).toString(),
                                          mL + 2, bottomY + 26, 6, 1);
                            drawText(new StringBuffer().append(lookupText(1,66)).append("  ").append(entryScores[entryIndex]).toString(),
                                           mL + 2, bottomY + 40, 6, 1);
                        break;
                        default:
                        break;
                    }
                }
            }
            else { // not the selected row

                if ( fillRows ) {
                    graphics.setColor( -16746497 );
                    graphics.fillRect( mL, mT + topHeight + ( rowHeight * ( i - firstRow ) ), mW, rowHeight);
                }

                graphics.setColor( -16764491 );
                graphics.drawRect( mL, mT + topHeight + ( rowHeight * ( i - firstRow ) ), mW, rowHeight );
                bodyFont.setFrame(  0 );
                bodyFont.drawText(graphics, rowName, mL + 2, mT + topHeight + ( rowHeight * ( i - firstRow ) ) + ( rowHeight / 2 ), 6 );

            }

            // Type 2 entries get a marker letter at the row's right edge. Its frame depends on
            // fillRows and selection: 2 or 0 with fillRows, 7 or 0 without.
            if ( ( !editMode ) && ( entryTypes[ entryIndex ] == 2 ) ) {

                bodyFont.setFrame( ( fillRows ? ( i == listIndex ? 2 : 0 ) : ( i == listIndex ? 7 : 0 ) ) );
                bodyFont.drawText( graphics, "Q", mL + mW - 2, mT + topHeight + ( rowHeight * ( i - firstRow ) ) + ( rowHeight / 2 ), 10 );
            }
        }

    }

    /**
     * Draws one page of a paged text screen: title text titleId centred near the top, body text
     * bodyId at x, y with the given flags, extras tied to body texts 115 and 125, and soft keys
     * chosen by optIndex. The first page offers labels 0 and 4, the last 5 and 2, the rest 5 and
     * 4; with a single page the first-page pair wins.
     */
    private final void drawPage( int titleId, int bodyId, int x, int y, int flags ) {

        // The background goes first because everything else is drawn over it.
        drawScreenBuffer();

        titleFont.setFrame( 1 );
        titleFont.drawMultilineText( graphics, lookupText(1, titleId), 88, 20, 3 );

        bodyFont.setFrame(  2 );
        bodyFont.drawMultilineText( graphics, lookupText(1,  bodyId), x, y, flags );

        if ( bodyId == 115 )
        	bodyFont.drawText( graphics, versionText, 123, 73, 8 );

        if ( bodyId == 125 ) {
        	sprites[4].drawFrame( graphics, 0, 135, 129, 0 );
        	sprites[4].drawFrame( graphics, 3, 100, 142, 0 );
        }

        if ( optIndex == 0 ) {
        	drawSoftKeys( 0, 4 );
        }
        else if ( optIndex == optCount - 1 ) {
        	drawSoftKeys( 5, 2 );
        }
        else {
        	drawSoftKeys( 5, 4 );
        }
    }

    /**
     * Paints the options screen only when dirtyFlags is non-zero and then clears it, so repeated
     * calls do nothing until a change sets a flag again.
     */
    private final void drawOptionRows() {

        if ( dirtyFlags != 0 ) {

            // Partial redraw: the clip limits the background blit and the rows to the band from y
            // 70 to 150, leaving the title, text 27 and soft keys untouched.
            if ((dirtyFlags & 0x01) == 0x00) {
                // Only the option rows are redrawn
                graphics.setClip(0, 70, 176, 80);

            }

            drawScreenBuffer();

            if ((dirtyFlags & 0x01) != 0x00) {
                titleFont.setFrame( 0 );
                titleFont.drawText( graphics, lookupText(1, 26), 88, 20, 1 );

                bodyFont.setFrame( 0 );
                bodyFont.drawText( graphics, lookupText(1,  27    ), 88, 60, 1 );
            }

            // Four rows at y 85, 103, 121 and 139 show texts 32 down to 29. Each icon sits 23
            // pixels left of its text and 11 pixels above it, with its frame offset by activeSide.
            int iconFrames[] = new int[]{9, 7, 11, 3}, y = 85;

            for (int q = 0; q < 4; q++) {
                drawText(lookupText(1, 32 - q), 73, y, 6, (q == activeOption) ? 2 : 1);

                drawIcon(iconFrames[q] + activeSide, 50, (y - 11));
            	y += 18;
            }

            if ((dirtyFlags & 0x01) != 0x00) {
                drawSoftKeys( -1, 1 );
            }

            // Restores the full 176 by 205 clip so later drawing is not cut to the band.
            if ((dirtyFlags & 0x01) == 0x00) {
                graphics.setClip(0, 0, 176, 205);

            }
            dirtyFlags = 0;
        }
    }

    /**
     * Draws text in one of three styles: 1 is the plain body font, 2 is the title font over a
     * full-width striped bar, 3 is body font frame 3. Styles 1 and 2 take an alternate frame when
     * highlightNext is set. Any other style draws nothing but still resets the flag.
     */
    private static final void drawText( String text, int x, int y, int anchor, int style ) {
        switch ( style ) {
            case 1:
                if ( highlightNext ) {
                    bodyFont.setFrame( 13 );
                } else {
                    bodyFont.setFrame( 0 );
                }
                bodyFont.drawText( graphics, text, x, y, anchor );
                break;
            case 2:
                // Striped highlight bar behind the text
                for ( int i = -3; i <= 5; i++ ) {
                    graphics.setColor( ( i & 1 ) == 1 ? -16776961 : -16777056 );
                    graphics.drawLine( 0, y + i, 176, y + i );
                }
                if ( highlightNext ) {
                    titleFont.setFrame( 3 );
                } else {
                    titleFont.setFrame( 2 );
                }
                // With highlightNext set and no save, the text shifts 7 pixels left.
                titleFont.drawText( graphics, text, x + ( highlightNext && !hasSave ? -7 : 0 ), y, anchor );
                break;
            case 3:
                bodyFont.setFrame( 3 );
                bodyFont.drawText( graphics, text, x, y, anchor );
                break;
            default:
                break;
        }
        highlightNext = false;
    }

    /**
     * Draws a value box across the screen between a left and a right arrow. Style 2 picks the
     * selected colours with frame 7, style 3 the highlighted ones with frame 3, and anything else
     * the plain set with frame 0.
     */
    private static final void drawItem( String text, int y, int style ) {
        int borderColor;
        int fillColor;
        int textFrame;
        if ( style == 2 ) {
            borderColor = -16777216;
            fillColor = -1;
            textFrame = 7;
        } else if ( style == 3 ) {
            borderColor = -16777056;
            fillColor = -16764491;
            textFrame = 3;
        } else {
            borderColor = -16776961;
            fillColor = -16764491;
            textFrame = 0;
        }
        // Moves the box one pixel down, so its border, drawn at y - 1, lands on the y the caller
        // passed.
        y++;
        graphics.setColor( fillColor );
        // The fill spans x 23 to 152 over 13 rows; the border one pixel outside it spans x 22 to
        // 153.
        graphics.fillRect( 23, y, 130, 13 );
        graphics.setColor( borderColor );
        graphics.drawRect( 22, y - 1, 131, 14 );
        // The left arrow's straight edge falls at x 20 and the right arrow's at x 155, just
        // outside the box border.
        drawArrowLeft( 8, y, 13, borderColor, fillColor );
        drawArrowRight( 167, y, 13, borderColor, fillColor );
        bodyFont.setFrame( textFrame );
        bodyFont.drawText( graphics, text, 88, y + 6, 3 );
    }

    /**
     * Draws a left-pointing triangle: vertical fill columns shrink towards the tip, then a border
     * closes the right side and both slanted edges. For size 13, half is 7: columns x + 4 to x +
     * 11 are filled, the tip is the single pixel at (x + 4, y + 6), and the straight border is at
     * x + 12.
     */
    private static final void drawArrowLeft( int x, int y, int size, int borderColor, int fillColor ) {
        graphics.setColor( fillColor );
        // Column x + size - 2 - i runs from y - 1 + i to y + size - i, so each step left loses one
        // pixel at each end.
        for ( int i = ( size + 1 ) / 2; i >= 0; i-- ) {
            graphics.drawLine( x + size - 2 - i, y - 1 + i, x + size - 2 - i, y + size - i );
        }
        graphics.setColor( borderColor );
        graphics.drawLine( x + size - 1, y - 1, x + size - 1, y + size );
        graphics.drawLine( x + size - 2, y - 1, x + size - 2 - ( size + 1 ) / 2, y - 1 + ( size + 1 ) / 2 );
        graphics.drawLine( x + size - 2, y + size, x + size - 2 - ( size + 1 ) / 2, y + size - ( size + 1 ) / 2 );
    }

    /**
     * Mirror of drawArrowLeft with x as the right-hand reference. For size 13 at x 167, the fill
     * covers columns 156 to 163, the tip is at column 163, and the straight border is at 155.
     */
    private static final void drawArrowRight( int x, int y, int size, int borderColor, int fillColor ) {
        graphics.setColor( fillColor );
        for ( int i = ( size + 1 ) / 2; i >= 0; i-- ) {
            graphics.drawLine( x - size + 2 + i, y - 1 + i, x - size + 2 + i, y + size - i );
        }
        graphics.setColor( borderColor );
        graphics.drawLine( x - size + 1, y - 1, x - size + 1, y + size );
        graphics.drawLine( x - size + 2, y - 1, x - size + 2 + ( size + 1 ) / 2, y - 1 + ( size + 1 ) / 2 );
        graphics.drawLine( x - size + 2, y + size, x - size + 2 + ( size + 1 ) / 2, y + size - ( size + 1 ) / 2 );
    }

    /**
     * Draws the current menuLayout page: the title row, then each row in a layout chosen by its
     * text id, then soft keys or a footer. On page 0 it forces a redraw every three frames to flip
     * dialogBox.active; otherwise it draws only while redrawNeeded is set, and clears that flag.
     */
    private final void drawMenu() {

    	// frameCounter modulo 6 turns dialogBox on at 0 and off at 3, so each phase lasts three
    	// frames.
    	if ( ( frameCounter % 6 ) == 0 && pageType == 0 ) {
    		redrawNeeded = true;
    		dialogBox.active = true;
    	}
    	else if ( ( frameCounter % 6 ) == 3 && pageType == 0  ) {
    		redrawNeeded = true;
    		dialogBox.active = false;
    	}

    	if ( !redrawNeeded ) {
    		return;
    	}
    	redrawNeeded = false;

    	drawScreenBuffer();

        int i, rowCount, textStyle, y, lineOffset;

        byte rowId;

        // y advances per row: 40 after the title, 16 after a single-line row, and 35 after a
        // caption with a value box (9 plus 26).
        y = 14;

        rowCount = menuLayout[pageType].length;
        for( i =0; i<rowCount; i++ ) {

             rowId = menuLayout[pageType][i];

            if ( i == 0 ) {

                // Selected title: dark lines at y + 4, 6, 8 and 10 interleaved with lighter ones
                // at y + 5, 7 and 9, framed by a rectangle from x 16 to 159.
                if ( cursorIndex== i ) {

                    // Draw the striped bar behind the selected title.

                    graphics.setColor( -16777056 );
                    for ( lineOffset = 4; lineOffset <= 10; lineOffset += 2 )
                        graphics.drawLine( 16, y + lineOffset, 159, y + lineOffset);

                    graphics.setColor( -16776961 );
                    for ( lineOffset = 5; lineOffset <= 9; lineOffset += 2 )
                        graphics.drawLine( 16, y + lineOffset, 159, y + lineOffset );

                    graphics.drawRect( 16, y + 3, 143, 8 );
                }

                // Page 1's title has no arrows. Other pages draw size 7 arrows on each side, with
                // brighter colours when the title is selected.
                if ( pageType != 1 ) {

                    int arrowBorder, arrowFill;

                    if ( cursorIndex == i ) {

                        arrowBorder = -16776961;
                        arrowFill = -1;
                    }
                    else{

                        arrowBorder = -16777056;
                        arrowFill = -8925970;
                    }

                    drawArrowLeft( 8, y + 4, 7, arrowBorder, arrowFill );
                    drawArrowRight( 167, y + 4, 7, arrowBorder, arrowFill );
                }

                titleFont.setFrame( ( cursorIndex == i  ? 2 : 1 ) );
                titleFont.drawText( graphics, lookupText(0, rowId), 88, y, 1 );

                y = y + 40;

            } else{

                // Select text style.

                textStyle = ( ( cursorIndex == i ) ? 2 : 1 );
                // A highlighted row uses style 3 regardless of the cursor.
                if ( itemHighlights[pageType][i] ) textStyle = 3;

                switch( rowId ){

                    case 12:
                        {
                            String s;
                            // Row 12 shows texts 101 and 102 around historyIndex only when
                            // nothing is pending or thinking, baseOffset is non-zero and
                            // historyIndex is at least 2; otherwise it shows its own label.
                            if ( !gcPending && ( !puzzleMode ) && baseOffset != 0 && historyIndex >= 2 ){
                                s = new StringBuffer().append( lookupText(1, 101) ).append( historyIndex ).append( lookupText(1, 102) ).toString();
                            } else{
                                s = lookupText(0, rowId);
                            }
                            drawText( s, 88, y, 3, textStyle );
                            y = y + 16;

                        }
                        break;

                   // Rows with a value box: a caption from table 0 shared by a group of ids, above
                   // the row's own text drawn in the box. Ids 22 to 24 use caption 19, 25 to 35
                   // caption 20, 36 and 37 caption 21, 43 and 44 caption 40, 45 to 47 caption 41,
                   // 48 and 49 caption 42, 59 and 60 caption 55, 62 and 63 caption 56, and 64 to
                   // 72 caption 57.
                   case 22:
                   case 23:
                   case 24:
                        {
                            drawText(lookupText(0, 19), 88, y, 3, textStyle);
                            y = y + 9;

                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;

                        }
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
                         {

                            drawText(lookupText(0, 20), 88, y, 3, textStyle);
                            y = y + 9;


                            drawItem( lookupText(0, rowId), y, textStyle );
                            y += 26;

                        }
                        break;

                   case 36:
                   case 37:
                         {

                        	drawText(lookupText(0, 21), 88, y, 3, textStyle);
                            y += 9;


                            drawItem( lookupText(0, rowId), y, textStyle );
                            y += 26;

                        } break;

                   case 43:
                   case 44:
                           {

                        	drawText(lookupText(0, 40), 88, y, 3, textStyle);
                            y = y + 9;


                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;

                          }
                          break;
                    case 45:
                    case 46:
                    case 47:
                            {

                            	drawText(lookupText(0, 41), 88, y, 3, textStyle);
                            y = y + 9;


                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;

                          } break;

                    case 48:
                    case 49:
                            {
                    	drawText(lookupText(0, 42), 88, y, 3, textStyle);
                            y = y + 9;


                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;

                          } break;

                    case 58: {

                        String s;
                        short queens;

                    	drawText(lookupText(0, rowId), 88, y, 3, textStyle);
                            y = y + 9;

                        // The table row is menuLayout[pageType][3] - 64, so row 3 of the page must
                        // hold an id from 64 to 72. For id 66 and valueColumn 1, the index is 9 *
                        // 2 + 1 = 19.
                        queens = levelValues[ 9 * (menuLayout[pageType][3] - 64) + valueColumn ];

                        // A value of -1 shows text 42. Otherwise the number is followed by text 40
                        // when it is 1, or by text 41 for any other value.
                        if ( queens == -1 ) {
                            s = lookupText(1, 42);
                        } else{

                            s = new StringBuffer().append( queens ).append( lookupText(1, queens == 1 ? 40 : 41) ).toString();
                        }
                        drawItem( s, y, textStyle );
                        y = y + 26;

                        }
                        break;

                    case 59:
                    case 60:
                        {
                        	drawText(lookupText(0, 55), 88, y, 3, textStyle);
                            y = y + 9;


                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;

                        }
                        break;

                    case 62:
                    case 63:
                        {

                        	drawText(lookupText(0, 56), 88, y, 3, textStyle);
                            y = y + 9;

                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;

                        } break;

                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                        {

                        	drawText(lookupText(0, 57), 88, y, 3, textStyle);
                            y = y + 9;

                            drawItem( lookupText(0, rowId), y, textStyle );
                            y = y + 26;


                        } break;

                      default:

                              // Id 7 sets the one-shot highlightNext flag just before its drawText
                              // call, so only this row takes the alternate frame.
                              if ( rowId == 7 )
                            	  highlightNext = true;

                            drawText( lookupText(0, rowId), 88, y, 3, textStyle );
                            y = y + 16;
                            break;
                }
            }
        }

        if ( !hasSave && pageType == 0 ) {
        	dialogBox.drawOverlay();
        }

        // Page 1 ends with drawFooter; every other page shows soft key 0 on the right and 1 on the
        // left.
        if ( pageType == 1 ) {
            drawFooter();
        }
        else {
        	drawSoftKeys( 0, 1 );
        }
    }

    /**
     * Writes text 3 at the bottom left in frame 10 and text 0 at the bottom right in frame 0, in
     * the same spots drawSoftKeys uses.
     */
    private static final void drawFooter() {

        bodyFont.setFrame(  10 );
        bodyFont.drawText( graphics, lookupText( 1, 3 ), 2, 203, 36 );
        bodyFont.setFrame(  0 );
        bodyFont.drawText( graphics, lookupText( 1, 0 ), 174, 203, 40 );
    }

    /**
     * Writes soft-key labels at y 203, the left one at x 2 and the right one at x 174; a negative
     * index leaves that side blank. The right label is the first argument.
     */
    private static final void drawSoftKeys( int right, int left ) {
    	bodyFont.setFrame( 0  );
    	if( left >= 0 ){
    		bodyFont.drawText( graphics, lookupText( 1, left ), 2, 203, 36 );
    	}
    	if( right >= 0 ){
    		bodyFont.drawText( graphics, lookupText( 1, right ), 174, 203, 40 );
    	}
    }

    /**
     * Switches humanColor between 0 and 1 and then clears the selection state.
     */
    private static final void toggleBlink() {
        humanColor = (byte) ((humanColor + 1) % 2);
        resetSelection();
    }

    /**
     * Shared by toggleBlink: sets both pattern coordinates to -1 and empties the move text.
     */
    private static final void resetSelection() {
        patternX = -1;
        patternY = -1;
        moveText = "";
    }

    /**
     * Covers the 176 by 205 screen with two-pixel diagonal strokes, one from each point with even
     * x and y, then adds extras by style. Style 1 draws a small boxed marker with a downward
     * triangle at the bottom left, style 2 the left soft key label 1, and other styles nothing.
     */
    private static final void drawBackground( int style ) {
        graphics.setColor(-13193);

        for( int y = 0; y < 205; y= y + 2 ){
        	for( int x = 0; x < 176; x = x + 2 ){
        		graphics.drawLine( x, y, x + 1, y + 1 );
        	}
        }

        switch( style ){
			case 1:
				graphics.setColor( -16764491 );
	            graphics.fillRect( 0, 197, 10, 8 );
	            graphics.setColor( -7100417 );
	            graphics.drawRect( 0, 197, 10, 8 );
	            graphics.setColor( -1 );
	            // Lines of width 5, 3 and 1 form the triangle.
	            graphics.drawLine( 3, 200, 7, 200 );
	            graphics.drawLine( 4, 201, 6, 201 );
	            graphics.drawLine( 5, 202, 5, 202 );
			break;

			case 2:
				drawSoftKeys( -1, 1 );
				break;

			default:
				break;
			}
    }

    /**
     * Shows text in a message box centred on (88, 88). The text is measured with the title font
     * and falls back to the body font when wider than 168 pixels. The box extends 20 pixels beyond
     * the measured height above and below, so height 20 gives 58 to 118. Both fonts' frames are
     * set because either one may draw.
     */
    private static void drawMessage( String text ) {
        BitmapFont font = titleFont;
        // measure leaves its results in the static BitmapFont.textWidth and textHeight, which are
        // read below.
        font.measure( text );
        // Too wide for the title font: fall back to the body font
        if ( BitmapFont.textWidth > 168 ) {
            font = bodyFont;
        }
        drawMessageBox( 88 - BitmapFont.textHeight / 2 - 20, 88 + BitmapFont.textHeight / 2 + 20 );
        bodyFont.setFrame( 0 );
        titleFont.setFrame( 2 );
        font.drawMultilineText( graphics, text, 88, 88, 3 );
    }

    /**
     * Counts newline characters plus one, so an empty string gives 1 and text with one newline
     * gives 2.
     */
    static private int countLines( String text ){
    	int lines = 1;
    	int size = text.length();
    	for( int a=0; a<size; a++ ){
    		if( text.charAt( a ) == '\n' ) lines++;
    	}
    	return lines;
    }

    /**
     * Paints the background. The first call composes eight frames of sprites[1], stacked 26 pixels
     * apart to cover 208 rows, into a 176 by 205 image, then releases sprites[1] and blits the
     * image on this and every later call. If the image cannot be created, the frames are drawn
     * straight to the screen each time, and sprites[1] is kept for that.
     */
    private static final void drawScreenBuffer() {
        if ( screenBuffer == null ) {
            // Collects garbage before allocating the large image to give it the most room.
            System.gc();
            try {
                screenBuffer = Image.createImage( 176, 205 );
            } catch ( Exception e ) {
                // Without a buffer the tiles are drawn directly each time
            }
            if ( screenBuffer != null ) {
                for ( int i = 0; i < 8; i++ ) {
                    sprites[1].drawFrame( screenBuffer.getGraphics(), i, 0, i * 26, 0 );
                }
                // Dropped only after a successful compose, so the direct path below never needs it
                // once the buffer exists.
                sprites[1] = null;
                System.gc();
            }
        }
        if ( screenBuffer != null ) {
            graphics.drawImage( screenBuffer, 0, 0, 0 );
        } else {
            for ( int i = 0; i < 8; i++ ) {
                sprites[1].drawFrame( graphics, i, 0, i * 26, 0 );
            }
        }
    }

    /**
     * Maps screen coordinates to a gridCells index. 26 is subtracted from each coordinate, which
     * is then split into blocks of 12 and scaled to 8 per block plus the remainder; rows are 64
     * entries apart. For x 50, y 40: x becomes 24, so col is 2 * 8 + 0 = 16; y becomes 14, so row
     * is 1 * 8 + 2 = 10; the index is 16 + 640 = 656.
     */
    private static final int getCellValue( int x, int y ) {
        x -= 26;
        int col = x / 12 * 8 + x % 12;
        y -= 26;
        int row = y / 12 * 8 + y % 12;
        return gridCells[ col + ( row << 6 ) ];
    }

    /**
     * Uses the same index mapping as getCellValue and adds amount to the stored short. The compound
     * assignment keeps only the low 16 bits, so large sums wrap.
     */
    private static final void addCellValue( int x, int y, int amount ) {
        x -= 26;
        int col = x / 12 * 8 + x % 12;
        y -= 26;
        int row = y / 12 * 8 + y % 12;
        gridCells[ col + ( row << 6 ) ] += amount;
    }

}

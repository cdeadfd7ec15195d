/*
 * Runs a chess game on a MIDP GameCanvas. All state is static and shared by every method: the
 * 12-wide board array, the move history, the search settings and the status-bar bitmasks. On each
 * pass, tickGame either finishes a pending search action or, when it is the engine's turn and no
 * mode blocks it, runs the search and moves to screen state 8 to show the result. pumpFrames keeps
 * repainting about every 50 ms until the game is back in screen state 7. Painting maps squares
 * 0..63 into the cell array, and updateHud redraws only the bar parts whose bits are set in
 * dirtyFlags2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas
        implements Runnable
{

    /**
     * Lets the static methods reach the canvas to call repaint and serviceRepaints.
     */
    static Game instance;
    private static String copyrightText = "\u25ce 2004 Northwind Studios.\nAll Rights Reserved.\nNorthwind Studios\nand the Northwind Studios logo\nare trademarks of Northwind Studios\nin the US\nand/or other countries.\nChessmaster is a registered\ntrademark of Contoso\nin the US\nand/or other countries.";
    private static String brandName = "CMGames";
    static int viewMode;
    static BitmapFont labelFont;
    static BitmapFont textFont;
    static BitmapFont smallFont;
    static BitmapFont sprites[];
    static boolean destroyed = false;
    static boolean quitRequested = false;
    static boolean inputBlocked = false;
    static boolean searching = false;
    static boolean exiting = false;
    static boolean loopEnabled = true;
    static boolean pendingAction = false;
    static boolean gameOver = false;
    static boolean waitingMove = false;
    static boolean menuMode = false;
    static boolean paused = false;
    static boolean controlsEnabled = true;
    static int screenState = 0;
    static int selectedIndex = 0;
    static int rowCursor = 0;
    static byte colCursor = 0;
    static int lastIndex = -1;
    static boolean flipped = false;
    static boolean showHints = true;
    static int pieceSet = 0;
    static int highlightMode = 0;
    static int textSpeed = 3;
    static int messageSpeed = 1;
    static int searchDepth = 2;
    static int displaySide = 1;
    static int colorIndex = 0;
    static int currentOption = 0;
    /**
     * Board as 12 cells per row; rank r (1..8), slot s is index 120 - r*12 + s. A 0 cell is never
     * drawn, and 13 draws an empty square with no piece.
     */
    static byte[] cells = new byte[144];
    static int[] moveHistory2 = new int[512];
    static int moveIndex = 0;
    static int bitmapOffset;
    static int[][] attackMap = new int[15][15];
    static long bestScores[] = new long[15];
    static Move altEntries[] = new Move[15];
    static int currentPly;
    static int lastMove;
    static int sideToMove;
    static int gameState;
    static Move bestMove;
    static Move backupState;
    static String firstBuffer;
    static String blackMoveText;
    static int[] moveHistory;
    static int moveCount;
    static int viewedMoveCount;
    static byte sideToMove2;
    static byte blinkPhase;
    static long frameTicks;
    static long lastFrameTime;
    static boolean forcedWin;
    static long currentTime;
    static long inputStartTime;
    static int animationStep;
    static int cursorY;
    static boolean gameOver2;
    static byte autoPlay;
    static long audioPosition;
    static Graphics graphics;
    static boolean boardDrawn;
    static long displayTimeA;
    static long displayTimeB;
    static long delayMillis;
    static long displayTimeD;
    static int animFrame;
    /**
     * Bits of dirtyFlags2 mark which status-bar parts to repaint; -1 repaints all. flagMaskA holds
     * the button bits 0x1e, 0x20 and 0x40, and flagMaskB holds 0x80, 0x100, 0x2000 and the timed
     * pendingFlags bit.
     */
    static int dirtyFlags2;
    static int flagMaskA;
    static int flagMaskB;
    static int pendingFlags;
    static int flagTimer;
    static int blinkTimer;
    static boolean isLoading;
    static String inputText;
    static long inputTime;
    static int inputIndex;
    static int inputLength;
    static boolean busy3;
    static int fromSquare;
    static Move bestPoint;
    static boolean candidatesLeft;
    static boolean busy2;
    static boolean busy;
    static int score;
    static byte savedGame[];
    static boolean isRunning;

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
        textFont.setPaletteIndex(7);
        textFont.drawText(graphics, lookupString(1, id), 50, y, 8);
        textFont.setPaletteIndex(2);
        if(flag)
        {
            // '%' separates the lines of the text
            int pos;
            // For "ab%cd", "ab" is drawn at y and "cd" at y+12, and y+24 is returned. A '%' at
            // index 0 gives pos 0, which ends the splitting, so the rest is drawn as one line.
            while((pos = s.indexOf('%')) > 0)
            {
                textFont.drawText(graphics, s.substring(0, pos), 60, y, 0);
                y += 12;
                s = s.substring(pos + 1);
            }

        }
        textFont.drawText(graphics, s, 60, y, 0);
        y += 12;
        return y;
    }

    /**
     * Blinks move m on the board. Even steps make the move and odd steps unmake it, so an even
     * number of calls leaves the position as it was. cursorY holds lastMove across the made state
     * so the odd step can restore it.
     */
    private static final void runFrame(Move m)
    {
        if((animationStep & 1) == 0)
        {
            cursorY = lastMove;
            makeMove(m);
        } else
        {
            unmakeMove(m);
            lastMove = cursorY;
        }
        // Moves are regenerated after each change so the position and the move list stay in step.
        generateMoves(false);
        if(!boardDrawn)
            drawBoard();
        drawSelection(m, sideToMove2 == 0 ? 3 : 4);
        inputStartTime = currentTime;
        animationStep++;
    }

    /**
     * Fills the full 176-pixel width between y and y2 and outlines the band with a line at each
     * edge.
     */
    private static final void drawBand(int y, int y2)
    {
        graphics.setColor(-16764491);
        graphics.fillRect(0, y, 176, y2 - y);
        graphics.setColor(-7100417);
        graphics.drawLine(0, y, 176, y);
        graphics.drawLine(0, y2, 176, y2);
    }

    /**
     * Called once per game-loop pass; the early returns keep the search from starting while any
     * mode or animation owns the screen.
     */
    private final void tickGame()
    {
        if(pendingAction)
        {
            // The search can clear pendingAction on its own, in which case the rest of the action
            // is dropped.
            boolean found = runSearch(sideToMove2);
            if(!pendingAction)
                return;
            // Keeps the screen repainting until 2000 ms have passed since audioPosition. It stops
            // early if pendingAction is cleared meanwhile.
            while(System.currentTimeMillis() - audioPosition < 2000L)
            {
                repaint();
                serviceRepaints();
                if(!pendingAction)
                    return;
            }

            if(found)
            {
                gameState = 7;
                flushBuffer();
            } else
            {
                startGame(90, 48, 2000, 6);
            }
            pendingAction = false;
            return;
        }
        // The engine moves only in state 7 with every blocking flag clear. If autoPlay is 1 it
        // also needs gameOver2, and the viewer must be on the latest move (viewedMoveCount ==
        // moveCount).
        if(gameOver || busy3 || inputBlocked || menuMode || paused || busy || busy2 || waitingMove || screenState != 7 || autoPlay == 1 && !gameOver2 || viewedMoveCount != moveCount)
            return;
        // blinkPhase is the side the player controls, so a different sideToMove2 means the engine
        // is to move.
        if(sideToMove2 != blinkPhase && gameState == 0)
        {
            bitmapOffset = 0;
            int savedDepth = searchDepth;
            // Clamps the depth while gameOver2 is set: 4 becomes 2, and 0 or 1 becomes 1. Because
            // 0 is raised to 1, the depth-0 branch below never runs in this mode. savedDepth
            // restores the value afterwards.
            if(gameOver2)
                searchDepth = searchDepth <= 1 ? 1 : 2;
            // Depth 0 skips the timed search and takes bestMove as built by buildCandidates.
            if(searchDepth == 0)
            {
                searching = true;
                buildCandidates();
                searching = false;
                backupState.copyFrom(bestMove);
                if(gameOver)
                    return;
            } else
            {
                // These tune pumpFrames. The clock is read only on every 51st call, and a frame
                // tick needs at least 100 ms since the previous one.
                displayTimeA = 100L;
                delayMillis = 50L;
                if(candidatesLeft && gameOver2 && viewedMoveCount == 1)
                    bestPoint = null;
                searching = true;
                backupState.copyFrom(chooseMove());
                searching = false;
                // If the search was cut short by exiting, no move is handed on. The depth is still
                // restored so the clamp does not persist.
                if(exiting)
                {
                    if(gameOver2)
                    {
                        searchDepth = savedDepth;
                        gameState = 0;
                    }
                    return;
                }
            }
            if(gameOver2)
            {
                inputStartTime = currentTime;
                animationStep = 0;
                searchDepth = savedDepth;
                gameState = 0;
            }
            forcedWin = false;
            // Passes the chosen move in backupState to screen state 8, and waitingMove blocks
            // another search until that state is done.
            waitingMove = true;
            screenState = 8;
        }
    }

    /**
     * Spins with Thread.yield and repaints while the game is away from screen state 7. After that
     * it counts calls and advances frameTicks at most once per displayTimeA milliseconds.
     */
    private static final void pumpFrames()
    {
        if(!loopEnabled)
            return;
        boolean flag = true;
        while(flag) 
        {
            flag = false;
            do
            {
                if(exiting)
                    break;
                // The inner loop leaves once the screen is 7 or 23 and neither busy2 nor paused is
                // set. Until then it repaints and busy-waits about 50 ms per turn.
                if(!busy2 && !paused && (screenState == 7 || screenState == 23))
                    break;
                Thread.yield();
                long start = System.currentTimeMillis();
                if(!destroyed && !busy3)
                {
                    instance.repaint();
                    instance.serviceRepaints();
                }
                for(; System.currentTimeMillis() - start < 50L; Thread.yield());
            } while(true);
            if(exiting)
                continue;
            // Only every (delayMillis + 1)th call reads the clock, which keeps the cost low when
            // this is called very often.
            if(displayTimeD < delayMillis)
            {
                displayTimeD++;
                continue;
            }
            // A zero displayTimeB means no time has been recorded yet, so this call only starts
            // the clock.
            if(displayTimeB == 0L)
            {
                displayTimeB = System.currentTimeMillis();
                displayTimeD = 0L;
            } else
            {
                currentTime = System.currentTimeMillis();
                displayTimeD = 0L;
                if(currentTime - displayTimeB > displayTimeA)
                {
                    frameTicks++;
                    Thread.yield();
                    if(!busy3)
                    {
                        instance.repaint();
                        instance.serviceRepaints();
                    }
                    displayTimeB = currentTime;
                }
            }
            // Screen state 23 passes the inner loop but fails this test, so the outer loop keeps
            // cycling until the state is 7.
            flag = !exiting && (paused || screenState != 7);
        }
        if(!exiting && savedGame == null)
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
        if(cells[index] == 0)
            return;
        int col = colOf(index) - 1;
        int row = 7 - (rowOf(index) - 1);
        byte value;
        if(source > 0)
            value = cells[source];
        else
        if(source == -1)
            value = 13;
        else
            value = cells[index];
        int parity = (value + 1) % 2;
        int x = flipped ? 8 + (7 - col) * 20 : 8 + col * 20;
        int y = flipped ? 8 + (7 - row) * 20 : 8 + row * 20;
        int px = flipped ? 8 + (7 - file) * 20 : 8 + file * 20;
        int py = flipped ? 8 + (7 - rank) * 20 : 8 + rank * 20;
        sprites[18 + pieceSet].drawFrame(graphics, (col + row) % 2 == 0 ? 1 : 0, x, y, 0);
        // In mode 1 or at low viewMode, highlights go under the piece; otherwise they are drawn
        // over it in the block after drawPiece.
        if(!busy && !menuMode && (mode == 1 || viewMode <= 2))
        {
            if(highlightMode == 1 && value != 13 && isAlive(index))
                sprites[5].drawFrame(graphics, viewMode <= 2 ? 6 : 0, x, y, 0);
            if(highlightMode == 2 && fromSquare >= 0 && hasMove(squareToPixel(fromSquare), index))
                sprites[5].drawFrame(graphics, viewMode <= 2 ? 7 : 1, x, y, 0);
        }
        drawPiece(value, x, y);
        if(!busy && !menuMode && mode != 1 && viewMode > 2)
        {
            if(highlightMode == 1 && value != 13 && isAlive(index))
                sprites[5].drawFrame(graphics, viewMode <= 2 ? 6 : 0, x, y, 0);
            if(highlightMode == 2 && fromSquare >= 0 && hasMove(squareToPixel(fromSquare), index))
                sprites[5].drawFrame(graphics, viewMode > 2 ? 1 : 7, x, y, 0);
        }
        // animFrame runs 1 to 6, advancing at most once per frame tick, then returns to 0 and
        // stays there until it is set again.
        if(animFrame != 0 && frameTicks - lastFrameTime > 0L)
        {
            lastFrameTime = frameTicks;
            animFrame++;
            if(animFrame > 6)
                animFrame = 0;
        }
        if(isCursorHidden() && fromSquare == -1)
            return;
        if(mode == 1)
        {
            // Palette 0 is used while a piece is picked up (fromSquare != -1); otherwise the
            // palette follows the side to move.
            sprites[6].setPaletteIndex(fromSquare != -1 ? 0 : sideToMove2 != 0 ? 2 : 1);
            sprites[6].drawFrame(graphics, animFrame, px, py, 0);
        } else
        if(mode == 2 && autoPlay == 1)
            sprites[5].drawFrame(graphics, sideToMove2 == 0 ? 3 : 4, px, py, 0);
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
        sprites[7 + pieceSet].setPaletteIndex((piece & 1) != 1 ? 0 : 1);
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
        sprites[7 + pieceSet].drawFrame(graphics, frame, x, y, 0);
    }

    /**
     * Repaints the whole board: coordinates, the checkered squares, then pieces and highlights. It
     * ends by forcing a full status-bar redraw.
     */
    private static final void drawBoard()
    {
        graphics.setColor(-13421773);
        graphics.fillRect(0, 0, 176, 176);
        graphics.setColor(-8947849);
        graphics.drawRect(7, 7, 161, 161);
        labelFont.setPaletteIndex(3);
        // Flipped, ranks read '1'..'8' from top to bottom and files 'H'..'A' from left to right;
        // unflipped they read '8'..'1' and 'A'..'H'.
        if(flipped)
        {
            for(int i = 0; i < 8; i++)
            {
                labelFont.drawText(graphics, String.valueOf((char)(49 + i)), 6, 18 + i * 20, 10);
                labelFont.drawText(graphics, String.valueOf((char)(49 + i)), 170, 18 + i * 20, 6);
                labelFont.drawText(graphics, String.valueOf((char)(72 - i)), 18 + i * 20, 7, 33);
                labelFont.drawText(graphics, String.valueOf((char)(72 - i)), 18 + i * 20, 169, 17);
            }

        } else
        {
            for(int j = 0; j < 8; j++)
            {
                labelFont.drawText(graphics, String.valueOf((char)(56 - j)), 6, 18 + j * 20, 10);
                labelFont.drawText(graphics, String.valueOf((char)(56 - j)), 170, 18 + j * 20, 6);
                labelFont.drawText(graphics, String.valueOf((char)(65 + j)), 18 + j * 20, 7, 33);
                labelFont.drawText(graphics, String.valueOf((char)(65 + j)), 18 + j * 20, 169, 17);
            }

        }
        int c = 0;
        for(int x = 8; c < 8; x += 20)
        {
            int r = 0;
            for(int y = 8; r < 8; y += 20)
            {
                sprites[18 + pieceSet].drawFrame(graphics, (c + r) % 2 == 0 ? 1 : 0, x, y, 0);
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
                byte piece = cells[index];
                if(piece == 0)
                    continue;
                int col = colOf(index) - 1;
                int row = 7 - (rowOf(index) - 1);
                if(flipped)
                {
                    col = 7 - col;
                    row = 7 - row;
                }
                if(!busy && !menuMode && viewMode <= 2)
                {
                    if(piece != 13 && highlightMode == 1 && isAlive(index))
                        sprites[5].drawFrame(graphics, 6, 8 + col * 20, 8 + row * 20, 0);
                    if(highlightMode == 2 && fromSquare >= 0 && hasMove(squareToPixel(fromSquare), index))
                        sprites[5].drawFrame(graphics, 7, 8 + col * 20, 8 + row * 20, 0);
                }
                if(piece != 13)
                    drawPiece(piece, 8 + col * 20, 8 + row * 20);
                if(!busy && !menuMode && viewMode > 2)
                {
                    if(piece != 13 && highlightMode == 1 && isAlive(index))
                        sprites[5].drawFrame(graphics, 0, 8 + col * 20, 8 + row * 20, 0);
                    if(highlightMode == 2 && fromSquare >= 0 && hasMove(squareToPixel(fromSquare), index))
                        sprites[5].drawFrame(graphics, 1, 8 + col * 20, 8 + row * 20, 0);
                }
            }

        }

        if(!isLoading)
            drawStatusBar();
        // -1 sets every dirty bit so updateHud redraws the whole bar after this full repaint.
        dirtyFlags2 = -1;
        drawOverlay();
        if(!busy)
            drawBoardDecorations();
        // Marks the last played move, decoded from the history, if hints are on.
        if(moveCount > 0 && !busy && showHints)
            drawSelection(decodeCell(moveHistory[moveCount - 1]), sideToMove2 != 0 ? 3 : 4);
    }

    /**
     * Draws the two-column info panel under the board: palette 1 on the left with firstBuffer,
     * palette 2 on the right with blackMoveText.
     */
    private static final void drawStatusBar()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(1, 176, 174, 44);
        graphics.setColor(-13421773);
        graphics.drawLine(0, 189, 175, 189);
        graphics.drawLine(0, 176, 0, 219);
        graphics.drawLine(175, 176, 175, 219);
        graphics.drawLine(87, 176, 87, 188);
        graphics.drawLine(88, 176, 88, 188);
        labelFont.setPaletteIndex(1);
        labelFont.drawText(graphics, lookupString(1, 91), 5, 176, 0);
        labelFont.drawText(graphics, lookupString(1, 93), 5, 182, 0);
        labelFont.drawText(graphics, firstBuffer, 45, 182, 0);
        labelFont.setPaletteIndex(2);
        labelFont.drawText(graphics, lookupString(1, 92), 102, 176, 0);
        labelFont.drawText(graphics, lookupString(1, 93), 102, 182, 0);
        labelFont.drawText(graphics, blackMoveText, 142, 182, 0);
    }

    /**
     * Shows one timed flag bit. The previous pending bit is cleared, both old and new bits are
     * marked dirty, and updateHud clears the new bit after 10 calls.
     */
    private static final void setFlag(int flag)
    {
        flagMaskB &= ~pendingFlags;
        dirtyFlags2 |= pendingFlags;
        flagTimer = 10;
        pendingFlags = flag;
        flagMaskB |= pendingFlags;
        dirtyFlags2 |= pendingFlags;
    }

    /**
     * Starts a ticker message, or appends to the one already scrolling with a separator. The width
     * of the whole text is kept in inputLength.
     */
    private static final void showMessage(String s)
    {
        if(isLoading)
            inputText = (new StringBuffer()).append(inputText).append("    ...    ").append(s).toString();
        else
        {
            isLoading = true;
            inputText = s;
            inputTime = frameTicks;
            inputIndex = 0;
        }
        smallFont.measureText(inputText);
        inputLength = BitmapFont.textWidth;
    }

    /**
     * Scrolls the ticker 4 pixels per frame tick from the right edge (x = 176 - inputIndex). It
     * stops once the text is empty or has scrolled past the width.
     */
    private static final void updateMessage()
    {
        if(inputText.length() == 0 || inputIndex > 180 + inputLength)
        {
            isLoading = false;
            inputText = "";
            drawStatusBar();
            dirtyFlags2 = -1;
            return;
        }
        graphics.setColor(-13421773);
        graphics.fillRect(0, 176, 176, 44);
        smallFont.setPaletteIndex(1);
        int x = 176 - inputIndex;
        // Dropping the first character and adding its width back to x and inputIndex keeps the
        // drawn text aligned. It also stops x from growing ever more negative.
        if(x < 0)
        {
            // drop the character that has scrolled off the left edge
            char first = inputText.charAt(0);
            int frame = smallFont.charToFrame(first);
            int width = (smallFont.frameRects[frame * 4] & 0xff) - smallFont.frameRects[frame * 4 + 2] + smallFont.frameRects[2];
            inputText = inputText.substring(1, inputText.length());
            x += width;
            inputIndex -= width;
        }
        smallFont.drawText(graphics, inputText, x, 192, 20);
        if(frameTicks - inputTime > 0L)
        {
            inputTime = frameTicks;
            inputIndex += 4;
        }
    }

    /**
     * While a ticker message runs it owns the bar and nothing else is updated. Otherwise the
     * button bits are brought in line with the game flags and only dirty parts are painted.
     */
    private static final void updateHud()
    {
        if(isLoading)
        {
            updateMessage();
            if(isLoading)
                return;
        }
        if(flagTimer > 0)
        {
            flagTimer--;
            if(flagTimer == 0)
            {
                flagMaskB &= ~pendingFlags;
                dirtyFlags2 |= pendingFlags;
                pendingFlags = 0;
            }
        }
        // The 0x400 blink area is repainted on every call while blinkTimer runs in state 7.
        if(blinkTimer > 0 && screenState == 7)
        {
            blinkTimer--;
            dirtyFlags2 |= 0x400;
        }
        if(menuMode)
        {
            if(isRunning)
            {
                // The XOR marks dirty the 0x1e bits not yet set, along with any other bits already
                // set in flagMaskA, and then the 0x1e bits are set.
                dirtyFlags2 |= flagMaskA ^ 0x1e;
                flagMaskA |= 0x1e;
                if((flagMaskB & 0x2000) == 0)
                {
                    flagMaskB |= 0x2000;
                    dirtyFlags2 |= 0x2000;
                }
            } else
            {
                dirtyFlags2 |= flagMaskA & 0x1e;
                flagMaskA &= ~0x1e;
                if((flagMaskB & 0x2000) != 0)
                {
                    flagMaskB &= ~0x2000;
                    dirtyFlags2 |= 0x2000;
                }
            }
        } else
        if(!busy)
        {
            // Bit 0x20 is set while a move is shown, the game is over, or it is the engine's turn.
            if(waitingMove || gameOver || sideToMove2 != blinkPhase)
            {
                dirtyFlags2 |= flagMaskA ^ 0x20;
                flagMaskA |= 0x20;
            } else
            {
                dirtyFlags2 |= flagMaskA & 0x20;
                flagMaskA &= ~0x20;
            }
            if(waitingMove || gameOver || gameOver2 || sideToMove2 == blinkPhase || viewedMoveCount != moveCount)
            {
                dirtyFlags2 |= flagMaskA ^ 0x40;
                flagMaskA |= 0x40;
            } else
            {
                dirtyFlags2 |= flagMaskA & 0x40;
                flagMaskA &= ~0x40;
            }
            // Bits 0x100 and 0x80 track highlightMode 1 and 2. Each is marked dirty only when it
            // actually changes.
            if(highlightMode == 1)
            {
                if((flagMaskB & 0x100) == 0)
                {
                    flagMaskB |= 0x100;
                    dirtyFlags2 |= 0x100;
                }
            } else
            if((flagMaskB & 0x100) != 0)
            {
                flagMaskB &= ~0x100;
                dirtyFlags2 |= 0x100;
            }
            if(highlightMode == 2)
            {
                if((flagMaskB & 0x80) == 0)
                {
                    flagMaskB |= 0x80;
                    dirtyFlags2 |= 0x80;
                }
            } else
            if((flagMaskB & 0x80) != 0)
            {
                flagMaskB &= ~0x80;
                dirtyFlags2 |= 0x80;
            }
        }
        // bit 0 requests a full redraw of the bar
        if((dirtyFlags2 & 1) != 0)
            dirtyFlags2 = -1;
        // Nothing changed, so nothing is painted.
        if(dirtyFlags2 == 0)
            return;
        if((dirtyFlags2 & 1) != 0)
        {
            graphics.setColor(-16777216);
            graphics.fillRect(1, 206, 174, 14);
            if(busy)
            {
                textFont.setPaletteIndex(12);
                // Appends the score as five digits with leading zeros, so 1234 shows as "01234".
                // Values over 99999 keep only the last five digits.
                textFont.drawText(graphics, (new StringBuffer()).append(lookupString(1, 69)).append(score / 10000 % 10).append(score / 1000 % 10).append(score / 100 % 10).append(score / 10 % 10).append(score % 10).toString(), 88, 193, 1);
            }
        }
        if(menuMode)
        {
            if((dirtyFlags2 & 4) != 0)
                drawButton(14, 0, 4, "7", 28, 193);
            if((dirtyFlags2 & 2) != 0)
                drawButton(46, 1, 2, "1", 60, 193);
            if((dirtyFlags2 & 0x2000) != 0)
            {
                graphics.setColor(-16777216);
                graphics.fillRect(78, 191, 21, 11);
                drawButton(78, 2, 8192, "0", 92, 193);
            }
            if((dirtyFlags2 & 8) != 0)
                drawButton(110, 3, 8, "3", 112, 193);
            if((dirtyFlags2 & 0x10) != 0)
                drawButton(142, 4, 16, "9", 144, 193);
        } else
        if(busy)
        {
            if((dirtyFlags2 & 0x1000) != 0)
                drawButton(13, 8, 4096, "7", 27, 193);
            if((dirtyFlags2 & 0x800) != 0)
                drawButton(142, 7, 2048, "9", 144, 193);
        } else
        {
            if((dirtyFlags2 & 2) != 0)
                drawButton(12, 1, 2, "1", 26, 193);
            if((dirtyFlags2 & 0x20) != 0)
                drawButton(38, 6, 32, "7", 52, 193);
            // 0x180 covers both highlight bits; either change repaints the one icon, whose frame
            // is 19, 21 or 20 for modes 1, 2 and 0.
            if((dirtyFlags2 & 0x180) != 0)
            {
                if(highlightMode == 1)
                    sprites[2].drawFrame(graphics, 19, 73, 191, 0);
                else
                if(highlightMode == 2)
                    sprites[2].drawFrame(graphics, 21, 73, 191, 0);
                else
                    sprites[2].drawFrame(graphics, 20, 73, 191, 0);
                labelFont.setPaletteIndex(4);
                labelFont.drawText(graphics, "0", 85, 193, 0);
            }
            if((dirtyFlags2 & 0x40) != 0)
                drawButton(116, 5, 64, "9", 118, 193);
            if((dirtyFlags2 & 8) != 0)
                drawButton(142, 3, 8, "3", 144, 193);
        }
        if((dirtyFlags2 & 0x400) != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(11, 212, 20, 8);
            if(menuMode)
                drawButton(142, 4, 16, "9", 144, 193);
            else
            if(busy)
                drawButton(142, 7, 2048, "9", 144, 193);
            else
                drawButton(142, 3, 8, "3", 144, 193);
            // The label is drawn on two calls and hidden on the next two, as blinkTimer counts
            // down.
            if(blinkTimer % 4 >= 2)
            {
                labelFont.setPaletteIndex(6);
                labelFont.drawText(graphics, lookupString(1, 88), 11, 220, 36);
            }
            graphics.setColor(-22016);
            graphics.drawLine(7, 216, 3, 216);
            graphics.drawLine(6, 217, 4, 217);
            graphics.drawLine(5, 218, 5, 218);
        }
        // Every dirty part has now been painted, so the mask starts empty for the next call.
        dirtyFlags2 = 0;
    }

}

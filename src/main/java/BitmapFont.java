/*
 * Draws bitmap-font text and single glyph frames from a packed binary font. load parses the
 * palettes, the per-frame rectangles and the compressed pixel data. drawText and measureText walk
 * a string, map each character to a frame through charToFrame, and advance a pen using the frame
 * rectangles. Frame 0, the space glyph, also supplies the font's space width, spacing, line height
 * and baseline. drawFrame decodes one frame into the static pixelBuffer and blits it, and
 * drawMultilineText passes each line to drawText through the static rangeStart and rangeEnd, so
 * all instances share those fields and the buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
    /**
     * Scratch ARGB buffer for one decoded frame, shared by every instance; decodeFrame caps each
     * frame at its 6144 entries, e.g. 96x64 pixels.
     */
    static int pixelBuffer[] = new int[6144];

    short type;
    int palettes[][];
    int paletteCount;
    /**
     * Four bytes per frame: width, height, x offset and y offset; width and height are read
     * unsigned, the offsets signed.
     */
    byte frameRects[];
    byte frameData[][];
    /**
     * Two little-endian shorts per animation, filled by load.
     */
    short animData[];
    byte animRects[];
    /**
     * Set by load when any palette color is not fully opaque, so createRGBImage then honours the
     * alpha channel.
     */
    boolean hasAlpha;
    int paletteIndex;
    /**
     * Results of measureText, kept static so drawText reads them right after measuring.
     */
    static int textWidth;
    static int textHeight;
    /**
     * End index of each line, filled by drawMultilineText; 200 slots.
     */
    int lineEnds[];
    private int lineGap;
    /**
     * When non-negative, these limit measureText and drawText to characters from rangeStart up to
     * but excluding rangeEnd; -1 means the whole string.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;

    BitmapFont(){
        lineGap = 0;
        lineEnds = new int[200];
    }

    /**
     * Parses a font starting at pos; multi-byte numbers are little-endian, e.g. bytes 0x00 0x02
     * give type 512. Any exception while parsing is caught and dropped, so fields set before it
     * keep their values.
     */
    final void load(byte data[], int pos)
    {
        try{
            System.gc();

            type = (short)(((data[pos++] & 0xff)) + ((data[pos++] & 0xff) << 8));
            System.out.println("_type = " + type);
            
            short format = (short)(((data[pos++] & 0xff)) + ((data[pos++] & 0xff) << 8));
            System.out.println("_format = " + format);

            paletteCount = (data[pos++] & 0xff);
            System.out.println("_palettes = " + paletteCount);
            
            int colors = (data[pos++] & 0xff);
            System.out.println("colors = " + colors);
            
            // Sixteen palette slots are allocated whatever paletteCount is; slots at or past
            // paletteCount stay null, which decodeFrame checks.
            palettes = new int[16][];
            for(int i = 0; i < paletteCount; i++)
            {
                palettes[i] = new int[colors];
                for(int j = 0; j < colors; j++)
                {
                    // Each color is a 16-bit ARGB value with four bits per channel.
                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    // 0xF000 (61440) is a fully opaque alpha nibble; anything less marks the font
                    // as having alpha.
                    if((color & 0xf000) != 61440)
                        hasAlpha = true;
                    // Widens each nibble to a byte by repeating it, e.g. 0xF84C becomes
                    // 0xFF8844CC.
                    palettes[i][j] = ((color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf);
                }

            }

            short nFrames = (short)(((data[pos++] & 0xff)) + ((data[pos++] & 0xff) << 8));
            System.out.println("nFrames = " + nFrames);

            // Rectangles for all frames are stored together, before the variable-size pixel
            // blocks.
            frameRects = new byte[nFrames * 4];
            System.arraycopy(data, pos, frameRects, 0, frameRects.length);
            pos += frameRects.length;
            
            frameData = new byte[nFrames][];

            for(int i = 0; i < nFrames; i++)
            {
                // Each frame's pixel block is preceded by its byte length.
                short frameSize = (short)(((data[pos++] & 0xff)) + ((data[pos++] & 0xff) << 8));
                System.out.println("frame["+i+"] size = " + frameSize);
                
                frameData[i] = new byte[frameSize];
                System.arraycopy(data, pos, frameData[i], 0, frameSize);
                pos += frameSize;
            }

            short nAFrames = (short)(((data[pos++] & 0xff)) + ((data[pos++] & 0xff) << 8));
            System.out.println("nAFrames = " + nAFrames);
            if(nAFrames > 0)
            {
                // Four bytes per animation frame.
                animRects = new byte[nAFrames << 2];
                System.arraycopy(data, pos, animRects, 0, animRects.length);
                pos += animRects.length;
            }

            short nAnims = (short)(((data[pos++] & 0xff)) + ((data[pos++] & 0xff) << 8));
            System.out.println("nAnims = " + nAnims);
            if(nAnims > 0)
            {
                animData = new short[nAnims << 1];
                for(int i = 0; i < nAnims; i++)
                {
                    animData[(i << 1) + 0] = (short)(((data[pos++] & 0xff)) + ((data[pos++]& 0xff) << 8));
                    animData[(i << 1) + 1] = (short)(((data[pos++]& 0xff)) + ((data[pos++]& 0xff) << 8));
                }

            }

            System.out.println("--- ok");
            
            System.gc();
        }

        catch(Exception e) { }
    }

    /**
     * Draws a frame with its offset point at (x, y); bit 1 of flags mirrors it horizontally, which
     * also measures the x offset from the right edge. Frames out of range, empty, or wholly
     * outside the clip are skipped before any decoding.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags)
    {
        if(frameRects == null)
            return;
        if(frame < 0 || frame >= frameRects.length >> 2)
            return;
        int offset = frame << 2;
        int w = frameRects[offset + 0] & 0xff;
        int h = frameRects[offset + 1] & 0xff;
        if(w <= 0 || h <= 0)
            return;
        // Example: width 10 and x offset 2 drawn at x=50 starts at 48, or at 42 when mirrored.
        x -= (flags & 1) == 0 ? frameRects[offset + 2] : w - frameRects[offset + 2];
        y -= frameRects[offset + 3];
        if(x + w < g.getClipX() || y + h < g.getClipY() || x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight())
            return;
        decodeFrame(frame, w, h);
        if((flags & 1) != 0) {
            // Transform 2 is Sprite.TRANS_MIRROR; anchor 0 is treated as top-left.
            g.drawRegion(Image.createRGBImage(pixelBuffer, w, h, hasAlpha), 0, 0, w, h, 2, x, y, 0);
        } else {
            g.drawRegion(Image.createRGBImage(pixelBuffer, w, h, hasAlpha), 0, 0, w, h, 0, x, y, 0);
        }
    }

    /**
     * Unpacks a frame into pixelBuffer as ARGB through the current palette, picking the pixel
     * format by type; the pixel count is capped at the buffer size. Nothing is written if the
     * selected palette slot is null or type matches no branch.
     */
    private void decodeFrame(int frame, int width, int height)
    {
        int palette[] = palettes[paletteIndex];
        if(palette == null)
            return;
        // Type 512: one bit per pixel, eight pixels per byte, high bit first.
        if(type == 512)
        {
            byte data[] = frameData[frame];
            int srcPtr = 0;
            int dstPtr = 0;
            int count = width * height;
            if(count >= 6144)
                count = 6144;
            for(; dstPtr < count; srcPtr++)
            {
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 7 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 6 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 5 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 4 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 3 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 2 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 1 & 1];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] & 1];
            }

        } else
        if(type == 1024)
        {
            // Type 1024: two bits per pixel, four pixels per byte, high bits first.
            byte data[] = frameData[frame];
            int srcPtr = 0;
            int dstPtr = 0;
            int count = width * height;
            if(count >= 6144)
                count = 6144;
            while(dstPtr < count)
            {
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 6 & 3];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 4 & 3];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 2 & 3];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] & 3];
                srcPtr++;
            }

        } else
        if(type == 5632)
        {
            // Type 5632: four bits per pixel, high nibble first.
            byte data[] = frameData[frame];
            int srcPtr = 0;
            int dstPtr = 0;
            int count = width * height;
            if(count >= 6144)
                count = 6144;
            for(; dstPtr < count; srcPtr++)
            {
                pixelBuffer[dstPtr++] = palette[data[srcPtr] >> 4 & 0xf];
                pixelBuffer[dstPtr++] = palette[data[srcPtr] & 0xf];
            }

        } else
        if(type == 22018)
        {
            // Type 22018: one byte per pixel, each a direct palette index.
            byte data[] = frameData[frame];
            int count = width * height;
            if(count >= 6144)
                count = 6144;
            for(int i = count - 1; i >= 0; i--)
                pixelBuffer[i] = palette[data[i] & 0xff];

        } else
        if(type == 9985)
        {
            // run-length encoded: a byte above 127 is a run length followed by a palette index
            byte data[] = frameData[frame];
            int dst = 0;
            int idx = 0;
            int count = width * height;
            if(count >= 6144)
                count = 6144;
            while(dst < count) 
            {
                int b = data[idx++] & 0xff;
                // Example: bytes 0x83 0x05 write three pixels of palette[5]; a lone byte 0x05
                // writes one.
                if(b > 127)
                {
                    int col = palette[data[idx++] & 0xff];
                    int run = b - 128;
                    while(run-- > 0) 
                    {
                        pixelBuffer[dst++] = col;
                    }
                } else
                {
                    pixelBuffer[dst++] = palette[b];
                }
            }
        }
    }

    final void setPaletteIndex(int val)
    {
        paletteIndex = val;
    }

    final void setLineGap(int val)
    {
        lineGap = val;
    }

    /**
     * Sets the gap to half the height of frame 0, e.g. 6 for a 12-pixel line.
     */
    final void resetLineGap()
    {
        lineGap = frameRects[1] >> 1;
    }

    /**
     * Stores the pixel size of the text, or of its rangeStart..rangeEnd slice, in textWidth and
     * textHeight, using the same advance rules as drawText. Width is the longest line; height is
     * one line height plus lineGap and a line height for each newline.
     */
    final void measureText(String chars)
    {
        textWidth = 0;
        textHeight = frameRects[1];
        int line = 0;
        int i = rangeStart >= 0 ? rangeStart : 0; int len = rangeEnd >= 0 ? rangeEnd : chars.length();
        while(i < len) 
        {
            char chr = chars.charAt(i);
            // A space advances by frame 0's width plus the spacing in frameRects[2].
            if(chr == ' ')
                line += frameRects[0] + frameRects[2];
            else
            if(chr == '\n')
            {
                if(line > textWidth)
                    textWidth = line;
                line = 0;
                textHeight += lineGap + frameRects[1];
            } else
            if(chr < ' ')
                switch(chr)
                {
                // Code 1 is followed by a palette character, which is skipped here since it has no
                // width.
                case 1:
                    i++;
                    chars.charAt(i);
                    break;
                default:
                    break;

                }
            else
            {
                int frame = charToFrame(chr);
                frame <<= 2;
                // Advance is width minus x offset plus spacing, e.g. width 8, offset 1 and spacing
                // 1 give 8.
                line += (frameRects[frame] & 0xff) - frameRects[frame + 2] + frameRects[2];
            }
            i++;
        }
        if(line > textWidth)
            textWidth = line;
        // Takes one spacing back off, since each glyph added spacing after itself.
        if(textWidth > 0)
            textWidth -= frameRects[2];
    }

    /**
     * Draws text with (x, y) as the anchor; the flag bits match Graphics RIGHT (8), HCENTER (1),
     * BOTTOM (0x20) and VCENTER (2), and the text is measured only when one of them is set.
     * Palette changes made by control code 1 last only for this call.
     */
    final void drawText(Graphics g, String chars, int x, int y, int flags)
    {
        int startX = x;
        // Frame 0's y offset is taken off once here, on top of the per-frame offset that drawFrame
        // subtracts.
        int startY = y - frameRects[3];
        if((flags & 0x2b) != 0)
        {
            measureText(chars);
            if((flags & 8) != 0)
                startX -= textWidth;
            else
            if((flags & 1) != 0)
                startX -= textWidth >> 1;
            if((flags & 0x20) != 0)
                startY -= textHeight;
            else
            if((flags & 2) != 0)
                startY -= textHeight >> 1;
        }
        x = startX; y = startY;
        int oldPalette = paletteIndex;
        int i = rangeStart >= 0 ? rangeStart : 0; int len = rangeEnd >= 0 ? rangeEnd : chars.length();
        while(i < len) 
        {
            char chr = chars.charAt(i);
            if(chr == ' ')
                x += frameRects[0] + frameRects[2];
            else
            if(chr == '\n')
            {
                x = startX;
                y += lineGap + frameRects[1];
            } else
            if(chr < ' ')
            {
                switch(chr)
                {
                case 1:
                    // The character after code 1 is used as the palette index, e.g. code 1
                    // followed by code 2 switches to palette 2.
                    paletteIndex = chars.charAt(++i);
                    break;
                }
            } else
            {
                int frame = charToFrame(chr);
                // Glyphs are drawn unmirrored whatever flags holds.
                drawFrame(g, frame, x, y, 0);
                frame <<= 2;
                x += (frameRects[frame] & 0xff) - frameRects[frame + 2] + frameRects[2];
            }
            i++;
        }
        paletteIndex = oldPalette;
    }

    /**
     * Maps a character code to its frame index in the font
     */
    public final int charToFrame(int chr) {
        // Lowercase ASCII folds to uppercase, e.g. 'a' (97) gives frame 33; the result is the code
        // minus 32, so a space is frame 0.
        if (chr >= 97 && chr <= 122) {
            chr = 65 + chr - 97;
        } else {
            if (chr > 127) {
                // Latin-1 capitals 192..221 are shifted to their lowercase codes so both cases
                // share a glyph, e.g. 201 becomes 233, then 136, which is frame 104.
                if (chr >= 192 && chr <= 221) {
                    chr += 32;
                }

                // Maps the listed codes to glyph slots from 128 up; any code above 127 not listed
                // is logged and falls back to '?' (63, frame 31).
                switch(chr) {
                    case 156:
                        chr = 153;
                        break;
                    case 158:
                        chr = 158;
                        break;
                    case 161:
                        chr = 156;
                        break;
                    case 169:
                    case 9678:
                        chr = 159;
                        break;
                    case 188:
                        chr = 133;
                        break;
                    case 189:
                        chr = 148;
                        break;
                    case 190:
                        chr = 149;
                        break;
                    case 191:
                        chr = 157;
                        break;
                    case 223:
                        chr = 134;
                        break;
                    case 224:
                        chr = 130;
                        break;
                    case 225:
                        chr = 129;
                        break;
                    case 226:
                        chr = 131;
                        break;
                    case 227:
                        chr = 132;
                        break;
                    case 228:
                        chr = 128;
                        break;
                    case 231:
                        chr = 135;
                        break;
                    case 232:
                        chr = 137;
                        break;
                    case 233:
                        chr = 136;
                        break;
                    case 234:
                        chr = 138;
                        break;
                    case 236:
                        chr = 140;
                        break;
                    case 237:
                        chr = 139;
                        break;
                    case 238:
                        chr = 141;
                        break;
                    case 239:
                        chr = 155;
                        break;
                    case 241:
                        chr = 142;
                        break;
                    case 242:
                        chr = 145;
                        break;
                    case 243:
                        chr = 144;
                        break;
                    case 244:
                        chr = 147;
                        break;
                    case 245:
                        chr = 146;
                        break;
                    case 246:
                        chr = 143;
                        break;
                    case 249:
                        chr = 152;
                        break;
                    case 250:
                        chr = 151;
                        break;
                    case 251:
                        chr = 'z';
                        break;
                    case 252:
                        chr = 150;
                        break;
                    default:
                        System.out.println("Char2Frame(" + chr + ") ret '?'");
                        chr = 63;
                }
            }

        }

        return chr - 32;
    }

    /**
     * Draws text line by line, splitting at newlines. BOTTOM (0x20) or VCENTER (2) shift y by all
     * the line steps after the first, and each line then goes through drawText with flags passed
     * on.
     */
    final void drawMultilineText(Graphics g, String chars, int x, int y, int flags)
    {
        int cur = 0;
        int len = chars.length();
        for(int i = 0; i < len; i++)
            if(chars.charAt(i) == '\n')
            {
                // Stops recording after 199 newlines so the final end index still fits in
                // lineEnds.
                if(cur >= 199)
                    break;
                lineEnds[cur++] = i;
            }

        // The string length closes the last line, so cur is at least 1; e.g. "AB\nC" gives
        // lineEnds 2 and 4, so the lines are 0..2 and 3..4.
        lineEnds[cur++] = len;
        // Vertical step between lines: the gap plus frame 0's height.
        int dy = lineGap + frameRects[1];
        if((flags & 0x20) != 0)
            y -= dy * (cur - 1);
        else
        if((flags & 2) != 0)
            y -= (dy * (cur - 1)) >> 1;
        for(int i = 0; i < cur; i++)
        {
            // Each line starts just past the previous newline.
            rangeStart = i <= 0 ? 0 : lineEnds[i - 1] + 1;
            rangeEnd = lineEnds[i];
            drawText(g, chars, x, y + i * dy, flags);
        }

        // Resetting the range lets later drawText and measureText calls cover whole strings.
        rangeStart = -1;
        rangeEnd = -1;
    }
}

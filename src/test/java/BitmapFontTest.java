/*
 * Builds little-endian font images byte by byte and loads them into BitmapFont. The first test
 * checks the parsed type, palette colours, frame count and text measurement, which uses frame
 * widths, x anchors, the letter spacing and the line gap. The second builds a 201-colour image
 * whose pixels are one byte each and checks that bytes above 127 still pick their palette entries.
 * It reaches the private decodeFrame through GameAccess.invoke.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BitmapFontTest
{
    /**
     * Low byte first, then high byte: 1024 is written as 0x00, 0x04.
     */
    static void u16(ByteArrayOutputStream out, int v) { out.write(v & 0xff); out.write(v >> 8 & 0xff); }

    /** A 2-bit font (type 1024) with frames for ' ' (frame 0), '!' (1) and '"' (2). */
    static byte[] font()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 1024);
        u16(out, 0);
        out.write(1);                       // palettes
        out.write(4);                       // colours
        // The assertions below expect each 4-bit part of a colour to be widened to a byte: 0xf888
        // becomes 0xff888888.
        u16(out, 0x0000); u16(out, 0xffff); u16(out, 0xf000); u16(out, 0xf888);
        u16(out, 3);                        // frames: w, h, x anchor (letter spacing on frame 0), y anchor
        out.write(new byte[] { 4, 8, 1, 0,   5, 8, 0, 0,   7, 8, 2, 0 }, 0, 12);
        // At two bits a pixel, 4x8, 5x8 and 7x8 frames need 32, 40 and 56 pixels, that is 8, 10
        // and 14 bytes. Each 0x55 byte makes every pixel colour 1.
        int sizes[] = { 8, 10, 14 };
        for(int i = 0; i < 3; i++)
        {
            u16(out, sizes[i]);
            for(int j = 0; j < sizes[i]; j++)
                out.write(0x55);
        }
        u16(out, 0);
        u16(out, 0);
        return out.toByteArray();
    }

    @Test
    public void loadsAndMeasures()
    {
        BitmapFont f = new BitmapFont();
        byte data[] = font();
        // Three leading bytes check that load reads from the given offset and not from the start
        // of the array.
        byte shifted[] = new byte[data.length + 3];
        System.arraycopy(data, 0, shifted, 3, data.length);
        f.load(shifted, 3);
        assertEquals(1024, f.type);
        assertEquals(3, f.frameRects.length / 4);
        assertEquals(0xffffffff, f.palettes[0][1]);
        assertEquals(0xff888888, f.palettes[0][3]);
        assertTrue(f.hasAlpha);
        // '!' is 5 wide, '"' is 7 wide less its anchor 2; each glyph and the space add the spacing 1.
        f.measureText("! \"");
        // The last glyph's spacing is not counted: 6 + 5 + 6 - 1 = 16.
        assertEquals(5 + 1 + (4 + 1) + (7 - 2 + 1) - 1, BitmapFont.textWidth);
        assertEquals(8, BitmapFont.textHeight);
        f.setLineGap(2);
        f.measureText("!\n!");
        assertEquals(5, BitmapFont.textWidth);
        // Width is the widest line with no trailing spacing (5). Height is two lines of 8 with the
        // gap of 2 between them.
        assertEquals(8 + 2 + 8, BitmapFont.textHeight);
    }

    @Test
    public void decodesByteIndexedPixelsAbove127()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 22018);
        u16(out, 0);
        out.write(1);
        // 201 colours make index 200 valid. As a signed byte, 200 is -56, so it must be read
        // unsigned to reach the palette.
        out.write(201);
        for(int i = 0; i < 201; i++)
            u16(out, 0xf000 | i);
        u16(out, 1);
        // One frame two pixels wide and one high, so its data below is the two bytes 200 and 7.
        out.write(new byte[] { 2, 1, 0, 0 }, 0, 4);
        u16(out, 2);
        out.write(200);
        out.write(7);
        u16(out, 0);
        u16(out, 0);
        BitmapFont f = new BitmapFont();
        f.load(out.toByteArray(), 0);
        // The result lands in the static pixelBuffer, one palette colour per pixel.
        GameAccess.invoke(BitmapFont.class, f, "decodeFrame", 0, 2, 1);
        assertEquals(f.palettes[0][200], BitmapFont.pixelBuffer[0]);
        assertEquals(f.palettes[0][7], BitmapFont.pixelBuffer[1]);
    }
}

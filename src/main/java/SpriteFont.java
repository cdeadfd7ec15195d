import javax.microedition.lcdui.Graphics;

public final class SpriteFont {
    public short format;
    public byte[][] frameData;
    public byte[] frameInfo;
    public int paletteCount;
    public boolean hasAlpha;
    public int[][] palettes;
    public int paletteIndex;
    public static int[] mono1bitBuf = new int[1024];
    public static int[] pixels2bitBuf = new int[1024];
    public static int[] pixels4bitBuf = new int[1024];
    public static int[] pixelsRleBuf = new int[10240];
    public static int[] pixels8bitBuf = new int[1024];
    public short[] shortPairs;
    public byte[] extraData;
    public static int textWidth;
    public static int textHeight;
    public static int rangeStart = -1;
    public static int rangeEnd = -1;
    public static boolean underscoreBreaksLine = true;
    public static boolean unusedFlag = false;

    public void load(byte[] source, int offset) {
        try {
            int pos = offset;
            System.gc();
            this.format = (short)((source[pos++] & 0xFF) + ((source[pos++] & 0xFF) << 8));
            short headerValue = (short)((source[pos++] & 0xFF) + ((source[pos++] & 0xFF) << 8));
            this.paletteCount = source[pos++] & 0xFF;
            int paletteSize = source[pos++] & 0xFF;
            this.palettes = new int[17][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new int[paletteSize];
                for (int j = 0; j < paletteSize; ++j) {
                    short packed = (short)((source[pos++] & 0xFF) + ((source[pos++] & 0xFF) << 8));
                    int color4444 = packed;
                    // ARGB4444 -> ARGB8888, alpha is either fully opaque or fully transparent
                    int alpha = (color4444 & 0xF000) << 16;
                    if (alpha != 0) {
                        alpha = -16777216;
                    }
                    this.palettes[i][j] = alpha | (color4444 << 12 & 0xF00000) | (color4444 << 8 & 0xF000) | (color4444 << 4 & 0xF0);
                    if ((packed & 0xF000) == 61440) continue;
                    this.hasAlpha = true;
                }
            }
            short frameCount = (short)((source[pos++] & 0xFF) + ((source[pos++] & 0xFF) << 8));
            this.frameInfo = new byte[frameCount * 4];
            System.arraycopy(source, pos, this.frameInfo, 0, this.frameInfo.length);
            int cursor = pos + this.frameInfo.length;
            this.frameData = new byte[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                short dataLength = (short)((source[cursor++] & 0xFF) + ((source[cursor++] & 0xFF) << 8));
                this.frameData[i] = new byte[dataLength];
                System.arraycopy(source, cursor, this.frameData[i], 0, dataLength);
                cursor += dataLength;
            }
            short extraCount = (short)((source[cursor++] & 0xFF) + ((source[cursor++] & 0xFF) << 8));
            if (extraCount > 0) {
                this.extraData = new byte[extraCount * 4];
                System.arraycopy(source, cursor, this.extraData, 0, this.extraData.length);
                cursor += this.extraData.length;
            }
            short pairCount = (short)((source[cursor++] & 0xFF) + ((source[cursor++] & 0xFF) << 8));
            if (pairCount > 0) {
                this.shortPairs = new short[pairCount * 2];
                for (int i = 0; i < pairCount; ++i) {
                    this.shortPairs[i * 2 + 0] = (short)((source[cursor++] & 0xFF) + ((source[cursor++] & 0xFF) << 8));
                    this.shortPairs[i * 2 + 1] = (short)((source[cursor++] & 0xFF) + ((source[cursor++] & 0xFF) << 8));
                }
            }
            System.gc();
        }
        catch (Exception exception) {
            ErrorLog.logError(exception, "cSprite.Load()");
        }
    }

    public int getFrameWidth(int frame) {
        if (this.frameInfo == null) {
            return -1;
        }
        if (frame >= 0 && frame < this.frameInfo.length / 4) {
            return this.frameInfo[frame << 2] & 0xFF;
        }
        return -1;
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        if (this.frameInfo == null) {
            return;
        }
        if (frame < 0 || frame >= this.frameInfo.length / 4) {
            return;
        }
        int infoIndex = frame * 4;
        int width = this.frameInfo[infoIndex + 0] & 0xFF;
        int height = this.frameInfo[infoIndex + 1] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        int left = x - ((flags & 1) != 0 ? width - this.frameInfo[infoIndex + 2] : this.frameInfo[infoIndex + 2]);
        int top = y - this.frameInfo[infoIndex + 3];
        if (left + width < graphics.getClipX() || top + height < graphics.getClipY()) {
            return;
        }
        if (left >= graphics.getClipX() + graphics.getClipWidth() || top >= graphics.getClipY() + graphics.getClipHeight()) {
            return;
        }
        int[] palette = this.palettes[this.paletteIndex];
        if (palette == null) {
            return;
        }
        if (this.format == 512) {
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            while (dst < count) {
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 7 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 6 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 5 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 4 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 3 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 2 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 1 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] & 1];
                ++src;
            }
            graphics.drawRGB(SpriteFont.mono1bitBuf, 0, width, left, top, width, height, this.hasAlpha);
        } else if (this.format == 1024) {
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            while (dst < count) {
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] >> 6 & 3];
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] >> 4 & 3];
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] >> 2 & 3];
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] & 3];
                ++src;
            }
            try {
                graphics.drawRGB(SpriteFont.pixels2bitBuf, 0, width, left, top, width, height, this.hasAlpha);
            }
            catch (Exception exception) {
                // empty catch block
            }
        } else if (this.format == 5632) {
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            while (dst < count) {
                SpriteFont.pixels4bitBuf[dst++] = palette[data[src] >> 4 & 15];
                SpriteFont.pixels4bitBuf[dst++] = palette[data[src] & 15];
                ++src;
            }
            graphics.drawRGB(SpriteFont.pixels4bitBuf, 0, width, left, top, width, height, this.hasAlpha);
        } else if (this.format == 22018) {
            byte[] data = this.frameData[frame];
            for (int i = width * height - 1; i >= 0; --i) {
                SpriteFont.pixels8bitBuf[i] = palette[data[i] & 0xFF];
            }
            graphics.drawRGB(SpriteFont.pixels8bitBuf, 0, width, left, top, width, height, this.hasAlpha);
        } else if (this.format == 9985) {
            // run-length encoded: codes above 127 repeat the next palette entry (code - 128) times
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            try {
                decode: while (dst < count) {
                    int code = data[src++] & 0xFF;
                    if (code > 127) {
                        int color = palette[data[src++] & 0xFF];
                        code -= 128;
                        while (true) {
                            if (code-- <= 0) continue decode;
                            SpriteFont.pixelsRleBuf[dst++] = color;
                        }
                    }
                    SpriteFont.pixelsRleBuf[dst++] = palette[code];
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            graphics.drawRGB(SpriteFont.pixelsRleBuf, 0, width, left, top, width, height, this.hasAlpha);
        }
    }

    public void drawFrameCached(ScaledGraphics scaled, int frame, int x, int y, int flags) {
        if (this.frameInfo == null) {
            return;
        }
        if (frame < 0 || frame >= this.frameInfo.length / 4) {
            return;
        }
        int infoIndex = frame * 4;
        int cacheKey = -1;
        int formatId = 0;
        if (this.format == 512) {
            formatId = 1;
        } else if (this.format == 1024) {
            formatId = 2;
        } else if (this.format == 5632) {
            formatId = 3;
        } else if (this.format == 9985) {
            formatId = 4;
        } else if (this.format == 22018) {
            formatId = 5;
        }
        int width = this.frameInfo[infoIndex + 0] & 0xFF;
        int height = this.frameInfo[infoIndex + 1] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (flags == 0) {
            cacheKey = this.paletteIndex * 10000000 + frame * 10000 + formatId * 100 + width * height;
        }
        int left = x - ((flags & 1) != 0 ? width - this.frameInfo[infoIndex + 2] : this.frameInfo[infoIndex + 2]);
        int top = y - this.frameInfo[infoIndex + 3];
        if (left + width < scaled.getClipX() || top + height < scaled.getClipY()) {
            return;
        }
        if (left >= scaled.getClipX() + scaled.getClipWidth() || top >= scaled.getClipY() + scaled.getClipHeight()) {
            return;
        }
        int[] palette = this.palettes[this.paletteIndex];
        if (palette == null) {
            return;
        }
        if (this.format == 512) {
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            while (dst < count) {
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 7 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 6 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 5 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 4 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 3 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 2 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] >> 1 & 1];
                SpriteFont.mono1bitBuf[dst++] = palette[data[src] & 1];
                ++src;
            }
            scaled.drawRgb(SpriteFont.mono1bitBuf, 0, width, left, top, width, height, this.hasAlpha, cacheKey);
        } else if (this.format == 1024) {
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            while (dst < count) {
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] >> 6 & 3];
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] >> 4 & 3];
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] >> 2 & 3];
                SpriteFont.pixels2bitBuf[dst++] = palette[data[src] & 3];
                ++src;
            }
            try {
                scaled.drawRgb(SpriteFont.pixels2bitBuf, 0, width, left, top, width, height, this.hasAlpha, cacheKey);
            }
            catch (Exception exception) {
                // empty catch block
            }
        } else if (this.format == 5632) {
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            while (dst < count) {
                SpriteFont.pixels4bitBuf[dst++] = palette[data[src] >> 4 & 15];
                SpriteFont.pixels4bitBuf[dst++] = palette[data[src] & 15];
                ++src;
            }
            scaled.drawRgb(SpriteFont.pixels4bitBuf, 0, width, left, top, width, height, this.hasAlpha, cacheKey);
        } else if (this.format == 22018) {
            byte[] data = this.frameData[frame];
            for (int i = width * height - 1; i >= 0; --i) {
                SpriteFont.pixels8bitBuf[i] = palette[data[i] & 0xFF];
            }
            scaled.drawRgb(SpriteFont.pixels8bitBuf, 0, width, left, top, width, height, this.hasAlpha, cacheKey);
        } else if (this.format == 9985) {
            // run-length encoded: codes above 127 repeat the next palette entry (code - 128) times
            byte[] data = this.frameData[frame];
            int src = 0;
            int dst = 0;
            int count = width * height;
            try {
                decode: while (dst < count) {
                    int code = data[src++] & 0xFF;
                    if (code > 127) {
                        int color = palette[data[src++] & 0xFF];
                        code -= 128;
                        while (true) {
                            if (code-- <= 0) continue decode;
                            SpriteFont.pixelsRleBuf[dst++] = color;
                        }
                    }
                    SpriteFont.pixelsRleBuf[dst++] = palette[code];
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            scaled.drawRgb(SpriteFont.pixelsRleBuf, 0, width, left, top, width, height, this.hasAlpha, cacheKey + SpriteFont.pixelsRleBuf[width + 22]);
        }
    }

    public void setPaletteIndex(int index) {
        this.paletteIndex = index;
    }

    public void setRange(int start, int end) {
        SpriteFont.rangeStart = start;
        SpriteFont.rangeEnd = end;
    }

    public void measureText(String text) {
        textWidth = 0;
        textHeight = this.frameInfo[1];
        int lineWidth = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                lineWidth += this.frameInfo[0] + this.frameInfo[2];
                continue;
            }
            if (c == '\n' || c == '_' && underscoreBreaksLine) {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                textHeight += this.frameInfo[1];
                continue;
            }
            if (c < ' ') {
                // \u0001 is followed by a palette index character
                switch (c) {
                    case '\u0001': {
                        c = text.charAt(++i);
                        break;
                    }
                }
                continue;
            }
            int infoIndex = this.charToFrame(c) * 4;
            lineWidth += (this.frameInfo[infoIndex] & 0xFF) - this.frameInfo[infoIndex + 2] + this.frameInfo[2];
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth > 0) {
            textWidth -= this.frameInfo[2];
        }
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int baseY = y - this.frameInfo[3];
        if ((anchor & 0x2B) != 0) {
            this.measureText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth / 2;
            }
            if ((anchor & 0x20) != 0) {
                baseY -= textHeight;
            } else if ((anchor & 2) != 0) {
                baseY -= textHeight / 2;
            }
        }
        int penX = x;
        int penY = baseY;
        int savedPalette = this.paletteIndex;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                penX += this.frameInfo[0] + this.frameInfo[2];
                continue;
            }
            if (c == '\n' || c == '_' && underscoreBreaksLine) {
                penX = x;
                penY += this.frameInfo[1];
                continue;
            }
            if (c < ' ') {
                switch (c) {
                    case '\u0001': {
                        this.paletteIndex = text.charAt(++i);
                        break;
                    }
                }
                continue;
            }
            int frame = this.charToFrame(c);
            this.drawFrame(graphics, frame, penX, penY, 0);
            int infoIndex = frame * 4;
            penX += (this.frameInfo[infoIndex] & 0xFF) - this.frameInfo[infoIndex + 2] + this.frameInfo[2];
        }
        this.paletteIndex = savedPalette;
    }

    public void drawTextCached(ScaledGraphics scaled, String text, int x, int y, int anchor) {
        int baseY = y - this.frameInfo[3];
        if ((anchor & 0x2B) != 0) {
            this.measureText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth / 2;
            }
            if ((anchor & 0x20) != 0) {
                baseY -= textHeight;
            } else if ((anchor & 2) != 0) {
                baseY -= textHeight / 2;
            }
        }
        int penX = x;
        int penY = baseY;
        int savedPalette = this.paletteIndex;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                penX += this.frameInfo[0] + this.frameInfo[2];
                continue;
            }
            if (c == '\n' || c == '_' && underscoreBreaksLine) {
                penX = x;
                penY += this.frameInfo[1];
                continue;
            }
            if (c < ' ') {
                switch (c) {
                    case '\u0001': {
                        this.paletteIndex = text.charAt(++i);
                        break;
                    }
                }
                continue;
            }
            int frame = this.charToFrame(c);
            this.drawFrameCached(scaled, frame, penX, penY, 0);
            int infoIndex = frame * 4;
            penX += (this.frameInfo[infoIndex] & 0xFF) - this.frameInfo[infoIndex + 2] + this.frameInfo[2];
        }
        this.paletteIndex = savedPalette;
    }

    public int findMarkerX(ScaledGraphics scaled, String text, int x, int y, int anchor, String marker) {
        int baseY = y - this.frameInfo[3];
        if ((anchor & 0x2B) != 0) {
            this.measureText(text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth / 2;
            }
            if ((anchor & 0x20) != 0) {
                baseY -= textHeight;
            } else if ((anchor & 2) != 0) {
                baseY -= textHeight / 2;
            }
        }
        int penX = x;
        int penY = baseY;
        int savedPalette = this.paletteIndex;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                penX += this.frameInfo[0] + this.frameInfo[2];
                continue;
            }
            if (c == '\n' || c == '_' && underscoreBreaksLine) {
                penX = x;
                penY += this.frameInfo[1];
                continue;
            }
            if (c < ' ') {
                switch (c) {
                    case '\u0001': {
                        this.paletteIndex = text.charAt(++i);
                        break;
                    }
                }
                continue;
            }
            int infoIndex = this.charToFrame(c) * 4;
            if (text.startsWith(marker, i)) {
                this.paletteIndex = savedPalette;
                return penX;
            }
            penX += (this.frameInfo[infoIndex] & 0xFF) - this.frameInfo[infoIndex + 2] + this.frameInfo[2];
        }
        this.paletteIndex = savedPalette;
        return -1;
    }

    // Maps a character code to a glyph frame; lowercase letters use the uppercase glyphs.
    private int charToFrame(int ch) {
        if (ch >= 97 && ch <= 122) {
            ch = ch - 97 + 65;
        } else if (ch > 127) {
            if (ch >= 192 && ch <= 221) {
                ch += 32;
            }
            switch (ch) {
                case 224: {
                    ch = 130;
                    break;
                }
                case 225: {
                    ch = 129;
                    break;
                }
                case 226: {
                    ch = 131;
                    break;
                }
                case 228: {
                    ch = 128;
                    break;
                }
                case 227: {
                    ch = 132;
                    break;
                }
                case 158: {
                    ch = 158;
                    break;
                }
                case 232: {
                    ch = 137;
                    break;
                }
                case 233: {
                    ch = 136;
                    break;
                }
                case 234: {
                    ch = 138;
                    break;
                }
                case 231: {
                    ch = 135;
                    break;
                }
                case 236: {
                    ch = 140;
                    break;
                }
                case 237: {
                    ch = 139;
                    break;
                }
                case 238: {
                    ch = 141;
                    break;
                }
                case 239: {
                    ch = 155;
                    break;
                }
                case 241: {
                    ch = 142;
                    break;
                }
                case 156: 
                case 338: {
                    ch = 153;
                    break;
                }
                case 161: {
                    ch = 156;
                    break;
                }
                case 242: {
                    ch = 145;
                    break;
                }
                case 243: {
                    ch = 144;
                    break;
                }
                case 244: {
                    ch = 147;
                    break;
                }
                case 245: {
                    ch = 146;
                    break;
                }
                case 246: {
                    ch = 143;
                    break;
                }
                case 191: {
                    ch = 157;
                    break;
                }
                case 223: {
                    ch = 134;
                    break;
                }
                case 249: {
                    ch = 152;
                    break;
                }
                case 250: {
                    ch = 151;
                    break;
                }
                case 252: {
                    ch = 150;
                    break;
                }
                case 169: {
                    ch = 159;
                    break;
                }
                case 188: {
                    ch = 133;
                    break;
                }
                case 189: {
                    ch = 148;
                    break;
                }
                case 190: {
                    ch = 149;
                    break;
                }
                default: {
                    System.out.println(new StringBuffer().append("Char2Frame(").append(ch).append(") ret '?'").toString());
                    ch = 63;
                }
            }
        }
        return ch - 32;
    }

    public void drawMultiLine(ScaledGraphics scaled, String text, int x, int y, int anchor) {
        int lineCount = 0;
        int length = text.length();
        int[] lineEnds = new int[100];
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) != '\n') continue;
            lineEnds[lineCount++] = i;
        }
        lineEnds[lineCount++] = length;
        int lineHeight = this.frameInfo[1] * 3 / 2;
        if ((anchor & 0x20) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineCount - 1) / 2;
        }
        for (int i = 0; i < lineCount; ++i) {
            SpriteFont.rangeStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
            SpriteFont.rangeEnd = lineEnds[i];
            this.drawTextCached(scaled, text, x, y + i * lineHeight, anchor);
        }
        SpriteFont.rangeStart = -1;
        SpriteFont.rangeEnd = -1;
    }

    public void drawLines(ScaledGraphics scaled, String text, int x, int y, int lineSpacing, int anchor) {
        int start = 0;
        int penY = y;
        int newline = 0;
        while (newline != -1) {
            if ((newline = text.indexOf(10, start)) != -1) {
                this.drawTextCached(scaled, text.substring(start, newline), x, penY, anchor);
                start = newline + 1;
            } else {
                String rest = text.substring(start);
                if (rest != null) {
                    this.drawTextCached(scaled, rest, x, penY, anchor);
                }
                start = newline + 1;
            }
            penY += lineSpacing;
        }
    }
}

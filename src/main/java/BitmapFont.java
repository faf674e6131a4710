import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** JavaME-style bitmap font. */
public final class BitmapFont {
    /** Base images. */
    public static Image[] images;
    /** 1 for single images, N for animations. */
    public static byte[] groupSizes;
    /** Uppercase range. */
    public static int upperFirst = 'A', upperLast = 'Z';
    /** Lowercase range. */
    public static int lowerFirst = 'a', lowerLast = 'z';
    /** Uppercase range size. */
    public static int upperRange = upperLast - upperFirst;
    /** Lowercase range size. */
    public static int lowerRange = lowerLast - lowerFirst;
    /** Combined range size. */
    public static int totalRange = upperRange + lowerRange;
    /** Source characters for substitutions. */
    public static char[] substituteFrom;
    /** Target characters for substitutions. */
    public static char[] substituteTo;
    /** Substitution flags. */
    public static byte[] substituteFlags;
    /** Character set per font. */
    public static char[][] glyphChars;
    /** Reserved spacing array. */
    public static byte[] spacing;
    /** Glyph height per font. */
    public static byte[] heights;
    /** X offset per font. */
    public static byte[] xOffsets;
    /** Lowercase Y offset. */
    public static byte[] lowerYOffsets;
    /** Default Y offset. */
    public static byte[] yOffsets;
    /** Glyph metrics per font. */
    public static byte[][] glyphData;
    /** Uppercase-only flags. */
    public static boolean[] uppercaseOnly;
    /** Condensed mode flags. */
    public static boolean[] condensed;
    /** Space widths. */
    public static byte[] spaceWidths;
    /** Extra advance added after each glyph. */
    public static byte[] extraAdvances;
    /** Current font source. */
    public static String fontPath;
    /** Image count. */
    public static int imageCount;
    /** Reusable char buffer. */
    public static char[] charBuffer = new char[64];

    /** Load font. */
    public static final void loadFont(Class caller) {
        // Only a change of font resource triggers a load; calling again with the same language
        // keeps the current images and metrics.
        if (!selectLanguage())
            return;
        // fontPath was just set by selectLanguage, so the resource name matches the active
        // language.
        final InputStream rawIn = caller.getResourceAsStream(fontPath);
        try {
            // Read tightly-packed image data.
            DataInputStream in = new DataInputStream(rawIn);
            // Any exception while reading leaves the arrays in whatever partial state readFont
            // reached.
            readFont(in);
            in.close();
        } catch (Exception e) {
            // Load failures are ignored; the stream is closed below.
        } finally {
            // The stream is closed here as well, because an exception in readFont skips the close
            // above.
            try {
                rawIn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Select language.
     * 
     * @return Reload required.
     */
    private static boolean selectLanguage() {
        // Each language sets its own code point ranges; anything other than "el" or "ru" falls
        // back to Latin A-Z and a-z.
        String lang = MainCanvas.languages[MainCanvas.langIndex].toLowerCase();
        String source;
        if (lang.equals("el")) {
            source = "/font__el";
            upperFirst = 913;
            upperLast = 937;
            lowerFirst = 945;
            lowerLast = 969;
        } else if (lang.equals("ru")) {
            source = "/font__ru";
            upperFirst = 1040;
            upperLast = 1071;
            lowerFirst = 1072;
            lowerLast = 1103;
        } else {
            source = "/font";
            upperFirst = 'A';
            upperLast = 'Z';
            lowerFirst = 'a';
            lowerLast = 'z';
        }
        // Ranges are last minus first, so for Latin upperRange is 25, not 26, and totalRange is
        // 50.
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        totalRange = upperRange + lowerRange;
        // Remove old font, if any.
        final boolean reload;
        // A reload is needed only when the path changes; old image references are dropped so they
        // can be collected before the new set loads.
        if ((reload = !source.equals(fontPath)) && images != null && images.length > 0) {
            for (int i = images.length - 1; i > -1; --i) {
                images[i] = null;
            }
        }
        // This is set after the comparison so the next call sees this language as already loaded.
        fontPath = source;
        return reload;
    }

    /**
     * Read resource.
     * 
     * @param in
     *            Input stream.
     * @throws IOException
     *             Input stream I/O issue.
     */
    private static void readFont(DataInputStream in) throws IOException {
        // This call refreshes the ranges; it also sets fontPath, so it returns false here.
        selectLanguage();
        // Every per-font array below has one slot per image, so a font index is an image index.
        images = new Image[imageCount = in.readShort()];
        groupSizes = new byte[imageCount];
        // Read tightly-packed frames.
        for (int i = 0; i < imageCount; i += groupSizes[i]) {
            GameMidlet.loadFrames(in, images, groupSizes, i, -1, false);
        }
        // Substitutions.
        substituteFrom = in.readUTF().toCharArray();
        // substituteFrom and substituteTo are matched by position, and substituteFlags is indexed
        // by the same position.
        substituteTo = in.readUTF().toCharArray();
        substituteFlags = new byte[in.readShort()];
        if (substituteFlags.length > 0) {
            in.readFully(substituteFlags, 0, substituteFlags.length);
        }
        in.readShort(); // Value not used.
        // Read metrics.
        glyphChars = new char[imageCount][];
        heights = new byte[imageCount];
        spacing = new byte[imageCount];
        xOffsets = new byte[imageCount];
        lowerYOffsets = new byte[imageCount];
        yOffsets = new byte[imageCount];
        uppercaseOnly = new boolean[imageCount];
        condensed = new boolean[imageCount];
        glyphData = new byte[imageCount][];
        extraAdvances = new byte[imageCount];
        spaceWidths = new byte[imageCount];
        in.readShort(); // Value not used.
        // This loop must read exactly one metric record per group, not per frame, because the
        // inner while advances i across the group.
        for (int i = 0; i < imageCount; ++i) {
            // Frames sharing this entry's metrics.
            int frameCount = groupSizes[i];
            glyphChars[i] = in.readUTF().toCharArray();
            uppercaseOnly[i] = false;
            glyphData[i] = null;
            extraAdvances[i] = 0;
            int modCount = in.readShort();
            // Records are tagged by a type byte; an unknown tag reads no payload, so later records
            // would be read out of step.
            while (--modCount >= 0) {
                switch (in.readByte()) {
                case 0: // Uppercase only flag.
                    uppercaseOnly[i] = in.readBoolean();
                    break;
                case 1: // Glyph data.
                    final int metricLength = in.readShort();
                    glyphData[i] = new byte[metricLength];
                    if (metricLength > 0)
                        in.readFully(glyphData[i]);
                    // Height is derived from the glyph at frame 0, as its height plus its y
                    // adjust, for example 9 + 2 = 11; a later type 4 record overrides it.
                    heights[i] = (byte) (glyphData[i][3] + glyphData[i][4]);
                    break;
                case 2: // Glyph spacing.
                    extraAdvances[i] = in.readByte();
                    break;
                case 3: // Default Y offset.
                    yOffsets[i] = in.readByte();
                    break;
                case 4: // Height.
                    heights[i] = in.readByte();
                    break;
                case 5: // X offset.
                    xOffsets[i] = in.readByte();
                    break;
                case 6: // Lowercase Y offset.
                    lowerYOffsets[i] = in.readByte();
                    break;
                case 7: // Condensed (reserved).
                    condensed[i] = in.readByte() != 0;
                    break;
                case 8: // Space width (optional).
                    spaceWidths[i] = in.readByte();
                    break;
                }
            }
            // Without an explicit space width, the width of glyph 0 is used.
            if (spaceWidths[i] <= 0) {
                spaceWidths[i] = glyphData[i][2];
            }
            // Add implicit images to metric list.
            while (frameCount > 1) {
                ++i;
                --frameCount;
                glyphChars[i] = glyphChars[i - 1];
                heights[i] = heights[i - 1];
                spacing[i] = spacing[i - 1];
                uppercaseOnly[i] = uppercaseOnly[i - 1];
                glyphData[i] = glyphData[i - 1];
                extraAdvances[i] = extraAdvances[i - 1];
                spaceWidths[i] = spaceWidths[i - 1];
                xOffsets[i] = xOffsets[i - 1];
                lowerYOffsets[i] = lowerYOffsets[i - 1];
                yOffsets[i] = yOffsets[i - 1];
                condensed[i] = condensed[i - 1];
            }
        }
    }

    /**
     * Draw glyphs.
     * 
     * @param fontIndex
     *            Font index.
     * @param str
     *            Character array.
     * @param offset
     *            Unused; drawing starts at index 0.
     * @param len
     *            Character length.
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @param anchor
     *            Drawing flags.
     */
    public static final void drawChars(int fontIndex, char[] str, int offset, int len, int x,
            int y, int anchor) {
        // Nothing is drawn before a font has loaded or for an index past the loaded set.
        if (glyphData == null || fontIndex >= glyphData.length)
            return;
        final Graphics g = GameMidlet.graphics;
        final Image image = images[fontIndex];
        final byte baseXOffset = xOffsets[fontIndex];
        final byte baseLowerYOffset = lowerYOffsets[fontIndex];
        final byte baseYOffset = yOffsets[fontIndex];
        final boolean uppercase = uppercaseOnly[fontIndex];
        // Each glyph record is 5 bytes, so frameCount is the number of glyph records in this font.
        final int frameCount = (glyphData[fontIndex].length / 5);
        // Determine anchor point.
        if ((anchor & Graphics.RIGHT) != 0) {
            // Right and centre anchoring measure the whole string first, using charsWidth from
            // index 0.
            x -= charsWidth(fontIndex, str, 0, len);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(fontIndex, str, 0, len) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heights[fontIndex];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // The index is the height byte of the last record.
            final int baseline = glyphData[fontIndex][(frameCount - 1) * 5 + 3] - baseYOffset;
            y = y - (heights[fontIndex] >> 1) + baseline;
        } else if ((anchor & Graphics.TOP) != 0) {
            final int baseline = glyphData[fontIndex][(frameCount - 1) * 5 + 3] - baseYOffset;
            y += baseline;
        }
        byte substitution = 0;

        /*
         * Render each character. Each glyph entry is {srcX, srcY, width, height, yAdjust}.
         */
        byte spaceWidth = spaceWidths[fontIndex];
        // Substituted char frame.
        int subIndex = 0;
        // Uppercase substitution flag.
        boolean subUpper = false;
        // Lowercase substitution flag.
        boolean subLower = false;
        byte extraAdvance = extraAdvances[fontIndex];
        // The extra characters follow the upper and lower blocks; for Latin that is 26 + 26 = 52,
        // which is totalRange + 2.
        int extraStart = totalRange + 2; // Extra characters start index.
        int startIndex = 0; // Start index.
        if (uppercase) {
            // Uppercase-only fonts have no lowercase block, so the extras start right after the 26
            // uppercase glyphs (lowerRange + 1).
            extraStart = lowerRange + 1; // No lowercase letters.
        }
        for (int i = 0; i < len; ++i) {
            char ch = str[i];
            // Uppercase requires uppercase-only characters
            // AND lowercase characters to map to the correct frame.
            if (uppercase && ((ch >= upperFirst && ch <= upperLast)
                    || (ch >= lowerFirst && ch <= lowerLast)
                    || (lowerFirst != 'a' && (ch >= 'a' && ch <= 'z')))) {
                ch = mapCase(ch);
            } else
            // Latin a-z is mapped when another alphabet is active.
            if (lowerFirst != 'a' && (ch >= 'a' && ch <= 'z')) {
                ch = mapCase(ch);
            }
            substitution = 0;
            subUpper = (ch >= upperFirst && ch <= upperLast);
            subLower = (!subUpper && !uppercase && (ch >= lowerFirst && ch <= lowerLast));
            // Only characters outside both letter ranges go through the substitution table; the
            // first match wins.
            if (!subUpper && !subLower) {
                for (int k = 0, n = substituteFrom.length; k < n; ++k) {
                    if (substituteFrom[k] != ch)
                        continue;
                    ch = substituteTo[k];
                    substitution = substituteFlags[k];
                    if (uppercase) {
                        ch = mapCase(ch);
                    }
                    break;
                }
                subUpper = (ch >= upperFirst && ch <= upperLast);
                subLower = (!subUpper && !uppercase && (ch >= lowerFirst && ch <= lowerLast));
            }
            if (subUpper) { // Upper case.
                startIndex = (ch - upperFirst);
            } else if (subLower) { // Lower case.
                startIndex = (ch - lowerFirst + upperRange + 1);
                // A lowercase 'i' with no explicit substitution gets flag 10, which selects a mark
                // drawn on top of it.
                if (ch == 'i' && substitution == 0) {
                    substitution = 10; // Default.
                }
            } else if (ch == ' ' || ch == '\u00a0') {
                // Spaces advance the pen without drawing, by the space width plus the per-glyph
                // advance.
                x += spaceWidth + extraAdvance;
                continue;
            } else {
                // Find the glyph among the font's extra characters;
                // glyph 0 is drawn when it is not found, as charWidth measures it.
                final int extraCount;
                final char[] chs;
                final char chu;
                if (uppercase) {
                    chs = glyphChars[fontIndex];
                    extraCount = chs.length;
                    if (ch == 'ç') {
                        chu = 'Ç';
                    } else if (ch == 'ą') {
                        chu = 'Ą';
                    } else if (ch == 'ę') {
                        chu = 'Ę';
                    } else if (ch == 'ł') {
                        chu = 'Ł';
                    } else {
                        chu = ch;
                    }
                } else {
                    chu = ch;
                    chs = glyphChars[fontIndex];
                    extraCount = chs.length;
                }
                startIndex = 0;
                for (int n = 0, c; n < extraCount; ++n) {
                    if ((c = chs[n]) == ch || (uppercase && c == chu)) {
                        startIndex = extraStart + n;
                        break;
                    }
                }
            }
            int index = startIndex * 5;
            // Source coordinates are masked to 0-255; width, height and y adjust stay signed.
            int sx = glyphData[fontIndex][index++] & 0xff;
            int sy = glyphData[fontIndex][index++] & 0xff;
            int sw = glyphData[fontIndex][index++];
            int sh = glyphData[fontIndex][index++];
            int ya = glyphData[fontIndex][index];
            // Draw current char.
            g.drawRegion(image, sx, sy, sw, sh, 0, x, y + ya, Graphics.LEFT + Graphics.TOP);
            // The 'i' default mark is skipped for font 1.
            if (substitution > 0 && !(substitution == 10 && ch == 'i' && fontIndex == 1)) {
                if (substitution > 1) {
                    // Marks are read from the last 10 glyph records; flag f selects record
                    // frameCount - 10 + f - 1, and flag 1 selects frameCount - 9.
                    subIndex = (frameCount - 10 + (substitution - 1)) * 5;
                } else {
                    // Default case.
                    subIndex = (frameCount - 10 + 1) * 5;
                }
                final int subX = glyphData[fontIndex][subIndex++] & 0xff;
                final int subY = glyphData[fontIndex][subIndex++] & 0xff;
                final int subW = glyphData[fontIndex][subIndex++];
                final int subH = glyphData[fontIndex][subIndex];
                // Horizontal position of the mark relative to the glyph.
                int markX;
                if (substitution == 1) {
                    // Marks are centred over the glyph with different rounding: flag 1 rounds (sw
                    // - subW + 2) / 2, flag 2 aligns right, and the rest use (sw - subW + 1) / 2.
                    markX = sw - subW + 2 >> 1;
                } else if (substitution == 2) {
                    markX = sw - subW;
                } else {
                    markX = sw - subW + 1 >> 1;
                }
                markX += baseXOffset;
                int markY;
                if (subLower) {
                    markY = ya + baseLowerYOffset;
                } else {
                    markY = ya + baseYOffset;
                }
                // The mark is placed so that its bottom edge sits at markY above the glyph's top.
                g.drawRegion(image, subX, subY, subW, subH, 0, x + markX, y + markY - subH,
                        Graphics.LEFT + Graphics.TOP);
            }
            // The pen advances by the glyph width plus the font's extra advance, matching
            // charWidth.
            x += sw + extraAdvance;
        }
    }

    /**
     * Draw text string.
     * 
     * @param fontIndex
     *            Font index.
     * @param str
     *            Text.
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @param anchor
     *            Drawing flags.
     */
    public static final void drawString(int fontIndex, String str, int x, int y, int anchor) {
        int len = str.length();
        // The shared buffer only grows, so it is not safe to draw from more than one thread at
        // once.
        if (charBuffer.length < len) {
            charBuffer = new char[len];
        }
        str.getChars(0, len, charBuffer, 0);
        drawChars(fontIndex, charBuffer, 0, len, x, y, anchor);
    }

    /**
     * Get string width.
     * 
     * @param fontIndex
     *            Font index.
     * @param str
     *            Text.
     * @return Width in pixels.
     */
    public static final int stringWidth(int fontIndex, String str) {
        if (glyphData == null || fontIndex >= glyphData.length)
            return -1;
        int width = 0;
        final int len = str.length();
        for (int i = 0; i < len; ++i) {
            width += charWidth(fontIndex, str.charAt(i));
        }
        // The last glyph's extra advance is taken off, so the width covers the ink only.
        return width - extraAdvances[fontIndex];
    }

    /**
     * Get string width.
     * 
     * @param fontIndex
     *            Font index.
     * @param str
     *            Text.
     * @param offset
     *            Unused; measuring starts at index 0.
     * @param len
     *            Length.
     * @return Width in pixels.
     */
    public static final int charsWidth(int fontIndex, char[] str, int offset, int len) {
        // Only an empty font set makes charWidth return -1, and those -1 values are summed into
        // the width.
        if (0 > str.length)
            return 0;
        int width = 0;
        for (int i = 0; i < len; ++i) {
            width += charWidth(fontIndex, str[i]);
        }
        return width - extraAdvances[fontIndex];
    }

    /**
     * Returns the advance width of the specified character.
     * 
     * @param fontIndex
     *            Font index.
     * @param ch
     *            Character.
     * @return Advance width in pixels, or -1 for an unknown font.
     */
    private static int charWidth(int fontIndex, char ch) {
        if (glyphData == null || fontIndex >= glyphData.length) {
            return -1;
        }
        // Uppercase-only requires character substitution.
        final boolean uppercase = uppercaseOnly[fontIndex];
        boolean subUpper = (ch >= upperFirst && ch <= upperLast);
        // In charWidth, substitution runs before case mapping, which is the reverse of the order
        // in drawChars.
        boolean subLower = (!subUpper && !uppercase && (ch >= lowerFirst && ch <= lowerLast));
        if (!subUpper && !subLower) {
            // Substitute characters, if not already substituted.
            for (int j = 0, n = substituteFrom.length; j < n; ++j) {
                if (substituteFrom[j] == ch) {
                    ch = substituteTo[j];
                    break;
                }
            }
        }

        // Uppercase requires uppercase-only characters
        // AND lowercase characters to map to the correct frame.
        if (uppercase && ((ch >= upperFirst && ch <= upperLast)
                || (ch >= lowerFirst && ch <= lowerLast)
                || (lowerFirst != 'a' && (ch >= 'a' && ch <= 'z')))) {
            ch = mapCase(ch);
        } else
        // Latin a-z is mapped when another alphabet is active.
        if (lowerFirst != 'a' && (ch >= 'a' && ch <= 'z')) {
            ch = mapCase(ch);
        }

        int startIndex = 0;
        if (ch >= upperFirst && ch <= upperLast) {
            startIndex = (ch - upperFirst);
        } else if (ch >= lowerFirst && ch <= lowerLast) {
            startIndex = (ch - lowerFirst + upperRange + 1);
            if (uppercase) {
                // In an uppercase-only font, mapCase already moved lowercase letters into the
                // upper range, so this subtraction is reached only for a character that stays
                // lowercase.
                startIndex -= upperRange + 1;
            }
        } else if (ch == ' ' || ch == '\u00a0') {
            return spaceWidths[fontIndex] + extraAdvances[fontIndex];
        } else {
            // Unknown characters use the first glyph.
            final char[] chs = glyphChars[fontIndex];
            for (int i = 0, len = chs.length; i < len; ++i) {
                if (chs[i] == ch) {
                    if (uppercase) {
                        // upperRange + 1 is the count of uppercase glyphs, the same offset as
                        // extraStart in drawChars.
                        startIndex = i + upperRange + 1;
                    } else {
                        startIndex = i + totalRange + 2;
                    }
                    break;
                }
            }
        }
        return glyphData[fontIndex][startIndex * 5 + 2] + extraAdvances[fontIndex];
    }

    /**
     * Map character.
     * 
     * @param ch
     *            Character.
     * @return Character in uppercase range.
     */
    private static char mapCase(char ch) {
        if (ch >= upperFirst && ch <= upperLast)
            return ch;
        // Handle Greek sigma specially.
        if (ch == 'ς')
            return 'Σ';
        // This shifts by the gap between the active ranges, for example 'b' (98) + 65 - 97 = 'B'
        // (66). Latin input under Greek or Russian lands on a code point in that alphabet, not on
        // an equivalent letter.
        return (char) (ch + upperFirst - lowerFirst);
    }

    /**
     * Get glyph height.
     * 
     * @param fontIndex
     *            Font index.
     * @return Glyph height in pixels.
     */
    public static final int getHeight(int fontIndex) {
        if (heights == null || fontIndex >= heights.length) {
            return -1;
        }
        return heights[fontIndex];
    }
}

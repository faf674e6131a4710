/*
 * Generates the shell's binary resources in src/main/resources with DataOutputStream: a language
 * file, a text table per language compiled from tools/text__<code>.src, two flag images per
 * language, a splash image and a two-colour bitmap font drawn with AWT. Lists and images are
 * preceded by a short count or length and strings use writeUTF, so a reader has to take the fields
 * in exactly the order they are written here. main writes the files one after another, and the
 * output directory must already exist or FileOutputStream throws.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the shell's resources into src/main/resources: /lang, /text__<code>.txt (from
 * tools/text__<code>.src), /font (two colours of a system font), the blank flags /lp__<code> and
 * /lps__<code>, and /splash.png. Run from the project root: java tools/ShellResources.java
 */
public class ShellResources {
    static final String OUT = "src/main/resources/";
    static final String[] LANGS = { "en", "de" };
    /**
     * One row per entry of LANGS, in the same order: colour 0 fills lp__, colour 1 fills lps__.
     */
    static final int[][] FLAG_COLOURS = { { 0x203080, 0x4060E0 }, { 0x806020, 0xE0B040 } };
    /**
     * Appended after A–Z and a–z, and also written as the font's extra-character string, so the
     * glyph records follow this order.
     */
    static final String EXTRAS = "0123456789.,:;!?'\"-+/()%&*#@_=<>ÄÖÜäöüßéèàç";

    public static void main(String[] args) throws IOException {
        DataOutputStream lang = open("lang");
        lang.writeShort(LANGS.length);
        for (String code : LANGS) {
            lang.writeUTF(code);
        }
        // After the counted codes come key/value UTF pairs with no count ahead of them.
        lang.writeUTF("portalURL");
        lang.writeUTF("jad:Portal-URL");
        // the result's "Send score" hands this URL, signed with the points, to the phone
        lang.writeUTF("communityURL");
        lang.writeUTF("http://localhost/score?GID=3&id");
        lang.close();
        for (int i = 0; i < LANGS.length; ++i) {
            texts(LANGS[i]);
            for (int k = 0; k < 2; ++k) {
                // A 48×32 image of one solid colour.
                byte[] png = png(plain(48, 32, FLAG_COLOURS[i][k]));
                DataOutputStream flag = open((k == 0 ? "lp__" : "lps__") + LANGS[i]);
                flag.writeShort(png.length);
                flag.write(png);
                flag.close();
            }
        }
        Files.write(Paths.get(OUT + "splash.png"), png(plain(160, 130, 0x902818)));
        font();
    }

    /** Section 0 from "id=text" lines, then "@n" sections; every section is a short count and UTF lines. */
    static void texts(String code) throws IOException {
        // TreeMaps keep the section and text ids sorted for the positional writing below.
        TreeMap<Integer, List<String>> sections = new TreeMap<>();
        TreeMap<Integer, String> texts = new TreeMap<>();
        int section = 0;
        for (String line : Files.readAllLines(Paths.get("tools/text__" + code + ".src"), StandardCharsets.UTF_8)) {
            // Comment and empty lines are skipped in every section, so no text line can be empty.
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            } else if (line.startsWith("@")) {
                // "@n" switches the section for the lines after it; a non-number after "@" makes
                // parseInt throw.
                section = Integer.parseInt(line.substring(1));
            } else if (section == 0) {
                // Only the first '=' splits, so a text may itself contain '='. A section-0 line
                // without '=' makes substring throw.
                int eq = line.indexOf('=');
                texts.put(Integer.parseInt(line.substring(0, eq)), line.substring(eq + 1));
            } else {
                sections.computeIfAbsent(section, s -> new ArrayList<>()).add(line);
            }
        }
        List<String> first = new ArrayList<>();
        // Gaps in the ids are filled with "", so position i holds text i: ids 0 and 2 give "a",
        // "", "b". lastKey throws if section 0 has no lines.
        for (int i = 0; i <= texts.lastKey(); ++i) {
            first.add(texts.getOrDefault(i, ""));
        }
        // This replaces anything an "@0" section collected.
        sections.put(0, first);
        DataOutputStream out = open("text__" + code + ".txt");
        // Unused section numbers are written with count 0, so the position of each section still
        // equals its number.
        for (int s = 0; s <= sections.lastKey(); ++s) {
            List<String> lines = sections.getOrDefault(s, new ArrayList<>());
            out.writeShort(lines.size());
            for (String line : lines) {
                // writeUTF throws for a line whose encoded length exceeds 65535 bytes.
                out.writeUTF(line);
            }
        }
        out.close();
    }

    /** BitmapFont.readFont's format: font 0 white, font 1 yellow, one frame each, same metrics. */
    static void font() throws IOException {
        StringBuilder chars = new StringBuilder();
        for (char c = 'A'; c <= 'Z'; ++c) {
            chars.append(c);
        }
        for (char c = 'a'; c <= 'z'; ++c) {
            chars.append(c);
        }
        chars.append(EXTRAS);
        Font font = new Font("DejaVu Sans", Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // Every glyph cell gets the same height, ascent plus descent.
        int cellH = fm.getAscent() + fm.getDescent();
        // glyph records: {x, y, width, height, yAdjust}; the last 10 are the (empty) accent marks
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int[] xs = new int[chars.length()], ys = new int[chars.length()];
        int x = 0, y = 0;
        for (int i = 0; i < chars.length(); ++i) {
            int w = fm.charWidth(chars.charAt(i));
            // x is stored in one byte, so a glyph that would end past 255 starts a new row: at x
            // 250 a glyph 8 wide moves to x 0, one cell lower.
            if (x + w > 255) {
                x = 0;
                y += cellH;
            }
            xs[i] = x;
            ys[i] = y;
            records.write(new byte[] { (byte) x, (byte) y, (byte) w, (byte) cellH, 0 });
            // a gap, so that no glyph's overhang shows in its neighbour's cell
            x += w + 2;
        }
        // One pixel row below the last glyph row stays blank, and the ten mark records point at a
        // 1×1 cell in it.
        int sheetH = y + cellH + 1;
        for (int i = 0; i < 10; ++i) {
            records.write(new byte[] { 0, (byte) (sheetH - 1), 1, 1, 0 });
        }
        DataOutputStream out = open("font");
        // Two fonts follow, each written as a frame count of 1, the image length as a short and
        // the image bytes.
        out.writeShort(2);
        for (int colour : new int[] { 0xFFFFFF, 0xFFD040 }) {
            BufferedImage sheet = new BufferedImage(256, sheetH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(new Color(colour));
            for (int i = 0; i < chars.length(); ++i) {
                // drawString places the baseline at y, so adding the ascent puts the glyph's top
                // at its recorded y.
                g.drawString(String.valueOf(chars.charAt(i)), xs[i], ys[i] + fm.getAscent());
            }
            byte[] png = png(sheet);
            out.writeByte(1);
            out.writeShort(png.length);
            out.write(png);
        }
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // The same metrics block goes out for both colours, so they share glyph positions and
        // sizes.
        for (int f = 0; f < 2; ++f) {
            out.writeUTF(EXTRAS);
            out.writeShort(3);
            out.writeByte(1);
            // Length as a short, then the 5-byte glyph records.
            out.writeShort(records.size());
            out.write(records.toByteArray());
            out.writeByte(8);
            out.writeByte(fm.charWidth(' '));
            // the top anchor moves text down by the last mark's height less this offset
            out.writeByte(3);
            out.writeByte(1);
        }
        out.close();
    }

    /**
     * RGB without alpha, filled completely with one colour.
     */
    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes the image as PNG into memory, for length-prefixed writing or a plain file.
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Overwrites any existing file; the caller closes the stream.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }
}

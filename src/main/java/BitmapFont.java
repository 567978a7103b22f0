import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font for the glyph codes of CharsetTable. The .font file: the line height (a byte), the
 * number of glyphs (a byte, codes 1..n), then for each glyph its width (a byte) and one short a row
 * of pixels, bit 0 the leftmost.
 */
public final class BitmapFont {
    public int height;
    private int[] widths;
    private short[][] rows;

    public BitmapFont(String resource) throws IOException {
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resource));
        height = input.readUnsignedByte();
        int count = input.readUnsignedByte();
        widths = new int[count + 1];
        rows = new short[count + 1][height];
        for (int code = 1; code <= count; code++) {
            widths[code] = input.readUnsignedByte();
            for (int row = 0; row < height; row++) {
                rows[code][row] = input.readShort();
            }
        }
        input.close();
    }

    static int[] pack(String codes) {
        int[] packed = new int[codes.length() / 4 + 1];
        for (int index = 0; index < codes.length(); index++) {
            packed[index / 4] |= (codes.charAt(index) & 0xff) << (index % 4 * 8);
        }
        return packed;
    }

    private static String unpack(int[] packed) {
        StringBuffer codes = new StringBuffer();
        for (int index = 0; index < packed.length * 4 && (packed[index / 4] >> (index % 4 * 8) & 0xff) != 0; index++) {
            codes.append((char) (packed[index / 4] >> (index % 4 * 8) & 0xff));
        }
        return codes.toString();
    }

    public static int[] subArray(int[] codes, int start) {
        return pack(unpack(codes).substring(start));
    }

    private int width(String codes) {
        int width = 0;
        for (int index = 0; index < codes.length(); index++) {
            width += widths[codes.charAt(index)];
        }
        return width;
    }

    public int stringWidth(int[] codes) {
        return width(unpack(codes));
    }

    /**
     * The lines of a text, each packed as the text, broken at breakCode and at spaces so that each
     * fits width pixels; a word wider than that stands alone on its line.
     */
    public int[][] wrap(int[] codes, int width, int spaceCode, int breakCode) {
        String text = unpack(codes) + (char) breakCode;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int wordStart = 0;
        for (int index = 0; index < text.length(); index++) {
            char code = text.charAt(index);
            if (code != spaceCode && code != breakCode) {
                continue;
            }
            String word = text.substring(wordStart, index);
            if (line.length() > 0 && width(line.toString()) + widths[spaceCode] + width(word) > width) {
                lines.addElement(pack(line.toString()));
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append((char) spaceCode);
            }
            line.append(word);
            if (code == breakCode) {
                lines.addElement(pack(line.toString()));
                line.setLength(0);
            }
            wordStart = index + 1;
        }
        int[][] wrapped = new int[lines.size()][];
        lines.copyInto(wrapped);
        return wrapped;
    }

    /** Draws one line in the Graphics' current colour; anchors HCENTER or LEFT with TOP or BOTTOM. */
    public void draw(Graphics graphics, int[] codes, int x, int y, int anchor) {
        String text = unpack(codes);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(text) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int index = 0; index < text.length(); index++) {
            short[] glyph = rows[text.charAt(index)];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < 16; column++) {
                    if ((glyph[row] >> column & 1) != 0) {
                        int start = column;
                        while (column < 16 && (glyph[row] >> column & 1) != 0) {
                            column++;
                        }
                        graphics.fillRect(x + start, y + row, column - start, 1);
                    }
                }
            }
            x += widths[text.charAt(index)];
        }
    }
}

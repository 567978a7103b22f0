/*
 * JUnit tests for three things: how a charset table packs text into int codes, how a bitmap font
 * wraps and measures those codes, and that drawing paints only in the current colour near its
 * anchor. Each test loads its table or font from a resource path. The draw test calls
 * Phone.start(null) before it reads Phone.charset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextCodesTest {
    @Test
    public void codesPackFourCharactersFirstInTheLowByte() throws Exception {
        CharsetTable charset = new CharsetTable("/charset.txt.JUTF", true);
        // In Java source this string is three characters: space, backslash and star. They pack
        // into one int and leave the top byte zero.
        int codes = charset.toCodes(" \\*")[0];
        assertEquals(charset.toCodes(" ")[0], codes & 0xff);
        assertEquals(charset.toCodes("\\")[0], codes >> 8 & 0xff);
        assertEquals(charset.toCodes("*")[0], codes >> 16 & 0xff);
        assertEquals(0, codes >> 24);
        // The é adds no code, so the result equals the codes for "ab".
        assertArrayEquals(charset.toCodes("ab"), charset.toCodes("a\u00e9b"));
        // Seven characters at four per int need two ints.
        assertEquals(2, charset.toCodes("abcdefg").length);
    }

    @Test
    public void wrapBreaksAtTheBreakCodeAndAtSpacesToFitTheWidth() throws Exception {
        CharsetTable charset = new CharsetTable("/charset.txt.JUTF", true);
        BitmapFont font = new BitmapFont("/ls_12.font");
        int space = charset.toCodes(" ")[0];
        int lineBreak = charset.toCodes("\\")[0];
        // The backslash code forces a break, and 160 pixels is enough for "Race day" to stay on
        // one line.
        int[][] lines = font.wrap(charset.toCodes("Race day\\on the track"), 160, space, lineBreak);
        assertEquals(2, lines.length);
        assertArrayEquals(charset.toCodes("Race day"), lines[0]);
        assertArrayEquals(charset.toCodes("on the track"), lines[1]);
        // One pixel wider than "on the", so "track" cannot fit and moves to a second line.
        int width = font.stringWidth(charset.toCodes("on the")) + 1;
        lines = font.wrap(charset.toCodes("on the track"), width, space, lineBreak);
        assertEquals(2, lines.length);
        assertArrayEquals(charset.toCodes("on the"), lines[0]);
        assertArrayEquals(charset.toCodes("track"), lines[1]);
        // "(-)", the empty text, is still known by its first int once wrapped
        assertEquals(charset.toCodes("(-)")[0], font.wrap(charset.toCodes("(-)"), 160, space, lineBreak)[0][0]);
        // The offset counts characters, not ints: skipping one from "*Keys" must leave "Keys".
        assertArrayEquals(charset.toCodes("Keys"), BitmapFont.subArray(charset.toCodes("*Keys"), 1));
        // Widths add exactly, with no extra gap between characters.
        assertEquals(font.stringWidth(charset.toCodes("a")) + font.stringWidth(charset.toCodes("b")), font.stringWidth(charset.toCodes("ab")));
    }

    @Test
    public void drawUsesTheCurrentColourAtItsAnchor() throws Exception {
        Phone.start(null);
        BitmapFont font = new BitmapFont("/ls_15_b.font");
        int[] codes = Phone.charset.toCodes("Hi");
        Image image = Image.createImage(60, 40);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0x123456);
        font.draw(graphics, codes, 30, 30, Graphics.HCENTER | Graphics.BOTTOM);
        int[] rgb = new int[60 * 40];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 40);
        // The bounds start inverted so that the first painted pixel sets all four.
        int left = 60, right = 0, bottom = 0, top = 40;
        for (int index = 0; index < rgb.length; index++) {
            // The mask drops alpha, and any pixel that is not white counts as painted.
            if ((rgb[index] & 0xffffff) != 0xffffff) {
                assertEquals(0x123456, rgb[index] & 0xffffff);
                left = Math.min(left, index % 60);
                right = Math.max(right, index % 60);
                top = Math.min(top, index / 60);
                bottom = Math.max(bottom, index / 60);
            }
        }
        // With HCENTER, the text spans half its width on each side of x = 30, plus one pixel of
        // slack.
        assertTrue(left >= 30 - font.stringWidth(codes) / 2 && right < 30 + font.stringWidth(codes) / 2 + 1);
        // With BOTTOM, the glyphs sit above y = 30, within one font height, and reach below y =
        // 20.
        assertTrue(top >= 30 - font.height && bottom < 30 && bottom > 20);
    }
}

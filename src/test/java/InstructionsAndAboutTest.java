/*
 * Checks scrolling of the Instructions and About texts by counting arrow-coloured pixels in the
 * right margin. Instructions opens with only the lower arrow, DOWN brings up the upper one, and UP
 * takes it away again. After many DOWN presses only the upper arrow is left. About shows no arrows
 * at all.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InstructionsAndAboutTest {
    private static final int ARROW = 0xff8800;

    /** Arrow pixels in the right margin above and below the middle of the field. */
    private static int arrows(boolean top) {
        int[] screen = Phone.screen();
        int count = 0;
        // Rows 40 to 109 are the upper band and 110 to 179 the lower one; the screen array is 176
        // pixels wide, so a pixel sits at y * 176 + x.
        for (int y = top ? 40 : 110; y < (top ? 110 : 180); y++) {
            // Only the 16 rightmost columns, x 160 to 175, are searched.
            for (int x = 160; x < 176; x++) {
                if (screen[y * 176 + x] == ARROW) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void longTextScrollsWithArrowsAndFireReturns() throws Exception {
        Phone.openMainMenu(null, "Music off");
        Phone.choose("Instructions");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 5 && !GameCanvas.animating);
        assertEquals(0, arrows(true));
        Phone.until(() -> arrows(false) > 0);
        Phone.press(Phone.UP);
        Phone.until(() -> arrows(true) == 0);
        Phone.press(Phone.DOWN);
        Phone.until(() -> arrows(true) > 0);
        Phone.press(Phone.UP);
        Phone.until(() -> arrows(true) == 0);
        // Thirty presses are more than this text needs to reach its end, so the last ones must
        // leave it at the bottom with the lower arrow gone.
        for (int press = 0; press < 30; press++) {
            Phone.press(Phone.DOWN);
        }
        Phone.until(() -> arrows(false) == 0 && arrows(true) > 0);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("Instructions"));
        Phone.choose("About");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 5 && !GameCanvas.animating);
        Phone.press(Phone.DOWN);
        // About fits its field, so even after DOWN neither band holds an arrow pixel.
        assertEquals(0, arrows(true) + arrows(false));
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("About"));
    }
}

/*
 * Checks start-up: the pixel at (88, 110) takes the logo's colour first. The title then appears
 * once loading reaches 100, and the prompt blinks on, off and on again while the game stays on
 * screen 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartAndLoadTest {
    /**
     * Counts pixels that differ from the title colour in rows 100 to 124, the band where the
     * prompt is drawn; more than 50 means it is showing.
     */
    private static int marks(int[] screen) {
        int count = 0;
        for (int index = 100 * 176; index < 125 * 176; index++) {
            if (screen[index] != Phone.TITLE) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void logoThenTitleThenBlinkingPrompt() throws Exception {
        Phone.start(null);
        Phone.until(() -> Phone.pixel(88, 110) == 0x203060);
        Phone.until(() -> GameCanvas.getLoadingProgress(Phone.canvas) == 100 && Phone.pixel(5, 5) == Phone.TITLE);
        // the prompt blinks: drawn while promptShown is set, gone while it is not
        Phone.until(() -> GameCanvas.promptShown && marks(Phone.screen()) > 50);
        Phone.until(() -> !GameCanvas.promptShown && marks(Phone.screen()) == 0);
        Phone.until(() -> GameCanvas.promptShown && marks(Phone.screen()) > 50);
        assertEquals(1, GameCanvas.getCurrentScreen());
    }
}

/*
 * Checks the in-game menu during play: the right soft key opens it, and Continue restores exactly
 * the picture that was showing. Main menu leaves the story for the main menu.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void rightSoftKeyOpensTheMenuContinueResumesMainMenuEnds() throws Exception {
        Phone.openMainMenu(null, "Music off");
        Phone.choose("Start");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 10 && !GameCanvas.animating);
        Phone.press(Phone.FIRE);
        // Captured just before the menu opens, so the comparison after Continue proves that
        // nothing on the field moved on.
        int[] frame = Phone.screen();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> Phone.shows("Continue"));
        Phone.choose("Continue");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 10 && !GameCanvas.animating);
        assertArrayEquals(frame, Phone.screen());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose("Main menu");
        Phone.until(() -> Phone.shows("Start"));
    }
}

/*
 * Plays the photo mini-game. bar reads where the sweeping bar stands, stopAt fires when it reaches
 * a step, and aim stops it across and then up and down. A first shot outside the radius shows the
 * loss mark and leaves hardMode set with lastFrame 5. Arcade then retries the photo; a shot inside
 * wins and clears hardMode. Both runs are played on through the finish screen to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TakeThePhotoTest {
    private static final int LOSS_MARK = 0xcc2020;

    /** Where the sweeping bar stands, in steps from the middle of the aim. */
    private static int bar(boolean across) {
        int[] screen = Phone.screen();
        for (int at = 30; at < 150; at++) {
            if (screen[across ? 110 * 176 + at : at * 176 + 83] == 0) {
                int middle = across ? 87 : 109;
                return at == middle ? 0 : at > middle ? (at - middle - 3) / 4 : (at - middle + 3) / 4;
            }
        }
        return 99;
    }

    /** Stops the bar with FIRE when it stands at a step. */
    private static void stopAt(int step, boolean across, int nextState) throws Exception {
        Phone.until(() -> bar(across) == step);
        // keyPressed is called directly because Phone.press first waits for the screen to stand
        // still and then sleeps, and by then the bar could have left the step.
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.until(() -> GameCanvas.getArcadeState(Phone.canvas) == nextState);
    }

    /**
     * Two FIREs lead to state 5, another FIRE to state 2 where the bar sweeps, and then the across
     * and up-and-down steps are stopped in turn.
     */
    private static void aim(int across, int upAndDown) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.getArcadeState(Phone.canvas) == 5);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.getArcadeState(Phone.canvas) == 2);
        stopAt(across, true, 3);
        stopAt(upAndDown, false, 4);
    }

    /**
     * Presses FIRE at most 20 times while the story screen 10 is up, then leaves the finish screen
     * 89 for the menu.
     */
    private static void playToTheMenu() throws Exception {
        for (int press = 0; press < 20 && GameCanvas.getCurrentScreen() == 10; press++) {
            Phone.press(Phone.FIRE);
        }
        Phone.until(() -> GameCanvas.getCurrentScreen() == 89 && !GameCanvas.animating);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void outsideTheRadiusLosesAndArcadeRetriesInsideWins() throws Exception {
        Phone.openMainMenu(null, "Music off");
        Phone.choose("Start");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 10 && !GameCanvas.animating);
        for (int press = 0; press < 8; press++) {
            Phone.press(Phone.FIRE);
        }
        Phone.until(() -> GameCanvas.getArcadeState(Phone.canvas) == 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // the first photo explains itself: a key takes the hint away and the bar starts
        Phone.until(() -> GameCanvas.getArcadeState(Phone.canvas) == 2);
        Phone.press(Phone.LEFT);
        // Three steps right of the middle across lies outside the radius, which the loss mark
        // confirms.
        stopAt(3, true, 3);
        stopAt(0, false, 4);
        assertEquals(LOSS_MARK, Phone.pixel(88, 110));
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.hardMode);
        // lastFrame keeps the frame of the lost photo, the frame Arcade goes back to.
        assertEquals(5, GameCanvas.lastFrame);
        playToTheMenu();
        Phone.choose("Arcade");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 10 && GameCanvas.getArcadeState(Phone.canvas) == 1 && !GameCanvas.animating);
        // Two steps right and two up lies inside the radius, so no loss mark appears.
        aim(2, -2);
        assertFalse(LOSS_MARK == Phone.pixel(88, 110));
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.hardMode);
        playToTheMenu();
        Phone.until(() -> Phone.shows("Start"));
    }
}

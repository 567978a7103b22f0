/*
 * Checks the main menu carousel. RIGHT slides from Start to Options, and LEFT steps back through
 * Start, Exit and About. FIRE opens About's text screen with music still off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void leftAndRightTurnTheCarouselAndFireOpensTheMiddleItem() throws Exception {
        Phone.openMainMenu(null, "Music off");
        Phone.until(() -> Phone.shows("Start"));
        Phone.press(Phone.RIGHT);
        // the icons slide on their way to the next item
        Phone.until(() -> GameCanvas.getMenuScrollOffset(Phone.canvas) != 0);
        Phone.until(() -> Phone.shows("Options"));
        Phone.press(Phone.LEFT);
        Phone.until(() -> Phone.shows("Start"));
        Phone.press(Phone.LEFT);
        Phone.until(() -> Phone.shows("Exit"));
        Phone.press(Phone.LEFT);
        Phone.until(() -> Phone.shows("About"));
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.getCurrentScreen() == 5 && !GameCanvas.animating);
        // The menu keeps a positive animation height behind the text screen, unlike ExitTest,
        // which expects 0 after leaving.
        assertTrue(GameCanvas.getMenuAnimHeight(Phone.canvas) > 0);
        assertEquals(false, GameCanvas.musicOn);
    }
}

/*
 * Checks the Get more games gallery of Game.jad. RIGHT and LEFT turn it, and the right soft key
 * asks the phone to open the shown item's URL. FIRE returns to the main menu with the gallery
 * images released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetMoreGamesTest {
    @Test
    public void galleryTurnsOpensTheItemsUrlAndFireReturns() throws Exception {
        Phone.openMainMenu("Game.jad", "Music off");
        Phone.choose("Get more games");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 12 && !GameCanvas.animating);
        // The colour at (88, 60) tells the items' pictures apart, so each turn is checked by the
        // colour that replaces the last one.
        assertEquals(0xd06030, Phone.pixel(88, 60));
        Phone.press(Phone.RIGHT);
        assertEquals(0x30a0d0, Phone.pixel(88, 60));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> Phone.log.toString().indexOf("URL: http://games.example.com/harbour") >= 0);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0xa0d030, Phone.pixel(88, 60));
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("Get more games"));
        // A null image array shows that the gallery let go of its pictures on leaving.
        assertTrue(GameCanvas.getGmgImages(Phone.canvas) == null);
    }
}

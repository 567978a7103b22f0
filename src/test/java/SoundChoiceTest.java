/*
 * Checks the sound question after the title: it starts on Music on and LEFT turns to Music off.
 * Choosing Music on sets musicOn, starts the player and opens a main menu of five items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundChoiceTest {
    @Test
    public void musicOnPlaysTheMelodyAndOpensTheMainMenu() throws Exception {
        Phone.startLoaded(null);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("Music on"));
        Phone.press(Phone.LEFT);
        Phone.until(() -> Phone.shows("Music off"));
        Phone.choose("Music on");
        Phone.until(() -> Phone.shows("Start"));
        assertTrue(GameCanvas.musicOn);
        Phone.until(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        assertEquals(5, GameCanvas.getCurrentMenuItems(Phone.canvas).length);
    }
}

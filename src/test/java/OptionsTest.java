/*
 * Checks the Options screen. On the sound row, LEFT turns music off and stops the player, and
 * RIGHT turns both back on. On the volume row the level stops at 10 going up and at 1 going down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundSwitchesTheMusicAndVolumeStaysWithinOneToTen() throws Exception {
        Phone.openMainMenu(null, "Music on");
        Phone.until(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        Phone.choose("Options");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 6 && !GameCanvas.animating);
        // From the row the screen opens on, one UP reaches the sound row and a second UP the
        // volume row.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        assertFalse(GameCanvas.musicOn);
        Phone.until(() -> GameCanvas.musicPlayer.getState() != Player.STARTED);
        Phone.press(Phone.RIGHT);
        assertTrue(GameCanvas.musicOn);
        Phone.until(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        Phone.press(Phone.UP);
        // Both loops press more often than the range needs, so the level must halt at 10 and then
        // at 1 instead of going past.
        for (int press = 0; press < 7; press++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(10, GameCanvas.volumeLevel);
        for (int press = 0; press < 11; press++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(1, GameCanvas.volumeLevel);
        // Two DOWN presses return from the volume row to the starting row, where FIRE leaves for
        // the main menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("Options"));
    }
}

/*
 * Checks that music and volume set on the Options screen are saved on Exit and read back by
 * loadSettings, which must turn music off and give a volume of 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class SettingsKeptTest {
    @Test
    public void musicAndVolumeSavedOnExitAreReadAtTheNextStart() throws Exception {
        Phone.openMainMenu(null, "Music on");
        Phone.choose("Options");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 6 && !GameCanvas.animating);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        // Three RIGHT presses on the volume row, one step each, lead to the 8 asserted at the end.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.choose("Exit");
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // the next start reads them back over the defaults
        GameCanvas.musicOn = true;
        GameCanvas.volumeLevel = 5;
        // loadSettings is static and reads the record written on Exit, so it must replace both
        // values set just before it.
        GameCanvas.loadSettings();
        assertFalse(GameCanvas.musicOn);
        assertEquals(8, GameCanvas.volumeLevel);
    }
}

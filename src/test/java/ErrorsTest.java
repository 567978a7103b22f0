/*
 * Checks that an unknown GMG-Menu-Mode value in the JAD ends start-up on the error screen with
 * that message, and that LEFT then returns to the emulator's launcher.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ErrorsTest {
    @Test
    public void aSettingThatCannotBeReadShowsItsMessageAndAnyKeyEnds() throws Exception {
        Phone.start(Phone.jad("GMG-Show-At-Menu: true\nGMG-Menu-Mode: Banner\nGMG-Show-At-Startup: true\n"));
        // Screen 99 and a progress of 100 together mark the finished load that the error tests
        // wait for before comparing screens.
        Phone.until(() -> GameCanvas.getCurrentScreen() == 99 && GameCanvas.getLoadingProgress(Phone.canvas) == 100);
        // past the logo's time, when the start-up gallery would come up
        Thread.sleep(GameCanvas.getStartDelay());
        Phone.showsError("GMG-Menu-Mode error.\\Unknown mode: Banner");
        Phone.press(Phone.LEFT);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ErrorsTest {
    @Test
    public void aSettingThatCannotBeReadShowsItsMessageAndAnyKeyEnds() throws Exception {
        Phone.start(Phone.jad("GMG-Show-At-Menu: true\nGMG-Menu-Mode: Banner\n"));
        Phone.until(() -> GameCanvas.getVersion() == 99 && GameCanvas.getLoadingProgress(Phone.canvas) == 100);
        int[] shown = Phone.screen();
        GameCanvas.callShowError(Phone.canvas, "GMG-Menu-Mode error.\\Unknown mode: Banner");
        assertArrayEquals(shown, Phone.screen());
        Phone.press(Phone.LEFT);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}

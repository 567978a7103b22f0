/*
 * Checks three scenario errors: a frame id used twice, a header number written as 0x1, and a
 * header the loader cannot parse. The first shows up at start; the other two are reloaded with
 * loadScenario on the running canvas. Each must bring up its own error screen.
 */
import org.junit.Test;

public class ScenarioErrorsTest {
    @Test
    public void repeatedFrameUnreadableNumberAndShortHeaderAreShown() throws Exception {
        try {
            Phone.scenario(new String[] {"#000 aI 1 @@ 001", "One.", "#000 aI 1 @@ 001", "Two."});
            Phone.start(null);
            Phone.until(() -> GameCanvas.getCurrentScreen() == 99 && GameCanvas.getLoadingProgress(Phone.canvas) == 100);
            Phone.showsError("Frame 0 already exists!");
            Phone.scenario(new String[] {"#000 aI 1 @@ 0x1", "One."});
            Phone.canvas.loadScenario();
            Phone.showsError("Can't parse some numbers at\\#000 aI 1 @@ 0x1");
            Phone.scenario(new String[] {"#000 aD 2 @@@@ 001", "One#Two"});
            Phone.canvas.loadScenario();
            Phone.showsError("Can't parse header at\\#000 aD 2 @@@@ 001");
        } finally {
            // Deleting the file lets later tests load the game's own scenario again.
            Phone.SCENARIO.delete();
        }
    }
}

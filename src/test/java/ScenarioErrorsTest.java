import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ScenarioErrorsTest {
    // the test classes come first on the class path: a scenario there stands for the game's own
    private static final File SCENARIO = new File(ScenarioErrorsTest.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "scenario.txt.JUTF");

    private static void write(String[] lines) throws Exception {
        DataOutputStream output = new DataOutputStream(new FileOutputStream(SCENARIO));
        for (int line = 0; line < lines.length; line++) {
            output.writeUTF(lines[line]);
        }
        output.close();
    }

    @Test
    public void repeatedFrameUnreadableNumberAndShortHeaderAreShown() throws Exception {
        SCENARIO.deleteOnExit();
        try {
            write(new String[] {"#000 aI 1 @@ 001", "One.", "#000 aI 1 @@ 001", "Two."});
            Phone.start(null);
            Phone.until(() -> GameCanvas.getVersion() == 99 && GameCanvas.getLoadingProgress(Phone.canvas) == 100);
            Phone.showsError("Frame 0 already exists!");
            write(new String[] {"#000 aI 1 @@ 0x1", "One."});
            Phone.canvas.loadScenario();
            Phone.showsError("Can't parse some numbers at\\#000 aI 1 @@ 0x1");
            write(new String[] {"#000 aD 2 @@@@ 001", "One#Two"});
            Phone.canvas.loadScenario();
            Phone.showsError("Can't parse header at\\#000 aD 2 @@@@ 001");
        } finally {
            SCENARIO.delete();
        }
    }
}

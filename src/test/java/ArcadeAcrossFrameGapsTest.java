/*
 * Checks that Arcade reopens the lost photo in a scenario that has frames 000, 002 and 003 but no
 * 001. It sets hardMode and lastFrame by hand, then chooses Arcade and waits for screen 10 in
 * arcade state 1.
 */
import org.junit.Test;

public class ArcadeAcrossFrameGapsTest {
    @Test
    public void arcadeRetriesThePhotoOfAScenarioWhoseFrameIdsHaveGaps() throws Exception {
        try {
            // no frame 001
            Phone.scenario(new String[] {"#000 aI 1 @@ 002", "Race day.", "#002 dA 1 @@@@@@ 003 001 003", "Shoot#Click",
                "Aim#Go", "Sharp#Front page", "#003 aE 1 @@ 000", "End#(-)"});
            Phone.startLoaded(null);
            // as a lost photo at frame 002 leaves them
            GameCanvas.hardMode = true;
            GameCanvas.lastFrame = 2;
            Phone.press(Phone.FIRE);
            Phone.choose("Music off");
            Phone.choose("Arcade");
            Phone.until(() -> GameCanvas.getCurrentScreen() == 10 && GameCanvas.getArcadeState(Phone.canvas) == 1);
        } finally {
            // Deleting the file lets later tests load the game's own scenario again.
            Phone.SCENARIO.delete();
        }
    }
}

/*
 * Checks that the melody follows the MIDlet's life cycle and the canvas's visibility: pauseApp and
 * hideNotify stop the player, while startApp and showNotify start it again.
 */
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicFollowsThePhoneTest {
    @Test
    public void pauseOrHideStopsTheMelodyResumeOrShowStartsIt() throws Exception {
        Phone.openMainMenu(null, "Music on");
        // Each state is awaited rather than asserted at once, since the player may change state
        // only some time after the call.
        Phone.until(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        Main.currentMidlet.pauseApp();
        Phone.until(() -> GameCanvas.musicPlayer.getState() != Player.STARTED);
        Main.currentMidlet.startApp();
        Phone.until(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        Phone.canvas.hideNotify();
        Phone.until(() -> GameCanvas.musicPlayer.getState() != Player.STARTED);
        Phone.canvas.showNotify();
        Phone.until(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetMoreGamesAtStartupTest {
    @Test
    public void galleryComesUpAtStartOpensNoMissingUrlAndFireLeavesItForTheMusicMenu() throws Exception {
        Phone.start(Phone.jad("GMG-Show-At-Startup: true\nGMG-Item-1-Desc: One more game\n"));
        // With GMG-Show-At-Startup, the gallery (screen 12) comes up before the music menu does.
        Phone.until(() -> GameCanvas.getCurrentScreen() == 12 && !GameCanvas.animating);
        // the item has no URL: no button, and the right soft key asks the phone for nothing
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("Music on"));
        // The log holds the URLs that the MIDlet asks the phone to open, so none may appear here.
        assertTrue(Phone.log.toString().indexOf("following URL") < 0);
    }
}

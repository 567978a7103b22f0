/*
 * Checks that a Link mode URL with an ftp scheme stops start-up at the error screen instead of the
 * gallery that GMG-Show-At-Startup would bring up.
 */
import org.junit.Test;

public class GetMoreGamesBadLinkTest {
    @Test
    public void aLinkUrlThatIsNotHttpShowsTheErrorScreenAndNotTheStartUpGallery() throws Exception {
        Phone.start(Phone.jad("GMG-Show-At-Menu: true\nGMG-Menu-Mode: Link\nGMG-Link-URL: ftp://games.example.com/all\n"
                + "GMG-Show-At-Startup: true\nGMG-Disable-Logo: true\n"));
        Phone.until(() -> GameCanvas.getCurrentScreen() == 99 && GameCanvas.getLoadingProgress(Phone.canvas) == 100);
        // The message must match the game's text exactly, because showsError compares the whole
        // painted screen pixel by pixel.
        Phone.showsError("GMG-Link-URL error.\\Empty or incorect URL.\\ftp://games.example.com/all");
    }
}

/*
 * Checks that choosing Get more games in Link mode makes the MIDlet ask the phone to open
 * GMG-Link-URL, which the emulator writes to Phone.log.
 */
import org.junit.Test;

public class GetMoreGamesLinkTest {
    @Test
    public void linkModeAsksThePhoneToOpenTheLinkUrl() throws Exception {
        Phone.openMainMenu(Phone.jad("GMG-Show-At-Menu: true\nGMG-Menu-Mode: Link\nGMG-Link-URL: http://games.example.com/all\n"), "Music off");
        Phone.choose("Get more games");
        Phone.until(() -> Phone.log.toString().indexOf("URL: http://games.example.com/all") >= 0);
    }
}

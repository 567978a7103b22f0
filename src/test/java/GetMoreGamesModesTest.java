import org.junit.Test;

public class GetMoreGamesModesTest {
    @Test
    public void linkModeAsksThePhoneToOpenTheLinkUrl() throws Exception {
        Phone.startLoaded(Phone.jad("GMG-Show-At-Menu: true\nGMG-Menu-Mode: Link\nGMG-Link-URL: http://games.example.com/all\n"));
        Phone.press(Phone.FIRE);
        Phone.choose("Music off");
        Phone.choose("Get more games");
        Phone.until(() -> Phone.log.toString().indexOf("URL: http://games.example.com/all") >= 0);
    }
}

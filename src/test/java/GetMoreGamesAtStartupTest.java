import org.junit.Test;

public class GetMoreGamesAtStartupTest {
    @Test
    public void galleryComesUpAtStartAndFireLeavesItForTheMusicMenu() throws Exception {
        Phone.start(Phone.jad("GMG-Show-At-Startup: true\nGMG-Item-1-Desc: One more game\n"));
        Phone.until(() -> GameCanvas.getVersion() == 12 && !GameCanvas.animating);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shows("Music on"));
    }
}

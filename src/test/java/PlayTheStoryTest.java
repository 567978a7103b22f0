import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTheStoryTest {
    /**
     * The background colour at (88, 20) tells the places apart; PART1 and PART2 are parts drawn
     * over the track.
     */
    private static final int STREET = 0x6a8a5a, TRACK = 0x8a7a5a, CAFE = 0x7a5a6a, PART1 = 0xe0e020, PART2 = 0x20c040;

    @Test
    public void choicesRepliesAndJumpsLeadToAnEndThenTheFinishScreen() throws Exception {
        Phone.openMainMenu(null, "Music off");
        Phone.choose("Start");
        Phone.until(() -> GameCanvas.getCurrentScreen() == 10 && !GameCanvas.animating);
        assertEquals(STREET, Phone.pixel(88, 20));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // frame 001: the second choice's reply is "(-)" and is skipped, straight to the cafe
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(CAFE, Phone.pixel(88, 20));
        // the cafe's target is 999: back to 001, which goes on as its first choice did, to the track
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // One capture serves several pixel checks, each indexed as y * 176 + x.
        int[] track = Phone.screen();
        assertEquals(TRACK, track[20 * 176 + 88]);
        // a C frame draws the parts that its last target names (1 and 2 of 4)
        assertEquals(PART1, track[60 * 176 + 100]);
        assertEquals(PART2, track[70 * 176 + 100]);
        // Further down, the track shows through, so no part after the second is drawn there.
        assertEquals(TRACK, track[85 * 176 + 100]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // frame 004 jumps on the choice taken at 002: the fence leads to 006, which keeps the picture
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(TRACK, Phone.pixel(88, 20));
        // At most 40 FIREs are pressed while the story stays on screen 10; after the end, screen
        // 89 comes up and FIRE returns to the menu.
        for (int press = 0; press < 40 && GameCanvas.getCurrentScreen() == 10; press++) {
            Phone.press(Phone.FIRE);
        }
        Phone.until(() -> GameCanvas.getCurrentScreen() == 89 && !GameCanvas.animating);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.getCurrentScreen() == 3 && !GameCanvas.animating);
    }
}

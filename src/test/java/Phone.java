import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * The phone of the tests: starts Main in MicroEmulator's headless mode inside the test's JVM, presses
 * keys on the game's canvas and reads what it paints.
 */
public class Phone {
    /** The colour of title.png. */
    public static final int TITLE = 0x336699;
    /**
     * Negative key codes, passed straight to canvas.keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean met() throws Exception;
    }

    public static GameCanvas canvas;
    public static CharsetTable charset;
    /** What the emulator logged, such as the URLs that the MIDlet asks the phone to open. */
    public static final Vector log = new Vector();

    static {
        // This is registered once, when the class loads; messages from every start in the JVM
        // collect in log.
        Logger.addAppender(event -> log.addElement(event.getMessage()));
    }

    /** A JAD of the game's MIDlet with these attributes besides. */
    public static String jad(String attributes) throws Exception {
        // The temporary file is removed when the JVM exits; callers end each attribute with a
        // newline.
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("MIDlet-1: Race Day, , Main\nMIDlet-Name: Race Day\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n" + attributes);
        writer.close();
        return file.getPath();
    }

    // the test classes come first on the class path: a scenario there stands for the game's own
    public static final File SCENARIO = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "scenario.txt.JUTF");

    /** Puts a scenario of these lines before the game's own, until SCENARIO is deleted. */
    public static void scenario(String[] lines) throws Exception {
        // Each line is written by writeUTF as a two-byte length followed by modified UTF-8, so a
        // line over 65535 bytes throws.
        SCENARIO.deleteOnExit();
        DataOutputStream output = new DataOutputStream(new FileOutputStream(SCENARIO));
        for (int line = 0; line < lines.length; line++) {
            output.writeUTF(lines[line]);
        }
        output.close();
    }

    /** Starts Main, with the attributes of a JAD when one is given. */
    public static void start(String jad) throws Exception {
        // With the memory RMS, record stores live in memory. The system class loader loads Main
        // from the test's class path, so the tests share GameCanvas statics with the game.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "Main"};
        if (jad != null) {
            args = new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "Main"};
        }
        Headless.main(args);
        // The cast below needs both the MIDlet and a current displayable, so this waits for them.
        until(() -> Main.currentMidlet != null && Display.getDisplay(Main.currentMidlet).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(Main.currentMidlet).getCurrent();
        // Tests turn strings into codes with this table, to compare them with what the canvas
        // holds.
        charset = new CharsetTable("/charset.txt.JUTF", true);
    }

    /** Starts Main and waits for the "press a key" prompt over the title. */
    public static void startLoaded(String jad) throws Exception {
        start(jad);
        // The title colour at (5, 5) shows the title is up; because promptShown blinks, this waits
        // for a moment when it is on.
        until(() -> GameCanvas.getLoadingProgress(canvas) == 100 && GameCanvas.promptShown && pixel(5, 5) == TITLE);
    }

    /** Starts Main, takes the prompt away and chooses "Music on" or "Music off" for the main menu. */
    public static void openMainMenu(String jad, String music) throws Exception {
        startLoaded(jad);
        press(FIRE);
        choose(music);
    }

    public static void until(Condition condition) throws Exception {
        // The wait lasts twenty seconds, polled every 20 ms; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the phone");
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key once the screen stands still, as a player waits for it. */
    public static void press(int key) throws Exception {
        // Waiting first makes each key act on a settled screen. The 100 ms afterwards gives the
        // game time to take the key before the next check.
        until(() -> !GameCanvas.animating);
        canvas.keyPressed(key);
        Thread.sleep(100);
    }

    /** The menu item in the middle of the carousel, once it stops turning. */
    public static boolean shows(String item) throws Exception {
        int[][] items = GameCanvas.getMenuItems(canvas);
        // The index and target index must agree, so a carousel that is still turning does not
        // count as showing the item; wrapIndex brings the index into range.
        return GameCanvas.getCurrentScreen() == 3 && !GameCanvas.animating && items != null
                && GameCanvas.getMenuIndex(canvas) == GameCanvas.getMenuTargetIndex(canvas)
                && Arrays.equals(items[GameCanvas.wrapIndex(GameCanvas.getMenuIndex(canvas), items.length)], charset.toCodes(item));
    }

    /**
     * Reports whether the menu holds this item at any position.
     */
    private static boolean offers(String item) {
        int[][] items = GameCanvas.getMenuItems(canvas);
        for (int index = 0; items != null && index < items.length; index++) {
            if (Arrays.equals(items[index], charset.toCodes(item))) {
                return true;
            }
        }
        return false;
    }

    /** Turns the menu with RIGHT to an item and opens it with FIRE. */
    public static void choose(String item) throws Exception {
        // Waiting for offers first means a menu without the item fails here, instead of the loop
        // below turning forever.
        until(() -> GameCanvas.getCurrentScreen() == 3 && !GameCanvas.animating && offers(item));
        while (!shows(item)) {
            press(RIGHT);
            // press waits only for animating to clear; this waits until the turn has reached its
            // target.
            until(() -> GameCanvas.getMenuIndex(canvas) == GameCanvas.getMenuTargetIndex(canvas));
        }
        press(FIRE);
    }

    /** What the canvas paints now, 176x220 RGB. */
    public static int[] screen() {
        // The canvas paints into a fresh image, so the result is whatever paint draws now.
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for (int index = 0; index < rgb.length; index++) {
            // Alpha is masked off so that pixels compare with plain 0xRRGGBB constants.
            rgb[index] &= 0xffffff;
        }
        return rgb;
    }

    /** Asserts that the screen is the error screen of this message. */
    public static void showsError(String message) {
        int[] shown = screen();
        // Showing the expected message again must leave the picture unchanged, which holds only if
        // that message was already on screen.
        GameCanvas.callShowError(canvas, message);
        assertArrayEquals(shown, screen());
    }

    public static int pixel(int x, int y) {
        // Rows are 176 pixels wide, so (x, y) sits at index y * 176 + x.
        return screen()[y * 176 + x];
    }
}

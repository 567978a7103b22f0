/*
 * Checks that Exit from the main menu returns to the launcher with the menu's animation height at
 * 0 and leaves exactly one record in the Settings store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitClosesTheFieldSavesAndShowsTheLauncher() throws Exception {
        Phone.openMainMenu(null, "Music off");
        Phone.choose("Exit");
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertEquals(0, GameCanvas.getMenuAnimHeight(Phone.canvas));
        // The store is opened with create set to false, so this fails unless exiting has already
        // created it.
        assertEquals(1, RecordStore.openRecordStore("Settings", false).getNumRecords());
    }
}

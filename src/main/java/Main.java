/*
 * Handles the MIDlet lifecycle: the first start loads settings, shows a new GameCanvas and begins
 * loading, and later starts only restart music that was stopped. Pausing stops the music, and
 * destroying saves settings, closes the player and raises the static flags that end the background
 * loops.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	
	public boolean started = false;
	public static Main currentMidlet = null;
	public Display theDisplay = null;
	private GameCanvas gameCanvas = null;
	
    public void startApp ()
	{
		if (!started) {
			started = true;
			Main.currentMidlet = this;
			this.theDisplay = Display.getDisplay(this);
			GameCanvas.loadSettings();
			gameCanvas = new GameCanvas();
			theDisplay.setCurrent(gameCanvas);
			gameCanvas.startLoading();
		} else {
			if (GameCanvas.soundEnabled && GameCanvas.musicOn) {
				if (GameCanvas.musicPlayer.getState() != Player.STARTED) {
					gameCanvas.startMusic();
				}
			}
		}
	}

	public void pauseApp () {
		if (GameCanvas.soundEnabled && GameCanvas.musicOn) {
			if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
				gameCanvas.stopMusic();
			}
		}
	}

	public void destroyApp (boolean unconditional) {
		GameCanvas.saveSettings();
		if (GameCanvas.soundEnabled && GameCanvas.musicPlayer != null) {
			try {
				GameCanvas.musicPlayer.stop();
				GameCanvas.musicPlayer.close();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		GameCanvas.musicPlayer = null;
		// These flags end the prompt, menu animation and game loops, which otherwise run until
		// they are set.
		GameCanvas.gameStarted = true;
		GameCanvas.exiting = true;
		GameCanvas.gameLoopStopped = true;
		notifyDestroyed();
	}

}

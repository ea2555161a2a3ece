/*
 * Application entry point that runs an ad step before the game. Until the manager's static
 * startMainApp flag is set, startApp builds a fixed settings table, hands it to a new manager and
 * calls showAtStart. Once the flag is set, startApp shows and initializes the game canvas, or only
 * resumes it when GameCanvas.exitRequested is set, and pauseApp forwards to GameCanvas.pause.
 * constructorMainApp must have run before startMainApp, because it creates the display and canvas
 * that startMainApp uses.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {



	public static final String N = "";
	private static Midlet instance;
	private static Display display;
	private static GameCanvas mainApp = null;
	static Hashtable configHashTable;
	static MIDlet vservMidlet;

	static boolean isStartInstanceRunning = false;

	public Midlet() {
	}

	public static Midlet getMidlet() {
		return instance;
	}

	public static Display getDisplay() {
		return display;
	}

	public void startMainApp() {
		if (!GameCanvas.exitRequested) {
			display.setCurrent(mainApp);
			mainApp.initialize(display);
			GameCanvas.visible = true;
		} else {
			
			GameCanvas.visible = true;
			GameCanvas.resume();
		}
	}

	public void pauseMainApp() {
		GameCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		 GameCanvas.stopMusic();
		 GameCanvas.exitRequested = false;
		
		
	}

	public void pauseApp() {
		// Pauses that arrive before the main app has started are ignored.
		if (!VservManager.startMainApp) {
			return;
		}
		pauseMainApp();
	}

	public void constructorMainApp() {
		instance = this;
		display = Display.getDisplay(this);
		mainApp = new GameCanvas(this);
	}

	protected void startApp() {
		if (VservManager.startMainApp) {
			startMainApp();
			return;
		} else {
			if (isStartInstanceRunning)
				return;
			// The flag is set before the settings are built, so a repeated startApp during the ad
			// step returns at once instead of creating a second manager.
			isStartInstanceRunning = true;
			configHashTable = new Hashtable();

			configHashTable.put("cache", "ZONE_ID");
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "ZONE_ID");
			configHashTable.put("viewMandatory", "false");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("showAt", "both");
			
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("showAds", "true");
			VservManager vservManager = new VservManager(this, configHashTable);
			vservManager.showAtStart(); // to show ads at application start.
			return;
		}

	}
}

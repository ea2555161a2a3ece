import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

// Stand-in for the Vserv ad SDK (VservManager) shown at the start and the end of the MIDlet.
// No ad is fetched or shown: showAtStart() hands over to the game at once, showAtEnd() ends the MIDlet.
public class VservManager {

	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((Midlet) midlet).constructorMainApp();
		((Midlet) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}

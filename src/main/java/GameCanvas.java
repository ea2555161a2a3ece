/*
 * Full-screen MIDP canvas that links the device to the game through static state. It maps key
 * codes to a bitmask of game actions, maps pointer coordinates into a 640x360 logical space and
 * queues them, and draws the back buffer that GameScreen2 paints into. It also runs music, sounds,
 * vibration and record-store saves. initialize must run once after construction: it builds the key
 * table (optionally overridden from the k.txt resource), creates the back buffer and starts
 * GameLoop. Key, pointer and show/hide callbacks write shared flags such as keyState, inputDirty,
 * resumePending and pressPending, which the game side reads and clears through the package-level
 * accessors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

	private GameLoop gameThread;
	/**
	 * Screen whose paint draws each frame; renderFrame and paint draw nothing from it while it is
	 * null.
	 */
	public static GameScreen2 currentState= null;
	public static volatile boolean exitRequested= false;

	/**
	 * True from resume until pause; pause does nothing while it is false, and resume returns early
	 * while it is true.
	 */
	public static volatile boolean visible= false;
	private static volatile boolean suspended= false;
	public static boolean hidden= false;
	private static boolean recordStoreOpen= false;
	/**
	 * While set, pause does nothing and resume leaves music alone; checkShown clears it once the
	 * canvas is shown again.
	 */
	private static boolean locked= false;
	/**
	 * Set by pause and by an unlocked resume; the next key or pointer press while visible turns it
	 * into pressPending.
	 */
	private static boolean resumePending= false;
	public static long lastFrameTime= 0;
	public static int lastFrame= 0;
	private static boolean keyMapA= false;
	private static boolean keyMapB= false;

	private static boolean keyMapC= false;

	private static boolean extendedKeyMap= false;
	private static boolean extraKeyMap= false;
	private static String statusText= null;
	private static RecordStore recordStore;
	private static Image backBuffer;
	private static Graphics backGraphics;

	public static int mode= 0;


	/**
	 * 1 when width exceeds height (landscape), 0 otherwise, as set by sizeChanged; it selects the
	 * draw and touch mapping.
	 */
	private static int orientation= 1;

	/**
	 * OR of action bits for held keys plus bits set by touch handling: 1 up, 2 down, 4 left, 8
	 * right, 16 fire, 64 and 128 for slots 16 and 17, 256 and 0x200 for slots 21 and 20, and 1024,
	 * 2048 and 4096 for slots 18, 19 and 15.
	 */
	private static int keyState;
	/**
	 * 22 key codes indexed by slot; initialize never assigns slot 0, so it stays 0.
	 */
	private static int[] keyCodes;
	private static int lastKey;
	private static int lastKeyMask;
	private static int lastReleasedMask;
	private static boolean inputDirty= true;
	private static boolean pressPending= false;

	private static String[] soundPaths;
	private static int[] soundTypes;
	private static boolean musicActive;
	/**
	 * Index into soundPaths of the track last requested, or -1 after stopMusic.
	 */
	private static int currentTrack= -1;
	private static boolean trackLoops;
	/**
	 * Music volume from 0 to 100, passed straight to VolumeControl; the step methods move it by
	 * 20.
	 */
	private static int volumeLevel= 0;
	private static Player musicPlayer;
	private static Player[] soundPlayers;
	private static boolean vibrationEnabled= true;

	private static Display display;

	private static String appName= null;
	
	/**
	 * Entries are int[3] of {x, y, type}, with type 1 press, 0 release and 2 drag, and coordinates
	 * already mapped to logical space.
	 */
	private static Vector touchEvents = new Vector();

	private static GameCanvas instance;
	private static Canvas canvas;
	private static MIDlet midlet;

	public static int touchX;
	public static int touchY;

	/**
	 * Set when the sink consumes a press so that the matching release is swallowed too.
	 */
	private static boolean pointerConsumed;
	

	public GameCanvas(MIDlet m)
	{ 
		super();
		instance=this;
		setFullScreenMode(true);
		canvas= this;
		midlet= m;
		// display stays null until initialize, so a showNotify that arrives earlier does not call
		// resume.
		display= null;
	}

	public final void initialize(Display d)
	{ 

		keyMapA= false;
		keyMapB= false;
		keyMapC= false;
		extendedKeyMap= true;
		extraKeyMap= true;
		// Defaults below apply when k.txt is absent, unreadable or only partly valid.
		keyCodes= new int[22];

			keyCodes[16]= 6;
			keyCodes[17]= 7;
			keyCodes[1]= Canvas.LEFT;
			keyCodes[2]= Canvas.RIGHT;
			keyCodes[3]= Canvas.UP;
			keyCodes[4]= Canvas.DOWN;
			keyCodes[5]= Canvas.FIRE;// fire
			keyCodes[6]= 49;
			keyCodes[7]= 50;
			keyCodes[8]= 51;
			keyCodes[9]= 52;
			keyCodes[10]= 53;
			keyCodes[11]= 54;
			keyCodes[12]= 55;
			keyCodes[13]= 56;
			keyCodes[14]= 57;
			keyCodes[15]= 48;
			keyCodes[19]= 42;
			keyCodes[18]= 35;
			keyCodes[20]= 0;
			keyCodes[21]= -8;

		String n= "k.txt";
		{DataInputStream dis= null;
		Vector v= new Vector();
		int s= 0;
		String token= "", text= "";
		boolean readComplete= false;

		// The resource is read byte by byte into text until readByte throws EOFException. Only
		// that path sets readComplete, so any other failure keeps the defaults.
		dis= new DataInputStream(midlet.getClass().getResourceAsStream(n));
		try
		{
			for (;;)
			{
				text+= (char)dis.readByte();
			}
		}
		catch (EOFException f)  

		{
			try
			{
				dis.close();
				readComplete= true;
			}
			catch (Exception e) 
			{
			}
		}
		catch (Exception e)  
                                                      
		{
			try
			{
				dis.close();
			}
			catch (Exception e1)
			{
			}
		}
		catch (Error t)
		{
			try
			{
				dis.close();
			}
			catch (Exception e1)
			{
			}
			// Errors are rethrown after closing, unlike exceptions, which are swallowed.
			throw t;
		}
		// the key table is only parsed once the whole file was read and closed
		if (readComplete)
		{
		// Carriage returns are dropped, and a space or newline ends a token. Repeated separators
		// add no empty tokens, and a final token with no trailing separator is added after the
		// loop.
		for (s= 0; s < text.length(); ++s)
		{
			if (text.charAt(s) != '\r')
			{
				if (text.charAt(s) != '\n' && text.charAt(s) != ' ')
					token+= text.charAt(s);
				else
				{
					if (token.length() > 0)
					{
						v.addElement(token);
					}
					token= new String();
				}
			}
		}
		if (token.length() > 0)
		{
			v.addElement(token);
		}

		// Resets s to 0 to index the tokens.
		s^= s;

		// Tokens are taken in order: slot 16, slot 17, then slots 1 to 5. A token starting with
		// 'n' or 'c' picks the fixed value, and any other is parsed as an int. For example "12 13
		// c c c c c" sets slots 16 and 17 to 12 and 13 and slots 1 to 5 to the Canvas constants,
		// while 20 and 21 keep 0 and -8. A bad token stops parsing but keeps the slots already
		// set.
		try

		{
			if (((String) v.elementAt(s)).charAt(0) == 'n')
				keyCodes[16]= 42;
			else
				keyCodes[16]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;

			if (((String) v.elementAt(s)).charAt(0) == 'n')
				keyCodes[17]= 35;
			else
				keyCodes[17]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;

			if (((String) v.elementAt(s)).charAt(0) == 'c')
				keyCodes[1]= Canvas.LEFT;
			else
				keyCodes[1]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;

			if (((String) v.elementAt(s)).charAt(0) == 'c')
				keyCodes[2]= Canvas.RIGHT;
			else
				keyCodes[2]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;

			if (((String) v.elementAt(s)).charAt(0) == 'c')
				keyCodes[3]= Canvas.UP;
			else
				keyCodes[3]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;

			if (((String) v.elementAt(s)).charAt(0) == 'c')
				keyCodes[4]= Canvas.DOWN;
			else
				keyCodes[4]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;

			if (((String) v.elementAt(s)).charAt(0) == 'c')
				keyCodes[5]= Canvas.FIRE; // fire
			else
				keyCodes[5]= Integer.parseInt((String) v.elementAt(s));
			s+= 1;
			// Slots 20 and 21 are optional and are read only if more tokens remain.
			if (v.size() > s)
			{
				keyCodes[20]= Integer.parseInt((String) v.elementAt(s++));
			}
			if (v.size() > s)
				keyCodes[21]= Integer.parseInt((String) v.elementAt(s));
		}
		catch (Exception e)
		{
			}
		}
		}

		display= d; // only now: showNotify (event thread) resumes once display is set, and needs the key table
		// The back buffer is screenWidth by 360; renderFrame fills it and paint copies it to the
		// screen.
		backBuffer= Image.createImage(GameScreen2.screenWidth, 360);
		backGraphics= backBuffer.getGraphics();
		gameThread= new GameLoop(this);
		gameThread.start();
	}

	protected final void sizeChanged(int w, int h)
	{  
		// Queued touches were mapped for the old orientation, so they are dropped.
		if (w > h)
		{
			orientation= 1;
		}
		else
		{
			orientation= 0;
		}
		clearTouchEvents();
	}

	public static void renderFrame()
	{
		if (backGraphics == null)
		{
			return;
		}
		if (currentState != null)
		{
			// Undoes any translation left on the shared back-buffer Graphics, so each frame paints
			// with its origin at 0,0.
			backGraphics.translate(-backGraphics.getTranslateX(), -backGraphics.getTranslateY());
			backGraphics.setClip(0, 0, 640, 360);
			currentState.paint(backGraphics);
		}
	}

	public final void paint(Graphics g)
	{
		GameEventSink sink= GameEventSink.getInstance();
		// A sink that returns true has drawn the screen itself, and the back buffer is not shown.
		if (sink.onPaint(g))
		{
			return;
		}
		g.setClip(0, 0, 640, 360);
		if (currentState != null)
		{
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			if (orientation == 1)
			{
				// Centres the buffer horizontally; with screenWidth 480 it is drawn at x = (640 -
				// 480) / 2 = 80.
				g.drawImage(backBuffer, (640 - GameScreen2.screenWidth) / 2, 0, 0);
			}
			else
			{
				// In portrait the buffer is drawn rotated by 90 degrees at the origin, which
				// matches the coordinate swap in the pointer handlers.
				g.drawRegion(backBuffer, 0, 0, GameScreen2.screenWidth, 360, Sprite.TRANS_ROT90, 0, 0, 0);
			}
		}
	}

	protected final void showNotify()
	{  
		if (display != null)
		{
			resume();
		}
	}

	protected final void hideNotify()
	{
		pause();
	}

	public static void pause()
	{
			// A second pause, or one while locked, is ignored, so the music track and screen state
			// are not suspended twice.
			if (!visible || locked) return;
		visible= false;
		suspended= true;
		// Keeps currentTrack so resumeMusic can restart the same track later.
		stopMusicKeepTrack();
		resumePending= true;
		if (currentState != null)
			GameScreen2.suspend();
		resetInputState();
	}

	public static void checkShown()
	{
		// Showing the canvas also clears the lock set by lock().
		if (canvas != null && canvas.isShown())
		{
			hidden= false;
			locked= false;
			return;
		}
		hidden= true;
	}

	public static void lock()
	{
		locked= true;
	}

	public static void resume()
	{
		// Input is cleared even when already visible, so keys held across a hide are never left
		// set.
		resetInputState();
		if (visible)
		{
			return;
		}
		visible= true;
		if (currentState != null)
			GameScreen2.unpause();
		// Music is kept stopped and resumePending is set, so the game waits for a fresh press
		// (pressPending) before carrying on.
		if (!locked)
		{
			stopMusicKeepTrack();
			resumePending= true;
		}
	}


	public static boolean isPaused()
	{
		return false;
	}

	private static boolean isPortrait()
	{
		if (orientation == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	public static Canvas getCanvas()
	{
		return canvas;
	}

	public static MIDlet getMidlet()
	{
		return midlet;
	}

	public static void enableFullScreen()
	{
		instance.setFullScreenMode(true);
	}

	public static void refreshScreen()
	{
		// Paints into the back buffer first; serviceRepaints then blocks until paint has copied it
		// to the screen.
		renderFrame();
		if (instance != null)
		{
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	public static String getStatusText()
	{
		return null; 
	}

	public static int getKeyState()
	{
		return keyState;
	}

	public static boolean isKeyDown(int k)
	{
		// Every bit of k must be set; isKeyDown(5) is true only when up and left are both held.
		if ((keyState & k) == k)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void flagCommandKeyDown(int k)
	{
		// Sets bit 0x40, the slot 16 bit, whatever k is.
		keyState|= 0x40;
	}

	public static int keyToMask(int k)
	{
		int mask= 0;
		// Codes are compared by absolute value, so a device code and its negation map to the same
		// action. Slots 16 and 17 are tested first and win over any direction with the same code.
		if (Math.abs(k) == Math.abs(keyCodes[16]))
		{
			mask= 64;
		}
		else if (Math.abs(k) == Math.abs(keyCodes[17]))

		{ 
			mask= 128;
		}
		else if (extendedKeyMap)
		{
			// Each direction also accepts its numeric keypad slot and literal digit. For example k
			// = 50 fails fire, then matches keyCodes[7] and yields 1 (up).
			if (Math.abs(k) == Math.abs(keyCodes[5]) || Math.abs(k) == Math.abs(keyCodes[10]) || k == 53) // fire button
			{
				mask= 16;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[3]) || Math.abs(k) == Math.abs(keyCodes[7]) || k == 50) // up
			{
				mask= 1;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[4]) || Math.abs(k) == Math.abs(keyCodes[13]) || k == 56) // down
			{
				mask= 2;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[1]) || Math.abs(k) == Math.abs(keyCodes[9]) || k == 52) // left
			{
				mask= 4;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[2]) || Math.abs(k) == Math.abs(keyCodes[11]) || k == 54) // right
			{
				mask= 8;
			}
			else if (extraKeyMap)
			{
				// Corner digits give combined bits: 49 gives 5 (up|left), 51 gives 9 (up|right),
				// 55 gives 6 (down|left) and 57 gives 10 (down|right).
				if (Math.abs(k) == Math.abs(keyCodes[6]) || k == 49)
				{
					mask= 5;
				}
				else if (Math.abs(k) == Math.abs(keyCodes[8]) || k == 51)
				{
					mask= 9;
				}
				else if (Math.abs(k) == Math.abs(keyCodes[12]) || k == 55)
				{
					mask= 6;
				}
				else if (Math.abs(k) == Math.abs(keyCodes[14]) || k == 57)
				{
					mask= 10;
				}
			}
		}
		else
		{// original game keys
			if (Math.abs(k) == Math.abs(keyCodes[5])) // fire button
			{
				mask= 16;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[3]))   // up
			{
				mask= 1;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[4]))   // down
			{
				mask= 2;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[1])) // left
			{
				mask= 4;
			}
			else if (Math.abs(k) == Math.abs(keyCodes[2])) // right
			{
				mask= 8;
			}

		}
		// A direction or soft-slot match returns here; only unmatched codes reach the slot 15 and
		// 18 to 21 checks below.
		if (mask != 0)
		{
			return mask;
		}
		// hash, asterisk and zero
		if (Math.abs(k) == Math.abs(keyCodes[19]) || k == 42)
		{
			mask= 2048;
		}
		else if (Math.abs(k) == Math.abs(keyCodes[15]) || k == 48)
		{
			mask= 4096;
		}
		else if (Math.abs(k) == Math.abs(keyCodes[18]) || k == 35)
		{
			mask= 1024;
		}
		//can be used as like right soft or left soft keys
		else if (Math.abs(k) == Math.abs(keyCodes[21]))
		{
			mask= 256;
		}
		else if (Math.abs(k) == Math.abs(keyCodes[20]))
		{
			mask= 0x200;
		} 
		return mask;
	}

	public static int getKeySlot(int action)
	{
			// action must be a slot from 0 to 21; there is no bounds check.
			return keyCodes[action];
	}

	public final void keyPressed(int k)
	{
		GameEventSink sink= GameEventSink.getInstance();
		if (sink.onKeyPressed(k))
		{
			return;
		}
		lastKey= k;
		lastKeyMask= keyToMask(k);
		// Bits are ORed, so several held keys add up in keyState.
		keyState|= lastKeyMask;
		inputDirty= true;
		// The first press after a resume sets pressPending, which lets the game continue.
		if (resumePending && visible)
		{
			resumePending= false;
			pressPending= true;
		}
		System.out.println(k);
	}

	public final void keyReleased(int k)
	{
		GameEventSink sink= GameEventSink.getInstance();
		if (sink.onKeyReleased(k))
		{
			return;
		}
		lastReleasedMask= keyToMask(k);
		// Clears the whole mask of the released key; releasing a corner digit clears both of its
		// directions.
		keyState&= ~lastReleasedMask;
		inputDirty= true;
	}

	public static void resetInputState()
	{
		// Slot 0 is never set, so lastKey becomes 0.
		lastKey= keyCodes[0];
		lastKeyMask= lastReleasedMask= keyState= 0;
		inputDirty= true;
	}

	public static int getLastKey()
	{
		return lastKey;
	}


	public static boolean isInputDirty()
	{
		return inputDirty;
	}

	public static void resumeMusic()
	{
		{
		// Only tracks above 3 are restarted; tracks 1 to 3 stay stopped after a pause.
		if (currentTrack > -1 && currentTrack != 3 && currentTrack != 2 && currentTrack != 1)
			playMusic(currentTrack, trackLoops);
		}
	}

	public static void stopMusicKeepTrack()
	{
		int old= currentTrack;
		stopMusic();
		// stopMusic sets currentTrack to -1, so the old value is put back.
		currentTrack= old;
	}

	public static int getVolume()
	{
		return volumeLevel;
	}

	public static boolean stepVolumeUp(boolean wrap)
	{
		if (wrap)
		{
			// With wrap, volume goes 80 to 100, then 100 to 0, because 120 exceeds 100.
			if (volumeLevel + 20 <= 100)
			{
				setVolume(volumeLevel + 20);
			}
			else
			{
				setVolume(0);
			}
		}
		else
		{ 
			// Without wrap it saturates: at 100 it returns false, and 90 goes to 100.
			if (volumeLevel == 100)
			{
				return false;
			}
			if (volumeLevel + 20 < 100)
			{
				setVolume(volumeLevel + 20);
			}
			else
			{
				setVolume(100);
			}
		}
		return true;
	}

	public static boolean stepVolumeDown(boolean wrap)
	{
		if (wrap)
		{
			// With wrap, volume goes 20 to 0, then 0 to 100; without wrap, 10 goes to 0 and 0
			// returns false.
			if (volumeLevel - 20 >= 0)
			{
				setVolume(volumeLevel - 20);
			}
			else
			{
				setVolume(100);
			}
		}
		else
		{
			if (volumeLevel == 0)
			{
				return false;
			}
			if (volumeLevel - 20 > 0)
			{
				setVolume(volumeLevel - 20);
			}
			else
			{
				setVolume(0);
			}
		}
		return true;
	}

	public static void loadSounds(String[] s, int[] t)
	{
		soundPaths= s;
		soundTypes= t;
		try
		{
			// Entry 0 of the path and type arrays is skipped: path i goes to soundPlayers[i - 1],
			// so playSound takes the same 1-based index.
			soundPlayers= new Player[soundTypes.length - 1];
			for (int i= 1; i < soundTypes.length; ++i)
			{
				InputStream in2= null;
				in2= midlet.getClass().getResourceAsStream("/" + soundPaths[i]);
				switch (soundTypes[i])
				{
				case 1:
					soundPlayers[i - 1]= Manager.createPlayer(in2, "audio/midi");
					break;
				case 2:
					soundPlayers[i - 1]= Manager.createPlayer(in2, "audio/mpeg");
					break;
				case 3:
					soundPlayers[i - 1]= Manager.createPlayer(in2, "audio/x-wav");
					break;
				case 4:
					soundPlayers[i - 1]= Manager.createPlayer(in2, "audio/amr");
					break;
				}
				// A type outside 1 to 4 leaves a null player, and the exception that follows stops
				// the loop; later slots stay null.
				soundPlayers[i - 1].setLoopCount(1);
				soundPlayers[i - 1].realize();
				soundPlayers[i - 1].prefetch();
				in2.close();
			}
		}
		catch (Exception e)
		{
		}
	}


	public static void playSound(int s)
	{
		// s counts from 1; index 0 of the path arrays has no player.
		if (soundPlayers[s - 1] == null)
		{
			return;
		}
		try
		{
			if (GameScreen2.soundVolume <= 0)
			{
				return;
			}
			 
			// Only one effect plays at a time: any player already started is stopped and rewound
			// first.
			for (int i= 0; i < soundPlayers.length; i++)
			 
			{
				if (soundPlayers[i].getState() == Player.STARTED)
				{
					soundPlayers[i].stop();
					soundPlayers[i].setMediaTime(-1);
				}
			}
			VolumeControl vc= null;
			vc= (VolumeControl)soundPlayers[s - 1].getControl("VolumeControl");
			if (vc != null)
			{
				// soundVolume is on a 0 to 5 scale here; 3 gives level 60.
				vc.setLevel(GameScreen2.soundVolume * 20);
			}
			soundPlayers[s - 1].start();
		}
		catch (Exception e)
		{
		}
	}

	public static void playMusic(int track, boolean loop)
	{
		try
		{
			// Asking for the track that is already playing does not restart it.
			if (currentTrack == track && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
			{
				return;
			}
			// stopMusic sets currentTrack to -1, so the track and loop flag are stored afterwards.
			stopMusic();
			currentTrack= track;
			trackLoops= loop;
			if (volumeLevel <= 0)
			{ 
				// At zero volume the request is recorded but no player is made; setVolume starts
				// it once volume rises.
				return;
			}
			musicActive= true;
			musicPlayer= null;
			InputStream in2= null;
			String f= soundPaths[track];
			if (!f.startsWith("/"))
				f= "/" + f;
			in2= midlet.getClass().getResourceAsStream(f);
			if (in2 == null)
				return; // no music shipped: stay silent
			switch (soundTypes[track])
			{

			case 1:
				musicPlayer= Manager.createPlayer(in2, "audio/midi");
				break;
			case 2:
				musicPlayer= Manager.createPlayer(in2, "audio/mpeg");
				break;
			case 3:
				musicPlayer= Manager.createPlayer(in2, "audio/x-wav");
				break;
			case 4:
				musicPlayer= Manager.createPlayer(in2, "audio/amr");
				break;
			}
			if (loop)
			{
				// A loop count of -1 repeats without end.
				musicPlayer.setLoopCount(-1);
			}
			else
			{
				musicPlayer.setLoopCount(1);
			}
			musicPlayer.realize();
			musicPlayer.prefetch();
			VolumeControl vc= null;
			vc= (VolumeControl)musicPlayer.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volumeLevel);
			}
			musicPlayer.start();
		}
		catch (Throwable t) {
		}
	}

	public static void stopMusic()
	{
		if (musicPlayer == null)
		{
			return;
		}
		try
		{
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
		}
		catch (Throwable e) { }
			// These resets run even when closing the player throws.
			musicPlayer= null;
			musicActive= false;
			currentTrack= -1;
	}

	public static void setVolume(int v)
	{
		volumeLevel= v;
		// With no live player, a remembered track is started at the new level; playMusic itself
		// returns early if the level is still 0.
		if (!musicActive || musicPlayer == null)
		{
			if (currentTrack > -1)
				playMusic(currentTrack, trackLoops);
			return;
		}
		if (v <= 0)
		{
			// Dropping to 0 releases the player but keeps the track for a later raise.
			stopMusicKeepTrack();
			return;
		}
		try
		{
			VolumeControl vc= null;
			vc= (VolumeControl)musicPlayer.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volumeLevel);
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void vibrate()
	{
		if (vibrationEnabled)
		{
			try
			{
				// Vibrates for 300 ms; an exception, such as one from an uninitialised display, is
				// ignored.
				display.vibrate(300);
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void setVibrationEnabled(boolean state)
	{
		vibrationEnabled= state;
	}

	public static boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}

	public static void saveRecord(String name, ByteArrayOutputStream out)
	{
		recordStore= null;
		try
		{
			recordStoreOpen= true;

			// The store name is the trimmed MIDlet-Name followed by name, so each name has its own
			// store.
			recordStore= RecordStore.openRecordStore(getAppName().trim() + name, true);

			// Only one record is kept: the one with the highest ID is deleted before the new data
			// is added.
			if (recordStore.getNumRecords() > 0)
				recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
			byte[] data= out.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		finally {
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception ex) { }
			}
		}
	}

	public static DataInputStream loadRecord(String name)
	{
		try
		{
			recordStoreOpen= true;
			// On success the store is left open for the caller to close with closeRecordStore.
			recordStore= RecordStore.openRecordStore(getAppName().trim() + name, true);
			DataInputStream input= null;
			if (recordStore != null && recordStore.getNumRecords() > 0)
			{
				// Reads the record with the highest ID, the one saveRecord wrote last.
				byte[] data= recordStore.getRecord(recordStore.getNextRecordID() - 1);
				ByteArrayInputStream bInput= new ByteArrayInputStream(data);
				input= new DataInputStream(bInput);
			}
			else
			{
				// An empty store is closed and gives null, as does any exception.
				recordStore.closeRecordStore();
				return null;
			}
			return input;
		}
		catch (Exception e)
		{
			return null;
		}
		
	}

	public static void closeRecordStore()
	{
		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static void deleteRecordStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(getAppName().trim() + name);
		}
		catch (Exception ex)
		{
		}
	}

	public static String getAppName()
	{
		// MIDlet-Name is looked up once and cached.
		if (appName == null)
			appName= midlet.getAppProperty("MIDlet-Name");

		return appName;
	}

	public static String getAppVersion()
	{
		return midlet.getAppProperty("MIDlet-Version");
	}

	public static String getDeviceModel()
	{
			return "nokia_5800";
	}

	public static void clearTouchEvents()
	{
		if (touchEvents != null)
		{
			touchEvents.removeAllElements();
		}
	}

	/** Offers the event to the event sink first, then queues it as a touch event. */
	public final void pointerPressed(int x, int y)
	{
		System.out.println("y = "+y);
		GameEventSink sink=GameEventSink.getInstance();
		// Consuming the press also swallows its release (see pointerReleased).
		if(sink.onPointerPressed(x,y)){ pointerConsumed=true; return; }
		if (isPortrait())
		{
			// In portrait x and y are swapped with XOR, then y is flipped; a press at (100, 200)
			// becomes (200, 100) and then y = 360 - 100 = 260.
			x= x ^ y;
			y= x ^ y;
			x^= y;
			y= 360 - y;
			if (y > 360)
			{
				y= 360;
			}
		}
		else
		{
			if (canvas.getHeight() != 360)
			{
				// In landscape the 640x360 area is centred; on a canvas 400 high, y drops by (400
				// - 360) / 2 = 20 and is clamped at 0.
				y= y - ((canvas.getHeight() - 360) / 2);
				if (y < 0)
				{
					y= 0;
				}
			}
			if (canvas.getWidth() != 640)
			{
				x= x - ((canvas.getWidth() - 640) / 2);
				if (x < 0)
				{
					x= 0;
				}
			}
		}
		int[] e= new int[3];
		e[0]= x;
		e[1]= y;
		e[2]= 1;
		touchEvents.addElement(e);
		// As with keys, the first touch after a resume sets pressPending.
		if (resumePending && visible)
		{
			resumePending= false;
			pressPending= true;
		}
	}

	/** Offers the event to the event sink first, then queues it as a touch event. */
	public final void pointerReleased(int x, int y)
	{
		GameEventSink sink=GameEventSink.getInstance();
		if(sink.onPointerReleased(x,y)) return;
		// Drops the release that pairs with a press the sink consumed, and clears the flag for the
		// next gesture.
		if(pointerConsumed){ pointerConsumed=false; return; }
		if (isPortrait())
		{
			x= x ^ y;
			y= x ^ y;
			x^= y;
			y= 360 - y;
			if (y > 360)
			{
				y= 360;
			}
		}
		else
		{
			if (canvas.getHeight() != 360)
			{
				y= y - ((canvas.getHeight() - 360) / 2);
				if (y < 0)
				{
					y= 0;
				}
			}
			if (canvas.getWidth() != 640)
			{
				x= x - ((canvas.getWidth() - 640) / 2);
				if (x < 0)
				{
					x= 0;
				}
			}
		}
		int[] e= new int[3];
		e[0]= x;
		e[1]= y;
		e[2]= 0;
		touchEvents.addElement(e);
	}

	/** Offers the event to the event sink first, then queues it as a touch event. */
	public final void pointerDragged(int x, int y)
	{
		GameEventSink sink=GameEventSink.getInstance();
		if(sink.onPointerDragged(x,y)) return;
		// Uses the same orientation mapping as press and release, so all three event types share
		// one coordinate space.
		if (isPortrait())
		{
			x= x ^ y;
			y= x ^ y;
			x^= y;
			y= 360 - y;
			if (y > 360)
			{
				y= 360;
			}
		}
		else
		{
			if (canvas.getHeight() != 360)
			{
				y= y - ((canvas.getHeight() - 360) / 2);
				if (y < 0)
				{
					y= 0;
				}
			}
			if (canvas.getWidth() != 640)
			{
				x= x - ((canvas.getWidth() - 640) / 2);
				if (x < 0)
				{
					x= 0;
				}
			}
		}
		int[] e= new int[3];
		e[0]= x;
		e[1]= y;
		e[2]= 2;
		touchEvents.addElement(e);
	}

	/** Returns the MIDlet. */
	static MIDlet getAppMidlet()
	{
		return midlet;
	}

	/** Returns the Canvas. */
	static Canvas getAppCanvas()
	{
		return canvas;
	}

	/** Suspended flag. */
	static boolean isSuspended()
	{
		return suspended;
	}

	static boolean clearSuspended(boolean v)
	{
		// Like the other clear methods below, this ignores its argument, resets its flag and
		// always returns false.
		suspended= false;
		return false;
	}

	/** Record store busy flag. */
	static boolean isRecordStoreBusy()
	{
		return false;
	}

	/** Record open flag. */
	static boolean isRecordOpen()
	{
		return recordStoreOpen;
	}

	static boolean clearRecordOpen(boolean v)
	{
		recordStoreOpen= false;
		return false;
	}

	/** Pending press flag. */
	static boolean hasPendingPress()
	{
		return pressPending;
	}

	static boolean clearPendingPress(boolean v)
	{
		pressPending= false;
		return false;
	}

	/** Input dirty flag. */
	static boolean wasInputDirty()
	{
		return inputDirty;
	}

	static boolean clearInputDirty(boolean v)
	{
		inputDirty= false;
		return false;
	}

	/** Clears the soft key bits and returns the key state. */
	static int clearSoftKeys(int delta)
	{
		// Clears bits 64 and 128 (0xc0), the slot 16 and 17 bits, and ignores delta.
		keyState&= ~0xc0;
		return keyState;
	}

	/** Touch events vector. */
	static Vector getTouchEvents()
	{
		return touchEvents;
	}

	/** Processes a single queued pointer event. */
	static void handlePointerEvent(GameCanvas g, int[] event)
	{
		// A press records its mapped position in touchX and touchY.
		if(event[2] == 1)
		{
			System.currentTimeMillis();
			touchX=event[0];
			touchY=event[1];
		}
		// A release in the bottom strip (y > 320) acts as a key: x < 60 is the left corner and x >
		// 580 the right.
		if(event[2]==0&&event[1]>320)
		{
			if (event[0] <  60)
			{

				GameScreen2 screen=GameScreen2.getInstance();
				// The left corner is ignored only when menu state 3 runs rule mode 0 with no
				// prompt, confirm or text open.
				if (GameScreen2.menu == null || GameScreen2.getState() != 3
						|| GameScreen2.menu.getRule().getMode()!=0 || screen.promptActive || screen.showConfirm || screen.textOpen)
				{
					// With the default slot 16 of 6, keyToMask(-6) matches by absolute value and
					// sets bit 64.
					keyState|= keyToMask(-6);
					inputDirty= true;
				}
			}

			else if (event[0] > 580)
			{
				// Sets the slot 17 bit, 128 unless slot 17 also equals slot 16.
				keyState|= keyToMask(keyCodes[17]);
				inputDirty= true;
			}
		}
		// Every event is passed to GameScreen2, including corner releases already turned into key
		// bits.
		GameScreen2.onPointer(event[0], event[1], event[2]);
	}

}

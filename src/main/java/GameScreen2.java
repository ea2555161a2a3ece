/*
 * Drives the game's front end as one shared screen object. update advances a state machine that
 * loads assets one step per frame, plays the story animations, passes keys to the scripted menu
 * and hands each frame to a GameScreen during play. paint draws whichever state or menu overlay is
 * active. Menu behaviour comes from int[] actions stored in a LayerInfo and executed by runAction,
 * which switches pages, starts or restores games, edits settings and starts score uploads. Much of
 * the state is static, so onPointer and other static entry points work only after create has built
 * the single instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final public class GameScreen2 implements Listener {

    // ── static field ──────────────────────────────────────────────────────────
    private static MIDlet midlet;
    /**
     * The single instance built by create. Static helpers such as onPointer and handleTouchSelect
     * read instance fields through it, so create must run before any of them.
     */
    private static GameScreen2 instance;

    private final String versionString;
    private final String buildName;
    private final String platformName;

    // Screen states
    private static final int PHASE_INIT       = 0;
    private static final int PHASE_LOADING    = 1;
    private static final int PHASE_STORY      = 2;
    private static final int PHASE_MENU       = 3;
    private static final int PHASE_GAME       = 4;
    private static final int PHASE_NAME_ENTRY = 6;

    /**
     * Static so that static entry points such as onPointer and handleTouchSelect can branch on it.
     * setState is the usual way to change it, but several paths assign it directly to return to
     * previousState, which skips the music check in setState.
     */
    private static int state = PHASE_INIT;
    /**
     * Written only by setState. The story state, name entry and opcodes 20 and 24 jump back to it,
     * so a story entered from PHASE_LOADING returns to loading when it ends.
     */
    private int previousState;
    /**
     * Set by suspend. While it is true, paint draws only the game board. update clears it on its
     * next call in states 0 to 4, and in name entry on the next key press.
     */
    private static boolean paused = false;
    /**
     * Starts true and is cleared only when loadSettings reads the whole record. A first run or a
     * short record therefore makes loading apply default volumes and may offer the language page.
     */
    private boolean settingsFailed = true;

    /**
     * The current frame's delta after the 100 ms cap. The state handlers read it, and so do
     * scrolling opcodes 18 and 19, which get no delta of their own.
     */
    private int frameDelta;
    /**
     * Index of the text bundle (language) in use.
     */
    private int languageIndex;
    /**
     * Step counter of the loading state.
     */
    private int subStep;
    public static int loadStep;
    /**
     * Number of the next story file to try, named "ss" followed by this index. Playback ends at
     * the first index whose files are missing.
     */
    private int storyIndex;
    private int storyPage;
    /**
     * Within a story page, animCounter collects milliseconds until the next frame step, animTimer
     * collects the page's total time and animFrame is the cell frame being drawn.
     */
    private int animFrame;
    private int animTimer;
    private int animCounter;
    /**
     * Opcode 30 sets these three indices together. selectedIndex also locates the widget box used
     * by the high-score list and by texts shown with opcode 17.
     */
    private int menuWidgetIndex;
    public static int selectedIndex;
    private int pauseWidgetIndex;

    /**
     * The scripted menu. Loading step 1 replaces it with a fresh LayerInfo filled from m.smi, and
     * from then on its page actions drive most of this class.
     */
    public static LayerInfo menu = new LayerInfo();
    public TextBundle textBundle = null;
    private TileMap glyphAtlas = null;
    /**
     * Soft-key and arrow sprites from s.sai. drawSoftKeys does nothing while this is null. The
     * overlay painters subtract the height of its cell 0 from the 360 pixel screen to centre their
     * text above the keys.
     */
    public static TileMap overlayImage = null;
    private TileMap storyMap = null;
    private TileMap nextStoryMap = null;
    private TextMenu textInput;
    /**
     * Loading screen, created only the first time opcode 27 runs. It is painted during init and
     * loading, and it is re-armed with a step count before each game starts.
     */
    public static SceneConfig popup = null;
    /**
     * Board of the running game. Opcodes 10 and 11 set it and showMainMenu clears it.
     * openSendScreen and closeSubmitResult delegate to it whenever it is non-null.
     */
    private static GameScreen gameBoard;
    /**
     * Level chosen by opcode 31 and used by opcodes 10 and 11. Level 0 has no lock check; level n
     * above 0 needs unlockedLevels[n - 1].
     */
    private int pendingLevel;
    /**
     * Six score fields. Index 5 goes into getTotalScore and is reported by opcode 33. Opcode 34
     * multiplies the leading entries by GameScreen.pieceValues.
     */
    public static int[] scoreValues = new int[6];
    public static int[] scoreCounts = new int[6];
    /**
     * Five bonus fields. Indices 1 and 4 are added directly to the total; indices 2 and 3 feed
     * computeBonus as level and seconds.
     */
    public static int[] bonusValues = new int[5];
    /**
     * Non-null while a score upload runs. update polls it every frame, switches to page 15 on
     * status 1 or 2 and to page 17 on status 3 or 4, and then drops it.
     */
    private static RankUploader uploader;
    /**
     * Target of score uploads, read from the Results-Server application property. The constructor
     * sets it to null when the ONLINE property is missing, empty or starts with N.
     */
    private static String resultsServer;
    private boolean painted = false;
    public static int lastTouchY;
    public static int lastTouchX;
    /**
     * Three level locks stored in the settings record. unlockLevels sets them, opcode 10 checks
     * them, and buildLevelList hides the offers whose locks are already open.
     */
    private static boolean[] unlockedLevels = new boolean[3];
    /**
     * While either value is not -1, runAction executes only opcodes 4, 5, 6, 7 and 32.
     * showSubmitResult and showSubmitInfo set both back to -1.
     */
    public static int pendingSelectA = -1;
    public static int pendingSelectB = -1;
    public static int pendingAction;
    /**
     * Fixed-point value with 10 fraction bits, set once in the constructor.
     */
    public static int scrollSpeed;
    public static int pendingMode;
    public static GameScreen2 lastScreen;
    public static TileMap mainMap;
    public static TileMap logoMap;
    /**
     * Flipped both by the key sequence checked in update and by the corner-tap sequence in
     * onPointer. It also selects text 24 or 25 for the banner.
     */
    public static boolean cheatActive = false;
    /**
     * Counts how many digits of CHEAT_CODE have been typed in order. cheatTimer and cheatBlink
     * drive a two-second banner whose visibility flips every 100 ms.
     */
    private static int cheatIndex = 0;
    private static char lastDigit;
    private static int cheatTimer;
    private static int cheatBlink;
    private static int bannerWidth;
    private static boolean bannerVisible;
    /**
     * Touch corners used by the hidden cheat-code gesture.
     */
    private static StringBuffer cornerTaps = new StringBuffer();
    public static boolean tipsEnabled = true;
    public static int soundVolume;
    /**
     * Layout width used throughout. The height appears as the literal 360 everywhere, so the
     * layout is 640 by 360 with its centre at (320, 180).
     */
    public static final int screenWidth = 640;
    public static boolean extrasAvailable;
    public static boolean[] settingFlags = new boolean[4];
    /**
     * savedToggle is the stored value and currentToggle the one being edited. Opcodes 46 to 49
     * flip, commit, revert or compare the two.
     */
    public static int savedToggle;
    public static int currentToggle;
    public static String playerName = "";
    private TileMap overlayMap;
    /**
     * Number of languages, set by loadLanguage. paintLoading adds it to languageIndex to reach the
     * second half of the view cells.
     */
    private static int textOffset = -1;
    /**
     * handleInput and paint test the overlay flags in the same order: confirmActive, showConfirm,
     * promptActive, listOpen, textOpen. The first flag that is set owns both input and drawing.
     * listActive only adds the score list on top of the normal menu.
     */
    public boolean promptActive;
    private boolean listActive;
    private TextEntry[] entries;
    /**
     * Stays -1 until buildLevelList first measures the offers. After that it is kept, together
     * with menuFont, for every later list.
     */
    private int leftMargin = -1;
    /**
     * Wall-clock time of the last 100 ms animation tick in update. It does not depend on the
     * capped frame delta.
     */
    private long lastTickTime;
    /**
     * update advances it once for every 100 ms of accumulated frame time, and getAnimFrame turns
     * it into a frame that counts up and back down.
     */
    public static int wobbleCounter;
    private static int fractionAccum;
    private boolean confirmActive;
    public boolean showConfirm;
    /**
     * The volumes that saveSettings writes. Each stays -1 until it is loaded, set to its default
     * or changed through the menu.
     */
    private static int savedVolume = -1;
    private static int savedSoundVolume = -1;
    /**
     * Y of the previous pointer event in a drag. It is set on kind 1 and after every dragClamp
     * call, so each call applies only the movement since the last event.
     */
    private static int dragPrevY;
    private String[] infoLines;
    /**
     * Index into items of the highlighted offer, or -1 for none. buildLevelList resets it, and
     * handleTouchSelect resets it before testing rows.
     */
    private int selectedItem;
    private boolean listOpen;
    /**
     * 1, 2 or 3 for ITEM_FIRST, ITEM_SECOND or ITEM_THIRD, and -1 for any other id.
     * updateSelectionKind sets it and unlockLevels reads it.
     */
    private int selectionKind;
    /**
     * Vector of StringPair offers taken from GameEventSink. first is the id and second is the text
     * drawn right-aligned on the row.
     */
    private Vector items;
    private String[] menuLines;
    private Font menuFont;
    public boolean textOpen;
    private String[] textLines;
    /**
     * High-score list layout computed by setEntries: font size, padding inside the widget, and the
     * scroll offset in 1/1024 pixel units. The key and drag handlers keep the offset at 0 or
     * below. contentHeight is the height of the title row, a gap row and all entry rows.
     */
    private boolean mediumFont = false;
    private int paddingX;
    private int paddingY;
    private int scrollPos;
    private int contentHeight;

    /**
     * Record-store names and property keys. SCORE_PART followed by the upload mode names the score
     * table. CHEAT_CODE is the digit sequence that update matches against key presses.
     */
    private static final String SETTINGS_RECORD = "Settings",
            HIGHSCORE_RECORD0 = "DiamentyHS0",
            HIGHSCORE_RECORD1 = "DiamentyHS1",
            ONLINE_KEY = "ONLINE",
            SCORE_PART = "DiamondPopstar",
            CHEAT_CODE = "15935746";

    private GameScreen2() {
        // Needs the static midlet already set, which create does before calling this constructor.
        versionString = GameCanvas.getAppVersion();
        buildName = GameCanvas.getAppName();
        platformName = GameCanvas.getDeviceModel();
        // Operators * and / bind tighter than <<, so the value is 50 * 640 / 240 = 133 after
        // integer division, shifted left by 10, which gives 136192.
        scrollSpeed = 50 * screenWidth / 240 << 10;
        logoMap = new TileMap(midlet, "/logo.sai", "/logo.sgs", screenWidth, 360, null, null, GameCanvas.isPaused());
        resultsServer = midlet.getAppProperty("Results-Server");
        final String onlineSetting = midlet.getAppProperty(ONLINE_KEY);
        // Uploads stay enabled only when ONLINE is present, non-empty and does not begin with N in
        // any letter case.
        if ((onlineSetting == null) || (onlineSetting.length() == 0) || onlineSetting.toUpperCase().startsWith("N")) {
            resultsServer = null;
        }
        GameCanvas.loadSounds(new String[]{"0.mid", "1.mp3", "2.mp3", "3.mp3", "4.mp3"}, new int[]{1, 2, 2, 2, 2});
    }

    // ── getter ────────────────────────────────────────────────────────────────

    /**
     * @return cached screen width
     */
    public static int getWidth() {
        return screenWidth;
    }

    public static int getState() {
        return state;
    }

    /**
     * @return the owning MIDlet
     */
    public static MIDlet getMidlet() {
        return midlet;
    }

    // ── state transitions ─────────────────────────────────────────────────────

    private void setState(int newState) {
        // Stores the old state before switching so the story, name entry and opcodes 20 and 24 can
        // return to it. Music track 0 starts only while the canvas is visible and the menu is
        // entered from a state other than loading or name entry, so finishing the load or
        // returning from the name form does not restart it.
        previousState = state;
        state = newState;
        if (GameCanvas.visible && (state == PHASE_MENU) && ((previousState != PHASE_LOADING) && (previousState != PHASE_NAME_ENTRY))) {
            GameCanvas.playMusic(0, true);
        }
    }

    /**
     * Store the last screen coordinates.
     */
    public static void setLastTouch(int touchX, int touchY) {
        lastTouchX = touchX;
        lastTouchY = touchY;
        // Stores the point in public statics for other readers, then asks the canvas to repaint.
        GameCanvas.refreshScreen();
    }

    // ── update ────────────────────────────────────────────────────────────────

    /**
     * Advance the active state by delta milliseconds.
     */
    public final void update(int delta) {
        // Returns at once while GameEventSink reports busy. Nothing below runs then, including the
        // cheat banner and story timers.
        if (GameEventSink.getInstance().isBusy()) {
            return;
        }
        if (delta > 100) {
            delta = 100;   // cap frame delta
        }
        // These ticks use wall-clock time rather than delta, so the board and widget animations
        // step at most once per 100 ms however often update is called.
        if ((System.currentTimeMillis() - lastTickTime) >= 100) {
            lastTickTime = System.currentTimeMillis();
            if (state == PHASE_GAME) {
                gameBoard.animate();
            }
            if (menu != null && menu.getWidget(0) != null) {
                menu.getWidget(0);
                Widget.advanceAnimation();
            }
        }
        frameDelta = delta;
        // fractionAccum carries the remainder between frames. With 60 ms frames it reads 60, then
        // 120 (the counter goes up by 1 and 20 remains), then 80, then 140 (up by 1, 40 remains).
        fractionAccum += delta;
        if (fractionAccum >= 100) {
            if (fractionAccum >= 500) {
                fractionAccum = 100;   // prevent runaway accumulation
            }
            wobbleCounter++;
            fractionAccum -= 100;
        }
        // ── Score upload in progress ──────────────────────────────────────────
        if (uploader != null) {
            if ((uploader.getStatus() == 1) || (uploader.getStatus() == 2)) {
                menu.setPage(15);
                processLayer(menu);
                uploader = null;
            } else if ((uploader.getStatus() == 3) || (uploader.getStatus() == 4)) {
                menu.setPage(17);
                processLayer(menu);
                uploader = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            return;
        }
        // ── Paused: resume on the next frame ─────────────────────────────────
        if (paused) {
            // States 0 to 4 resume on the very next call. Any other state, such as name entry,
            // stays paused until a key is held.
            switch (state) {
                case PHASE_INIT:
                case PHASE_LOADING:
                case PHASE_STORY:
                case PHASE_MENU:
                case PHASE_GAME:
                    GameCanvas.resetInputState();
                    paused = false;
                    break;
                default:
                    if (GameCanvas.getKeyState() != 0) {
                        GameCanvas.resetInputState();
                        paused = false;
                    }
                    break;
            }
            return;
        }
        // ── Cheat code detection ─────────────────────────────────────────────
        if (cheatTimer > 0) {
            // Counts the banner down with frame time. Every 100 ms the visibility flips, and the
            // banner is hidden once the 2000 ms run out.
            cheatTimer -= delta;
            if ((cheatBlink -= delta) <= 0) {
                cheatBlink = 100;
                bannerVisible = !bannerVisible;
            }
            if (cheatTimer <= 0) {
                bannerVisible = false;
            }
        }
        // Only a fresh press counts. The last key is compared with key slots 15 and 6 to 14, which
        // are mapped here to the characters '0' and '1' to '9'; any other key gives '\0'.
        if (GameCanvas.isInputDirty() && (GameCanvas.getKeyState() != 0)) {
            if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(15)) {
                lastDigit = '0';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(6)) {
                lastDigit = '1';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(7)) {
                lastDigit = '2';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(8)) {
                lastDigit = '3';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(9)) {
                lastDigit = '4';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(10)) {
                lastDigit = '5';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(11)) {
                lastDigit = '6';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(12)) {
                lastDigit = '7';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(13)) {
                lastDigit = '8';
            } else if (GameCanvas.getLastKey() == GameCanvas.getKeySlot(14)) {
                lastDigit = '9';
            } else {
                lastDigit = '\0';
            }
            // A matching digit advances cheatIndex. Any other key sets it back to zero (x ^= x
            // yields 0) without checking that key against the first digit. After the whole
            // sequence, cheatActive flips and the banner shows for 2000 ms. During play, scoring
            // is also stopped for this game and the settings are saved.
            if (lastDigit != '\0' && lastDigit == CHEAT_CODE.charAt(cheatIndex)) {
                if (++cheatIndex == CHEAT_CODE.length()) {
                    cheatActive = !cheatActive;
                    cheatTimer = 2000;
                    cheatBlink = 100;
                    bannerVisible = true;
                    if (cheatActive) {
                        // When all score values are zero, this makes the total nonzero, so the
                        // result and submit opcodes treat the session as having a score.
                        markFirstRun();
                    }
                    if (state == PHASE_GAME) {
                        gameBoard.disableScoring();
                        saveSettings();
                    }
                    cheatIndex ^= cheatIndex;
                }
            } else {
                cheatIndex ^= cheatIndex;
            }
        }
        // ── State machine ────────────────────────────────────────────────────
        switch (state) {

            case PHASE_INIT: {
                lastScreen = this;
                // Records this as lastScreen and starts loading at step 0.
                subStep ^= subStep;
                setState(PHASE_LOADING);
            }
            break;
            // ── load UI assets one step per tick ─────────────────────────────
            case PHASE_LOADING: {
                // Each call runs one step and then increments subStep, which spreads asset loading
                // over frames while popup shows progress. Steps that call setState(PHASE_MENU)
                // leave loading. Later steps run only if an action restores PHASE_LOADING, for
                // example opcode 20 with a negative target, because previousState is then
                // PHASE_LOADING.
                switch (subStep) {
                    case 0: {
                        // Resets the story counters and enters the story state first. Because
                        // setState stores PHASE_LOADING as previousState, the story comes back
                        // here at step 1 when it ends.
                        storyIndex ^= storyIndex;
                        storyPage ^= storyPage;
                        animFrame ^= animFrame;
                        animCounter ^= animCounter;
                        animTimer = 2000;
                        animTimer ^= animTimer;
                        storyMap = null;
                        nextStoryMap = null;
                        setState(PHASE_STORY);
                        LoadFlags.loading = false;
                        break;
                    }
                    case 1:
                        GameEventSink.getInstance().resetForNewGame();
                        menu = new LayerInfo();
                        menu.loadFromFile(midlet, "m.smi");
                        break;
                    case 2:
                        // Processing page 0 runs its entry actions. popup is configured here only
                        // if one of those actions, opcode 27, has created it.
                        menu.setPage(0);
                        processLayer(menu);
                        if (popup != null) {
                            if (GameUtil.resourceExists("lg.sai")) {
                                popup.setLogo(new TileMap(midlet, "lg.sai", "lg.sgs", screenWidth, 360, 0, null, GameCanvas.isPaused()));
                            }
                            popup.setStepCount(5);
                        }
                        break;
                    case 3:
                        if (GameUtil.resourceExists("s.sai")) {
                            overlayImage = new TileMap(midlet, "s.sai", "s.sgs", screenWidth, 360, 0, null, GameCanvas.isPaused());
                        }
                        // extrasAvailable becomes true only when /extras.sai exists and its cell 1
                        // has at least one frame; otherwise it is false.
                        if (GameUtil.resourceExists("/extras.sai")) {
                            final TileMap extras = new TileMap(midlet, "/extras.sai", screenWidth, 360, null, GameCanvas.isPaused());
                            if (extras.cellFrames[1].length > 0) {
                                extrasAvailable = true;
                            }
                            break;
                        }
                        extrasAvailable = false;
                        break;
                    case 4:
                        glyphAtlas = new TileMap(midlet, "f.sai", "f.sgs", screenWidth, 360, 0, null, GameCanvas.isPaused());
                        GameScreen.loadHighScores(0);
                        GameScreen.loadHighScores(1);
                        break;
                    case 5:
                        // The bundle is given the glyph atlas loaded in step 4, so these steps
                        // must stay in this order.
                        textBundle = new TextBundle(midlet, "m.sts");
                        textBundle.setGlyphs(glyphAtlas);
                        menu.setTextBundle(textBundle);
                        break;
                    case 6:
                        if (GameUtil.resourceExists("m.sai")) {
                            menu.setSlideMap(mainMap = new TileMap(midlet, "m.sai", "m.sgs", screenWidth, 360, 0, null, GameCanvas.isPaused()));
                        }
                        break;
                    case 7: {
                        loadSettings();
                        // After a failed settings read, music volume 60, sound level 3 and
                        // vibration on become the defaults. They are also the values saveSettings
                        // will later write.
                        if (settingsFailed) {
                            savedVolume = 60;
                            GameCanvas.setVolume(60);
                            soundVolume = 3;
                            savedSoundVolume = 3;
                            GameCanvas.setVibrationEnabled(true);
                        }
                        break;
                    }
                    case 8: {
                        // Without stored settings and with more than one language, the language
                        // page 6 is shown instead of loading text. Otherwise language
                        // languageIndex is loaded: the stored index, or 0 on a fresh start. Menu
                        // item 2 is visible only when there is more than one language.
                        if (settingsFailed) {
                            if (textBundle.getCount() > 1) {
                                popup.setActive(false);
                                setState(PHASE_MENU);
                                menu.setPage(6);
                                processLayer(menu);
                                GameCanvas.resetInputState();
                            } else {
                                languageIndex = 0;
                                loadLanguage();
                            }
                        } else {
                            loadLanguage();
                        }
                        menu.setVisible(0, true);
                        menu.setVisible(1, true);
                        menu.setVisible(3, true);
                        menu.setVisible(2, textBundle.getCount() > 1);
                        menu.setVisible(4, true);
                        menu.setVisible(6, true);
                        break;
                    }
                    case 9:
                        // Hides the popup and opens menu page 8.
                        popup.setActive(false);
                        setState(PHASE_MENU);
                        menu.setPage(8);
                        processLayer(menu);
                        GameCanvas.resetInputState();
                        break;
                    case 10:
                        // Opens page 34 when settings were never stored, with the widget animation
                        // frozen on the last frame of mainMap cell 6. Otherwise it opens page 1.
                        setState(PHASE_MENU);
                        if (settingsFailed) {
                            menu.setPage(34);
                            processLayer(menu);
                            Widget.animating = false;
                            Widget.frameIndex = mainMap.cellFrames[6].length - 1;
                        } else {
                            menu.setPage(1);
                            processLayer(menu);
                        }
                        GameCanvas.resetInputState();
                        break;
                    default:
                        setState(PHASE_MENU);
                        break;
                }
                subStep++;
                if (popup != null) {
                    popup.update();
                }
                GameCanvas.refreshScreen();
            }
            break;
            // ── story animation (advance one source frame per tick) ──────────
            case PHASE_STORY: {
                // Each page steps through its frames about once per 100 ms of frame time and is
                // then held until 2000 ms have passed since the page began. After that comes the
                // next page, and after the last page the next ssN file. Example: a page with 5
                // frames is fully shown after roughly 400 ms and held until 2000 ms.
                final int fd = frameDelta;
                if ((storyMap != null)
                        && ((animTimer < 2000)
                        || (animFrame < (storyMap.cellFrames[storyPage].length - 1)))) {
                    animTimer += fd;
                    if (animFrame < (storyMap.cellFrames[storyPage].length - 1)) {
                        if (animCounter > 100) {
                            animCounter ^= animCounter;
                            animFrame = storyMap.nextFrame(storyPage, animFrame, 1);
                            break;
                        }
                        animCounter += fd;
                    }
                    return;
                }
                // The first pass arrives here with storyMap null, so it goes straight to trying
                // ss0.
                animTimer ^= animTimer;
                animFrame ^= animFrame;
                animCounter ^= animCounter;
                if ((storyMap != null) && (storyPage < storyMap.cellFrames.length - 1)) {
                    storyPage++;
                    break;
                }
                final String name = "ss" + storyIndex;
                storyIndex++;
                if ((GameUtil.resourceExists(name + ".sai")) && GameUtil.resourceExists(name + ".sgs")) {
                    nextStoryMap = new TileMap(midlet, name + ".sai", name + ".sgs", screenWidth, 360, 0, null, GameCanvas.isPaused());
                    storyMap = nextStoryMap;
                    return;
                }
                // When ssN.sai or ssN.sgs is missing, both maps are released and the state returns
                // to previousState without using setState.
                nextStoryMap = null;
                storyMap = null;
                GameCanvas.collectGarbage();
                state = previousState;
            }
            break;
            case PHASE_MENU: {
                handleInput(frameDelta, menu);
                return;
            }
            case PHASE_GAME: {
                // When tickFrame returns false, showMainMenu drops the board and returns to the
                // menu state.
                if (!gameBoard.tickFrame(frameDelta)) {
                    showMainMenu();
                    return;
                }
            }
            break;
            case PHASE_NAME_ENTRY: {
                // Once update reports the entry done, an unfinished textInput shows the result
                // text over page 13. Otherwise the trimmed text becomes the player name, and this
                // screen registers with GameEventSink and passes on the total.
                if (textInput.update(frameDelta)) {
                    if (!textInput.isFinished()) {
                        setState(PHASE_MENU);
                        menu.setPage(13);
                        processLayer(menu);
                        Widget.animating = false;
                        Widget.frameIndex = mainMap.cellFrames[6].length - 1;
                        buildResultText();
                        showConfirm = true;
                        return;
                    }
                    state = previousState;
                    GameEventSink.getInstance().setPlayerName(textInput.getText().trim());
                    registerListener();
                }
            }
            break;
            default:
                break;
        }
    }

    // ── score computation ─────────────────────────────────────────────────────

    public static int tierPoints(int tier) {
        // Tier 0 gives 0; every other tier gives 400 for each tier above the first. Tier 1 gives 0
        // and tier 3 gives 4 * 2 * 100 = 800.
        return ((tier != 0) ? (4 * (tier - 1) * 100) : 0);
    }

    /**
     * Gives 1000 minus seconds, never below zero, and only for levels above 1. At level 2, 250
     * seconds gives 750 and 1200 seconds gives 0. Level 1 always gives 0.
     */
    public static int remainingBonus(int seconds, int level) {
        if (level <= 1) {
            return 0;
        }
        return ((seconds = 1000 - seconds) >= 0) ? seconds : 0;
    }

    /**
     * Example: level 3 with 250 seconds gives 800 + 750 = 1550.
     */
    public final int computeBonus(int level, int seconds) {
        return tierPoints(level) + remainingBonus(seconds, level);
    }

    public final int getBonus() {
        return computeBonus(bonusValues[2], bonusValues[3]);
    }

    /**
     * The total is scoreValues[5], plus bonusValues[1] and bonusValues[4], plus the tier and time
     * bonus. Opcodes 35, 38 and 54 treat a total of zero as nothing to show or submit.
     */
    public final int getTotalScore() {
        return scoreValues[5] + bonusValues[1] + bonusValues[4] + getBonus();
    }

    // ── misc ──────────────────────────────────────────────────────────────────

    private void registerListener() {
        // Closes the confirm view, registers this screen with GameEventSink and passes it the
        // total. It is called after name entry here, and from the form listener through
        // registerListenerOf.
        confirmActive = false;
        overlayMap = null;
        GameEventSink.getInstance().register(this);
        GameEventSink.getInstance().setScore(getTotalScore());
    }

    // ── paint ─────────────────────────────────────────────────────────────────

    /**
     * Render the active state.
     */
    public final void paint(Graphics graphics) {
        if (!paused) {
            switch (state) {
                case PHASE_INIT:
                case PHASE_LOADING: {
                    // painted becomes true on the first menu frame, so loading frames painted
                    // after that show nothing.
                    if ((popup != null) && (!painted)) {
                        popup.paint(graphics);
                    }
                    break;
                }
                case PHASE_STORY: {
                    if (storyMap != null) {
                        // The page is drawn centred on a white screen at (320, 180).
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, screenWidth, 360);
                        storyMap.drawCellAnimated(graphics, storyPage, animFrame, screenWidth >> 1, 180, 0);
                    }
                }
                break;
                case PHASE_MENU: {
                    if (!painted) {
                        painted = true;
                    }
                    final LayerInfo layer = menu;
                    if ((layer == null) || (layer.getRule() == null)) {
                        break;
                    }
                    // Same overlay order as handleInput. Each overlay painter fills the whole
                    // screen and draws its own soft keys, so the menu itself is skipped.
                    if (confirmActive) {
                        paintLoading(graphics);
                        break;
                    }
                    if (showConfirm) {
                        paintResultText(graphics);
                        break;
                    }
                    if (promptActive) {
                        paintDescription(graphics);
                        break;
                    }
                    if (listOpen) {
                        paintLevelList(graphics);
                        break;
                    }
                    if (textOpen) {
                        paintMenu(graphics);
                        break;
                    }
                    if (layer == menu) {
                        // Before drawing, the current widget is taken from the indices set by
                        // opcode 30: selectedIndex for mode-1 rules, and menuWidgetIndex
                        // otherwise.
                        if (layer.getRule().getMode() == 1) {
                            if (selectedIndex >= 0) {
                                layer.setIndex(selectedIndex);
                            }
                        } else if (paused && state == PHASE_GAME) {
                            if (pauseWidgetIndex >= 0) {
                                layer.setIndex(pauseWidgetIndex);
                            }
                        } else if (menuWidgetIndex >= 0) {
                            layer.setIndex(menuWidgetIndex);
                        }
                    }
                    layer.paint(graphics);
                    // high-score list drawn over the current widget
                    if (listActive && (entries != null)) {
                        final Widget widget = menu.getWidget(selectedIndex);
                        final int widgetX = widget.getCurX();
                        final int widgetY = widget.getCurY();
                        final int widgetW = widget.getCurWidth();
                        final int widgetH = widget.getCurHeight();
                        graphics.setColor(0xffffff);
                        final Font font = Font.getFont(0, 0, mediumFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
                        final int height = font.getHeight();
                        graphics.setFont(font);
                        final int colX = widgetX + paddingX;
                        final int colW = widgetW - (2 * paddingX);
                        final int top = widgetY + paddingY;
                        final int colH = widgetH - (2 * paddingY);
                        int lineY;
                        if ((lineY = top + (scrollPos >> 10)) + height > top) {
                            graphics.setClip(colX, top, colW, colH);
                            // Anchor 17 is TOP | HCENTER, so the title is centred on the screen's
                            // midline.
                            graphics.drawString(textBundle.getText(77), screenWidth / 2, lineY, 17);
                        }
                        int rowY = lineY + (height * 2);
                        final StringBuffer buffer = new StringBuffer();
                        for (int k = 0; k < entries.length; k++) {
                            if (rowY + height > top) {
                                final TextEntry entry = entries[k];
                                buffer.setLength(0);
                                buffer.append(entry.number);
                                buffer.append('.');
                                buffer.append(entry.name);
                                graphics.setClip(colX, top, colW - font.stringWidth(entry.score) - 2, colH);
                                graphics.drawString(buffer.toString(), colX, rowY, 0);
                                graphics.setClip(0, top, screenWidth, colH);
                                // Anchor 24 is TOP | RIGHT, so the score ends at the right edge of
                                // the column.
                                graphics.drawString(entry.score, colX + colW, rowY, 24);
                            }
                            // The loop stops at the first row below the column, so rows further
                            // down are never visited.
                            if ((rowY += height) > top + colH) {
                                break;
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, 360);
                        // Arrows appear only when the content is taller than the column: cell 9
                        // once the list has scrolled off its top, and cell 8 while its end has not
                        // been reached. Example: content 300 and column 200 give a scroll range of
                        // 0 to -100 pixels.
                        if (contentHeight > colH) {
                            if ((scrollPos >> 10) < 0) {
                                overlayImage.drawCellAnimated(graphics, 9, 0, screenWidth / 2, top + paddingY + colH + (LayerInfo.scrollPos >> 10), 0);
                            }
                            if ((scrollPos >> 10) > (-(contentHeight - colH))) {
                                overlayImage.drawCellAnimated(graphics, 8, 0, screenWidth / 2, top - paddingY - (LayerInfo.scrollPos >> 10), 0);
                            }
                        }
                    }
                    // Soft-key icons come from the current rule; drawSoftKeys may still hide
                    // either one.
                    drawSoftKeys(graphics, layer.getRule().getLeftIcon(), layer.getRule().getRightIcon());
                }
                break;
                // ── Gameplay ──────────────────────────────────────────────
                case PHASE_GAME:
                    gameBoard.paint(graphics);
                    break;
                case PHASE_NAME_ENTRY:
                    textInput.paint(graphics);
                    break;
                default:
                    break;
            }
        } else {
            // While paused, only a running game's board is drawn; other states draw nothing but
            // the banner.
            switch (state) {
                case PHASE_GAME:
                    gameBoard.paint(graphics);
                    break;
                default:
                    break;
            }
        }
        // Cheat code indicator
        if (cheatTimer > 0) {
            if ((textBundle != null) && bannerVisible) {
                // The black box is the text width plus one pixel on each side and is centred on
                // the screen. Text 24 shows when the cheat was turned on and text 25 when it was
                // turned off.
                bannerWidth = textBundle.getTextWidth(cheatActive ? 24 : 25);
                graphics.setColor(0x000000);
                graphics.fillRect((screenWidth - bannerWidth >> 1) - 1, (360 - textBundle.getFont().getHeight() >> 1) - 1, bannerWidth + 2, textBundle.getFont().getHeight() + 1);
                textBundle.drawTextById(graphics, cheatActive ? 24 : 25, screenWidth >> 1, 180, 3);
            }
        }
    }

    // ── static create ─────────────────────────────────────────────────────────

    public static GameScreen2 create(MIDlet midletArg, int initialState) {
        // Builds the instance only on the first call; later calls return the same object. midlet
        // is stored before the constructor runs because the constructor reads properties and
        // resources through it.
        if (instance == null) {
            midlet = midletArg;
            instance = new GameScreen2();
            GameUtil.seedRandom((int) System.currentTimeMillis());
            state = PHASE_INIT;
        }
        return instance;
    }

    public static GameScreen2 getInstance() {
        return instance;
    }

    public static void suspend() {
        // The board pauses at once. update clears paused on its next call in states 0 to 4, and on
        // a key press otherwise.
        paused = true;
        if (gameBoard != null) {
            gameBoard.pause();
        }
    }

    /**
     * Key handling for the menu state. Each overlay flag is checked in priority order, and the
     * first one set takes the frame's input. Key 64 (and 16 in some views) moves forward through
     * the result and level-offer views, and key 128 moves back. resetInputState after each change
     * keeps one press from acting twice. Keys reach the layer only when no overlay is open.
     */
    private void handleInput(int delta, LayerInfo layer) {
        if (confirmActive) {
            // From the confirm view, key 64 opens the result text. From the result text, key 64
            // opens the name form. Key 128 closes each view.
            if (GameCanvas.isKeyDown(64)) {
                hideView();
                buildResultText();
                showConfirm = true;
                GameCanvas.resetInputState();
                return;
            }
            if (GameCanvas.isKeyDown(128)) {
                hideView();
                GameCanvas.resetInputState();
            }
            return;
        }
        if (showConfirm) {
            if (GameCanvas.isKeyDown(64)) {
                showConfirm = false;
                showNameInput();
                GameCanvas.resetInputState();
                return;
            }
            if (GameCanvas.isKeyDown(128)) {
                showConfirm = false;
                GameCanvas.resetInputState();
            }
            return;
        }
        // The prompt is set when a locked level is chosen, or by going back from the offer list.
        // Confirming it frees its sprite map and opens the offer list.
        if (promptActive) {
            if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                promptActive = false;
                overlayMap = null;
                GameCanvas.collectGarbage();
                buildLevelList();
                listOpen = true;
                GameCanvas.resetInputState();
                return;
            }
            if (GameCanvas.isKeyDown(128)) {
                promptActive = false;
                overlayMap = null;
                GameCanvas.collectGarbage();
                GameCanvas.resetInputState();
            }
            return;
        }
        if (this.listOpen) {
            // Keys 1 and 2 move the highlight with wrap-around. Confirming needs a highlighted
            // offer and opens its description. Key 128 returns to the prompt.
            if (GameCanvas.isKeyDown(1)) {
                previousItem();
                GameCanvas.resetInputState();
                return;
            }
            if (GameCanvas.isKeyDown(2)) {
                nextItem();
                GameCanvas.resetInputState();
                return;
            }
            if (hasSelection()
                    && (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16))) {
                buildConfirmText();
                closeMenu();
                buildDescription();
                textOpen = true;
                GameCanvas.resetInputState();
                return;
            }
            if (GameCanvas.isKeyDown(128)) {
                closeMenu();
                showMessage();
                promptActive = true;
                GameCanvas.resetInputState();
            }
            return;
        }
        if (this.textOpen) {
            if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                // selectionKind is stored first so unlockLevels can later open the right lock. The
                // handler registers before submitting the offer id, so GameEventSink can reach
                // this screen with the reply.
                updateSelectionKind();
                if ((items != null) && (selectedItem >= 0)
                        && (selectedItem < items.size())) {
                    final String target = ((StringPair) items.elementAt(selectedItem)).first;
                    GameEventSink.getInstance().register(this);
                    GameEventSink.getInstance().submitName(target);
                    textOpen = false;
                    GameCanvas.resetInputState();
                }
                return;
            }
            if (GameCanvas.isKeyDown(128)) {
                textOpen = false;
                buildLevelList();
                listOpen = true;
                GameCanvas.resetInputState();
            }
            return;
        }
        // scrolling of the high-score list
        if (listActive && (entries != null)) {
            final Widget widget = menu.getWidget(selectedIndex);
            final int maxY = widget.getCurHeight() - (2 * paddingY);
            if (contentHeight > maxY) {
                if (GameCanvas.isKeyDown(1)) {
                    scrollPos += (Widget.unitScale * delta) / 100;
                    if ((scrollPos >> 10) > 0) {
                        scrollPos = 0;
                        GameCanvas.resetInputState();
                    }
                } else if (GameCanvas.isKeyDown(2)) {
                    scrollPos -= (Widget.unitScale * delta) / 100;
                    if ((scrollPos >> 10) < (-(contentHeight - maxY))) {
                        scrollPos = -((contentHeight - maxY) << 10);
                        GameCanvas.resetInputState();
                    }
                }
            }
            // Key 128 closes the list but does not consume the key, so the layer below also sees
            // it in this frame.
            if (GameCanvas.isKeyDown(128)) {
                listActive = false;
                entries = null;
            }
        }
        layer.processTick(delta);
        if (GameCanvas.getKeyState() == 1024) {
            GameCanvas.resetInputState();
        }
        // With no key held, the repeat state is cleared, so the next press is handled at once.
        if (GameCanvas.getKeyState() == 0) {
            MenuRule.reset();
            return;
        }
        // The rule kind decides repeats. Kind 0 waits until MenuRule is ready. Kinds 1 and 2
        // ignore the select and back keys while they are held rather than fresh. Kind 2 fires
        // once, pauses, and lets nothing through until MenuRule.elapsed() reaches 400.
        if ((layer.getRule().getKind() == 0) && !MenuRule.isReady()) {
            return;
        }
        if (layer.getRule().getKind() == 1) {
            if (!GameCanvas.isInputDirty()
                    && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(128))) {
                return;
            }
        } else if (layer.getRule().getKind() == 2) {
            if (!GameCanvas.isInputDirty()
                    && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(128))) {
                return;
            }
            if (MenuRule.isReady()) {
                MenuRule.trigger();
                MenuRule.pause();
            } else if (MenuRule.elapsed() < 400) {
                MenuRule.tick(delta);
                return;
            }
        }
        int kind = -1;
        // Maps a single key bit to an event kind: 1 to 4, 2 to 5, 4 to 2, 8 to 3, 16 to 6, 64 to 0
        // and 128 to 1. Combined bits and other values leave kind at -1.
        switch (GameCanvas.getKeyState()) {
            case 0:
                return;
            case 1:
                kind = 4;
                break;
            case 2:
                kind = 5;
                break;
            case 4:
                kind = 2;
                break;
            case 8:
                kind = 3;
                break;
            case 16:
                kind = 6;
                break;
            case 64:
                kind = 0;
                break;
            case 128:
                kind = 1;
                break;
            default:
                break;
        }
        if (layer.getRule().getKind() == 0) {
            MenuRule.trigger();
        }
        // Every action stored for this event kind runs in order. Any of them may switch pages, so
        // later actions run against the new page.
        if (layer.getCount(kind) > 0) {
            final Vector vector = layer.getItems(kind);
            for (int k = 0; k < vector.size(); k++) {
                runAction(layer, (int[]) vector.elementAt(k));
            }
        }
    }

    /**
     * Run the pending actions attached to the layer.
     */
    public final void processLayer(LayerInfo layer) {
        // Runs the entry actions (event 7) of the page just selected, then those of the rule's
        // current entry. Callers set the page first, so setPage followed by processLayer is the
        // usual way to switch screens. Actions may switch pages again and come back through here
        // recursively.
        if (layer.getPageEnterCount() > 0) {
            final Vector vector = layer.getPageActions(7);
            for (int k = 0; k < vector.size(); k++) {
                runAction(layer, (int[]) vector.elementAt(k));
            }
        }
        if (layer.getRule().getEntryCount() > 0) {
            processLayerAlt(layer);
        }
    }

    /**
     * Run the pending actions attached to the active menu rule.
     */
    public final void processLayerAlt(LayerInfo layer) {
        // Runs only the event-7 actions of the rule's current entry, used after the selection
        // moves within a page.
        if (layer.getEntryEnterCount() > 0) {
            final Vector vector = layer.getEntryActions(7);
            for (int k = 0; k < vector.size(); k++) {
                runAction(layer, (int[]) vector.elementAt(k));
            }
        }
    }

    /**
     * Rebuilds the settings texts in slots 10 to 14 for the current language and values. It is
     * called after a language loads and when opcode 24 changes the sound level.
     */
    private void buildMenuText() {
        final String text = menu.textBundle.getText(17);
        String result = "";
        final int length = text.length();
        // expand the /a, /b and /v placeholders
        for (int k = 0; k < length; k++) {
            // A slash and the following letter become the build name, platform name or version for
            // a, b and v. Any other letter drops the pair, and a slash at the very end is dropped.
            // Example: "v /v" becomes "v " followed by versionString.
            if (text.charAt(k) == '/') {
                if (k + 1 < length) {
                    switch (text.charAt(k + 1)) {
                        case 'a':
                            result = result + buildName;
                            break;
                        case 'b':
                            result = result + platformName;
                            break;
                        case 'v':
                            result = result + versionString;
                            break;
                        default:
                            break;
                    }
                    k++;
                }
            } else {
                result = result + text.charAt(k);
            }
        }
        menu.setText(result, 10);
        menu.setText(buildVolumeText(), 11);
        menu.setText(buildVibrationText(), 12);
        final String tipsLabel = textBundle.getText(45) + ": ";
        final String tipsText;
        if (tipsEnabled) {
            tipsText = tipsLabel + textBundle.getText(12);
        } else {
            tipsText = tipsLabel + textBundle.getText(11);
        }
        menu.setText(tipsText, 13);
        // soundVolume is clamped into 0 to 5 here. Level 5 shows text 14 and level 0 shows text 11
        // instead of a number.
        if (soundVolume > 5) {
            soundVolume = 5;
        }
        final String soundLabel = textBundle.getText(9) + ": ";
        final String soundText;
        if (soundVolume >= 5) {
            soundVolume = 5;
            soundText = soundLabel + textBundle.getText(14);
        } else if (soundVolume <= 0) {
            soundVolume = 0;
            soundText = soundLabel + textBundle.getText(11);
        } else {
            soundText = soundLabel + soundVolume;
        }
        menu.setText(soundText, 14);
    }

    /**
     * Execute one parsed menu action.
     */
    public final void runAction(LayerInfo layer, final int[] action) {
        // Executes one action: action[0] is the opcode and the later entries are its operands.
        // While a pending selection exists, only opcodes 4 to 7 and 32 pass. No opcode runs while
        // a mode-1 rule is still animating. Opcodes without a case, and cases that end with break,
        // do nothing more.
        if ((pendingSelectA == -1 && pendingSelectB == -1)
                || action[0] == 5 || action[0] == 6 || action[0] == 7 || action[0] == 4 || action[0] == 32) {
            if ((layer.getRule().getMode() == 1) && !Widget.isAnimationDone()) {
                return;
            }
            switch (action[0]) {
                case 0: {
                    GameCanvas.resetInputState();
                    if (action[1] == 19) {
                        return;
                    }
                    final boolean wasMode = menu.getRule().getMode() == 1;
                    if (action[1] == 19) {
                        return;
                    }
                    // Switches to page action[1] and runs its entry actions; target 19 is refused.
                    // When coming from a mode-1 view, the widget animation is frozen on its last
                    // frame.
                    layer.setPage(action[1]);
                    processLayer(layer);
                    if (wasMode) {
                        Widget.animating = false;
                        Widget.frameIndex = mainMap.cellFrames[6].length - 1;
                        return;
                    }
                    break;
                }
                case 1: {
                    GameCanvas.resetInputState();
                    // Opens page action[2] when layer.isAllowed(action[1]) is true, and page
                    // action[3] otherwise.
                    if (layer.isAllowed(action[1])) {
                        layer.setPage(action[2]);
                    } else {
                        layer.setPage(action[3]);
                    }
                    processLayer(layer);
                    return;
                }
                case 2: {
                    processLayer(layer);
                    return;
                }
                case 3: {
                    processLayer(layer);
                    return;
                }
                case 4: {
                    // Opcodes 4 to 7 move the rule's selection to an entry, the previous one, the
                    // next one or the touched one. Then that entry's actions run; when the move
                    // fails, nothing runs.
                    layer.getRule().selectEntry(action[1]);
                    processLayerAlt(layer);
                    return;
                }
                case 5: {
                    if (layer.getRule().selectPrevious()) {
                        processLayerAlt(layer);
                        return;
                    }
                }
                break;
                case 6: {
                    if (layer.getRule().selectNext()) {
                        processLayerAlt(layer);
                        return;
                    }
                }
                break;
                case 7: {
                    if (layer.getRule().selectTouched()) {
                        processLayerAlt(layer);
                        return;
                    }
                }
                break;
                case 8: {
                    // one entry per available language
                    if (layer.textBundle != null) {
                        for (int k = 0; k < layer.textBundle.getCount(); k++) {
                            layer.setText(layer.textBundle.getLabel(k), k);
                        }
                    }
                    layer.getRule().clearBuffers();
                    for (int k = 0; k < layer.textBundle.getCount(); k++) {
                        final LayerBuffer buffer;
                        (buffer = new LayerBuffer()).paused = true;
                        buffer.setCurrentType(k);
                        final int[] languageAction;
                        (languageAction = LayerInfo.make(9, 1))[1] = k;
                        int[] nextAction;
                        if (action[1] < 0) {
                            nextAction = LayerInfo.make(20, 1);
                        } else {
                            nextAction = LayerInfo.make(0, 1);
                        }
                        nextAction[1] = action[1];
                        final int[] saveAction = LayerInfo.make(22, 0);
                        buffer.addEntry(6, languageAction);
                        buffer.addEntry(6, nextAction);
                        buffer.addEntry(6, saveAction);
                        buffer.addEntry(0, languageAction);
                        buffer.addEntry(0, nextAction);
                        buffer.addEntry(0, saveAction);
                        layer.getRule().addBuffer(buffer);
                    }
                    layer.getRule().selectEntry(0);
                    return;
                }
                case 9: {
                    languageIndex = action[1];
                    loadLanguage();
                    return;
                }
                case 10: {
                    // Starts pendingLevel. A level above 0 whose lock is closed shows the prompt
                    // instead. Otherwise popup gets ResourceLoader's layer count, a new GameScreen
                    // is built for the current language, and startMode begins the level before the
                    // state becomes PHASE_GAME.
                    if ((pendingLevel > 0) && !unlockedLevels[pendingLevel - 1]) {
                        showMessage();
                        promptActive = true;
                        GameCanvas.resetInputState();
                        return;
                    }
                    layer.setPage(1);
                    final int level = pendingLevel;
                    ResourceLoader.clearLoading();
                    ResourceLoader.chooseLayerCount();
                    popup.setStepCount(ResourceLoader.layerCount);
                    popup.reset();
                    popup.setActive(true);
                    gameBoard = null;
                    gameBoard = new GameScreen(midlet, glyphAtlas, languageIndex, screenWidth, 360);
                    gameBoard.startMode(level);
                    menu.setPage(1);
                    processLayer(menu);
                    setState(PHASE_GAME);
                    GameCanvas.resetInputState();
                    GameCanvas.resetInputState();
                    return;
                }
                case 11: {
                    // Same preparation as opcode 10 but without the lock check. loadGame restores
                    // the level, and the board updates once before play starts.
                    final int level = pendingLevel;
                    ResourceLoader.clearLoading();
                    ResourceLoader.chooseLayerCount();
                    popup.setStepCount(ResourceLoader.layerCount);
                    popup.reset();
                    popup.setActive(true);
                    gameBoard = null;
                    GameCanvas.collectGarbage();
                    gameBoard = new GameScreen(midlet, glyphAtlas, languageIndex, screenWidth, 360);
                    gameBoard.loadGame(level);
                    menu.setPage(1);
                    processLayer(menu);
                    gameBoard.update();
                    setState(PHASE_GAME);
                    GameCanvas.resetInputState();
                    return;
                }
                case 12: {
                    GameCanvas.resetInputState();
                    paused = false;
                    return;
                }
                case 13: {
                    showMainMenu();
                    return;
                }
                case 14: {
                    boolean flag = true;
                    // A two-entry action passes false to the volume step. The text and the stored
                    // volume change only when the step reports a change.
                    if (action.length == 2) {
                        flag = false;
                    }
                    if (GameCanvas.stepVolumeUp(flag)) {
                        layer.setText(buildVolumeText(), 11);
                        savedVolume = GameCanvas.getVolume();
                    }
                    return;
                }
                case 15: {
                    boolean flag = true;
                    if (action.length == 2) {
                        flag = false;
                    }
                    if (GameCanvas.stepVolumeDown(flag)) {
                        layer.setText(buildVolumeText(), 11);
                        savedVolume = GameCanvas.getVolume();
                    }
                    return;
                }
                case 16: {
                    GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
                    layer.setText(buildVibrationText(), 12);
                    GameCanvas.vibrate();
                    return;
                }
                case 17: {
                    // Shows text action[1] in the selected widget as a mode-1 view with key policy
                    // 1. A nonzero action[2] is passed as showText's second argument.
                    if ((layer == menu) && (selectedIndex >= 0)) {
                        layer.setIndex(selectedIndex);
                    }
                    layer.clearText();
                    layer.showText(action[1], action[2] != 0);
                    layer.getRule().setMode(1);
                    layer.getRule().setKeyPolicy(1);
                    Widget.frameIndex = 0;
                    return;
                }
                case 18: {
                    layer.getScrolling().scrollUp(Widget.unitScale, frameDelta);
                    return;
                }
                case 19: {
                    layer.getScrolling().scrollDown(Widget.unitScale, frameDelta);
                    return;
                }
                case 20: {
                    // A negative target restores previousState directly. That bypasses setState,
                    // so previousState keeps its value and no music starts.
                    if (action[1] < 0) {
                        state = previousState;
                        return;
                    }
                    setState(action[1]);
                    return;
                }
                case 21: {
                    loadSettings();
                    return;
                }
                case 22: {
                    saveSettings();
                    return;
                }
                case 24: {
                    // Operand 0 mutes both music and sound. Any other operand restores music to
                    // 100 and sound to 5 where they were 0. Either way music restarts and the
                    // previous state returns.
                    if (action[1] == 0) {
                        GameCanvas.setVolume(0);
                        soundVolume = 0;
                        buildMenuText();
                    } else {
                        if (GameCanvas.getVolume() == 0) {
                            GameCanvas.setVolume(100);
                        }
                        if (soundVolume == 0) {
                            soundVolume = 5;
                            buildMenuText();
                        }
                    }
                    GameCanvas.playMusic(0, true);
                    layer.setText(buildVolumeText(), 11);
                    state = previousState;
                    GameEventSink.getInstance().finish();
                    return;
                }
                case 25: {
                    GameCanvas.exitRequested = false;
                    return;
                }
                case 27: {
                    // Builds popup from the operands only the first time; a second opcode 27 does
                    // nothing. Operands 16 to 18 are not passed.
                    if (popup == null) {
                        popup = new SceneConfig();
                        popup.configure(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[19], action[20], action[21], action[22], action[23], action[24], action[25], action[26], action[27], action[28], action[29], action[30], action[31], action[32]);
                        return;
                    }
                }
                break;
                case 28: {
                    // widgets are laid out for a 360 pixel high screen
                    if ((!GameCanvas.isPaused() && action[38] != 360)
                            || (GameCanvas.isPaused() && (action[38] << 1) != 360)) {
                        break;
                    }
                    if (GameCanvas.isPaused()) {
                        if (action[2] == 0) {
                            action[1] <<= 1;
                        }
                        if (action[4] == 0) {
                            action[3] <<= 1;
                        }
                        action[5] <<= 1;
                        action[7] <<= 1;
                        action[9] <<= 1;
                        action[10] <<= 1;
                        action[11] <<= 1;
                        action[12] <<= 1;
                        action[13] <<= 1;
                        action[32] <<= 1;
                    }
                    final Widget widget = new Widget();
                    widget.configure(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[16], action[17], action[18], action[19], action[20], action[21], action[22], action[23], action[24], action[25], action[26], action[27], action[28], action[29], action[30], action[31], action[32]);
                    menu.addWidget(widget, true, true);
                    return;
                }
                case 29: {
                    menu.setIndex(action[1]);
                    return;
                }
                case 30: {
                    menuWidgetIndex = action[1];
                    selectedIndex = action[2];
                    pauseWidgetIndex = action[3];
                    return;
                }
                case 31: {
                    // Stores the level. If GameScreen has a save for it, page 20 (level 0) or page
                    // 12 (any other level) offers that save. Otherwise opcode 10 starts the level
                    // at once.
                    pendingLevel = action[1];
                    if (GameScreen.hasSaveSlot(pendingLevel)) {
                        if (pendingLevel == 0) {
                            layer.setPage(20);
                        } else {
                            layer.setPage(12);
                        }
                        processLayer(layer);
                        return;
                    }
                    runAction(layer, LayerInfo.make(10, 0));
                    return;
                }
                case 32: {
                    // With no pending selection, pendingSelectA becomes action[1] with its low bit
                    // flipped (4 becomes 5, 5 becomes 4) and pendingMode becomes 1. Otherwise
                    // pendingMode becomes 5.
                    if (pendingSelectA == -1 && pendingSelectB == -1) {
                        pendingSelectA = action[1] ^ 1;
                        pendingAction = 0;
                        pendingMode = 1;
                        return;
                    }
                    pendingMode = 5;
                    return;
                }
                case 33: {
                    // Writes the summary to slot 32 as "label: value" lines: score, first bonus,
                    // tier and time bonus, last bonus, then a blank line and the total.
                    final StringBuffer buffer = new StringBuffer();
                    final String separator = ": ";
                    buffer.append(textBundle.getText(1));
                    buffer.append(separator);
                    buffer.append(scoreValues[5]);
                    buffer.append("\n");
                    buffer.append(textBundle.getText(26));
                    buffer.append(separator);
                    buffer.append(bonusValues[1]);
                    buffer.append("\n");
                    buffer.append(textBundle.getText(27));
                    buffer.append(separator);
                    buffer.append(getBonus());
                    buffer.append("\n");
                    buffer.append(textBundle.getText(28));
                    buffer.append(separator);
                    buffer.append(bonusValues[4]);
                    buffer.append("\n");
                    buffer.append("\n");
                    buffer.append(textBundle.getText(80));
                    buffer.append(separator);
                    buffer.append(getTotalScore());
                    layer.setText(buffer.toString(), 32);
                    return;
                }
                case 34: {
                    // The mode is rule 3's selected index. Mode 0 sends every score, then the sum
                    // of pieceValues times scores, then the last score minus that sum. Any other
                    // index sends the bonuses as mode 1. Example: pieceValues {10, 20} and scores
                    // {2, 1, 0, 0, 0, 100} give 40 and 60.
                    int mode;
                    final String[] parts;
                    if ((mode = menu.getRuleAt(3).getSelectedIndex()) == 0) {
                        parts = new String[scoreValues.length + 2];
                        int sum = 0;
                        for (int k = 0; k < scoreValues.length; k++) {
                            parts[k] = Integer.toString(scoreValues[k]);
                            if (k < GameScreen.pieceValues.length) {
                                sum += GameScreen.pieceValues[k] * scoreValues[k];
                            }
                        }
                        parts[parts.length - 2] = Integer.toString(sum);
                        parts[parts.length - 1] = Integer.toString(scoreValues[scoreValues.length - 1] - sum);
                    } else {
                        mode = 1;
                        parts = new String[bonusValues.length];
                        for (int k = 0; k < bonusValues.length; k++) {
                            parts[k] = Integer.toString(bonusValues[k]);
                        }
                    }
                    uploader = new RankUploader(resultsServer, SCORE_PART + mode, playerName, parts);
                    return;
                }
                case 35: {
                    // Opens the result text only when there is a total; with a total of zero it
                    // does nothing.
                    if (getTotalScore() != 0) {
                        buildResultText();
                        showConfirm = true;
                        GameCanvas.resetInputState();
                        return;
                    }
                }
                break;
                case 36: {
                    (Widget.animationAction = LayerInfo.make(0, 1))[1] = action[1];
                    Widget.animating = true;
                    Widget.frameIndex = 0;
                    return;
                }
                case 37: {
                    Widget.animationAction = new int[action.length - 1];
                    for (int k = 0; k < Widget.animationAction.length; k++) {
                        Widget.animationAction[k] = action[k + 1];
                    }
                    Widget.animating = true;
                    Widget.frameIndex = 0;
                    return;
                }
                case 38: {
                    // Rule 13 starts on entry 4 when there is a total and on entry -1 otherwise.
                    final MenuRule delayRule = menu.getRuleAt(13);
                    if (getTotalScore() != 0) {
                        delayRule.setInitialEntry(4);
                        break;
                    }
                    delayRule.setInitialEntry(-1);
                    return;
                }
                case 39: {
                    tipsEnabled = !tipsEnabled;
                    final String tipsText;
                    final String tipsLabel = textBundle.getText(45) + ": ";
                    if (tipsEnabled) {
                        tipsText = tipsLabel + textBundle.getText(12);
                    } else {
                        tipsText = tipsLabel + textBundle.getText(11);
                    }
                    layer.setText(tipsText, 13);
                    return;
                }
                case 40: {
                    // Zeroes the session scores and bonuses and deletes both high-score records.
                    for (int k = 0; k < scoreValues.length; k++) {
                        scoreValues[k] = 0;
                    }
                    for (int k = 0; k < bonusValues.length; k++) {
                        bonusValues[k] = 0;
                    }
                    GameCanvas.deleteRecordStore(HIGHSCORE_RECORD0);
                    GameCanvas.deleteRecordStore(HIGHSCORE_RECORD1);
                    return;
                }
                case 41: {
                    // Steps the sound level upward and wraps from 5 back to 0. A two-entry action
                    // stops at 5 instead. Each change is stored and saved.
                    if ((action.length != 2) || (soundVolume != 5)) {
                        if (++soundVolume > 5) {
                            soundVolume = 0;
                        }
                        final String soundText;
                        final String soundLabel = textBundle.getText(9) + ": ";
                        if (soundVolume >= 5) {
                            soundText = soundLabel + textBundle.getText(14);
                        } else {
                            soundText = soundLabel + soundVolume;
                        }
                        layer.setText(soundText, 14);
                        savedSoundVolume = soundVolume;
                        saveSettings();
                        return;
                    }
                }
                break;
                case 42: {
                    // Mirror of opcode 41: steps down and wraps from 0 to 5, and a two-entry
                    // action stops at 0.
                    if ((action.length != 2) || (soundVolume != 0)) {
                        if (--soundVolume < 0) {
                            soundVolume = 5;
                        }
                        final String soundText;
                        final String soundLabel = textBundle.getText(9) + ": ";
                        if (soundVolume <= 0) {
                            soundText = soundLabel + textBundle.getText(11);
                        } else {
                            soundText = soundLabel + soundVolume;
                        }
                        layer.setText(soundText, 14);
                        savedSoundVolume = soundVolume;
                        saveSettings();
                        return;
                    }
                }
                break;
                case 43: {
                    return;
                }
                case 44: {
                    return;
                }
                case 45: {
                    return;
                }
                case 46: {
                    // Opcodes 46 to 49 edit the toggle in two stages. 46 flips the edited value.
                    // 47 commits a changed value, saves settings and deletes save slot 0. 48
                    // reverts the edit. 49 opens page 33 when the edit differs from the stored
                    // value and page 2 otherwise.
                    currentToggle ^= 1;
                    return;
                }
                case 47: {
                    if (settingsFailed) {
                        GameCanvas.refreshScreen();
                    }
                    if (currentToggle != savedToggle) {
                        savedToggle = currentToggle;
                        saveSettings();
                        GameScreen.deleteSave(0);
                        return;
                    }
                }
                break;
                case 48: {
                    currentToggle = savedToggle;
                    menu.getRule().setMode(3);
                    return;
                }
                case 49: {
                    if (currentToggle != savedToggle) {
                        layer.setPage(33);
                        processLayer(layer);
                        return;
                    }
                    layer.setPage(2);
                    processLayer(layer);
                    return;
                }
                case 52: {
                    // Opens the high-score view. It clears the text area, shows message 82,
                    // freezes the widget animation on its last frame and registers with
                    // GameEventSink; setEntries then fills the list when it is called.
                    listActive = true;
                    entries = null;
                    if ((layer == menu) && (selectedIndex >= 0)) {
                        layer.setIndex(selectedIndex);
                    }
                    layer.clearText();
                    layer.setMessage(textBundle.getText(82));
                    layer.getRule().setMode(1);
                    layer.getRule().setKeyPolicy(1);
                    Widget.animating = false;
                    Widget.frameIndex = mainMap.cellFrames[6].length - 1;
                    GameEventSink.getInstance().register(this);
                    return;
                }
                case 53: {
                    listActive = false;
                    return;
                }
                case 54: {
                    // Opens the confirm view only when there is a total, loading its sprite first
                    // through clearOverlay.
                    if (getTotalScore() != 0) {
                        clearOverlay();
                        confirmActive = true;
                        return;
                    }
                }
                break;
                case 55: {
                    menu.setPage(1);
                    processLayer(menu);
                    GameCanvas.resetInputState();
                }
                break;
                default:
                    break;
            }
        }
    }

    private static String buildVibrationText() {
        return menu.textBundle.getText(10) + ": "
                + (GameCanvas.isVibrationEnabled() ? menu.textBundle.getText(12) : menu.textBundle.getText(11));
    }

    /**
     * Volume 0 or below shows text 11, 100 or above shows text 14, and anything between shows
     * volume / 20. So 60 shows 3 and 99 shows 4.
     */
    private static String buildVolumeText() {
        final String musicLabel = menu.textBundle.getText(50) + ": ";
        final String musicText;
        if (GameCanvas.getVolume() <= 0) {
            musicText = musicLabel + menu.textBundle.getText(11);
        } else if (GameCanvas.getVolume() >= 100) {
            musicText = musicLabel + menu.textBundle.getText(14);
        } else {
            musicText = musicLabel + GameCanvas.getVolume() / 20;
        }
        return musicText;
    }

    /**
     * Reads the settings record in exactly the order saveSettings writes it. Any exception, such
     * as a record that is missing or shorter than expected, leaves settingsFailed true and returns
     * false. Fields read before the failure keep their new values.
     */
    private boolean loadSettings() {
        final DataInputStream stream = GameCanvas.loadRecord(SETTINGS_RECORD);
        try {
            // readByte sign-extends, so a stored volume round-trips for values 0 to 127, which
            // covers the 0 to 100 range.
            GameCanvas.setVolume(savedVolume = stream.readByte());
            GameCanvas.setVibrationEnabled(stream.readBoolean());
            languageIndex = stream.readByte();
            playerName = stream.readUTF();
            if (this.textInput != null) {
                this.textInput.setText(playerName);
            }
            for (int k = 0; k < unlockedLevels.length; k++) {
                unlockedLevels[k] = stream.readBoolean();
            }
            tipsEnabled = stream.readBoolean();
            savedSoundVolume = soundVolume = stream.readInt();
            for (int k = 0; k < settingFlags.length; k++) {
                settingFlags[k] = stream.readBoolean();
            }
            savedToggle = currentToggle = stream.readInt();
            settingsFailed = false;
            return true;
        } catch (Exception ignored) {
            settingsFailed = true;
            return false;
        } finally {
            if (stream != null) {
                try {
                    GameCanvas.closeRecordStore();
                    stream.close();
                } catch (Exception ignored2) {
                }
            }
        }
    }

    /**
     * Writes the record field by field: volume byte, vibration, language byte, name, three locks,
     * tips, sound int, four flags, toggle int. Changing this order or the field widths requires
     * the same change in loadSettings. Failures are silently dropped.
     */
    public final void saveSettings() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeByte(savedVolume);
            output.writeBoolean(GameCanvas.isVibrationEnabled());
            output.writeByte(languageIndex);
            output.writeUTF(playerName);
            for (int k = 0; k < unlockedLevels.length; k++) {
                output.writeBoolean(unlockedLevels[k]);
            }
            output.writeBoolean(tipsEnabled);
            output.writeInt(savedSoundVolume);
            for (int k = 0; k < settingFlags.length; k++) {
                output.writeBoolean(settingFlags[k]);
            }
            output.writeInt(savedToggle);
            GameCanvas.saveRecord(SETTINGS_RECORD, stream);
        } catch (Exception ignored) {
        } finally {
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads the strings for languageIndex into the existing bundle, rebuilds the settings texts
     * and recreates the name-entry menu. textOffset gets the language count used to index the view
     * cells.
     */
    private void loadLanguage() {
        textBundle.load(midlet, "m.sts", languageIndex);
        buildMenuText();
        textInput = new TextMenu("", textBundle, 15);
        textInput.setText(playerName);
        textOffset = textBundle.getCount();
    }

    /**
     * Drops the board and returns to the menu state, resetting input before and after the switch
     * so a held key does not act on the menu.
     */
    public final void showMainMenu() {
        gameBoard = null;
        GameCanvas.resetInputState();
        paused = false;
        setState(PHASE_MENU);
        GameCanvas.resetInputState();
        GameCanvas.collectGarbage();
    }

    public static void unpause() {
        GameCanvas.resetInputState();
        paused = false;
    }

    public final void drawSoftKeys(Graphics graphics, int leftIcon, int rightIcon) {
        if (overlayImage == null) {
            return;
        }
        // Outside play, in a mode-0 rule with none of the prompt, description or result views
        // open, the left icon is hidden. The right icon is hidden outside play when the menu
        // layout is 1. Icons are cells of overlayImage drawn at y 360, at x 0 and x 640.
        if ((state != PHASE_GAME)
                && (menu.getRule().getMode() == 0)
                && !this.promptActive
                && !this.textOpen
                && !this.showConfirm) {
            leftIcon = -1;
        }
        if (leftIcon >= 0) {
            overlayImage.drawCellAnimated(graphics, leftIcon, 0, 0, 360, 0);
        }
        if ((state != PHASE_GAME) && (menu.getLayout() == 1)) {
            rightIcon = -1;
        }
        if (rightIcon >= 0) {
            overlayImage.drawCellAnimated(graphics, rightIcon, 0, screenWidth, 360, 0);
        }
    }

    /**
     * When every score value is zero, sets the last one to 1 so getTotalScore is no longer zero.
     */
    private static void markFirstRun() {
        int allZero = 1;
        for (int k = 0; k < scoreValues.length; k++) {
            if (scoreValues[k] != 0) {
                allZero = 0;
            }
        }
        if (allZero != 0) {
            scoreValues[scoreValues.length - 1] = 1;
        }
    }

    /**
     * Returns current unchanged for a position outside [start, start + length]. Otherwise it adds
     * the movement since dragPrevY and clamps to [-(max - length), 0]. Example: start 50, length
     * 200, max 500 gives a floor of -300. With current -290 and a move of -30, the result is -300.
     */
    public static int dragClamp(int pos, int start, int length, int max, int current) {
        final int span = max - length;
        if (pos < start) {
            return current;
        }
        if (pos > (start + length)) {
            return current;
        }
        int result;
        if ((result = current + (pos - dragPrevY)) < 0 && result < -(span)) {
            result = -(span);
        } else if (result > 0) {
            result = 0;
        }
        dragPrevY = pos;
        return result;
    }

    /**
     * Rebuilds the vertical layout of paintLevelList using the medium system font. The offer list
     * block is centred in the height left above the soft keys. The offer under touchY becomes
     * selected. With action 0 it is confirmed at once, through the board during play and through
     * the description view otherwise.
     */
    public static void handleTouchSelect(int touchY, int action) {
        final Font font;
        final int unit = (font = Font.getFont(0, 0, Font.SIZE_MEDIUM)).getHeight() / 4;
        final int totalHeight = ((instance.menuLines.length + 1) * (font.getHeight() + unit))
                + unit
                + (instance.items.size() * font.getHeight())
                + ((instance.items.size() - 1) * unit);
        final int startY = (360 - overlayImage.getHeight2(0, 0) - totalHeight) / 2;
        int rowY = startY + instance.menuLines.length * (font.getHeight() + unit) + unit;
        instance.selectedItem = -1;
        for (int k = 0; k < instance.items.size(); k++) {
            if ((touchY > rowY) && (touchY < rowY + font.getHeight())) {
                instance.selectedItem = k;
                if (action == 0) {
                    if (state == PHASE_GAME) {
                        gameBoard.confirmList();
                    } else {
                        instance.buildConfirmText();
                        instance.closeMenu();
                        instance.buildDescription();
                        instance.textOpen = true;
                    }
                    GameCanvas.clearTouchEvents();
                }
                return;
            }
            rowY += font.getHeight() + unit;
        }
    }

    /**
     * Dispatches pointer events. Kind 0 feeds the corner-tap sequence, and kind 1 starts a drag.
     * Then the first matching target takes the event: the offer list, the high-score list, or a
     * scrollable mode-1 text area. After that, the menu rule (in mode 0 or 3, in the menu or a
     * paused game) and a running board can each receive it.
     */
    public static void onPointer(int x, int y, int kind) {
        if (kind == 0) {
            // Taps within 40 pixels of a corner add a digit: 1 for top left, 2 for bottom left, 3
            // for bottom right and 4 for top right. Any other tap empties the buffer. A match
            // toggles the cheat exactly as the key sequence does.
            if (x < 40 && y < 40) {
                cornerTaps.append("1");
            } else if (x < 40 && y > 320) {
                cornerTaps.append("2");
            } else if (x > 600 && y > 320) {
                cornerTaps.append("3");
            } else if (x > 600 && y < 40) {
                cornerTaps.append("4");
            } else {
                cornerTaps.delete(0, cornerTaps.length());
            }
            if (cornerTaps.toString().endsWith("143143134")) {
                cheatActive = !cheatActive;
                cheatTimer = 2000;
                cheatBlink = 100;
                bannerVisible = true;
                if (cheatActive) {
                    markFirstRun();
                }
                if (state == PHASE_GAME) {
                    gameBoard.disableScoring();
                    instance.saveSettings();
                }
            }
        }
        if (kind == 1) {
            dragPrevY = y;
        }
        if (instance.listOpen) {
            handleTouchSelect(y, kind);
            return;
        }
        if (instance.listActive && (instance.entries != null)) {
            final Widget widget = menu.getWidget(selectedIndex);
            final int top = widget.getCurY() + instance.paddingY;
            final int height = widget.getCurHeight() - (2 * instance.paddingY);
            // dragClamp works in pixels, so the fixed-point offset is shifted down before the call
            // and back up after it.
            instance.scrollPos = dragClamp(y, top, height, instance.contentHeight, instance.scrollPos >> 10) << 10;
            return;
        }
        if ((state == PHASE_MENU)
                && (menu != null)
                && (menu.getRule().getMode() == 1)
                && (menu.getScrolling().getHeight() < menu.getScrolling().getTotalHeight())
                && (x > menu.getScrolling().getX())
                && (x < menu.getScrolling().getX() + menu.getScrolling().getWidth())
                && (y > menu.getScrolling().getY())
                && (y < menu.getScrolling().getY() + menu.getScrolling().getHeight())) {
            menu.getScrolling().scrollOffset =
                    dragClamp(y, menu.getScrolling().getY(),
                            menu.getScrolling().getHeight(),
                            menu.getScrolling().getTotalHeight(),
                            menu.getScrolling().scrollOffset >> 10)
                            << 10;
        }
        if (((state == PHASE_MENU) || ((state == PHASE_GAME) && paused))
                && (menu != null)
                && ((menu.getRule().getMode() == 0) || (menu.getRule().getMode() == 3))) {
            menu.getRule().onTouch(x, y, kind);
        }
        if ((state == PHASE_GAME) && !paused) {
            gameBoard.pointerEvent(x, y, kind);
        }
    }

    /**
     * Action 1 opens page 38 and anything else page 39. Both clear the pending selection, close
     * the high-score list and freeze the widget animation on the last frame of mainMap cell 6.
     */
    public final void showSubmitResult(int action) {
        if (action == 1) {
            menu.setPage(38);
        } else {
            menu.setPage(39);
        }
        pendingSelectA = -1;
        pendingSelectB = -1;
        processLayer(menu);
        listActive = false;
        entries = null;
        Widget.animating = false;
        Widget.frameIndex = mainMap.cellFrames[6].length - 1;
    }

    /**
     * A negative selectionKind opens all three locks. Otherwise it opens lock selectionKind - 1,
     * so ITEM_FIRST opens lock 0. The locks are then saved.
     */
    public final void unlockLevels() {
        if (selectionKind < 0) {
            for (int k = 0; k < 3; k++) {
                unlockedLevels[k] = true;
            }
        } else {
            unlockedLevels[selectionKind - 1] = true;
        }
        saveSettings();
    }

    /**
     * Action 3 opens the chosen lock(s) and page 36; anything else opens page 37. The pending
     * selection is cleared afterwards.
     */
    public final void showSubmitInfo(int action) {
        if (action == 3) {
            unlockLevels();
            menu.setPage(36);
        } else {
            menu.setPage(37);
        }
        pendingSelectA = -1;
        pendingSelectB = -1;
        processLayer(menu);
        Widget.animating = false;
        Widget.frameIndex = mainMap.cellFrames[6].length - 1;
    }

    /**
     * During play the board handles this. Otherwise the description of the selected offer opens,
     * which needs a valid selectedItem.
     */
    public final void openSendScreen() {
        if (gameBoard != null) {
            gameBoard.openSendScreen();
            return;
        }
        buildDescription();
        textOpen = true;
        GameCanvas.resetInputState();
    }

    /**
     * During play the board handles this; otherwise the name form opens.
     */
    public final void closeSubmitResult() {
        if (gameBoard != null) {
            gameBoard.closeSubmitResult();
            return;
        }
        showNameInput();
        GameCanvas.resetInputState();
    }

    public final void hideView() {
        overlayMap = null;
        GameCanvas.collectGarbage();
        confirmActive = false;
    }

    /**
     * Loads the view sprites with only flag count + languageIndex set, which is the cell that
     * paintLoading draws for the confirm view.
     */
    public final void clearOverlay() {
        overlayMap = null;
        GameCanvas.collectGarbage();
        final boolean[] flags;
        (flags = new boolean[textBundle.getCount() << 1])[textBundle.getCount() + languageIndex] = true;
        LoadFlags.loading = true;
        overlayMap = new TileMap(midlet, "/tequillaViews.sai", "/tequillaViews.sgs", screenWidth, 360, null, flags, GameCanvas.isPaused());
        LoadFlags.loading = false;
        GameCanvas.resetInputState();
    }

    public final void paintLoading(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, 360);
        if (overlayMap != null) {
            overlayMap.drawCellAnimated(graphics, textOffset + languageIndex, 0, screenWidth / 2, 180, 0);
        }
        drawSoftKeys(graphics, 4, 1);
    }

    /**
     * Text 76 has <w> replaced by the total and <p> by the sink's player parameter. It is then
     * wrapped at spaces to four fifths of the width, 512 pixels, in the default font.
     */
    public final void buildResultText() {
        final Font font = Font.getFont(0, 0, 0);
        final String template = textBundle.getText(76);
        final String withScore = TextBundle.replace(template, "<w>", String.valueOf(getTotalScore()));
        infoLines = TextBundle.wrap(
                TextBundle.replace(withScore, "<p>", GameEventSink.getInstance().getPlayerParam()),
                ' ',
                screenWidth - (screenWidth / 5),
                font);
    }

    /**
     * Lines are spaced by one sixth of the font height. The block is centred vertically in the
     * space above the soft-key sprite.
     */
    public final void paintResultText(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, 360);
        final Font font;
        final int gap = (font = Font.getFont(0, 0, 0)).getHeight() / 6;
        final int blockH = (infoLines.length * (font.getHeight())) + ((infoLines.length - 1) * gap);
        int y = ((360 - overlayImage.getHeight2(0, 0) - blockH) / 2);
        graphics.setColor(0xffffff);
        for (int k = 0; k < infoLines.length; k++) {
            graphics.drawString(infoLines[k], screenWidth / 2, y, 17);
            y += font.getHeight() + gap;
        }
        drawSoftKeys(graphics, 4, 1);
    }

    public final void clearMessage() {
        overlayMap = null;
        GameCanvas.collectGarbage();
    }

    /**
     * Loads the view sprites with only flag languageIndex set, which is the cell that
     * paintDescription draws for the prompt.
     */
    public final void showMessage() {
        overlayMap = null;
        GameCanvas.collectGarbage();
        final boolean[] flags;
        (flags = new boolean[textBundle.getCount() << 1])[languageIndex] = true;
        LoadFlags.loading = true;
        overlayMap = new TileMap(midlet, "/tequillaViews.sai", "/tequillaViews.sgs", screenWidth, 360, null, flags, GameCanvas.isPaused());
        LoadFlags.loading = false;
        GameCanvas.resetInputState();
    }

    public final void paintDescription(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, 360);
        if (overlayMap != null) {
            overlayMap.drawCellAnimated(graphics, 0 + languageIndex, 0, screenWidth / 2, 180, 0);
        }
        drawSoftKeys(graphics, 0, 1);
    }

    public final void closeMenu() {
        overlayMap = null;
        listOpen = false;
        GameCanvas.collectGarbage();
    }

    /**
     * True when an offer is highlighted, that is when selectedItem is not -1.
     */
    public final boolean hasSelection() {
        if (selectedItem > -1) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the offers and drops those whose locks are already open. The first time it runs, it
     * also picks a font and side margin so every row fits.
     */
    public final void buildLevelList() {
        selectedItem = -1;
        items = GameEventSink.getInstance().getItems();
        // drop entries whose levels are already unlocked
        for (int k = 0; k < items.size(); k++) {
            final StringPair pair = (StringPair) items.elementAt(k);
            final String id = pair.first;
            // ITEM_THIRD, ITEM_FIRST and ITEM_SECOND check locks 2, 0 and 1. Any other id except
            // ITEM_ALL is dropped only when all three locks are open. k steps back after each
            // removal so the next element is not skipped.
            if (!id.equals(GameEventSink.ITEM_ALL)
                    && (id.equals(GameEventSink.ITEM_THIRD) ? unlockedLevels[2]
                    : id.equals(GameEventSink.ITEM_FIRST) ? unlockedLevels[0]
                    : id.equals(GameEventSink.ITEM_SECOND) ? unlockedLevels[1]
                    : (unlockedLevels[1] && unlockedLevels[0] && unlockedLevels[2]))) {
                items.removeElementAt(k);
                k--;
            }
        }
        // With exactly two offers left, the ITEM_ALL entry is removed.
        if (items.size() == 2) {
            for (int k = 0; k < items.size(); k++) {
                final StringPair pair = (StringPair) items.elementAt(k);
                if (pair.first.equals(GameEventSink.ITEM_ALL)) {
                    items.removeElementAt(k);
                    break;
                }
            }
        }
        if ((leftMargin < 0) && (items != null)) {
            // Pass 0 tries the medium font with margins of 64 pixels, so name, value and a space
            // must fit in 512 pixels. Pass 1 retries with the small font. If a row still does not
            // fit, the margin drops to 1.
            for (int pass = 0; pass < 2; pass++) {
                final Font font;
                if (pass == 0) {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                } else {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                }
                menuFont = font;
                leftMargin = screenWidth / 10;
                final int spaceWidth = font.stringWidth(" ");
                int k = 0;
                while (k < items.size()) {
                    final StringPair pair = (StringPair) items.elementAt(k);
                    if (font.stringWidth(textBundle.getText(levelNameId(pair.first)))
                            + font.stringWidth(pair.second)
                            + spaceWidth
                            + (2 * leftMargin) <= screenWidth) {
                        k++;
                        continue;
                    }
                    if (pass > 0) {
                        leftMargin = 1;
                    }
                    break;
                }
                if (k == items.size()) {
                    break;
                }
            }
        }
        menuLines = TextBundle.wrap(textBundle.getText(75), ' ', screenWidth - (2 * leftMargin), menuFont);
    }

    /**
     * Maps an offer id to its label text: 74 for ITEM_ALL, 26 for ITEM_FIRST, 27 for ITEM_SECOND
     * and 28 for anything else.
     */
    public static int levelNameId(String id) {
        if (id.equals(GameEventSink.ITEM_ALL)) {
            return 74;
        }
        if (id.equals(GameEventSink.ITEM_FIRST)) {
            return 26;
        }
        if (id.equals(GameEventSink.ITEM_SECOND)) {
            return 27;
        }
        return 28;
    }

    /**
     * The heading lines come first, then one gap, then one row per offer with a gap between rows;
     * handleTouchSelect repeats this layout. The highlighted row is drawn red. Each name is
     * clipped so it stops before its value, which is right-aligned at the margin.
     */
    public final void paintLevelList(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, 360);
        final Font menuFontLocal = menuFont;
        graphics.setFont(menuFont);
        final int gap = menuFontLocal.getHeight() / 4;
        final int blockH = ((menuLines.length + 1) * (menuFontLocal.getHeight() + gap))
                + gap
                + (items.size() * menuFontLocal.getHeight())
                + ((items.size() - 1) * gap);
        int y = (360 - overlayImage.getHeight2(0, 0) - blockH) / 2;
        graphics.setColor(0xffffff);
        for (int k = 0; k < menuLines.length; k++) {
            graphics.drawString(menuLines[k], screenWidth / 2, y, 17);
            y += menuFontLocal.getHeight() + gap;
        }
        int rowY = y + gap;
        final int spaceWidth = menuFont.stringWidth(" ");
        for (int k = 0; k < items.size(); k++) {
            final StringPair pair = (StringPair) items.elementAt(k);
            if (selectedItem == k) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xffffff);
            }
            final int valueWidth = menuFont.stringWidth(pair.second);
            graphics.setClip(leftMargin, 0, GameScreen2.screenWidth - (leftMargin << 1) - valueWidth - spaceWidth, 360);
            graphics.drawString(textBundle.getText(levelNameId(pair.first)), leftMargin, rowY, 0);
            graphics.setClip(0, 0, GameScreen2.screenWidth, 360);
            graphics.drawString(pair.second, screenWidth - leftMargin, rowY, 24);
            rowY += menuFontLocal.getHeight() + gap;
        }
        drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Moves the highlight forward and wraps from the last offer to the first; an empty list is
     * left unchanged.
     */
    public final void nextItem() {
        if (items.size() == 0) {
            return;
        }
        selectedItem++;
        if (selectedItem > items.size() - 1) {
            selectedItem = 0;
        }
    }

    /**
     * Moves the highlight back and wraps from the first offer, or from -1, to the last.
     */
    public final void previousItem() {
        if (items.size() == 0) {
            return;
        }
        selectedItem--;
        if (selectedItem < 0) {
            selectedItem = items.size() - 1;
        }
    }

    /**
     * Requires selectedItem to be a valid index into items.
     */
    public final String getSelectedId() {
        return ((StringPair) items.elementAt(selectedItem)).first;
    }

    /**
     * Text 68 with <m> replaced by the selected offer's label, written to slot 33.
     */
    void buildConfirmText() {
        final String template = textBundle.getText(68);
        final StringPair pair = (StringPair) items.elementAt(selectedItem);
        menu.setText(TextBundle.replace(template, "<m>", textBundle.getText(levelNameId(pair.first))), 33);
    }

    /**
     * Text 67 with <m> replaced by the offer's label and <p> by its value. It is wrapped to 512
     * pixels for paintMenu.
     */
    public final void buildDescription() {
        String text = textBundle.getText(67);
        final StringPair pair = (StringPair) items.elementAt(selectedItem);
        if (text != null) {
            text = TextBundle.replace(TextBundle.replace(text, "<m>", textBundle.getText(levelNameId(pair.first))), "<p>", pair.second);
        }
        final Font font = Font.getFont(0, 0, 0);
        textLines = TextBundle.wrap(text, ' ', screenWidth - (screenWidth / 5), font);
    }

    public final void hideDescription() {
        textOpen = false;
    }

    /**
     * Same centred layout as paintResultText, but for the description lines, with the left soft
     * key set to icon 0.
     */
    public final void paintMenu(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, 360);
        final Font f;
        final int gap = (f = Font.getFont(0, 0, 0)).getHeight() / 6;
        final int blockH = (textLines.length * (f.getHeight())) + ((textLines.length - 1) * gap);
        int y = ((360 - overlayImage.getHeight2(0, 0) - blockH) / 2);
        graphics.setColor(0xffffff);
        for (int k = 0; k < textLines.length; k++) {
            graphics.drawString(textLines[k], screenWidth / 2, y, 17);
            y += f.getHeight() + gap;
        }
        drawSoftKeys(graphics, 0, 1);
    }

    public final void updateSelectionKind() {
        // An out-of-range selection leaves the previous selectionKind in place.
        if ((items == null) || (selectedItem < 0) || (selectedItem >= items.size())) {
            return;
        }
        final String kind = ((StringPair) items.elementAt(selectedItem)).first;
        if (kind.equals(GameEventSink.ITEM_THIRD)) {
            selectionKind = 3;
            return;
        }
        if (kind.equals(GameEventSink.ITEM_FIRST)) {
            selectionKind = 1;
            return;
        }
        if (kind.equals(GameEventSink.ITEM_SECOND)) {
            selectionKind = 2;
            return;
        }
        selectionKind = -1;
    }

    /**
     * Only used while the high-score view is open. An empty or null list shows message 79.
     * Otherwise, padding is set to a tenth of the width and a twentieth of the height. The medium
     * font is tried first: the first entry too wide for it switches to the small font, and a later
     * entry too wide for that sets the side padding to 1.
     */
    public final void setEntries(final TextEntry[] newEntries) {
        if (listActive) {
            if ((newEntries != null) && (newEntries.length != 0)) {
                entries = newEntries;
                menu.setMessage("");
                scrollPos = 0;
                final Widget widget = menu.getWidget(selectedIndex);
                final int layH = widget.getCurHeight();
                final int layW = widget.getCurWidth();
                paddingX = layW / 10;
                final int colW = layW - (paddingX << 1);
                Font font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
                mediumFont = true;
                final StringBuffer buffer = new StringBuffer();
                // fall back to the small font, then to a minimal margin
                for (int k = 0; k < entries.length; k++) {
                    final TextEntry entry = entries[k];
                    buffer.setLength(0);
                    buffer.append(entry.number);
                    buffer.append('.');
                    buffer.append(entry.name);
                    buffer.append(entry.score);
                    if (font.stringWidth(buffer.toString()) > colW) {
                        if (!mediumFont) {
                            paddingX = 1;
                            break;
                        }
                        mediumFont = false;
                        (font = Font.getFont(0, 0, Font.SIZE_SMALL)).stringWidth(buffer.toString());
                    }
                }
                // Two extra rows cover the title and the gap before the first entry, matching the
                // layout in paint.
                contentHeight = (entries.length + 2) * font.getHeight();
                paddingY = layH / 20;
                return;
            }
            menu.setMessage(textBundle.getText(79));
        }
    }

    /**
     * Counter values 0 to 11 map to frames 0 to 5 and back down to 0. For example, 8 gives 11 - 8
     * = 3.
     */
    public static int getAnimFrame() {
        int frame;
        if ((frame = wobbleCounter % 12) > 5) {
            frame = 11 - frame;
        }
        return frame;
    }

    /**
     * Returns true as soon as any lock in unlockedLevels is still false, and false when all three
     * are open.
     */
    public static boolean anyUnlocked() {
        for (int k = 0; k < unlockedLevels.length; k++) {
            if (!unlockedLevels[k]) {
                return true;
            }
        }
        return false;
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private void showNameInput() {
        // Shows a native form titled with text 42, with its line breaks removed. The single text
        // field holds up to 15 characters and is prefilled with the sink's player name or, if that
        // is empty, the stored name. The canvas is locked before the form replaces it, and both
        // commands go to ScreenCommandListener.
        final String title = TextBundle.replace("" + textBundle.getText(42), "\n", "");
        final Form form = new Form(title);
        final TextField field = new TextField("", "", 15, TextField.ANY);
        form.append(field);
        String initial = GameEventSink.getInstance().getPlayerName();
        if ((initial == null) || (initial.length() == 0)) {
            initial = playerName;
        }
        field.setString(initial);
        GameCanvas.lock();
        Display.getDisplay(midlet).setCurrent(form);
        final Command ok = new Command("Ok", Command.OK, 0);
        final Command cancel = new Command("<-", Command.BACK, 0);
        form.addCommand(ok);
        form.addCommand(cancel);
        form.setCommandListener(new ScreenCommandListener(this));
    }

    // ── access for the name-entry command listener ────────────────────────────

    static MIDlet ownerMidlet() {
        // Package-level access to the MIDlet for ScreenCommandListener.
        return midlet;
    }

    static void registerListenerOf(GameScreen2 screen) {
        // Lets ScreenCommandListener call the private registerListener once the name has been
        // accepted.
        screen.registerListener();
    }
}

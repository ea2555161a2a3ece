/*
 * Coordinates a MIDlet's screens around a BoardController: an ad and reward flow, score and
 * virtual-good payment dialogs, a continue screen and a loading animation. One shared instance,
 * made by getInstance, holds the current screenId and subScreenId. Calls to ui.show pass the next
 * pair, collaborators write the pair through the static setters, and paint, handleKey and the
 * pointer methods all switch on it. Pointer presses are turned into key codes, so touch and keys
 * share one transition table. The session, store, game, record store and listener are injected
 * through setters and must be set before the methods that use them run.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor is private; getInstance returns the one shared object.
 */
public final class GameController {

    /**
     * Start angles in degrees of the three rings drawn by the loading animation on screen 10; each
     * paint advances them by +1, -1 and +2, so the rings turn at different speeds and in opposite
     * directions.
     */
    private int arcAngleA = 0;
    private int arcAngleB = 50;
    private int arcAngleC = 80;
    private MIDlet midlet;
    private BoardController game;
    private SessionManager session;
    private StoreCatalog store;
    private DialogBuilder ui;
    private Form dialogForm;
    private Displayable previousDisplayable;
    /**
     * Key/value strings for the current payment dialog, replaced by a fresh table on each call: HS
     * and RK for a score payment, VG and VQ for a virtual good.
     */
    private Hashtable dialogParams;
    /**
     * Current top-level screen and the subscreen within it; paint, handleKey and the pointer
     * methods branch on this pair.
     */
    private int screenId;
    private int subScreenId;
    /**
     * Item of the last virtual-good dialog; showScorePayment resets it to null so a score dialog
     * does not report an earlier item.
     */
    private PaymentItem pendingItem;
    private int pendingCode;
    /**
     * listener gets notifyChanged after each payment dialog is shown; listeners is a separate list
     * that only addListener fills and getListeners exposes.
     */
    private GameEventSink listener;
    private Vector listeners;
    private RecordStoreHelper recordStore;
    private int screenWidth;
    private int screenHeight;
    private int gameType;
    private static GameController instance;
    /**
     * Set by paint whenever screen 2 is drawn and cleared by startAd, so it tells whether the ad
     * screen has rendered at least one frame since it started.
     */
    private boolean paintedScreen;
    private boolean adWatched;
    private boolean rewardReady;
    private boolean adPending;
    /**
     * Set by startAd to the opposite of firstRun; false here is part of the condition for leaving
     * straight to screen 1.
     */
    private boolean dialogPending;
    /**
     * Starts true, so both payment dialogs throw until unblockAds clears it.
     */
    private boolean adBlocked = true;
    /**
     * Once setScreenSize has supplied explicit dimensions, captureScreenSize stops overwriting
     * them.
     */
    private boolean sizeSet = false;
    /**
     * Stays true until clearFirstRun; it picks startAd's first subscreen and gates the direct exit
     * to screen 1.
     */
    private boolean firstRun = true;
    /**
     * Wall-clock milliseconds taken at the last startAd, read through getLastAdTime.
     */
    private long lastAdTime;

    // values stored on behalf of DialogBuilder
    private int extraA;
    private int extraB;
    private int extraC;
    private int extraD;

    /**
     * Keys are the strings "1" to "15", so a lookup must use String.valueOf(n) and not an Integer;
     * any other number yields null.
     */
    static final Hashtable languageCodes;
    static {
    	languageCodes = new Hashtable();
    	languageCodes.put(String.valueOf(1), "en");
    	languageCodes.put(String.valueOf(2), "de");
    	languageCodes.put(String.valueOf(3), "it");
    	languageCodes.put(String.valueOf(4), "es");
    	languageCodes.put(String.valueOf(5), "ar");
    	languageCodes.put(String.valueOf(6), "fr");
    	languageCodes.put(String.valueOf(7), "nl");
    	languageCodes.put(String.valueOf(8), "pt");
    	languageCodes.put(String.valueOf(9), "vi");
    	languageCodes.put(String.valueOf(10), "id");
    	languageCodes.put(String.valueOf(11), "ms");
    	languageCodes.put(String.valueOf(12), "th");
    	languageCodes.put(String.valueOf(13), "ru");
    	languageCodes.put(String.valueOf(14), "pl");
    	languageCodes.put(String.valueOf(15), "tr");
    }

    /**
     * Measures the screen first, then creates the DialogBuilder bound to this controller.
     */
    private GameController(MIDlet midlet, int gameType) {
        this.midlet = midlet;
        this.gameType = gameType;
        listeners = new Vector();
        screenWidth = 0;
        screenHeight = 0;
        captureScreenSize();
        ui = new DialogBuilder(this);
    }

    /**
     * Reads the size from the Display's current Displayable, so the MIDlet must already have set
     * one. It runs at construction and before each dialog, so size changes are picked up unless
     * setScreenSize has fixed them.
     */
    private void captureScreenSize() {
        if (!sizeSet) {
            Display display = Display.getDisplay(midlet);
            Displayable displayable = display.getCurrent();
            screenWidth = displayable.getWidth();
            screenHeight = displayable.getHeight();
        }
    }

    public final void setScreenSize(int width,int height){
        this.screenWidth=width;
        this.screenHeight=height;
        sizeSet=true;
    }

    /** Returns the current screen width. */
    final int getScreenWidth() {
        return screenWidth;
    }

    /** Returns the current screen height. */
    final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Scans the thresholds from largest to smallest and returns the first index the size reaches.
     * For example, 250 gives 1 (at least 200, under 300) and 480 or more gives 3. Anything under
     * 200, including under 160, gives 0.
     */
    static int sizeTier(int px) {
        final int[] B = {160, 200, 300,480};
        for (int i = B.length - 1; i >= 0; i--) {
            if (px >= B[i]) return i;
        }
        return 0;
    }

    /** Returns the active string table (delegated to DialogBuilder). */
    final String[] getStringTable() {
        return ui.strings;
    }

    /**
     * Creates the controller on the first call only; later calls return it unchanged even when a
     * different MIDlet is passed.
     */
    public static GameController getInstance(MIDlet midlet, int gameType) {
        // the gameType argument is ignored
        if (instance == null) {
            instance = new GameController(midlet, 1);
        }
        return instance;
    }

    /**
     * The single sink that both payment dialogs notify; it must be set before either dialog is
     * shown.
     */
    public final void setListener(GameEventSink _listener) {
        listener = _listener;
    }

    public final void addListener(GameEventSink listener) {
        listeners.addElement(listener);
    }

    public final String getPlayerName() {
        return DialogBuilder.getPlayerName(ui);
    }

    /**
     * Ignores null or whitespace-only input. Otherwise it trims the name, turns each newline into
     * a space, caps it at 15 characters and hands it to DialogBuilder. For example, "  Ann\nLee  "
     * becomes "Ann Lee", and a 19-character name keeps its first 15.
     */
    public final void saveName(String name) {
        if ((name != null) && (name.trim().length() > 0)) {
            String trimmedName = name.trim();
            // Indexes found in trimmedName are valid for sbn because the buffer starts as an exact
            // copy and replacing a character keeps its length.
            int c = trimmedName.indexOf("\n");
            StringBuffer sbn = new StringBuffer(trimmedName);
            while (c >= 0) {
                sbn.setCharAt(c, ' ');
                c = trimmedName.indexOf("\n", c + 1);
            }
            if (trimmedName.length() > 15) {
                sbn.setLength(15);
            }
            String toSave = sbn.toString();
            DialogBuilder.setPlayerName(ui, toSave);
            // save name persistently on recordstore
            try {
                // Writes the value read back from DialogBuilder.getSavedName, not toSave directly,
                // as UTF-8 scrambled by Codec into record 0; recordStore must have been set
                // through setRecordStore. Any exception is printed and swallowed, so the in-memory
                // name stays set even when the write fails.
                byte[] data = DialogBuilder.getSavedName(ui).getBytes("UTF-8");
                byte[] key = Codec.key();
                byte[] scrambled = Codec.encrypt(data, key);
                recordStore.writeRecord(scrambled, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs only for an accepted name, after it has been stored.
            DialogBuilder.clearInput(ui);
        }
    }

    /**
     * Walks session, its state and that state's static field, returning null when any link is
     * missing instead of throwing.
     */
    public final String getSessionToken() {
        if ((session != null) && (session.getState() != null) && (session.getState().getStaticField() != null)) {
            return session.getState().getStaticField().getLabel();
        }
        return null;
    }

    public final String getSessionName() {
        if ((session != null) && (session.getInventory() != null)) {
            return session.getInventory().getName();
        }
        return null;
    }

    /**
     * Builds one PaymentItem per inventory entry whose key resolves to a field in the session
     * state, skipping entries without one, then sorts by PriceComparator. Returns null when the
     * session has no state; the session itself must already be set.
     */
    public final PaymentItem[] getSortedItems() {
        if (session.getState() != null) {
            Enumeration items = session.getInventory().getItems();
            Vector tmp = new Vector();
            while (items.hasMoreElements()) {
                ItemEntry ie = (ItemEntry) items.nextElement();
                ResourceEntry re = session.getState().getField(ie.getKey());
                if (re != null) {
                    // Each item gets the quantity as a string plus the inventory's name and
                    // currency.
                    tmp.addElement(new PaymentItem(ie.getId(), re.getLabel(), session.getInventory().getName(), String.valueOf(ie.getQuantity()), session.getInventory().getCurrency()));
                }
            }
            // Copies the Vector into a typed array because Codec.sort takes a PaymentItem array.
            PaymentItem[] result = new PaymentItem[tmp.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (PaymentItem) tmp.elementAt(i);
            }
            Codec.sort(result, new PriceComparator());
            return result;
        }
        return null;
    }

    /**
     * Delegates to the store injected through setStore.
     */
    public final RankingTable[] getRankings() {
        return store.getRankings();
    }

    /**
     * Opens screen 3, subscreen 25 with HS set to the score and RK to 0, re-measuring the screen
     * first and notifying the listener afterwards.
     */
    public final void showScorePayment(int currentScore, int highscore) {
        if (adBlocked) {
            throw new IllegalStateException("Method showScorePaymentDialog() is blocked, because Advertisement screen was shown for less than 3000 ms");
        }
        captureScreenSize();
        dialogParams = new Hashtable();
        dialogParams.put("HS", String.valueOf(currentScore));
        dialogParams.put("RK", String.valueOf(0));
        pendingItem = null;
        ui.show(3, 25, 0, true);
        listener.notifyChanged();
    }

    /**
     * Opens the same screen and subscreen as the score dialog, keyed by VG and VQ from the item.
     * pendingItem is assigned only after notifyChanged returns.
     */
    public final void showVirtualGoodPayment(PaymentItem item) {
        if (adBlocked) {
            throw new IllegalStateException("Method showVirtualGoodPaymentDialog() is blocked, because Advertisement screen was shown for less than 3000 ms");
        }
        captureScreenSize();
        dialogParams = new Hashtable();
        dialogParams.put("VG", item.getCode());
        dialogParams.put("VQ", item.getQuantity());
        ui.show(3, 25, 0, true);
        listener.notifyChanged();
        pendingItem = item;
    }

    /**
     * Subscreen 21 when an ad is pending, otherwise 32.
     */
    public final void showContinueScreen() {
        captureScreenSize();
        if (adPending) {
            ui.show(4, 21, 0, true);
        } else {
            ui.show(4, 32, 0, true);
        }
    }

    /**
     * Records the start time and clears paintedScreen, which paint sets again on the first frame
     * of screen 2. Subscreen choice: 29 on the first run; otherwise 23 if a reward is ready, 21 if
     * an ad is pending, else 32.
     */
    public final void startAd() {
        lastAdTime = System.currentTimeMillis();
        paintedScreen = false;
        if (firstRun) {
            dialogPending = false;
        } else {
            dialogPending = true;
        }
        captureScreenSize();
        if (firstRun) {
            ui.show(2, 29, 0, true);
        } else {
            if (rewardReady) {
                ui.show(2, 23, 0, true);
            } else {
                if (adPending) {
                    ui.show(2, 21, 0, true);
                } else {
                    ui.show(2, 32, 0, true);
                }
            }
        }
    }

    /**
     * Replaces the current displayable with a form holding an e-mail field, a password field and
     * one pre-checked option, with DialogBuilder as its CommandListener. The replaced displayable
     * is kept in previousDisplayable, and the current screen moves to subscreen 34.
     */
    private void buildDialogForm() {
        Display display=Display.getDisplay(midlet);
        Form form = new Form("");
        form.append(new TextField(ui.strings[82], "", 50, TextField.EMAILADDR));
        form.append(new TextField(ui.strings[26], "", 50, TextField.PASSWORD));
        ChoiceGroup cgPr = new ChoiceGroup(null, Choice.MULTIPLE);
        cgPr.append(ui.strings[84], null);
        cgPr.setSelectedIndex(0, true);
        form.append(cgPr);
        form.addCommand(new Command(ui.strings[83] + "/" + ui.strings[15], Command.OK, 0));
        // The cancel label depends on whether the form was opened from subscreen 23.
        if (subScreenId == 23) {
            form.addCommand(new Command(ui.strings[97], Command.CANCEL, 1));
        } else {
            form.addCommand(new Command(ui.strings[101], Command.CANCEL, 1));
        }
        form.setCommandListener(ui);
        dialogForm = form;
        previousDisplayable = display.getCurrent();
        display.setCurrent(dialogForm);
        ui.show(screenId, 34, 0, false);
    }

    /**
     * Clears to white using the singleton's size, then draws by screen. Screen 2 marks
     * paintedScreen and lets the board draw only for the listed subscreens, screens 3 and 4 always
     * let it draw, and screen 10 draws the loading rings.
     */
    public final void paint(Graphics g) {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0,instance.screenWidth,instance.screenHeight);
        switch (screenId) {
            case 2:
                paintedScreen = true;
                switch (subScreenId) {
                    case 21:
                    case 22:
                    case 32:
                    case 23:
                    case 33:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 40:
                        game.draw(g);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 4:
                game.draw(g);
                break;
            // Draws three centred rings, each made of two opposite 90-degree wedges, then a white
            // 60-pixel disc over the middle so only the ring edges show. On a 240-pixel-wide
            // screen the 100-pixel ring starts at x = (240 - 100) >> 1 = 70.
            case 10:
            // loading animation
                int sw = screenWidth;
                int sh = screenHeight;
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, sw, sh);
                int s, x, y;
                s = 100;
                x = ((sw - s) >> 1);
                y = ((sh - s) >> 1);
                g.setColor(0x00025568);
                g.fillArc(x, y, s, s, arcAngleA, 90);
                g.fillArc(x, y, s, s, arcAngleA + 180, 90);
                s = 85;
                x = ((sw - s) >> 1);
                y = ((sh - s) >> 1);
                g.setColor(0x0002cbfd);
                g.fillArc(x, y, s, s, arcAngleB, 90);
                g.fillArc(x, y, s, s, arcAngleB + 180, 90);
                s = 70;
                x = ((sw - s) >> 1);
                y = ((sh - s) >> 1);
                g.setColor(0x00ff910d);
                g.fillArc(x, y, s, s, arcAngleC, 90);
                g.fillArc(x, y, s, s, arcAngleC + 180, 90);
                s = 60;
                x = ((sw - s) >> 1);
                y = ((sh - s) >> 1);
                g.setColor(0x00ffffff);
                g.fillArc(x, y, s, s, 0, 360);
                // Advancing the angles after each frame animates successive paints; the case then
                // falls into default and ends.
                arcAngleA++;
                arcAngleB--;
                arcAngleC += 2;
            default:
                break;
        }
    }

    /**
     * One transition table per screen and subscreen. Where a subscreen lists codes 64 to 67, they
     * go to the board; 69 and 70 move between subscreens or leave to screen 1, subscreen 20. A
     * code not listed for the current pair does nothing.
     */
    public final void handleKey(int keyCode) {
        switch (screenId) {
            case 2:
            case 4:
                switch (subScreenId) {
                    case 22:
                        switch (keyCode) {
                            case 64:
                            case 65:
                                game.handleKey(keyCode);
                                break;
                            case 69:
                                buildDialogForm();
                                break;
                            case 70:
                                // Subscreen 23 is chosen here only on screen 2 with a reward
                                // ready; otherwise it falls back to 21 or 32 by adPending.
                                if (rewardReady && (screenId == 2)) {
                                    ui.show(2, 23, 0, true);
                                } else {
                                    if (adPending) {
                                        ui.show(screenId, 21, 0, false);
                                    } else {
                                        ui.show(screenId, 32, 0, false);
                                    }
                                }
                                break;
                        }
                        break;
                    case 23:
                        switch (keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                game.handleKey(keyCode);
                                break;
                            case 69:
                                // Selection kinds 0 and 2 start a purchase of the selected id,
                                // kind 1 opens the e-mail form, and other kinds do nothing.
                                switch (game.getSelection().getKind()) {
                                    case 0:
                                    case 2:
                                        ui.showPurchase(game.getSelection().getId());
                                        break;
                                    case 1:
                                        buildDialogForm();
                                        break;
                                }
                                break;
                            case 70:
                                // The board is reset before control goes to screen 1, subscreen
                                // 20.
                                game.reset();
                                ui.show(1, 20, 0, false);
                                break;
                        }
                        break;
                    case 32:
                        switch (keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                game.handleKey(keyCode);
                                break;
                            case 70:
                                ui.show(screenId, 21, 0, true);
                                break;
                        }
                        break;
                    case 33:
                        switch (keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                game.handleKey(keyCode);
                                break;
                            case 69:
                                // Pending code 101 opens the e-mail form. Otherwise the flow
                                // leaves for screen 1 only on the first run with the ad watched
                                // and no dialog pending, which requires the last startAd to have
                                // run on the first run; all other cases return to subscreen 23.
                                if (pendingCode == 101) {
                                    buildDialogForm();
                                } else {
                                    if ((firstRun) && (adWatched) && (!dialogPending)) {
                                        ui.show(1, 20, 0, false);
                                    } else {
                                        ui.show(screenId, 23, 0, true);
                                    }
                                }
                                break;
                        }
                        break;
                    case 35:
                        switch (keyCode) {
                            case 69:
                                ui.show(screenId, 34, 0, false);
                                break;
                        }
                        break;
                    case 36:
                    case 37:
                        switch (keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                game.handleKey(keyCode);
                                break;
                            case 69:
                                // With the required input present the flow moves to subscreen 38;
                                // without it, the same exit rule as subscreen 33 applies.
                                if (DialogBuilder.hasRequiredInput(ui)) {
                                    ui.show(screenId, 38, 0, true);
                                } else {
                                    if ((adWatched) && (firstRun) && (!dialogPending)) {
                                        ui.show(1, 20, 0, false);
                                    } else {
                                        ui.show(screenId, 23, 0, true);
                                    }
                                }
                                break;
                        }
                        break;
                    case 38:
                        switch (keyCode) {
                            case 69:
                                ui.show(screenId, 39, 0, false);
                                break;
                            case 70:
                                // Unlike subscreens 33, 36 and 37, the exit here also requires
                                // screen 2, so on screen 4 key 70 always returns to subscreen 23.
                                if ((screenId == 2) && (firstRun) && (adWatched) && (!dialogPending)) {
                                    ui.show(1, 20, 0, false);
                                } else {
                                    ui.show(screenId, 23, 0, true);
                                }
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (subScreenId) {
                    case 25:
                        switch (keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                game.handleKey(keyCode);
                                break;
                            case 69:
                                ui.show(3, 26, 0, false);
                                break;
                            case 70:
                                game.reset();
                                ui.show(1, 20, 0, false);
                                break;
                        }
                        break;
                    case 27:
                    case 28:
                        switch (keyCode) {
                            case 69:
                                ui.show(1, 20, 0, false);
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Forwards the press to the board, then turns the touched point into a key code and runs it
     * through handleKey, so touch follows the same transitions as keys.
     */
    public final void pointerPressed(int x, int y) {
        switch (screenId) {
          case 2:
          case 3:
          case 4:
            this.game.onPress(x, y);
            handleKey(game.getKeyAt(x, y));
            break;
        }
    }

    /**
     * Drag and release are only forwarded to the board and never change screens.
     */
    public final void pointerDragged(int x, int y) {
    switch (screenId) {
          case 2:
          case 3:
          case 4:
            this.game.onDrag(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        switch (screenId) {
          case 2:
          case 3:
          case 4:
            this.game.onRelease(x, y);
        }
    }

    /**
     * The static accessors below take the controller and read or write one private field; setters
     * and flag methods return what they stored, so markAdWatched returns true and clearFirstRun
     * returns false.
     */
    static int setScreenId(GameController controller, int screenId) {
        controller.screenId = screenId;
        return screenId;
    }

    static int setSubScreenId(GameController controller, int subScreenId) {
        controller.subScreenId = subScreenId;
        return subScreenId;
    }

    static SessionManager setSession(GameController controller, SessionManager session) {
        controller.session = session;
        return session;
    }

    static StoreCatalog setStore(GameController controller, StoreCatalog store) {
        controller.store = store;
        return store;
    }

    static RecordStoreHelper setRecordStore(GameController controller, RecordStoreHelper recordStore) {
        controller.recordStore = recordStore;
        return recordStore;
    }

    static RecordStoreHelper getRecordStore(GameController controller) {
        return controller.recordStore;
    }

    static boolean markAdWatched(GameController controller) {
        controller.adWatched = true;
        return true;
    }

    static boolean setAdPending(GameController controller, boolean adPending) {
        controller.adPending = adPending;
        return adPending;
    }

    static BoardController setGame(GameController controller, BoardController game) {
        controller.game = game;
        return game;
    }

    static StoreCatalog getStore(GameController controller) {
        return controller.store;
    }

    static int getGameType(GameController controller) {
        return controller.gameType;
    }

    static int setPendingCode(GameController controller, int pendingCode) {
        controller.pendingCode = pendingCode;
        return pendingCode;
    }

    static SessionManager getSession(GameController controller) {
        return controller.session;
    }

    static int getScreenId(GameController controller) {
        return controller.screenId;
    }

    static int getSubScreenId(GameController controller) {
        return controller.subScreenId;
    }

    static DialogBuilder getUi(GameController controller) {
        return controller.ui;
    }

    static Vector getListeners(GameController controller) {
        return controller.listeners;
    }

    static Form getDialogForm(GameController controller) {
        return controller.dialogForm;
    }

    static MIDlet getMidlet(GameController controller) {
        return controller.midlet;
    }

    static Displayable getPreviousDisplayable(GameController controller) {
        return controller.previousDisplayable;
    }

    static boolean isAdWatched(GameController controller) {
        return controller.adWatched;
    }

    static boolean isRewardReady(GameController controller) {
        return controller.rewardReady;
    }

    static boolean isAdPending(GameController controller) {
        return controller.adPending;
    }

    /** Accepts only allowed characters, exactly one '@' and a '.' after it. */
    static boolean isValidEmail(GameController controller, String s) {
        boolean hasAt = false;
        boolean hasDotAfterAt = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A character passes if it lies in any listed range: '-' to '9' (hyphen, dot, slash,
            // digits), '?' to 'Z' (including '@' and capitals), '^' to '~' (lower case and some
            // symbols), '*' and '+', '#' to the apostrophe, '=' or '!'. Anything else, such as a
            // space or comma, rejects the whole string.
            if ((ch < '-' || ch > '9') && (ch < '^' || ch > '~')
                    && (ch < '?' || ch > 'Z') && (ch < '*' || ch > '+')
                    && (ch < '#' || ch > '\'') && ch != '=' && ch != '!') {
                return false;
            }
            if (ch == '@') {
                if (hasAt) {
                    return false;
                }
                hasAt = true;
            } else if (hasAt && ch == '.') {
                hasDotAfterAt = true;
            }
        }
        return hasAt & hasDotAfterAt;
    }

    /**
     * Both null and "" give false.
     */
    static boolean isNotEmpty(GameController controller, String s) {
        return s != null && s.length() != 0;
    }

    static int setExtraC(GameController controller, int extraC) {
        controller.extraC = extraC;
        return extraC;
    }

    static int setExtraD(GameController controller, int extraD) {
        controller.extraD = extraD;
        return extraD;
    }

    static int setExtraA(GameController controller, int extraA) {
        controller.extraA = extraA;
        return extraA;
    }

    static int setExtraB(GameController controller, int extraB) {
        controller.extraB = extraB;
        return extraB;
    }

    static int getExtraA(GameController controller) {
        return controller.extraA;
    }

    static int getExtraD(GameController controller) {
        return controller.extraD;
    }

    static int getExtraC(GameController controller) {
        return controller.extraC;
    }

    static int getExtraB(GameController controller) {
        return controller.extraB;
    }

    static BoardController getGame(GameController controller) {
        return controller.game;
    }

    static GameEventSink getListener(GameController controller) {
        return controller.listener;
    }

    static boolean isFirstRun(GameController controller) {
        return controller.firstRun;
    }

    static boolean clearFirstRun(GameController controller) {
        controller.firstRun = false;
        return false;
    }

    static long getLastAdTime(GameController controller) {
        return controller.lastAdTime;
    }

    static boolean isPaintedScreen(GameController controller) {
        return controller.paintedScreen;
    }

    /**
     * Lifts the block on both payment dialogs; nothing in this class sets it back to true.
     */
    static boolean unblockAds(GameController controller) {
        controller.adBlocked = false;
        return false;
    }

    static PaymentItem getPendingItem(GameController controller) {
        return controller.pendingItem;
    }

    static Displayable setPreviousDisplayable(GameController controller, Displayable previousDisplayable) {
        controller.previousDisplayable = previousDisplayable;
        return previousDisplayable;
    }

    static Hashtable getDialogParams(GameController controller) {
        return controller.dialogParams;
    }

    static Form setDialogForm(GameController controller, Form dialogForm) {
        controller.dialogForm = dialogForm;
        return dialogForm;
    }

    static int getPendingCode(GameController controller) {
        return controller.pendingCode;
    }

    static boolean markRewardReady(GameController controller) {
        controller.rewardReady = true;
        return true;
    }

    static boolean isDialogPending(GameController controller) {
        return controller.dialogPending;
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's facade over the ad / payment / sign-in SDK ({@link GameController}), and GameController's listener.
 * While an SDK screen is up the facade is busy: it takes paint, key and touch events (the game neither updates nor
 * paints) and hands them to GameController. Results go back to the registered {@link Listener}, on the game's own
 * update thread (in {@link #isBusy()}).
 */
public final class GameEventSink implements Runnable {

    /** Item ids: unlock all modes, unlock mode 1, 2, 3. */
    public static final String ITEM_ALL = "popstar.modes";
    public static final String ITEM_FIRST = "popstar.mode1";
    public static final String ITEM_SECOND = "popstar.mode2";
    public static final String ITEM_THIRD = "popstar.mode3";

    /** Outcome of a payment dialog. */
    private static final int NONE = 0;
    private static final int DONE = 1;
    private static final int FAILED = 2;
    private static final int LEFT = 3;

    private static GameEventSink instance;

    private GameController controller;
    private Listener listener;
    private int lastScreen;
    private int lastSub;
    private int outcome = NONE;
    private boolean purchase;
    private volatile TextEntry[] entries;
    private volatile boolean fetching;

    private GameEventSink() {
    }

    public static GameEventSink getInstance() {
        if (instance == null) {
            instance = new GameEventSink();
        }
        return instance;
    }

    /** The SDK front end, created once a screen is shown (it takes its size from it); null before. */
    private GameController controller() {
        // Created lazily: until the display has a current Displayable this stays null, since the
        // SDK takes its size from it.
        if (controller == null) {
            final MIDlet midlet = Midlet.getMidlet();
            final Displayable current = (midlet == null) ? null : Display.getDisplay(midlet).getCurrent();
            if (current == null) {
                return null;
            }
            controller = GameController.getInstance(midlet, 1);
            controller.setScreenSize(current.getWidth(), current.getHeight());
            controller.setListener(this);
        }
        return controller;
    }

    private boolean busy() {
        // A screen id above 1 means an SDK screen is up. Events and results wait until it drops
        // back.
        return (controller != null) && (GameController.getScreenId(controller) > 1);
    }

    /** True while an SDK screen is up; otherwise hands pending results to the listener first. */
    public boolean isBusy() {
        if (busy()) {
            return true;
        }
        // Read each pending result, then clear it before calling the listener, so each result is
        // handed over only once.
        final Listener target = listener;
        final int result = outcome;
        // entries is written by the fetch thread. This single read keeps the list seen here
        // consistent.
        final TextEntry[] list = entries;
        outcome = NONE;
        entries = null;
        if (target != null) {
            if (result != NONE) {
                if (purchase) {
                    // LEFT means the dialog closed on a sub screen other than 27 (done) or 28
                    // (failed).
                    if (result == LEFT) {
                        target.openSendScreen();
                    } else {
                        target.showSubmitInfo(result == DONE ? 3 : 0);
                    }
                } else {
                    if (result == LEFT) {
                        target.closeSubmitResult();
                    } else {
                        target.showSubmitResult(result == DONE ? 1 : 0);
                    }
                }
            }
            if (list != null) {
                target.setEntries(list);
            }
        }
        return false;
    }

    /** Sets up the SDK front end at boot and drops anything left from before. */
    public void resetForNewGame() {
        controller();
        outcome = NONE;
        entries = null;
    }

    /** Sets the receiver of the results and asks for the online high-score list. */
    public void register(Listener target) {
        listener = target;
        // The fetching flag keeps a second register from starting a second fetch thread while one
        // runs.
        if (!fetching && (controller() != null)) {
            fetching = true;
            new Thread(this).start();
        }
    }

    /** Fetches the online list (the results server's ranking of mode 0) into TextEntry rows. */
    public void run() {
        final Vector rows = new Vector();
        try {
            // Runs on its own thread. The result reaches the listener only through the volatile
            // entries field, picked up in isBusy.
            final RankingTable[] tables = controller.getRankings();
            if (tables.length > 0) {
                final String[] ranks = tables[0].getRanks();
                for (int i = 0; i < ranks.length; i++) {
                    // A rank that is not a number throws NumberFormatException, which is caught
                    // below. Rows added before it are kept.
                    rows.addElement(new TextEntry(Integer.parseInt(ranks[i].trim()), tables[0].getNames()[i],
                            tables[0].getScores()[i]));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Even after a failure an array is delivered, possibly empty, so the listener always gets
        // setEntries once per fetch.
        final TextEntry[] list = new TextEntry[rows.size()];
        rows.copyInto(list);
        entries = list;
        // Cleared only after entries is set, so a new fetch cannot start before this result is
        // published.
        fetching = false;
    }

    /** Opens the paid score submission. */
    public void setScore(int score) {
        if (controller() != null) {
            controller.showScorePayment(score, score);
        }
    }

    /** An item id (ITEM_*) opens its purchase; anything else is the player's name, saved as the nickname. */
    public void submitName(String name) {
        if (controller() == null) {
            return;
        }
        // Only an exact item id opens a purchase. Any other text, including an empty one, is saved
        // as the nickname.
        if (!name.equals(ITEM_ALL) && !name.equals(ITEM_FIRST) && !name.equals(ITEM_SECOND) && !name.equals(ITEM_THIRD)) {
            controller.saveName(name);
            return;
        }
        final PaymentItem[] items = controller.getSortedItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getCode().equals(name)) {
                controller.showVirtualGoodPayment(items[i]);
            }
        }
    }

    /** Start-up is over: the advertisement screen. */
    public void finish() {
        if (controller() != null) {
            controller.startAd();
        }
    }

    /** The name Form has closed: results not yet handed over are dropped. */
    public void flush() {
        // Only the payment outcome is dropped. A fetched list still pending is delivered by the
        // next isBusy.
        outcome = NONE;
    }

    /** The buyable items, cheapest first, as StringPair(item id, price text). */
    public Vector getItems() {
        final Vector pairs = new Vector();
        final PaymentItem[] items = (controller() == null) ? null : controller.getSortedItems();
        for (int i = 0; (items != null) && (i < items.length); i++) {
            pairs.addElement(new StringPair(items[i].getCode(), items[i].getPrice()));
        }
        return pairs;
    }

    /** The price of the paid score submission (the "<p>" of the result text). */
    public String getPlayerParam() {
        return (controller() == null) ? "" : GameController.getSession(controller).getScorePrice();
    }

    /** The nickname kept by the SDK (null when there is none). */
    public String getPlayerName() {
        return (controller() == null) ? null : controller.getPlayerName();
    }

    public void setPlayerName(String name) {
        if (controller() != null) {
            controller.saveName(name);
        }
    }

    /** GameController's callback: an SDK screen has changed. Notes how a payment dialog ended. */
    public void notifyChanged() {
        final int previous = lastScreen;
        lastScreen = GameController.getScreenId(controller);
        final int previousSub = lastSub;
        lastSub = GameController.getSubScreenId(controller);
        // Screen 3 returning to screen 1 is the end of a payment dialog. A pending item marks it
        // as a purchase, not a score payment.
        if ((lastScreen == 1) && (previous == 3)) {
            purchase = GameController.getPendingItem(controller) != null;
            outcome = (previousSub == 27) ? DONE : (previousSub == 28) ? FAILED : LEFT;
        }
    }

    /** Raw key code -> SDK action: up -1 -> 64, down -2 -> 65, left -3 -> 66, right -4 -> 67, select -5 -> 68,
     * left soft -6 -> 69 (OK), right soft -7 -> 70 (back); other keys -> 0 (no action). */
    static int toAction(int keyCode) {
        // 63 - keyCode maps -1..-7 onto 64..70; for example, select -5 gives 63 + 5 = 68.
        return ((keyCode <= -1) && (keyCode >= -7)) ? 63 - keyCode : 0;
    }

    public boolean onPaint(Graphics g) {
        if (!busy()) {
            return false;
        }
        controller.paint(g);
        return true;
    }

    public boolean onKeyPressed(int keyCode) {
        if (!busy()) {
            return false;
        }
        controller.handleKey(toAction(keyCode));
        return true;
    }

    public boolean onKeyReleased(int keyCode) {
        // While busy the release is swallowed but not forwarded to the SDK.
        return busy();
    }

    public boolean onPointerPressed(int x, int y) {
        if (!busy()) {
            return false;
        }
        controller.pointerPressed(x, y);
        return true;
    }

    public boolean onPointerReleased(int x, int y) {
        if (!busy()) {
            return false;
        }
        controller.pointerReleased(x, y);
        return true;
    }

    public boolean onPointerDragged(int x, int y) {
        if (!busy()) {
            return false;
        }
        controller.pointerDragged(x, y);
        return true;
    }
}

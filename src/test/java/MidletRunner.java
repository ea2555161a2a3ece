import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Shared test harness: boots the real Midlet in MicroEmulator's headless runner, once per JVM
 * (Surefire forks one JVM per test class). Record stores live in memory (Headless runs with
 * --rms memory), so every test class starts as a first run; MicroEmulator's config goes to a fresh
 * temporary user.home; the JAD properties come from DiamondPopstar.jad. The MIDlet is loaded by the
 * system class loader (--usesystemclassloader), so tests read the game's own statics directly,
 * e.g. GameScreen2.getState(). Keys and taps go through MicroEmulator's display event queue.
 */
public final class MidletRunner {
    /** MicroEmulator key codes (k.txt maps them). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** GameScreen2 phases (its PHASE_* constants are private). */
    public static final int LOADING = 1, MENU = 3, GAME = 4;

    /** Pause after each key or tap, so that page changes and panel animations finish as between a player's presses. */
    public static long KEY_GAP = 500;

    /**
     * Guards against a second Headless boot when several tests call start.
     */
    private static boolean booted;

    private MidletRunner() {
    }

    /** Boots the MIDlet (once per JVM) and waits until GameScreen2 is in the menu phase. */
    public static synchronized void start() throws Exception {
        if (!booted) {
            booted = true;
            // Must be set before any AWT class loads.
            System.setProperty("java.awt.headless", "true");
            // A fresh temporary home keeps MicroEmulator's config from earlier runs out.
            System.setProperty("user.home", Files.createTempDirectory("popstar-home").toString());
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "DiamondPopstar.jad", "Midlet"});
        }
        // Waits on every call, also when the boot happened earlier.
        waitFor(() -> GameScreen2.getState() == MENU);
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Thrown as AssertionError so JUnit reports a failed test rather than an error.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            // Polls every 20 ms.
            sleep(20);
        }
    }

    /** The menu page (m.smi style number) GameScreen2 shows, or -1. */
    public static int page() {
        MenuRule rule = GameScreen2.menu.getRule();
        // Scans the pages until one is the current rule; getRuleAt throwing marks the end of the
        // pages. A null rule returns -1 at once.
        for (int n = 0; rule != null; n++) {
            try {
                if (GameScreen2.menu.getRuleAt(n) == rule) {
                    return n;
                }
            } catch (RuntimeException e) {
                break;
            }
        }
        return -1;
    }

    /** The SDK screen that is up (GameController's screen id; below 2 = none), read without creating the SDK. */
    public static int sdkScreen() {
        try {
            // Read through the private field, because getInstance could create the SDK. No
            // controller yet counts as no screen (0).
            java.lang.reflect.Field field = GameEventSink.class.getDeclaredField("controller");
            field.setAccessible(true);
            GameController controller = (GameController) field.get(GameEventSink.getInstance());
            return (controller == null) ? 0 : GameController.getScreenId(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no SDK screen (e.g. the advertisement after the sound question) is up. */
    public static void waitSdkClosed() {
        waitFor(() -> sdkScreen() < 2, 8000);
    }

    /** Presses and releases a key, holding it for a few frames as a player would. */
    public static void key(int keyCode) {
        DisplayAccess display = display();
        sleep(200); // the game must see no key held for a few frames first
        display.keyPressed(keyCode);
        // Held 150 ms so that frames see the key down.
        sleep(150);
        display.keyReleased(keyCode);
        sleep(KEY_GAP);
    }

    /** Taps the screen at (x, y) (press, then release). */
    public static void tap(int x, int y) {
        DisplayAccess display = display();
        sleep(200);
        display.pointerPressed(x, y);
        sleep(150);
        display.pointerReleased(x, y);
        sleep(KEY_GAP);
    }

    /** True once the MIDlet is destroyed (MicroEmulator then runs its launcher instead). */
    public static boolean destroyed() {
        // Also true while getCurrentMIDlet returns null.
        return !(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Midlet.getMidlet()).getDisplayAccess();
    }

    /** Reads a private field of the game's object (the game offers no accessor for its internal state). */
    public static Object field(Object target, String name) {
        try {
            // getDeclaredField finds only fields declared by the object's own class, not inherited
            // ones.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object target, String name, Object value) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep has ended early.
            Thread.currentThread().interrupt();
        }
    }
}

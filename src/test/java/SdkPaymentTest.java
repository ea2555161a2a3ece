/*
 * Drives the SDK's ad, paid score submission and unlock offer end to end by pressing keys on a
 * booted MIDlet. It checks GameController's screen and sub-screen ids, canvas pixels and
 * GameScreen2 state. The tests share one boot and run in name order, each starting where the
 * previous one left off. The helpers toMain, toEntry and until move through menus by pressing a
 * key again until a condition holds. Tests that take the paid path set
 * SessionManager.paidForTests, and it is cleared after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SDK flows through GameEventSink as the game calls it (keys on the canvas, in this order, one boot): the ad after
 * the sound question, the paid score submission and the unlock offer, unpaid and paid (set by the test).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkPaymentTest {

    /**
     * Page numbers as MidletRunner.page() reports them for the game's menus; the pages shown after
     * a payment are compared as bare numbers, 36 to 39.
     */
    private static final int MAIN = 1, PLAY = 4, RECORDS = 9, SUBMIT = 13, LANGUAGE = 6, SOUND = 8;

    /**
     * Runs once for the class: starts the MIDlet, answers the language and sound questions with
     * fire, and stops once GameController is on screen 2, the ad that a1 expects.
     */
    @BeforeClass
    public static void boot() throws Exception {
        MidletRunner.start();
        waitPage(LANGUAGE);
        until(MidletRunner.FIRE, () -> MidletRunner.page() == SOUND);
        until(MidletRunner.FIRE, () -> screen() == 2);
    }

    @After
    public void unpaid() {
        // Cleared after every test so that a paid run in b2 or c2 does not carry into the next
        // test.
        SessionManager.paidForTests = false;
    }

    private static GameController sdk() {
        return GameController.getInstance(null, 0);
    }

    private static int screen() {
        return GameController.getScreenId(sdk());
    }

    private static int sub() {
        return GameController.getSubScreenId(sdk());
    }

    private static void waitPage(int page) {
        MidletRunner.waitFor(() -> MidletRunner.page() == page, 5000);
    }

    /** A private flag of GameScreen2 (confirmActive: the promo picture; listOpen: the item list). */
    private static boolean flag(String name) {
        try {
            // Reads the private field from the GameScreen2 singleton by reflection; a missing
            // field becomes an AssertionError, so the test fails instead of throwing a checked
            // exception.
            java.lang.reflect.Field f = GameScreen2.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(GameScreen2.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the key until done (a key the game polls can be lost while a frame is slow or a panel animates). */
    private static void until(int key, BooleanSupplier done) {
        // At most three presses, each followed by up to 2000 ms of polling every 20 ms, so a lost
        // key is retried and the wait stays bounded; no key is sent once done already holds.
        for (int i = 0; (i < 3) && !done.getAsBoolean(); i++) {
            MidletRunner.key(key);
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && (System.currentTimeMillis() < end)) {
                MidletRunner.sleep(20);
            }
        }
        // Checked again after the loop, so the test fails if three presses did not reach the
        // state.
        assertTrue(done.getAsBoolean());
    }

    /** On that page, moves to the entry and presses fire until done. */
    private static void toEntry(int page, int entry, BooleanSupplier done) {
        waitPage(page);
        // Each DOWN press moves the selection one step until the menu's selected index is the
        // wanted entry; then fire opens it.
        while (GameScreen2.menu.getRule().getSelectedIndex() != entry) {
            MidletRunner.key(MidletRunner.DOWN);
        }
        until(MidletRunner.FIRE, done);
    }

    private static void toMain() {
        // Presses back up to three times, each time waiting until the page differs from the one it
        // started on; the page is copied into from because the lambda needs a final value.
        for (int i = 0; (i < 3) && (MidletRunner.page() != MAIN); i++) {
            final int from = MidletRunner.page();
            until(MidletRunner.SOFT_RIGHT, () -> MidletRunner.page() != from);
        }
        assertEquals(MAIN, MidletRunner.page());
    }

    /** A pixel of what the canvas paints (the headless device's screen is 176 x 220). */
    private static int pixel(int x, int y) {
        // The image is larger than the 176 x 220 screen, so the whole paint fits; the alpha byte
        // is masked off so that a white pixel reads 0xffffff.
        Image image = Image.createImage(640, 360);
        ((GameCanvas) GameCanvas.getCanvas()).paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a1AdAfterSoundQuestionGatesTheGameThenCloses() {
        // Sub-screen 22 is the advertisement that opened after the sound question.
        assertEquals(22, sub());
        assertTrue(GameEventSink.getInstance().onKeyReleased(MidletRunner.DOWN));
        // wobbleCounter staying the same over 400 ms shows the game loop is held while the ad is
        // up, and the white pixel shows the SDK page covers the game.
        int frames = GameScreen2.wobbleCounter;
        MidletRunner.sleep(400);
        assertEquals(frames, GameScreen2.wobbleCounter);
        assertEquals(0xffffff, pixel(10, 150));
        // The ad closes by itself once its 3000 ms have passed; then the game animates again and
        // the point no longer paints white.
        MidletRunner.waitSdkClosed();
        MidletRunner.sleep(400);
        assertNotEquals(frames, GameScreen2.wobbleCounter);
        assertNotEquals(0xffffff, pixel(10, 150));
        // Leaves the game on the main menu, where b1 starts.
        until(MidletRunner.FIRE, () -> MidletRunner.page() == MAIN);
    }

    private static Form toNameForm() {
        // Sets scoreValues[5] to 1234 so that b1 can look for that number in the payment dialog's
        // text.
        GameScreen2.scoreValues[5] = 1234;
        toMain();
        // Main entry 2 opens the records page, its entry 3 the submit page, and that page's entry
        // 0 shows the promo picture.
        toEntry(MAIN, 2, () -> MidletRunner.page() == RECORDS);
        toEntry(RECORDS, 3, () -> MidletRunner.page() == SUBMIT);
        toEntry(SUBMIT, 0, () -> flag("confirmActive"));
        until(MidletRunner.SOFT_LEFT, () -> GameScreen2.getInstance().showConfirm); // promo picture -> result text
        // A second left soft key leaves the result text and puts up the name Form for the caller
        // to fill.
        until(MidletRunner.SOFT_LEFT, () -> Display.getDisplay(Midlet.getMidlet()).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(Midlet.getMidlet()).getCurrent();
    }

    private static void nameOk(Form form, String name) {
        ((TextField) form.get(0)).setString(name);
        // Sends OK straight to the game's command listener instead of pressing a soft key on the
        // Form.
        new ScreenCommandListener(GameScreen2.getInstance()).commandAction(new Command("Ok", Command.OK, 0), form);
    }

    @Test
    public void b1ScoreSubmissionRefusesAnEmptyNameAndEndsUnpaidOnTheFailurePage() {
        Form form = toNameForm();
        // A name made only of blanks is refused: the Form stays up and the SDK has not opened
        // screen 2 or higher.
        nameOk(form, "  ");
        assertTrue(Display.getDisplay(Midlet.getMidlet()).getCurrent() == form);
        assertTrue(screen() < 2);
        nameOk(form, "Ann");
        // Screen 3, sub-screen 25 is the payment dialog; its text follows the title, so the score
        // is found past index 0.
        MidletRunner.waitFor(() -> screen() == 3, 5000);
        assertEquals(25, sub());
        assertTrue(GameController.getGame(sdk()).getText().indexOf("1234") > 0);
        // The left soft key pays; unpaid, the dialog moves to sub-screen 28, the failure page, and
        // its OK returns the game to page 39.
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        MidletRunner.waitFor(() -> sub() == 28, 5000);
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        waitPage(39);
    }

    @Test
    public void b2LeavingThePaymentReopensTheNameFormAndPaidShowsTheDonePage() {
        // Set before the dialog opens so that the charge after Pay succeeds; the @After method
        // clears it.
        SessionManager.paidForTests = true;
        nameOk(toNameForm(), "Ann");
        MidletRunner.waitFor(() -> screen() == 3, 5000);
        // Back on the payment dialog returns to the name Form; submitting again reopens the
        // dialog.
        MidletRunner.key(MidletRunner.SOFT_RIGHT);
        MidletRunner.waitFor(() -> Display.getDisplay(Midlet.getMidlet()).getCurrent() instanceof Form, 5000);
        nameOk((Form) Display.getDisplay(Midlet.getMidlet()).getCurrent(), "Ann");
        MidletRunner.waitFor(() -> screen() == 3, 5000);
        // Paying now reaches sub-screen 27, the done page, whose OK leads to page 38.
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        MidletRunner.waitFor(() -> sub() == 27, 5000);
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        waitPage(38);
    }

    /** Main menu -> Play -> Endless (locked) -> offer -> item list; picks the item with the down key, confirms twice. */
    private static void buy(String id) throws Exception {
        // Play entry 1 is the locked mode, which raises the offer prompt; its left soft key opens
        // the item list.
        toMain();
        toEntry(MAIN, 0, () -> MidletRunner.page() == PLAY);
        toEntry(PLAY, 1, () -> GameScreen2.getInstance().promptActive);
        until(MidletRunner.SOFT_LEFT, () -> flag("listOpen"));
        // The list and its selection are private, so they are read by reflection.
        java.lang.reflect.Field items = GameScreen2.class.getDeclaredField("items");
        java.lang.reflect.Field selected = GameScreen2.class.getDeclaredField("selectedItem");
        items.setAccessible(true);
        selected.setAccessible(true);
        Vector list = (Vector) items.get(GameScreen2.getInstance());
        // The items are sorted cheapest first, so the top row carries the lowest price, 0.99 EUR.
        assertEquals("0.99 EUR", ((StringPair) list.elementAt(0)).second);
        int target = -1;
        // Finds the row of the wanted id; target stays -1 if none matches, and the assert after
        // the key loop then fails.
        for (int i = 0; i < list.size(); i++) {
            if (((StringPair) list.elementAt(i)).first.equals(id)) {
                target = i;
            }
        }
        // Bounded at three rounds of the list, so the loop ends even if the target is never
        // selected.
        for (int i = 0; i < 3 * list.size() && selected.getInt(GameScreen2.getInstance()) != target; i++) {
            MidletRunner.key(MidletRunner.DOWN); // the list opens with nothing selected: the first press selects the top
        }
        assertEquals(target, selected.getInt(GameScreen2.getInstance()));
        // Two left soft presses confirm the item and open the SDK payment dialog, whose text shows
        // the all-modes price of 2.99 EUR; the last press pays.
        until(MidletRunner.SOFT_LEFT, () -> GameScreen2.getInstance().textOpen);
        until(MidletRunner.SOFT_LEFT, () -> screen() == 3);
        assertTrue(GameController.getGame(sdk()).getText().indexOf("2.99 EUR") > 0);
        MidletRunner.key(MidletRunner.SOFT_LEFT);
    }

    @Test
    public void c1UnlockOfferEndsUnpaidOnTheFailurePage() throws Exception {
        // Unpaid, the charge ends on sub-screen 28 and OK leads to page 37, after which
        // anyUnlocked still returns true.
        buy(GameEventSink.ITEM_ALL);
        MidletRunner.waitFor(() -> sub() == 28, 5000);
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        waitPage(37);
        assertTrue(GameScreen2.anyUnlocked());
    }

    @Test
    public void c2PaidUnlockUnlocksTheModes() throws Exception {
        // Paid, sub-screen 27 and then page 36 follow, and anyUnlocked then returns false.
        SessionManager.paidForTests = true;
        buy(GameEventSink.ITEM_ALL);
        MidletRunner.waitFor(() -> sub() == 27, 5000);
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        waitPage(36);
        assertFalse(GameScreen2.anyUnlocked());
    }
}

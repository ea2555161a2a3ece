/*
 * Drives the running game through MidletRunner's single boot, with name-ordered tests that each
 * start on the page the previous one left: the first-run language and sound questions, options
 * saved to the Settings record, help scrolling, the records reset, the cheat code and a tap.
 * Helpers send keys straight to MicroEmulator's display and repeat them until a condition on the
 * current page or selection holds. The last three tests load their own LayerInfo and TextBundle
 * from m.smi and m.sts, so they check page actions, hidden-entry skipping, per-language strings
 * and wrapping without touching the live menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Start-up and the menu played with keys and taps through GameScreen2 and the m.smi pages (in this order, one boot),
 * then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Page numbers are indexes into m.smi's rules, the same numbers MidletRunner.page() returns
     * for the rule currently shown.
     */
    private static final int MAIN = 1, OPTIONS = 2, LANGUAGE = 6, SOUND = 8, RECORDS = 9, FIRST_RUN = 34;

    @BeforeClass
    public static void boot() throws Exception {
        MidletRunner.start();
    }

    /** Presses a key until done holds: on a busy machine a press that no frame sees is lost. */
    private static void until(int key, BooleanSupplier done) {
        // The condition is checked before each press, so a condition already true sends no key;
        // after five presses without reaching it the assertion fails and names the page the game
        // is on.
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue("key " + key + " had no effect on page " + MidletRunner.page(), n < 5);
            hold(key, 250);
        }
        MidletRunner.sleep(100); // the page's on-enter actions run right after it is chosen
    }

    private static void hold(int key, long ms) {
        // Unlike MidletRunner.key, this presses at once, with no 200 ms wait before it and no
        // KEY_GAP after it.
        DisplayAccess display = MIDletBridge.getMIDletAccess(Midlet.getMidlet()).getDisplayAccess();
        display.keyPressed(key);
        MidletRunner.sleep(ms);
        display.keyReleased(key);
        MidletRunner.sleep(350); // a frame must see no key before the next press counts (key policy 0)
    }

    private static BooleanSupplier page(int page) {
        // The supplier reads the page each time until polls it, so it sees the page as it is at
        // that moment.
        return () -> MidletRunner.page() == page;
    }

    private static void select(int entry) {
        // One DOWN per try, so an entry more than five steps below the current selection makes
        // until fail.
        until(MidletRunner.DOWN, () -> GameScreen2.menu.getRule().getSelectedIndex() == entry);
    }

    private static String slot(int slot) {
        try {
            // Reads LayerInfo's private slots array on the live menu; the tests match text in
            // these slots, such as the vibration label in slot 12 and the records list in slot 32.
            Field f = LayerInfo.class.getDeclaredField("slots");
            f.setAccessible(true);
            return ((String[]) f.get(GameScreen2.menu))[slot];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitSlot(int slot, String start) {
        // Checks for null first, because a slot may stay unset until the page's on-enter action
        // fills it.
        MidletRunner.waitFor(() -> slot(slot) != null && slot(slot).startsWith(start), 3000);
    }

    private static void toMainEntry(int entry, int page) {
        // SOFT_RIGHT is pressed only while the main page is not up, so this works both from the
        // main page and from a page one step below it.
        until(MidletRunner.SOFT_RIGHT, page(MAIN));
        select(entry);
        until(MidletRunner.FIRE, page(page));
    }

    @Test
    public void a1FirstRunAsksLanguageAndSoundThenShowsTheFirstRunPage() {
        // Record stores live in memory, so the language question appears; entry 1 is Polish, which
        // is why the sound page then shows "Opcje".
        MidletRunner.waitFor(page(LANGUAGE));
        assertEquals(2, GameScreen2.menu.getRule().getEntryCount());
        select(1);
        until(MidletRunner.FIRE, page(SOUND));
        assertEquals("Opcje", GameScreen2.menu.textBundle.getText(2));
        until(MidletRunner.FIRE, () -> GameScreen2.getState() == MidletRunner.LOADING); // "Yes" ends the question
        long end = System.currentTimeMillis() + 20000;
        // Polls every 4 s for up to 20 s, and holds SOFT_RIGHT only while an SDK screen (id 2 or
        // more) is up.
        while (MidletRunner.page() != FIRST_RUN) { // the SDK's advertisement comes first: skip it if it stays
            assertTrue("advertisement not left", System.currentTimeMillis() < end);
            MidletRunner.sleep(4000);
            if (GameController.getScreenId(GameController.getInstance(null, 0)) >= 2) {
                hold(MidletRunner.SOFT_RIGHT, 250);
            }
        }
        MidletRunner.waitFor(() -> GameScreen2.menu.getRule().getMode() == 1);
        until(MidletRunner.FIRE, page(MAIN));
    }

    @Test
    public void a2OptionsChangeAndAreSaved() throws Exception {
        toMainEntry(1, OPTIONS);
        int volume = GameCanvas.getVolume();
        // The first LEFT press makes one change; the held press below adds one more, so the two
        // steps together must lower the volume by 40.
        until(MidletRunner.LEFT, () -> GameCanvas.getVolume() != volume);
        hold(MidletRunner.LEFT, 700); // ... and once more, held: list pages (key policy 0) take one step per press
        assertEquals(volume - 40, GameCanvas.getVolume());
        boolean vibration = GameCanvas.isVibrationEnabled();
        select(2);
        until(MidletRunner.FIRE, () -> GameCanvas.isVibrationEnabled() != vibration);
        assertTrue(slot(12).startsWith("Wibracje: "));
        select(4);
        until(MidletRunner.FIRE, page(16)); // the language from the options
        until(MidletRunner.FIRE, page(OPTIONS));
        assertEquals("Options", GameScreen2.menu.textBundle.getText(2));
        until(MidletRunner.SOFT_RIGHT, page(MAIN));
        // The Settings record holds, in order, the volume byte, the vibration flag and a byte that
        // is 0 now that English text is shown again.
        DataInputStream in = GameCanvas.loadRecord("Settings");
        assertEquals(volume - 40, in.readByte());
        assertEquals(!vibration, in.readBoolean());
        assertEquals(0, in.readByte());
        GameCanvas.closeRecordStore();
    }

    @Test
    public void a3HelpScrollsAndAboutNamesTheGame() {
        toMainEntry(3, 5);
        ScrollingText text = GameScreen2.menu.getScrolling();
        // The text must be taller than its view, or there would be nothing to scroll.
        assertTrue(text.getTotalHeight() > text.getHeight());
        hold(MidletRunner.DOWN, 800); // text pages (key policy 1) repeat directions every frame
        // 5 << 10 is 5120, five pixels if offsets carry 10 fraction bits; at 3 pixels a frame that
        // needs several frames of scrolling from one held press.
        assertTrue(text.scrollOffset < -(5 << 10)); // one frame scrolls at most 3 pixels
        toMainEntry(4, 7);
        waitSlot(10, "Popstar\nVersion 1.0.0\nDevice: ");
    }

    @Test
    public void a4RecordsShowAndReset() {
        // Set before the records page opens, so the list built on entry shows it as "Classic:
        // 1234".
        GameScreen2.scoreValues[5] = 1234;
        toMainEntry(2, RECORDS);
        until(MidletRunner.FIRE, page(31));
        waitSlot(32, "Classic: 1234\n");
        until(MidletRunner.FIRE, page(RECORDS));
        // Confirming the reset goes through page 21 back to page 31, whose rebuilt list must show
        // 0, and the static score must be cleared as well.
        select(4); // "Reset records", then "Yes"
        until(MidletRunner.FIRE, page(21));
        until(MidletRunner.FIRE, page(31));
        waitSlot(32, "Classic: 0\n");
        assertEquals(0, GameScreen2.scoreValues[5]);
    }

    @Test
    public void a5CheatCodeShowsItsBanner() {
        toMainEntry(4, 7);
        boolean cheat = GameScreen2.cheatActive;
        // Each digit is sent with its char code as the key code, e.g. '1' is 49; the code toggles
        // the flag, so the test compares with its earlier value.
        for (char digit : "15935746".toCharArray()) {
            hold(digit, 250);
        }
        assertEquals(!cheat, GameScreen2.cheatActive);
    }

    @Test
    public void a6TapOnAnEntryRunsIt() {
        until(MidletRunner.SOFT_RIGHT, page(MAIN));
        MenuRule rule = GameScreen2.menu.getRule();
        // Middle of the fourth row (index 3): rowTop plus three and a half row heights.
        int y = rule.rowTop + 3 * rule.rowHeight + rule.rowHeight / 2; // "Help"
        if (GameCanvas.getCanvas().getWidth() < GameCanvas.getCanvas().getHeight()) {
            // In portrait the screen y becomes x as 360 - y and the landscape x of 320 becomes y.
            MidletRunner.tap(360 - y, 320); // the headless device is portrait: GameCanvas turns touches by 90 degrees
        } else {
            MidletRunner.tap(320, y);
        }
        MidletRunner.waitFor(page(5), 3000);
    }

    // ── rules ─────────────────────────────────────────────────────────────────

    private static LayerInfo freshMenu() {
        // A separate LayerInfo loaded from the same m.smi, so the checks below change neither the
        // live menu nor its selection.
        LayerInfo menu = new LayerInfo();
        menu.loadFromFile(Midlet.getMidlet(), "m.smi");
        return menu;
    }

    @Test
    public void pagesHoldTheirActionsAndHiddenEntriesAreSkipped() {
        LayerInfo menu = freshMenu();
        menu.setPage(OPTIONS);
        assertEquals(0, menu.getCount(-1));
        assertArrayEquals(new int[] {5}, (int[]) menu.getItems(4).elementAt(0));
        Vector right = menu.getItems(1);
        assertArrayEquals(new int[] {22}, (int[]) right.elementAt(0));
        assertArrayEquals(new int[] {0, 1}, (int[]) right.elementAt(1));
        assertArrayEquals(new int[] {14}, (int[]) menu.getItems(3).elementAt(menu.getCount(3) - 1));
        menu.setVisible(2, false);
        MenuRule rule = menu.getRule();
        // From index 3, next skips the hidden index 4 and lands on 5, and previous goes back to 3,
        // so hidden entries are passed over in both directions.
        rule.selectEntry(3);
        assertTrue(rule.selectNext());
        assertEquals(5, rule.getSelectedIndex()); // entry 4 (Language) is hidden
        assertTrue(rule.selectPrevious());
        assertEquals(3, rule.getSelectedIndex());
        menu.setPage(0);
        assertEquals(360, ((int[]) menu.getPageActions(7).elementAt(1))[38]);
    }

    @Test
    public void stringsLoadPerLanguage() {
        TextBundle texts = new TextBundle(Midlet.getMidlet(), "m.sts");
        assertEquals(2, texts.getCount());
        assertEquals("Polski", texts.getLabel(1));
        assertEquals("Options", texts.getText(2));
        assertTrue(texts.getText(17).indexOf('\n') > 0);
        // An unknown id gives the empty string; the ids below must all be non-empty in the second
        // language.
        assertEquals("", texts.getText(999));
        // Reloads the same bundle in place with language 1, replacing the English texts.
        texts.load(Midlet.getMidlet(), "m.sts", 1);
        assertEquals("Opcje", texts.getText(2));
        for (int id : new int[] {1, 9, 10, 11, 12, 14, 17, 24, 25, 26, 27, 28, 42, 45, 50, 67, 68, 74, 75, 76, 77, 79, 80, 82}) {
            assertNotEquals("id " + id, "", texts.getText(id));
        }
    }

    @Test
    public void replaceAndWrap() {
        assertEquals("a-b-c", TextBundle.replace("a<x>b<x>c", "<x>", "-"));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int width = font.stringWidth("one two");
        // The width fits exactly "one two", so the break falls after it, and the newline forces
        // another before "four".
        String[] lines = TextBundle.wrap("one two three\nfour", ' ', width, font);
        assertArrayEquals(new String[] {"one two", "three", "four"}, lines);
        // A single word wider than the limit is still cut so that no line goes past the width.
        for (String line : TextBundle.wrap("abcdefghijklmnopqrstuvwxyz", ' ', width, font)) {
            assertTrue(font.stringWidth(line) <= width);
        }
    }
}

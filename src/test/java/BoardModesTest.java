/*
 * Uses BoardTest's single boot and runs its tests in name order, so each one starts where the last
 * one left off. a1 finishes level 2 with the goals forced, which brings up the unlock offer. It
 * picks the all-modes row and pays through SessionManager.paidForTests, then returns to the menu.
 * The other tests play modes 1 to 3 through playToResult and check the values each mode records.
 * Game state is read and written by reflection through BoardTest's helpers and gs2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game unlock offer, paid by the test's own billing switch, then modes 1 to 3 run to their
 * result screens and records (in this order, one boot; helpers of BoardTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardModesTest {

    @BeforeClass
    public static void boot() throws Exception {
        BoardTest.boot();
    }

    @AfterClass
    public static void unpaid() {
        // Clears the billing switch so that later test classes see an unpaid game.
        SessionManager.paidForTests = false;
    }

    private static boolean flag(String name) {
        return ((Boolean) BoardTest.get(name)).booleanValue();
    }

    private static boolean sdkUp() {
        return MidletRunner.sdkScreen() >= 2;
    }

    /**
     * Reads a private field of the GameScreen2 singleton by reflection.
     */
    private static Object gs2(String name) throws ReflectiveOperationException {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen2.getInstance());
    }

    @Test
    public void a1TheOfferAfterLevelTwoUnlocksTheModesWhenPaid() throws Exception {
        BoardTest.playClassic(false);
        MidletRunner.waitFor(() -> BoardTest.state() == 4 || BoardTest.panelUp());
        BoardTest.set("level", 2); // the offer comes after level 2
        BoardTest.untilBoardActive();
        int[] goals = (int[]) BoardTest.get("goals");
        int[] counts = (int[]) BoardTest.get("roundCounts");
        // Copies the goals into the round counts, so the next move that makes a line settles with
        // every goal met.
        System.arraycopy(goals, 0, counts, 0, 3);
        int[] m = BoardTest.findMove();
        BoardTest.touchCell(m[0], m[1]);
        BoardTest.touchCell(m[2], m[3]);
        MidletRunner.waitFor(() -> BoardTest.panelUp() && BoardTest.state() == 6, 8000); // "Goals reached!"
        BoardTest.ok();
        MidletRunner.waitFor(() -> flag("offerShown"), 5000);
        BoardTest.hit(MidletRunner.FIRE, () -> flag("listShown"));

        // tap the "all modes" row of the list
        Vector items = (Vector) gs2("items");
        int all = -1;
        for (int k = 0; k < items.size(); k++) {
            if (((StringPair) items.elementAt(k)).first.equals(GameEventSink.ITEM_ALL)) {
                all = k;
            }
        }
        int y = 0;
        // Moves the press down 2 pixels at a time until the all-modes row is the selected one; if
        // no such row exists, all stays -1 and the loop ends at 360.
        while (y < 360 && ((Integer) gs2("selectedItem")).intValue() != all) {
            y += 2;
            GameScreen2.handleTouchSelect(y, 1); // a press only marks the row
        }
        // On a portrait canvas the touch is turned by 90 degrees, so the screen point is (360 - y,
        // 320).
        if (GameCanvas.getCanvas().getWidth() < GameCanvas.getCanvas().getHeight()) {
            MidletRunner.tap(360 - y, 320);
        } else {
            MidletRunner.tap(320, y);
        }
        MidletRunner.waitFor(() -> flag("sendShown"), 3000);

        SessionManager.paidForTests = true;
        MidletRunner.sleep(300);
        MidletRunner.key(MidletRunner.SOFT_LEFT); // buy: the SDK's payment dialog
        // Up to 10 rounds, each waiting for the payment SDK screen (sdkScreen 2 or more) or the
        // info panel, and pressing soft-left whenever the SDK is up.
        for (int i = 0; i < 10 && !flag("infoShown"); i++) {
            MidletRunner.waitFor(() -> sdkUp() || flag("infoShown"), 5000);
            if (sdkUp()) {
                MidletRunner.key(MidletRunner.SOFT_LEFT); // pay, then OK
                MidletRunner.sleep(500);
            }
        }
        assertTrue(flag("infoShown"));
        // The test expects no mode to count as unlocked while the info panel is still showing.
        assertFalse(GameScreen2.anyUnlocked());
        // Presses fire up to 5 times, 300 ms apart, until the info panel closes.
        for (int i = 0; i < 5 && flag("infoShown"); i++) {
            MidletRunner.sleep(300);
            MidletRunner.key(MidletRunner.FIRE);
        }
        assertFalse(flag("infoShown"));
        MidletRunner.waitFor(() -> BoardTest.state() == 5, 5000); // the level summary, then the shop
        BoardTest.ok();
        MidletRunner.waitFor(() -> BoardTest.state() == 7 && !BoardTest.panelUp() && Widget.isAnimationDone(), 5000);
        BoardTest.hit(MidletRunner.SOFT_RIGHT, () -> BoardTest.state() != 7 || BoardTest.panelUp()); // on to level 3
        BoardTest.untilBoardActive();
        BoardTest.hit(MidletRunner.SOFT_LEFT, () -> flag("quitPending")); // quit to the menu
        BoardTest.hit(MidletRunner.FIRE, () -> GameScreen2.getState() == MidletRunner.MENU);
    }

    /** Plays mode 1, 2 or 3 until its time is out and its result shows, then back to the menu. */
    private static void playToResult(int mode) {
        BoardTest.waitPage(1);
        BoardTest.pressUntil(() -> MidletRunner.page() == 4);
        // Steps with DOWN and waits for the index to change each time, so a press that lands
        // between frames is not counted twice.
        while (GameScreen2.menu.getRule().getSelectedIndex() != mode) { // the selected entry, one step at a time
            int before = GameScreen2.menu.getRule().getSelectedIndex();
            MidletRunner.key(MidletRunner.DOWN);
            MidletRunner.waitFor(() -> GameScreen2.menu.getRule().getSelectedIndex() != before, 3000);
            MidletRunner.sleep(200);
        }
        BoardTest.pressUntil(() -> GameScreen2.getState() == MidletRunner.GAME);
        MidletRunner.waitFor(() -> ResourceLoader.obtainInstance().getLoadedLayers() >= ResourceLoader.getLayerCount());
        assertEquals(mode, ((Integer) BoardTest.get("mode")).intValue());
        BoardTest.untilBoardActive(); // the mode's intro, then the board
        ((int[]) BoardTest.get("roundCounts"))[0] = 40;
        ((int[]) BoardTest.get("collected"))[0] = 40;
        // These values feed the records checked by a2 to a4: 40 collected, level 2 and 30 elapsed
        // seconds.
        BoardTest.set("elapsedSecs", 30);
        BoardTest.set("level", 2);
        BoardTest.set("bonusTimer", 0);
        // With no time left, the mode ends with its result panel (state 10).
        BoardTest.set("timeLeftMs", 0); // the clock runs out
        MidletRunner.waitFor(() -> BoardTest.state() == 10 && BoardTest.panelUp(), 8000);
        BoardTest.ok();
        MidletRunner.waitFor(() -> flag("submitMenuShown"), 3000); // there is a score to submit
        BoardTest.hit(MidletRunner.SOFT_RIGHT, () -> GameScreen2.getState() == MidletRunner.MENU);
        // A mode played to its result leaves no save slot behind.
        assertFalse(GameScreen.hasSaveSlot(mode));
    }

    @Test
    public void a2EndlessGoalsEndsWithItsResultAndRecord() {
        playToResult(1);
        assertEquals(40, GameScreen2.bonusValues[1]);
    }

    @Test
    public void a3SurvivalEndsWithItsResultAndRecord() {
        playToResult(2);
        assertEquals(2, GameScreen2.bonusValues[2]);
        assertEquals(30, GameScreen2.bonusValues[3]);
    }

    @Test
    public void a4OneTimedRoundEndsWithItsResultAndRecord() {
        playToResult(3);
        assertEquals(40, GameScreen2.bonusValues[4]);
    }
}

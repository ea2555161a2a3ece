import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game played with keys and taps as a player does (in this order, one boot): a new campaign game,
 * quit with its save, continue, and the records the finished level leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {

    /**
     * These are page numbers as reported by MidletRunner.page().
     */
    private static final int MAIN = 1, LANGUAGE = 6, SOUND = 8, FIRST_RUN = 34;
    /**
     * The board is snapshot in a3 and compared in a4. Both run in one boot, in name order.
     */
    private static byte[][] boardAtQuit;

    @BeforeClass
    public static void boot() throws Exception {
        MidletRunner.start();
        waitPage(LANGUAGE);
        pressUntil(() -> MidletRunner.page() == SOUND);
        // After the sound page either the next page or the SDK's screen comes up, and either ends
        // the presses.
        pressUntil(() -> MidletRunner.page() != SOUND // then the SDK's advertisement
                || MidletRunner.sdkScreen() >= 2);
        // The first-run page can take up to 15 s to come up.
        MidletRunner.waitFor(() -> MidletRunner.page() == FIRST_RUN, 15000);
        waitPage(FIRST_RUN);
        MidletRunner.sleep(500);
        pressUntil(() -> MidletRunner.page() == MAIN);
    }

    static void waitPage(int page) {
        MidletRunner.waitFor(() -> MidletRunner.page() == page, 5000);
        MidletRunner.sleep(100);
    }

    /**
     * This always reads the current GameScreen.instance, so it follows the screen that Continue
     * builds.
     */
    static Object get(String name) {
        return MidletRunner.field(GameScreen.instance, name);
    }

    static void set(String name, Object value) {
        MidletRunner.setField(GameScreen.instance, name, value);
    }

    static int state() {
        return ((Integer) get("state")).intValue();
    }

    static boolean panelUp() {
        // Either panel keeps the board from taking moves.
        return ((Boolean) get("messageShown")).booleanValue() || ((Boolean) get("tutorialShown")).booleanValue();
    }

    /** Plays from Play / Classic (Continue when a save exists) into the game. */
    static void playClassic(boolean resume) {
        waitPage(MAIN);
        pressUntil(() -> MidletRunner.page() == 4); // Play
        MidletRunner.sleep(200);
        if (resume) {
            // With a save, Classic opens page 20 first, and the next FIRE picks Continue.
            pressUntil(() -> MidletRunner.page() == 20); // Classic: a saved game exists
            MidletRunner.sleep(200);
        }
        pressUntil(() -> GameScreen2.getState() == MidletRunner.GAME); // Classic / Continue
        MidletRunner.waitFor(() -> ResourceLoader.obtainInstance().getLoadedLayers() >= ResourceLoader.getLayerCount());
    }

    static void pressUntil(java.util.function.BooleanSupplier reached) {
        // At most five presses, each followed by up to 2.5 s of waiting; the helper fails if the
        // page is never reached.
        for (int i = 0; i < 5 && !reached.getAsBoolean(); i++) {
            // The menu ignores keys until it is ready, so a press made earlier would be lost.
            MidletRunner.waitFor(() -> MenuRule.isReady(), 2000);
            MidletRunner.key(MidletRunner.FIRE);
            long end = System.currentTimeMillis() + 2500;
            while (!reached.getAsBoolean() && System.currentTimeMillis() < end) {
                MidletRunner.sleep(50);
            }
        }
        assertTrue(reached.getAsBoolean());
    }

    /** Presses a key in the game until the condition holds (a press can fall between two slow frames). */
    static void hit(int key, java.util.function.BooleanSupplier reached) {
        for (int i = 0; i < 5 && !reached.getAsBoolean(); i++) {
            MidletRunner.waitFor(() -> Widget.isAnimationDone(), 3000);
            MidletRunner.key(key);
            long end = System.currentTimeMillis() + 2000;
            while (!reached.getAsBoolean() && System.currentTimeMillis() < end) {
                MidletRunner.sleep(50);
            }
        }
        assertTrue(reached.getAsBoolean());
    }

    /** Fire once the panel has opened (keys are ignored while it opens). */
    static void ok() {
        // Keys are ignored while the panel opens, so the press waits for the animation to finish.
        MidletRunner.waitFor(() -> Widget.isAnimationDone(), 3000);
        MidletRunner.sleep(100);
        MidletRunner.key(MidletRunner.FIRE);
    }

    /** Closes tips and messages with OK until the board takes moves. */
    static void untilBoardActive() {
        long end = System.currentTimeMillis() + 20000;
        // FIRE is pressed on panels and on the level intro (state 4) until the board takes moves
        // without a panel. The wait fails after 20 s.
        while (!(((Boolean) get("boardActive")).booleanValue() && !panelUp())) {
            assertTrue("board never became active", System.currentTimeMillis() < end);
            if ((panelUp() || state() == 4) && Widget.isAnimationDone()) {
                MidletRunner.key(MidletRunner.FIRE);
            } else {
                MidletRunner.sleep(50);
            }
        }
    }

    /** Taps a board cell (the headless device is portrait: GameCanvas turns touches by 90 degrees). */
    static void touchCell(int col, int row) {
        // Cells are 39 px wide from x 321 and 40 px tall from Layout.boardY, and the first visible
        // row is 8. Adding 19 and 20 aims at the cell centre: column 2, row 10 is x 418, y boardY
        // + 100.
        int x = 321 + col * 39 + 19, y = Layout.boardY + (row - 8) * 40 + 20;
        if (GameCanvas.getCanvas().getWidth() < GameCanvas.getCanvas().getHeight()) {
            // On a portrait device the tap is turned: screen x is 360 - y and screen y is x.
            MidletRunner.tap(360 - y, x);
        } else {
            MidletRunner.tap(x, y);
        }
    }

    private static int collectedThisLevel() {
        int[] counts = (int[]) get("roundCounts");
        return counts[0] + counts[1] + counts[2];
    }

    /** A swap {col, row, col2, row2} (board rows 8..15) that makes a line. */
    static int[] findMove() {
        byte[][] b = (byte[][]) get("board");
        for (int row = 8; row < 16; row++) {
            for (int col = 0; col < 8; col++) {
                for (int d = 0; d < 2; d++) {
                    // d 0 tries the right neighbour and d 1 the one below, so each adjacent pair
                    // is tried once.
                    int c2 = col + 1 - d, r2 = row + d;
                    if (c2 > 7 || r2 > 15) {
                        continue;
                    }
                    // The swap is tried on a copy, so the live board stays untouched.
                    byte[][] t = new byte[8][16];
                    for (int i = 0; i < 8; i++) {
                        t[i] = b[i].clone();
                    }
                    byte v = t[col][row];
                    t[col][row] = t[c2][r2];
                    t[c2][r2] = v;
                    if (lineAt(t, col, row) || lineAt(t, c2, r2)) {
                        return new int[] {col, row, c2, r2};
                    }
                }
            }
        }
        throw new AssertionError("no move on the board");
    }

    private static boolean lineAt(byte[][] t, int col, int row) {
        // Only the visible rows 8 to 15 count, so a line that would reach into the hidden rows is
        // not found.
        int v = t[col][row], h = 1, w = 1;
        for (int c = col - 1; c >= 0 && t[c][row] == v; c--) h++;
        for (int c = col + 1; c < 8 && t[c][row] == v; c++) h++;
        for (int r = row - 1; r >= 8 && t[col][r] == v; r--) w++;
        for (int r = row + 1; r < 16 && t[col][r] == v; r++) w++;
        return h >= 3 || w >= 3;
    }

    @Test
    public void a1NewGameIntroBoardSwapsByKeysAndTouchScore() {
        playClassic(false);
        MidletRunner.waitFor(() -> panelUp()); // the first tip
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitFor(() -> state() == 4 && !panelUp()); // level intro with its goals
        assertArrayEquals(new int[] {10, 8, 10}, (int[]) get("goals"));
        assertEquals(1, ((Integer) get("level")).intValue());
        int[] goals = (int[]) get("goals");
        // The goals are raised so that the moves in a1 do not end the level.
        goals[0] = goals[1] = goals[2] = 999; // no level end before a2
        untilBoardActive();
        assertEquals(0, state());

        // by keys: walk the cursor to the first stone, select it with fire, swap it with an arrow
        // (each press restarts the idle clock: the idle hint, 10 s after the last move, drops a selection)
        int[] m = findMove();
        while (((Integer) get("cursorX")).intValue() != m[0]) {
            set("lockTimer", 0);
            MidletRunner.key(MidletRunner.LEFT);
        }
        while (((Integer) get("cursorY")).intValue() != m[1]) {
            set("lockTimer", 0);
            MidletRunner.key(MidletRunner.UP);
        }
        set("lockTimer", 0);
        MidletRunner.key(MidletRunner.FIRE);
        assertEquals(m[0], ((Integer) get("selX1")).intValue());
        set("lockTimer", 0);
        // A right neighbour (m[2] > m[0]) is swapped with RIGHT; otherwise the pair is vertical
        // and DOWN is used.
        MidletRunner.key(m[2] > m[0] ? MidletRunner.RIGHT : MidletRunner.DOWN);
        MidletRunner.waitFor(() -> collectedThisLevel() > 0, 5000);
        int afterKeys = collectedThisLevel();
        untilBoardActive();
        for (int r = 8; r < 16; r++) {
            for (int c = 0; c < 8; c++) {
                assertTrue("refilled", ((byte[][]) get("board"))[c][r] > 0);
            }
        }

        // by touch: tap the stone, then its neighbour
        m = findMove();
        touchCell(m[0], m[1]);
        touchCell(m[2], m[3]);
        MidletRunner.waitFor(() -> collectedThisLevel() > afterKeys, 5000);
        untilBoardActive();
    }

    @Test
    public void a2GoalsEndTheLevelThenTheShopSellsAndRefuses() {
        int[] goals = (int[]) get("goals");
        int[] counts = (int[]) get("roundCounts");
        // The real goals are restored and the counts set equal to them, so the next settled move
        // meets them.
        goals[0] = 10;
        goals[1] = 8;
        goals[2] = 10;
        for (int i = 0; i < 3; i++) {
            counts[i] = goals[i];
        }
        int[] m = findMove(); // the next move settles with the goals met
        touchCell(m[0], m[1]);
        touchCell(m[2], m[3]);
        MidletRunner.waitFor(() -> panelUp() && state() == 6, 8000); // "Goals reached!"
        ok();
        MidletRunner.waitFor(() -> state() == 5, 5000); // level summary
        MidletRunner.sleep(300);
        ok();
        MidletRunner.waitFor(() -> state() == 7 && panelUp(), 5000); // shop and its tip
        ok();
        MidletRunner.waitFor(() -> !panelUp() && Widget.isAnimationDone(), 5000);

        int[] collected = (int[]) get("collected");
        // The first piece is one short while the others have plenty, so the refusal must come from
        // that piece alone.
        collected[0] = 9; // the ring costs 10 / 5 / 5
        collected[1] = 50;
        collected[2] = 50;
        ok();
        MidletRunner.waitFor(() -> panelUp(), 3000);
        // A refused purchase leaves buyPending false.
        assertFalse(((Boolean) get("buyPending")).booleanValue()); // "not enough" is refused
        ok();
        MidletRunner.waitFor(() -> !panelUp() && Widget.isAnimationDone(), 5000);

        // 30 is enough. After paying 10 / 5 / 5 the counts are 20 / 45 / 45.
        collected[0] = 30;
        ok();
        MidletRunner.waitFor(() -> ((Boolean) get("buyPending")).booleanValue() && panelUp(), 3000);
        ok(); // buy, then the first-level tip
        MidletRunner.waitFor(() -> ((Boolean) get("tutorialShown")).booleanValue(), 3000);
        ok();
        MidletRunner.waitFor(() -> ((Integer) get("level")).intValue() == 2 && state() == 4, 5000);
        assertEquals(1, ((int[]) get("pieceCounts"))[0]);
        assertArrayEquals(new int[] {20, 45, 45}, collected);
        assertEquals(1, ((int[]) get("pieceHistory"))[0]);
    }

    @Test
    public void a3QuitAsksThenSavesAndReturnsToTheMenu() {
        untilBoardActive();
        // The board is snapshot here for a4 to compare against after Continue.
        boardAtQuit = new byte[8][];
        byte[][] b = (byte[][]) get("board");
        for (int i = 0; i < 8; i++) {
            boardAtQuit[i] = b[i].clone();
        }
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        MidletRunner.waitFor(() -> ((Boolean) get("quitPending")).booleanValue() && panelUp() && Widget.isAnimationDone(), 3000);
        // The game stays up while the quit question shows.
        assertEquals(MidletRunner.GAME, GameScreen2.getState());
        ok();
        MidletRunner.waitFor(() -> GameScreen2.getState() == MidletRunner.MENU, 5000);
        assertTrue(GameScreen.hasSaveSlot(0));
    }

    @Test
    public void a4ContinueRestoresBoardLevelAndCounts() {
        waitPage(MAIN);
        playClassic(true);
        // A continued game opens paused, in state 0 with a panel.
        MidletRunner.waitFor(() -> state() == 0 && panelUp() && Widget.isAnimationDone(), 5000); // "Paused"
        assertEquals(2, ((Integer) get("level")).intValue());
        assertEquals(1, ((int[]) get("pieceCounts"))[0]);
        assertArrayEquals(new int[] {20, 45, 45}, (int[]) get("collected"));
        byte[][] b = (byte[][]) get("board");
        for (int i = 0; i < 8; i++) {
            assertArrayEquals(boardAtQuit[i], b[i]);
        }
        ok();
        untilBoardActive();
    }

    @Test
    public void a5TheFinishedLevelIsTheRecord() {
        // level 1 ended with 9 / 50 / 50 (then 30 / 50 / 50) collected; the record is taken before the purchase
        assertTrue(GameScreen2.scoreValues[5] > 0);
        int total = GameScreen2.scoreValues[5];
        // The record is zeroed and then reloaded, to show it was stored.
        GameScreen2.scoreValues[5] = 0;
        GameScreen.loadHighScores(0);
        assertEquals(total, GameScreen2.scoreValues[5]);
    }
}


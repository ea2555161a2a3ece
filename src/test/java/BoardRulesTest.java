/*
 * Boots the midlet once and loads every resource layer. Before each test it builds a new
 * GameScreen the way GameScreen2 does: it prepares the level, loads the level resources, fills the
 * board, and then overwrites the visible rows 8 to 15 with a fixed pattern. Private fields and
 * methods are reached by reflection through get, set and call. Each test sets fields and calls one
 * rule directly, then checks the resulting state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the board on a GameScreen built as GameScreen2 builds it (reading /conf and /t.sts, layers loaded),
 * driven through its own methods while the menu is up.
 */
public class BoardRulesTest {

    private static GameScreen g;

    @BeforeClass
    public static void boot() throws Exception {
        MidletRunner.start();
        // The layer count is chosen before the loader is used; the loop then loads each layer
        // synchronously.
        ResourceLoader.chooseLayerCount();
        ResourceLoader loader = ResourceLoader.obtainInstance();
        while (loader.getLoadedLayers() < ResourceLoader.getLayerCount()) {
            loader.loadNextLayer();
        }
    }

    @Before
    public void newBoard() {
        g = new GameScreen(Midlet.getMidlet(), null, 0, 640, 360);
        call("prepareLevel");
        call("loadLevelResources"); // as startMode does: clearing time from the gem art
        call("fillEmptyCells"); // the hidden upper half is full, as during play
        byte[][] b = board();
        for (int c = 0; c < 8; c++) {
            for (int r = 8; r < 16; r++) {
                // For example, c=0 and r=8 gives 2, c=1 gives 4 and c=2 gives 1. Neighbours in a
                // row differ by 2 mod 5 and neighbours in a column by 4 mod 5, so any three in a
                // line are distinct.
                b[c][r] = (byte) ((c + 2 * r) % 5 + 1); // no line and no move
            }
        }
    }

    static Object get(String name) {
        return MidletRunner.field(g, name);
    }

    static void set(String name, Object value) {
        MidletRunner.setField(g, name, value);
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                // The first declared method with a matching name and parameter count is used;
                // boxed Integer and Boolean arguments are unboxed by invoke.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(g, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    private static byte[][] board() {
        return (byte[][]) get("board");
    }

    private static boolean is(String name, Object... args) {
        return ((Boolean) call(name, args)).booleanValue();
    }

    private static int num(String name) {
        return ((Integer) get(name)).intValue();
    }

    @Test
    public void confGivesAnEightByEightBoardAndTwentyFiveLevels() {
        assertEquals(8, ((Integer) get("boardCols")).intValue());
        assertEquals(8, ((Integer) get("visibleRows")).intValue());
        assertEquals(5, ((Integer) get("paletteCount")).intValue());
        short[] times = (short[]) get("levelTimes");
        assertEquals(26, times.length);
        assertEquals(90, times[1]);
        assertEquals(150, times[25]);
        assertArrayEquals(new byte[] {3, 5, 8}, ((byte[][][]) get("scoreTable"))[0][0]);
        assertArrayEquals(new int[] {300, 300, 300, 600, 1000}, GameScreen.pieceValues);
        assertArrayEquals(new int[] {31, 34, 36, 37}, (int[]) get("unlockItems"));
        assertEquals(3, ((byte[]) get("stageMarkers"))[0]);
        assertArrayEquals(new int[] {10, 8, 10}, (int[]) get("goals"));
    }

    @Test
    public void linesOfThreeAreFoundAndScoredWithTheChain() {
        byte[][] b = board();
        assertFalse(is("resolveMatches"));
        b[0][15] = b[1][15] = b[2][15] = 1; // three of colour 1: resource 0
        b[0][13] = b[1][13] = b[2][13] = b[3][13] = 2; // four of colour 2: resource 1
        assertTrue(is("hasMatchAt", 1, 15));
        assertFalse(is("hasMatchAt", 3, 15));
        set("comboCount", 2);
        assertTrue(is("resolveMatches"));
        // A line of three counts 3 and a line of four counts 5, each multiplied by the chain of 2,
        // matching the scoreTable row {3, 5, 8} checked above.
        assertArrayEquals(new int[] {3 * 2, 5 * 2, 0}, (int[]) get("roundCounts"));
        boolean[][] marks = (boolean[][]) get("clearMark");
        assertTrue(marks[0][15] && marks[2][15] && marks[3][13] && !marks[3][15]);
    }

    @Test
    public void clearedStonesFallAndTheBoardRefills() {
        byte[][] b = board();
        b[0][15] = b[1][15] = b[2][15] = 1;
        // Only column 0 loses a cell, so every stone above it moves down one row: 14 goes to 15,
        // 13 to 14, and the hidden row 7 to 8.
        byte above = b[0][14], twoAbove = b[0][13];
        byte hidden = b[0][7];
        call("resolveMatches");
        call("clearCells", true);
        assertEquals(0, b[0][15]);
        call("computeFallSpeeds");
        call("dropBlocks");
        call("fillEmptyCells");
        assertEquals(above, b[0][15]);
        assertEquals(twoAbove, b[0][14]);
        assertEquals(hidden, b[0][8]);
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 16; r++) {
                assertTrue(b[c][r] > 0);
            }
        }
        // Up to 200 steps of 20 ms, until no stone is falling.
        for (int i = 0; i < 200 && ((Boolean) get("anyFalling")).booleanValue(); i++) {
            call("applyFalling", 20); // the bounce dies down
        }
        assertFalse(((Boolean) get("anyFalling")).booleanValue());
    }

    @Test
    public void withNoMoveLeftTheBoardIsShuffled() {
        assertFalse(is("hasSwapMove"));
        assertFalse(is("performSwapRound"));
        assertTrue(((Boolean) get("shuffleNeeded")).booleanValue());
        // One 1000 ms tick lets the marked board clear and a new board be built.
        call("tick", 1000); // the marked board clears and a new one is built
        assertFalse(((Boolean) get("shuffleNeeded")).booleanValue());
        assertTrue(is("hasSwapMove"));
    }

    @Test
    public void metGoalsAdvanceTheLevel() {
        int[] counts = (int[]) get("roundCounts");
        // With goals of 10, 8 and 10, a middle count of 7 falls short and 8 meets the goal.
        counts[0] = 10;
        counts[1] = 7;
        counts[2] = 10;
        assertFalse(is("goalReached"));
        counts[1] = 8;
        assertTrue(is("goalReached"));
        call("clearRoundCounts");
        assertTrue(is("advanceLevel"));
        assertEquals(2, num("level"));
        // Level 2 raises the goals, and the cleared round counts are carried into collected.
        assertArrayEquals(new int[] {12, 12, 10}, (int[]) get("goals"));
        assertArrayEquals(new int[] {10, 8, 10}, (int[]) get("collected"));
        assertEquals(92000, num("timeLeftMs"));
    }

    @Test
    public void theClockRunsWhileTheBoardTakesMovesAndEndsTheLevel() {
        set("timeLeftMs", 5000);
        call("tick", 100);
        // While boardActive is false the clock holds.
        assertEquals(5000, num("timeLeftMs")); // stones moving: the clock waits (timedMode 0)
        set("boardActive", true);
        call("tick", 100);
        assertEquals(4900, num("timeLeftMs"));
        set("timeLeftMs", 50);
        call("tick", 100);
        // 50 - 100 is clamped to 0, which ends the level in state 6 with timeUp set.
        assertEquals(0, num("timeLeftMs"));
        assertEquals(6, num("state"));
        assertTrue(((Boolean) get("timeUp")).booleanValue());
    }

    @Test
    public void theShopChargesRisingCostsAndRefusesTooLittle() {
        int[] collected = (int[]) get("collected");
        collected[0] = 9;
        collected[1] = 5;
        collected[2] = 5;
        // 9 of the first resource is refused and 10 is accepted; spending leaves {0, 0, 0}, so
        // piece 0 costs 10, 5 and 5, and the next target is 14.
        assertFalse(is("canAfford", 0));
        collected[0] = 10;
        assertTrue(is("canAfford", 0));
        call("spendPieces", 0);
        assertArrayEquals(new int[] {0, 0, 0}, collected);
        assertEquals(1, ((int[]) get("pieceCounts"))[0]);
        assertEquals(14, ((Integer) call("pieceTarget", 0, 0)).intValue());
    }

    @Test
    public void aSavedGameLoadsBack() {
        set("level", 3);
        set("timeLeftMs", 12345);
        ((int[]) get("collected"))[2] = 77;
        set("dirtyBoard", true);
        call("saveGame");
        assertTrue(GameScreen.hasSaveSlot(0));
        byte[][] saved = new byte[8][];
        for (int c = 0; c < 8; c++) {
            saved[c] = board()[c].clone();
        }
        // A new screen reads slot 0 back, so every value checked comes from the save.
        g = new GameScreen(Midlet.getMidlet(), null, 0, 640, 360);
        assertTrue(g.loadGame(0));
        assertEquals(3, num("level"));
        assertEquals(12345, num("timeLeftMs"));
        assertEquals(77, ((int[]) get("collected"))[2]);
        for (int c = 0; c < 8; c++) {
            assertArrayEquals(saved[c], board()[c]);
        }
    }

    @Test
    public void aBetterFinishedLevelBecomesTheRecord() {
        GameScreen2.settingFlags[0] = false;
        GameScreen2.scoreValues[5] = 350;
        ((int[]) get("collected"))[0] = 100;
        ((int[]) get("pieceCounts"))[0] = 1;
        // 100 collected plus one piece of value 300 (pieceValues[0]) makes 400, which beats the
        // 350 record.
        call("finishLevel");
        assertEquals(400, GameScreen2.scoreValues[5]);
        GameScreen2.scoreValues[0] = GameScreen2.scoreValues[5] = 0;
        // Zeroing the values and reloading proves that the record was stored, not just kept in
        // memory.
        GameScreen.loadHighScores(0);
        assertEquals(400, GameScreen2.scoreValues[5]);
        assertEquals(1, GameScreen2.scoreValues[0]);
        // With settingFlags[0] set, a finish of 900 leaves the stored 400 unchanged.
        GameScreen2.settingFlags[0] = true; // a cheated game keeps the record
        ((int[]) get("collected"))[0] = 900;
        call("finishLevel");
        GameScreen.loadHighScores(0);
        assertEquals(400, GameScreen2.scoreValues[5]);
        // Restores the flag for the other tests.
        GameScreen2.settingFlags[0] = false;
    }
}

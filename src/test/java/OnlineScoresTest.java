import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The records page's free upload (GameScreen2 action 34, RankUploader) and the online list
 * (action 52, GameEventSink -> GameController -> StoreCatalog), against the results stand-in started here on the
 * JAD's Results-Server port. Skipped, not failed, when another process holds that port.
 */
public class OnlineScoresTest {
    private static final int RECORDS = 9, SEND = 3, SENT = 15, FAILED = 17, RANKING = 11;
    private static String url;
    private static int port;

    /**
     * Runs once for the class: every test must end back on the records page, as upload() and
     * ranking() do, so that the next one starts there.
     */
    @BeforeClass
    public static void openRecordsPage() throws Exception {
        MidletRunner.start();
        url = Midlet.getMidlet().getAppProperty("Results-Server");
        // The property must name an explicit port, since URL.getPort gives -1 when it has none.
        port = new URL(url).getPort();
        MidletRunner.waitFor(() -> MidletRunner.page() == 6);
        press(MidletRunner.FIRE, () -> MidletRunner.page() == 8); // first run: language
        // Ends on whichever comes first, the first-run page or the SDK taking over for its
        // advertisement.
        press(MidletRunner.FIRE, () -> MidletRunner.page() == 34 // sound: yes, then the SDK's advertisement
            || GameController.getScreenId(GameController.getInstance(null, 0)) >= 2);
        // The advertisement covers the game until it closes, so page 34 is only awaited after
        // that.
        MidletRunner.waitSdkClosed();
        MidletRunner.waitFor(() -> MidletRunner.page() == 34);
        press(MidletRunner.FIRE, () -> MidletRunner.page() == 1); // first-run page -> main menu
        choose(2, RECORDS);
    }

    @After
    public void stopServer() {
        // Each test relies on a fresh server with no scores; onlineListShowsTheRankingBestFirst
        // expects exactly its own two rows.
        ResultsServer.stop();
    }

    @Test
    public void uploadIsSentKeptAndRanked() throws Exception {
        startServer();
        send("Rival", 0, 0, 9000);
        GameScreen2.playerName = "Tester";
        // Index 5 is the mode-0 total the upload ranks by, so the list shows 5000 and not the 4000
        // sent later.
        System.arraycopy(new int[] {3, 2, 0, 0, 0, 5000}, 0, GameScreen2.scoreValues, 0, 6);
        assertEquals(SENT, upload(0));
        send("Tester", 0, 0, 4000); // a lower score keeps the player's best
        // Rows are "rank|name|score", best total first, one player per name.
        assertEquals("1|Rival|9000\n2|Tester|5000\n", ResultsServer.list("DiamondPopstar0"));
    }

    @Test
    public void otherModesRankByTheirTotal() throws Exception {
        startServer();
        GameScreen2.playerName = "Tester";
        // mode 1 level 4 with 700 points, mode 2 level 3 in 120 s (800 + 880), mode 3 450 points
        System.arraycopy(new int[] {4, 700, 3, 120, 450}, 0, GameScreen2.bonusValues, 0, 5);
        assertEquals(SENT, upload(1));
        // 700 + (800 + 880) + 450 = 2830.
        assertEquals("1|Tester|2830\n", ResultsServer.list("DiamondPopstar1"));
    }

    @Test
    public void uploadWithoutServerFailsAndTheListIsEmpty() throws Exception {
        try {
            // Binding and closing at once proves nothing listens on the port, so the upload finds
            // no server.
            new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
        } catch (BindException e) {
            Assume.assumeNoException("another results server is running", e);
        }
        assertEquals(FAILED, upload(0));
        assertNull(ranking());
    }

    @Test
    public void uploadAnsweredWithoutOkFails() throws Exception {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            Assume.assumeNoException("another results server is running", e);
            // Only for definite assignment of server; assumeNoException has already thrown.
            return;
        }
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(202, -1); // accepted, no body: not the 200 an upload needs
            exchange.close();
        });
        server.start();
        try {
            assertEquals(FAILED, upload(0));
        } finally {
            // Frees the port even when the assertion fails, so later tests can bind it.
            server.stop(0);
        }
    }

    @Test
    public void onlineListShowsTheRankingBestFirst() throws Exception {
        startServer();
        // Sent first with the lower total, so the row order comes from the ranking, not from the
        // order of sending.
        send("Ola", 3, 0, 1200); // mode 0: the sixth field is the total
        send("Max", 0, 0, 7300);
        TextEntry[] rows = ranking();
        assertEquals(2, rows.length);
        assertEquals(1, rows[0].number);
        assertEquals("Max", rows[0].name);
        assertEquals("7300", rows[0].score);
        assertEquals("Ola", rows[1].name);
        assertEquals("1200", rows[1].score);
    }

    private static void startServer() throws Exception {
        try {
            ResultsServer.start(port);
        } catch (BindException e) {
            Assume.assumeNoException("another results server is running", e);
        }
    }

    /** Another player's mode-0 upload through RankUploader. */
    private static void send(String name, int firstCount, int pieceBonus, int total) {
        RankUploader uploader = new RankUploader(url, "DiamondPopstar0", name, new String[] {"" + firstCount, "0", "0",
            "0", "0", "" + total, "" + pieceBonus, "" + (total - pieceBonus)});
        // The status stays 0 until the upload ends; waiting keeps the sends in order and the score
        // on the server before the next step.
        MidletRunner.waitFor(() -> uploader.getStatus() != 0);
    }

    /** Records -> Send scores -> Classic (0) or Other modes (1); returns the page the upload ends on. */
    private static int upload(int table) {
        choose(1, SEND);
        // -1: the page the upload passes through is not checked, only the one it ends on.
        choose(table, -1);
        MidletRunner.waitFor(() -> MidletRunner.page() == SENT || MidletRunner.page() == FAILED);
        int page = MidletRunner.page();
        press(MidletRunner.FIRE, () -> MidletRunner.page() == RECORDS);
        return page;
    }

    /** Records -> Online ranking; returns the rows shown (null when the page says there are no entries). */
    private static TextEntry[] ranking() throws Exception {
        choose(2, RANKING);
        Field entries = GameScreen2.class.getDeclaredField("entries");
        entries.setAccessible(true);
        Field lines = ScrollingText.class.getDeclaredField("lines");
        lines.setAccessible(true);
        // Text 79 is the page's only line when the answer holds no entries; it tells an empty
        // answer from one still pending.
        String none = GameScreen2.getInstance().textBundle.getText(79);
        MidletRunner.waitFor(() -> {
            try {
                String[] shown = (String[]) lines.get(GameScreen2.menu.getScrolling());
                return entries.get(GameScreen2.getInstance()) != null || (shown.length == 1 && none.equals(shown[0]));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        TextEntry[] rows = (TextEntry[]) entries.get(GameScreen2.getInstance());
        // Back to the records page, as the other tests expect.
        press(MidletRunner.SOFT_RIGHT, () -> MidletRunner.page() == RECORDS);
        return rows;
    }

    /** Moves the current page's selection down to the entry and selects it (page: the one it opens, -1 any). */
    private static void choose(int entry, int page) {
        int from = MidletRunner.page();
        // At most 20 presses, so a missing entry fails at the assert below instead of looping.
        for (int i = 0; i < 20 && GameScreen2.menu.getRule().getSelectedIndex() != entry; i++) {
            MidletRunner.key(MidletRunner.DOWN);
        }
        assertEquals(entry, GameScreen2.menu.getRule().getSelectedIndex());
        // page != from keeps a press the game has not taken yet from counting as done.
        press(MidletRunner.FIRE, () -> MidletRunner.page() != from && (page < 0 || MidletRunner.page() == page));
    }

    /** Presses the key again while the game has not reacted (a press between two slow frames is lost). */
    private static void press(int key, BooleanSupplier reached) {
        for (int i = 0; i < 4; i++) {
            MidletRunner.key(key);
            try {
                MidletRunner.waitFor(reached, 3000);
                return;
            } catch (AssertionError e) {
                // not taken: press again
            }
        }
        // After four unanswered presses, a last wait without a key fails with its AssertionError.
        MidletRunner.waitFor(reached, 3000);
    }
}

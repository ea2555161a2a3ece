/*
 * Stand-in for the SDK's leaderboard client (the store/ranking catalogue GameController.getRankings reads).
 * It fetches the rankings of the game's two score tables, DiamondPopstar0 and DiamondPopstar1, from the results
 * server (stubs/ResultsServer.java) at the MIDlet's Results-Server URL: GET <url>?list=<gameId>, answered with an
 * int32 length + UTF-8 text, one line "rank|name|score" per entry, best first.
 * One RankingTable per game id: primary = ranks, secondary = names, tertiary = scores.
 * No URL, no server or any error -> an empty array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class StoreCatalog {
    private static final String[] GAME_IDS = {"DiamondPopstar0", "DiamondPopstar1"};
    private String url;

    public StoreCatalog(String url) {
        this.url = url;
    }

    public final RankingTable[] getRankings() {
        if (url == null) {
            return new RankingTable[0];
        }
        final RankingTable[] tables = new RankingTable[GAME_IDS.length];
        try {
            for (int i = 0; i < GAME_IDS.length; i++) {
                tables[i] = readRanking(GAME_IDS[i]);
            }
        } catch (Exception e) {
            return new RankingTable[0];
        }
        return tables;
    }

    private RankingTable readRanking(String gameId) throws IOException {
        HttpConnection connection = null;
        DataInputStream in = null;
        final String text;
        try {
            connection = (HttpConnection) Connector.open(url + ((url.indexOf('?') < 0) ? "?list=" : "&list=") + gameId,
                    Connector.READ, true);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.openDataInputStream();
            final byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            text = new String(bytes, "UTF-8");
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        final Vector ranks = new Vector();
        final Vector names = new Vector();
        final Vector scores = new Vector();
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            final String line = text.substring(from, end);
            final int first = line.indexOf('|');
            final int last = line.lastIndexOf('|');
            if (first < last) {
                ranks.addElement(line.substring(0, first));
                names.addElement(line.substring(first + 1, last));
                scores.addElement(line.substring(last + 1));
            }
            from = end + 1;
        }
        return new RankingTable(gameId, ranks.size(), toArray(ranks), toArray(names), toArray(scores), null, null);
    }

    private static String[] toArray(Vector items) {
        final String[] array = new String[items.size()];
        items.copyInto(array);
        return array;
    }
}

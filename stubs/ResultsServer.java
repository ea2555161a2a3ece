/*
 * Stand-in for the game's results server: the online leaderboard behind the JAD's Results-Server URL
 * (http://127.0.0.1:18080/rank). It is a plain JDK program (com.sun.net.httpserver on loopback), not part of
 * the MIDlet. Start: java -cp target/classes ResultsServer [port]   (default port 18080; any path is served).
 *
 * Upload (RankUploader): GET with the header "rank-frame: RANK|<gameId>|<name>|<v1>|...|<vn>&", or POST whose
 * body is an int32 big-endian length followed by that frame. The server keeps the best score of each name per
 * game id (in memory) and answers 200 with an int32 length and the text "<rank>/<entries>" of that name's entry.
 * Ranking (StoreCatalog): GET <path>?list=<gameId> -> 200, int32 length + UTF-8 text, one line per entry
 * "rank|name|score\n", best first (equal scores: the earlier upload first).
 *
 * Score of an entry (GameScreen2 action 34 builds the fields):
 *   DiamondPopstar0: v1..v6 = scoreValues (v1..v5 piece counts of the best campaign, v6 its total),
 *                    v7 = the piece bonus (sum of pieceValues * counts), v8 = v6 - v7. The score is v6, the total.
 *   DiamondPopstar1: v1..v5 = bonusValues (mode-1 level, mode-1 score, mode-2 level, mode-2 seconds, mode-3
 *                    score). The score is the extra modes' total as the records page sums it (GameScreen2
 *                    getTotalScore without the campaign): v2 + v5 + tierPoints(v3) + remainingBonus(v4, v3).
 *   Any other game id: the last field.
 * Every request is answered 200 (RankUploader loops on other 2xx/3xx answers); a frame it cannot read gets the
 * body "bad frame" and is not kept.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ResultsServer implements HttpHandler {
    public static final int DEFAULT_PORT = 18080;
    private static HttpServer server;
    private static ResultsServer running;
    // game id -> Vector of Object[]{String name, Integer score}, best first
    private final Hashtable tables = new Hashtable();

    public static void main(String[] args) throws IOException {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("ResultsServer on http://127.0.0.1:" + port + "/rank");
    }

    /** Starts a server with no scores on 127.0.0.1:port (a running one is stopped first). */
    public static synchronized void start(int port) throws IOException {
        stop();
        final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ResultsServer handler = new ResultsServer();
        s.createContext("/", handler);
        s.start();
        server = s;
        running = handler;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            running = null;
        }
    }

    /** The ranking text of a game id as served by ?list= ("" when there is no server or no entry). */
    public static synchronized String list(String gameId) {
        return (running == null) ? "" : running.ranking(gameId);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            final String query = exchange.getRequestURI().getRawQuery();
            final String listed = parameter(query, "list");
            final String frame = exchange.getRequestHeaders().getFirst("rank-frame");
            if (frame != null) {
                body = submit(utf8(frame));
            } else if (listed != null) {
                body = ranking(listed);
            } else {
                body = submit(readFrame(exchange.getRequestBody()));
            }
        } catch (Exception e) {
            body = "bad frame";
        }
        final byte[] text = body.getBytes("UTF-8");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(text.length);
        out.write(text);
        final byte[] answer = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.length);
        final OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    /** Keeps the frame's score and answers "<rank>/<entries>" of the sender's entry. */
    private synchronized String submit(String frame) {
        if ((frame == null) || !frame.startsWith("RANK|")) {
            return "bad frame";
        }
        if (frame.endsWith("&")) {
            frame = frame.substring(0, frame.length() - 1);
        }
        final Vector fields = new Vector();
        int from = 5;
        int bar;
        while ((bar = frame.indexOf('|', from)) >= 0) {
            fields.addElement(frame.substring(from, bar));
            from = bar + 1;
        }
        fields.addElement(frame.substring(from));
        if (fields.size() < 3) {
            return "bad frame";
        }
        final String gameId = (String) fields.elementAt(0);
        final String name = ((String) fields.elementAt(1)).replace('\n', ' ').replace('\r', ' ');
        final int[] v = new int[fields.size() - 2];
        for (int i = 0; i < v.length; i++) {
            v[i] = Integer.parseInt(((String) fields.elementAt(i + 2)).trim());
        }
        final int score = score(gameId, v);

        Vector table = (Vector) tables.get(gameId);
        if (table == null) {
            table = new Vector();
            tables.put(gameId, table);
        }
        for (int i = 0; i < table.size(); i++) {
            final Object[] entry = (Object[]) table.elementAt(i);
            if (entry[0].equals(name)) {
                if (((Integer) entry[1]).intValue() >= score) {
                    return (i + 1) + "/" + table.size();
                }
                table.removeElementAt(i);
                break;
            }
        }
        int rank = 0;
        while ((rank < table.size()) && (((Integer) ((Object[]) table.elementAt(rank))[1]).intValue() >= score)) {
            rank++;
        }
        table.insertElementAt(new Object[]{name, new Integer(score)}, rank);
        return (rank + 1) + "/" + table.size();
    }

    static int score(String gameId, int[] v) {
        if ("DiamondPopstar0".equals(gameId) && (v.length >= 6)) {
            return v[5];
        }
        if ("DiamondPopstar1".equals(gameId) && (v.length >= 5)) {
            final int level = v[2];
            final int tier = (level != 0) ? (4 * (level - 1) * 100) : 0;
            final int remaining = ((level > 1) && (v[3] <= 1000)) ? (1000 - v[3]) : 0;
            return v[1] + v[4] + tier + remaining;
        }
        return v[v.length - 1];
    }

    private synchronized String ranking(String gameId) {
        final StringBuffer text = new StringBuffer();
        final Vector table = (Vector) tables.get(gameId);
        for (int i = 0; (table != null) && (i < table.size()); i++) {
            final Object[] entry = (Object[]) table.elementAt(i);
            text.append(i + 1).append('|').append(entry[0]).append('|').append(entry[1]).append('\n');
        }
        return text.toString();
    }

    /** The frame of a POST body: int32 length + frame bytes (a body without the length is taken whole). */
    private static String readFrame(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        int read;
        while ((read = in.read(chunk)) > 0) {
            bytes.write(chunk, 0, read);
        }
        final byte[] data = bytes.toByteArray();
        if (data.length >= 4) {
            final int length = new DataInputStream(new java.io.ByteArrayInputStream(data)).readInt();
            if (length == data.length - 4) {
                return new String(data, 4, length, "UTF-8");
            }
        }
        return new String(data, "UTF-8");
    }

    /** Header values arrive as ISO-8859-1 characters; a name sent as UTF-8 bytes is decoded again. */
    private static String utf8(String header) throws IOException {
        final String decoded = new String(header.getBytes("ISO-8859-1"), "UTF-8");
        return (decoded.indexOf('\uFFFD') >= 0) ? header : decoded;
    }

    private static String parameter(String query, String key) {
        if (query == null) {
            return null;
        }
        int from = 0;
        while (from <= query.length()) {
            int end = query.indexOf('&', from);
            if (end < 0) {
                end = query.length();
            }
            final String pair = query.substring(from, end);
            if (pair.startsWith(key + "=")) {
                try {
                    return java.net.URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(key.length() + 1);
                }
            }
            from = end + 1;
        }
        return null;
    }
}

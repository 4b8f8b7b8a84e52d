/*
 * Stand-in for the online score service of program 002 (its server is not to be had): a plain
 * HTTP server on the loopback address that keeps nicknames and scores in memory while it runs.
 * Its client is 002's TextConstants. Every answer is text/plain UTF-8 lines, the first a result
 * code:
 *   GET /register?name=N&key=K  0 N is registered to key K (now or before), 1 N is another key's,
 *                               2 N breaks the rules (3-12 letters, digits, '_', '-', '.'),
 *                               3 N is a name the service keeps for itself
 *   GET /submit?name=N&key=K&score=S[&count=C]  keeps S when it beats N's best; 0 and the table
 *                               as for /top, or 1 when N is not registered to K
 *   GET /top[?name=N][&count=C]  0, N's place (0 when N has no score), then the best C (default
 *                               10) as "score name" lines, best first (equal scores: earlier first)
 * A request without its parameters gets HTTP 400, an unknown path 404.
 * Start: java -cp <stubs jar> com.velrerix.stubs.scores.ScoreServer [port]   (default 8088)
 */
package com.velrerix.stubs.scores;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8088;

    private static final String[] RESERVED = {"admin", "administrator", "server", "system", "anonymous"};

    private HttpServer server;
    /** lower-case nickname -> key of the phone that registered it */
    private final Hashtable owners = new Hashtable();
    /** lower-case nickname -> Entry (best score), in the order first scored */
    private final Hashtable scores = new Hashtable();
    private final Vector entries = new Vector();
    private int submissions;

    private static class Entry {
        String name;
        int score;
        int order;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ScoreServer s = new ScoreServer();
        System.out.println("Score server on http://127.0.0.1:" + s.start(port) + "/");
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Hashtable q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/register")) {
                body = register(need(q, "name"), need(q, "key")) + "\n";
            } else if (path.endsWith("/submit")) {
                body = submit(need(q, "name"), need(q, "key"), Integer.parseInt(need(q, "score")), count(q));
            } else if (path.endsWith("/top")) {
                body = top((String) q.get("name"), count(q));
            } else {
                status = 404;
                body = "unknown request\n";
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = e.getMessage() + "\n";
        }
        byte[] data = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    synchronized int register(String name, String key) {
        if (!valid(name)) {
            return 2;
        }
        for (int i = 0; i < RESERVED.length; i++) {
            if (RESERVED[i].equalsIgnoreCase(name)) {
                return 3;
            }
        }
        String owner = (String) owners.get(name.toLowerCase());
        if (owner == null) {
            owners.put(name.toLowerCase(), key);
            return 0;
        }
        return owner.equals(key) ? 0 : 1;
    }

    synchronized String submit(String name, String key, int score, int count) {
        if (!key.equals(owners.get(name.toLowerCase()))) {
            return "1\n";
        }
        Entry e = (Entry) scores.get(name.toLowerCase());
        if (e == null) {
            e = new Entry();
            e.score = Integer.MIN_VALUE;
            scores.put(name.toLowerCase(), e);
            entries.addElement(e);
        }
        if (score > e.score) {
            e.name = name;
            e.score = score;
            e.order = submissions;
        }
        submissions++;
        return top(name, count);
    }

    synchronized String top(String name, int count) {
        Entry[] sorted = new Entry[entries.size()];
        entries.copyInto(sorted);
        // insertion sort: best score first, an equal score reached earlier first
        for (int i = 1; i < sorted.length; i++) {
            Entry e = sorted[i];
            int j = i - 1;
            while (j >= 0 && (sorted[j].score < e.score || (sorted[j].score == e.score && sorted[j].order > e.order))) {
                sorted[j + 1] = sorted[j];
                j--;
            }
            sorted[j + 1] = e;
        }
        int place = 0;
        for (int i = 0; name != null && i < sorted.length; i++) {
            if (sorted[i].name.equalsIgnoreCase(name)) {
                place = i + 1;
            }
        }
        StringBuffer b = new StringBuffer("0\n").append(place).append('\n');
        for (int i = 0; i < sorted.length && i < count; i++) {
            b.append(sorted[i].score).append(' ').append(sorted[i].name).append('\n');
        }
        return b.toString();
    }

    static boolean valid(String name) {
        if (name.length() < 3 || name.length() > 12) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }

    private static int count(Hashtable q) {
        String c = (String) q.get("count");
        return c == null ? 10 : Integer.parseInt(c);
    }

    private static String need(Hashtable q, String name) {
        String v = (String) q.get(name);
        if (v == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    private static Hashtable query(String raw) throws UnsupportedEncodingException {
        Hashtable q = new Hashtable();
        if (raw == null) {
            return q;
        }
        String[] pairs = raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}

/*
 * A plain stand-in for the game's server, which cannot be had; written for
 * this project's tests and start. It keeps everything in memory, speaks
 * socket.io (polling only) on one port and serves a few static files over
 * plain HTTP on another.
 */
package standin.gameserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class GameServerStandIn {

    /** Gadgets every player gets: id, name, description, quantity, image, "?" if a map location is needed. */
    private static final String[][] GADGETS = {
        {"radar", "Radar", "Shows for a moment where the other players are.", "3", "radar", ""},
        {"scanner", "Scanner", "Shows where Mr. X is right now, once.", "2", "scanner", ""},
        {"trap", "Trap", "Put a trap on the map: it catches Mr. X if he comes close.", "1", "trap", "?"},
    };

    private static final class Account {
        final String email;
        String pwHash, name, phone, lang = "", color = "4", lat, lng;
        Account(String email) { this.email = email; }
    }

    private static final class Game {
        String id, starter, duration = "0", radius = "0", interval = "0", lat = "0", lng = "0";
        long start = System.currentTimeMillis();
        int marks;
        final List<String> players = new ArrayList<>();
        final Set<String> mrX = new HashSet<>();
        final Map<String, Map<String, Long>> items = new HashMap<>();

        long secondsLeft() {
            long d;
            try { d = Long.parseLong(duration); } catch (NumberFormatException e) { d = 0; }
            return Math.max(0, d - (System.currentTimeMillis() - start) / 1000);
        }
    }

    private final int sioPort, httpPort;
    private final File wwwDir;
    private SocketIOServer sio;
    private HttpServer http;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Game> games = new LinkedHashMap<>();          // by starter
    private final Map<UUID, SocketIOClient> clients = new LinkedHashMap<>();
    private final Map<UUID, String> sessions = new HashMap<>();             // client -> logged-in email
    private final Map<String, List<Map<String, Object>>> received = new HashMap<>();
    private int gameCount;

    public GameServerStandIn(int sioPort, int httpPort, File wwwDir) {
        this.sioPort = sioPort;
        this.httpPort = httpPort;
        this.wwwDir = wwwDir;
    }

    public static void main(String[] args) throws Exception {
        int sioPort = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9093;
        File www = new File(args.length > 2 ? args[2] : "stubs/gameserver/www");
        new GameServerStandIn(sioPort, httpPort, www).start();
        System.out.println("Game server stand-in: socket.io on http://localhost:" + sioPort
                + ", files on http://localhost:" + httpPort + "/mrx/ from " + www.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::serve);
        http.start();

        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(sioPort);
        config.setTransports(Transport.POLLING);
        config.setBossThreads(1);
        config.setWorkerThreads(1);
        config.getSocketConfig().setReuseAddress(true);
        sio = new SocketIOServer(config);
        sio.addConnectListener(c -> { synchronized (this) { clients.put(c.getSessionId(), c); } });
        sio.addDisconnectListener(c -> {
            synchronized (this) { clients.remove(c.getSessionId()); sessions.remove(c.getSessionId()); }
        });
        sio.addEventListener("message", Map.class, (client, data, ack) -> {
            try {
                onMessage(client, cast(data));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        sio.start();
    }

    public void stop() {
        if (sio != null) sio.stop();
        if (http != null) http.stop(0);
        sio = null;
        http = null;
    }

    // ---- test access ----

    public synchronized void push(String email, Map<String, Object> action) {
        for (SocketIOClient c : clientsOf(email)) c.sendEvent("message", action);
    }

    public synchronized List<Map<String, Object>> received(String email) {
        return new ArrayList<>(received.getOrDefault(email, List.of()));
    }

    public synchronized Long quantity(String email, String itemId) {
        Game g = gameOf(email, false);
        return g == null ? null : g.items.getOrDefault(email, Map.of()).get(itemId);
    }

    /** Forgets accounts, games, logins and recorded messages; connected clients stay connected. */
    public synchronized void reset() {
        accounts.clear();
        games.clear();
        sessions.clear();
        received.clear();
    }

    // ---- socket.io messages ----

    private synchronized void onMessage(SocketIOClient client, Map<String, Object> data) {
        String t = str(data.get("t")), i = str(data.get("i"));
        Map<String, Object> raw = data.get("p") instanceof Map ? cast(data.get("p")) : Map.of();
        Map<String, String> p = new HashMap<>();
        raw.forEach((k, v) -> p.put(k, str(v)));
        if ("h".equals(t)) {
            hello(client, data, p);
            return;
        }
        String email = sessions.get(client.getSessionId());
        if (email == null || !accounts.containsKey(email)) return;   // not logged in: ignored
        record(email, data);
        if (t == null) return;
        switch (t) {
            case "u": user(client, email, p); break;
            case "sg": startGame(email, p); break;
            case "si": useItem(client, email, i, p); break;
            case "gb": sessions.remove(client.getSessionId()); break;
            default: break;                                           // "m" and anything else: recorded only
        }
    }

    private void hello(SocketIOClient client, Map<String, Object> data, Map<String, String> p) {
        String email = p.get("u"), hash = p.get("p");
        if (email == null || email.isEmpty()) return;
        Account a = accounts.get(email);
        if (a != null && a.pwHash != null && !a.pwHash.equals(hash)) {
            record(email, data);
            sessions.remove(client.getSessionId());
            send(client, msg("m", "login-refused", strings("t", "Login", "m", "Wrong password for " + email)));
            send(client, msg("!l:" + email, "m", null));
            return;
        }
        if (a == null) {
            a = new Account(email);
            accounts.put(email, a);
        }
        a.pwHash = hash;
        if (p.get("l") != null) a.lang = p.get("l");
        record(email, data);
        sessions.put(client.getSessionId(), email);
        Game g = gameOf(email, true);
        send(client, ownInfo(a, g));
        if (g != null) sendGameState(client, g, email);
    }

    private void user(SocketIOClient client, String email, Map<String, String> p) {
        Account a = accounts.get(email);
        Game g = gameOf(email, true);
        if (g != null && p.get("lt") != null && p.get("lg") != null) {
            a.lat = p.get("lt");
            a.lng = p.get("lg");
            Map<String, Object> marker = marker(a);
            for (String player : g.players) push(player, marker);
            return;
        }
        if (p.get("n") != null) a.name = p.get("n");
        if (p.get("p") != null) a.phone = p.get("p");
        if (p.get("l") != null) a.lang = p.get("l");
        if (p.get("lt") != null && p.get("lg") != null) { a.lat = p.get("lt"); a.lng = p.get("lg"); }
        send(client, ownInfo(a, g));
    }

    private void startGame(String starter, Map<String, String> p) {
        Game g = new Game();
        g.id = "g" + (++gameCount);
        g.starter = starter;
        g.duration = p.getOrDefault("D", "0");
        g.radius = p.getOrDefault("R", "0");
        g.interval = p.getOrDefault("S", "0");
        g.lat = p.getOrDefault("lt", "0");
        g.lng = p.getOrDefault("lg", "0");
        int n;
        try { n = Integer.parseInt(p.getOrDefault("N", "0")); } catch (NumberFormatException e) { n = 0; }
        for (int k = 0; k < n; k++) {
            String email = p.get("M" + k);
            if (email == null || email.isEmpty()) continue;
            Account a = accounts.computeIfAbsent(email, e -> {
                Account na = new Account(e);
                na.name = e.contains("@") ? e.substring(0, e.indexOf('@')) : e;
                return na;
            });
            if (p.get("c" + k) != null) a.color = p.get("c" + k);
            if ("1".equals(p.get("x" + k))) g.mrX.add(email);
            if (!g.players.contains(email)) g.players.add(email);
        }
        if (!g.players.contains(starter)) g.players.add(0, starter);
        for (String player : g.players) {
            Map<String, Long> q = new LinkedHashMap<>();
            for (String[] gadget : GADGETS) q.put(gadget[0], Long.parseLong(gadget[3]));
            g.items.put(player, q);
        }
        games.remove(starter);
        games.put(starter, g);
        for (String player : g.players)
            for (SocketIOClient c : clientsOf(player)) sendGameState(c, g, player);
    }

    private void useItem(SocketIOClient client, String email, String itemId, Map<String, String> p) {
        Game g = gameOf(email, true);
        if (g == null || itemId == null || !"u".equals(p.get("a"))) return;
        Map<String, Long> q = g.items.get(email);
        String[] gadget = gadget(itemId);
        if (q == null || q.get(itemId) == null || gadget == null) return;
        long left = q.get(itemId);
        if (left <= 0) {
            send(client, msg("m", "empty-" + itemId, strings("t", gadget[1], "m", "None left")));
            return;
        }
        q.put(itemId, left - 1);
        send(client, msg("si", itemId, strings("q", String.valueOf(left - 1))));
        if (p.get("lt") != null && p.get("lg") != null) {
            Map<String, Object> mark = msg("o", "item." + itemId + "." + (++g.marks),
                    strings("t", gadget[4], "lt", p.get("lt"), "lg", p.get("lg")));
            for (String player : g.players) push(player, mark);
        }
    }

    private void sendGameState(SocketIOClient c, Game g, String me) {
        send(c, msg("I", null, strings("td", "0")));
        send(c, msg("g", g.id, strings("ft", g.duration, "t", String.valueOf(g.secondsLeft()), "lt", g.lat,
                "lg", g.lng, "tx", g.interval, "ftx", g.interval, "mo", "0")));
        for (String player : g.players) {
            Account a = accounts.get(player);
            Map<String, Object> p = strings("M", a.email, "n", a.name, "p", a.phone, "c", a.color,
                    "x", g.mrX.contains(player) ? "1" : "0", "y", player.equals(me) ? "1" : "0");
            if (a.lat != null && a.lng != null) { p.put("lt", a.lat); p.put("lg", a.lng); }
            send(c, msg("u", a.email, p));
        }
        for (Map.Entry<String, Long> item : g.items.getOrDefault(me, Map.of()).entrySet()) {
            String[] gadget = gadget(item.getKey());
            Map<String, Object> p = strings("n", gadget[1], "d", gadget[2], "c", "0",
                    "q", String.valueOf(item.getValue()), "t", gadget[4], "a", "");
            if (!gadget[5].isEmpty()) p.put("lt", gadget[5]);
            send(c, msg("si", gadget[0], p));
        }
        send(c, msg("o", "area", strings("t", "c", "lt", g.lat, "lg", g.lng, "cr", g.radius,
                "fc", "0000ff20", "lc", "0000ffff", "lw", "3")));
        for (String player : g.players) {
            Account a = accounts.get(player);
            if (a.lat != null && a.lng != null) send(c, marker(a));
        }
    }

    private Map<String, Object> ownInfo(Account a, Game g) {
        Map<String, Object> p = strings("y", "1", "M", a.email, "n", a.name, "p", a.phone, "c", a.color,
                "x", g != null && g.mrX.contains(a.email) ? "1" : "0", "l", a.lang);
        if (a.lat != null && a.lng != null) { p.put("lt", a.lat); p.put("lg", a.lng); }
        return msg("u", a.email, p);
    }

    private static Map<String, Object> marker(Account a) {
        return msg("o", "p." + a.email, strings("t", "o_p" + a.color, "lt", a.lat, "lg", a.lng, "l", a.name));
    }

    // ---- helpers ----

    /** The newest game that has this player (only running ones if asked). */
    private Game gameOf(String email, boolean running) {
        Game found = null;
        for (Game g : games.values())
            if (g.players.contains(email) && (!running || g.secondsLeft() > 0)
                    && (found == null || g.start >= found.start)) found = g;
        return found;
    }

    private List<SocketIOClient> clientsOf(String email) {
        List<SocketIOClient> list = new ArrayList<>();
        sessions.forEach((id, e) -> {
            if (e.equals(email) && clients.get(id) != null) list.add(clients.get(id));
        });
        return list;
    }

    private void record(String email, Map<String, Object> data) {
        received.computeIfAbsent(email, e -> new ArrayList<>()).add(data);
    }

    private static void send(SocketIOClient c, Map<String, Object> message) {
        c.sendEvent("message", message);
    }

    private static String[] gadget(String id) {
        for (String[] gadget : GADGETS) if (gadget[0].equals(id)) return gadget;
        return null;
    }

    private static Map<String, Object> msg(String t, String i, Map<String, Object> p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", t);
        if (i != null) m.put("i", i);
        if (p != null) m.put("p", p);
        return m;
    }

    private static Map<String, Object> strings(String... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < keysAndValues.length; k += 2)
            if (keysAndValues[k + 1] != null) m.put(keysAndValues[k], keysAndValues[k + 1]);   // unknown: not sent
        return m;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    // ---- plain HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            File f = null;
            String type = null;
            if (path.startsWith("/mrx/static/") && path.endsWith(".png")) {
                f = file("static", path.substring("/mrx/static/".length()));
                type = "image/png";
            } else if (path.matches("/mrx/tiles/\\d+/\\d+/\\d+\\.png")) {
                f = file("tiles", "tile.png");      // one placeholder tile for every map tile
                type = "image/png";
            } else if (path.startsWith("/mrx/help/")) {
                f = file("help", path.substring("/mrx/help/".length()));
                type = "text/html; charset=utf-8";
            }
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (f == null || !f.isFile()) {
                byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, body.length);
                ex.getResponseBody().write(body);
            } else {
                byte[] body = Files.readAllBytes(f.toPath());
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
        } finally {
            ex.close();
        }
    }

    private File file(String dir, String name) {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) return null;
        return new File(new File(wwwDir, dir), name);
    }
}

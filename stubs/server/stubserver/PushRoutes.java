/*
 * Stand-in for the push servers (location/push, push/analytics, comet): signup (promemgr/pid,
 * whose reply names the other push calls on this server), the app-key check (always refuses),
 * push_submit, offpush_check with the database zip it names, offpush_feedback, offpush_req,
 * event_info, ana_add, and the comet socket on comet.example:COMET_PORT. The push events come from
 * data/push-events.csv; putEvent changes them, which pushes check_push_msg to each hooked socket.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushRoutes {
    public static final int COMET_PORT = 8801;

    /** What the server was sent since it started. */
    public static final Map<String, String> pids = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> checks = new CopyOnWriteArrayList<>();
    public static final List<String> feedback = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> analytics = new CopyOnWriteArrayList<>();
    /** The pids whose comet socket sent its hook. */
    public static final List<String> hooks = new CopyOnWriteArrayList<>();

    /** event_id -> the columns of push-events.csv */
    private static final Map<String, String[]> events = new LinkedHashMap<>();
    private static long version;
    private static final List<Socket> sockets = new CopyOnWriteArrayList<>();

    static void register(StubServer server) throws Exception {
        pids.clear();
        checks.clear();
        feedback.clear();
        analytics.clear();
        hooks.clear();
        sockets.clear();
        synchronized (events) {
            events.clear();
            for (String line : StubServer.readData("push-events.csv").split("\n"))
                if (!line.startsWith("#") && !line.isBlank()) putEvent(line);
        }
        server.route("/promemgr/pid", request -> {
            String pid = pids.computeIfAbsent(String.valueOf(request.param("imei")), imei -> "P" + (pids.size() + 1));
            return StubServer.Reply.json(new JSONObject().put("ret", 0).put("pid", pid)
                    .put("ana_add", StubServer.url("/push/ana_add"))
                    .put("push_submit", StubServer.url("/push/push_submit"))
                    .put("offpush_check", StubServer.url("/push/offpush_check"))
                    .put("offpush_feedback", StubServer.url("/push/offpush_feedback"))
                    .put("offpush_req", StubServer.url("/push/offpush_req"))
                    .put("event_info", StubServer.url("/push/event_info"))
                    .put("appkey_verify", "https://api.example/promemgr/appkey_verify")
                    .put("scomet", "comet.example").put("scomet_port", COMET_PORT));
        });
        server.route("/promemgr/appkey_verify", request -> StubServer.Reply.json(new JSONObject().put("ret", -1)));
        server.route("/push/push_submit", request -> StubServer.Reply.json(new JSONObject().put("ret", 0)));
        server.route("/push/offpush_check", request -> {
            checks.add(request.params);
            synchronized (events) {
                if ("2".equals(request.param("kind")))
                    return StubServer.Reply.json(new JSONObject().put("code", 1)
                            .put("url", StubServer.url("/push/db/" + version + ".zip")).put("ts", version));
                String mac = request.param("mac");
                boolean any = false;
                for (String[] e : events.values())
                    any |= mac == null ? e[6].equals(request.param("mcc")) && e[7].equals(request.param("mnc"))
                            && e[8].equals(request.param("lac")) : e[10].equalsIgnoreCase(mac);
                return StubServer.Reply.json(new JSONObject().put("code", -1).put("ts", any ? version : -1));
            }
        });
        server.route("/push/db", request -> StubServer.Reply.bytes("application/zip", database()));
        server.route("/push/offpush_feedback", request -> {
            JSONArray ids = new JSONObject(request.param("mid_json")).getJSONArray("mid_json");
            for (int i = 0; i < ids.length(); i++) feedback.add(ids.getString(i));
            return StubServer.Reply.json(new JSONObject().put("err", 0));
        });
        server.route("/push/offpush_req", request -> {
            String[] e;
            synchronized (events) {
                e = events.get(request.param("event_id"));
            }
            long now = System.currentTimeMillis() / 1000;
            boolean active = e != null && Long.parseLong(e[1]) < now && now < Long.parseLong(e[2]);
            return StubServer.Reply.json(new JSONObject().put("err", 0).put("ret", active ? 255 : 0));
        });
        server.route("/push/event_info", request -> {
            String[] e;
            synchronized (events) {
                e = events.get(request.param("event_id"));
            }
            return StubServer.Reply.json(e == null ? new JSONObject().put("ret", -1)
                    : new JSONObject().put("ret", 0).put("json", json(e).toString()));
        });
        server.route("/push/ana_add", request -> {
            analytics.add(request.params);
            return StubServer.Reply.json(new JSONObject().put("ret", "0"));
        });
        listenComet(server);
    }

    /** Adds or replaces one event, given as a line of push-events.csv, and tells the comet sockets. */
    public static void putEvent(String line) {
        String[] e = line.split(",", -1);
        synchronized (events) {
            events.put(e[0], e);
            version = Math.max(version + 1, System.currentTimeMillis());
        }
        for (Socket socket : sockets)
            push(socket, "{\"push\":[{\"type\":\"check_push_msg\"}]}");
    }

    private static JSONObject json(String[] e) throws Exception {
        return new JSONObject().put("type", e[3]).put("act_id", e[4]).put("title", e[5]);
    }

    /** A zip holding v2_push.db: events, le (lid = lac * 65536 + cid) and me (lower-case mac). */
    private static byte[] database() throws Exception {
        File file = File.createTempFile("v2_push", ".db");
        Map<Object, String> lids = new LinkedHashMap<>(), macs = new LinkedHashMap<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE events (event_id TEXT, json TEXT, begin_ts INTEGER, end_ts INTEGER)");
            st.execute("CREATE TABLE le (lid INTEGER, event_id TEXT)");
            st.execute("CREATE TABLE me (mac TEXT, event_id TEXT)");
            synchronized (events) {
                for (String[] e : events.values()) {
                    insert(db, "INSERT INTO events VALUES (?, ?, ?, ?)", e[0], json(e).toString(), Long.parseLong(e[1]), Long.parseLong(e[2]));
                    if (!e[8].isEmpty()) lids.merge(Long.parseLong(e[8]) * 65536 + Long.parseLong(e[9]), e[0], (a, b) -> a + "," + b);
                    if (!e[10].isEmpty()) macs.merge(e[10].toLowerCase(), e[0], (a, b) -> a + "," + b);
                }
            }
            for (Map.Entry<Object, String> lid : lids.entrySet()) insert(db, "INSERT INTO le VALUES (?, ?)", lid.getKey(), lid.getValue());
            for (Map.Entry<Object, String> mac : macs.entrySet()) insert(db, "INSERT INTO me VALUES (?, ?)", mac.getKey(), mac.getValue());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("v2_push.db"));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        file.delete();
        return bytes.toByteArray();
    }

    private static void insert(Connection db, String sql, Object... values) throws Exception {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
            st.execute();
        }
    }

    /** Each socket's hook line {"a": "hook","d": pid,...} is kept and answered with an empty push. */
    private static void listenComet(StubServer server) throws IOException {
        ServerSocket comet = new ServerSocket();
        comet.setReuseAddress(true);
        comet.bind(new InetSocketAddress(server.address, COMET_PORT));
        server.onStop(() -> {
            try {
                comet.close();
                for (Socket socket : sockets) socket.close();
            } catch (IOException ignored) {
            }
        });
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = comet.accept();
                    new Thread(() -> serveComet(socket)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    private static void serveComet(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject hook = new JSONObject(line);
                if (!"hook".equals(hook.optString("a"))) continue;
                hooks.add(hook.optString("d"));
                if (!sockets.contains(socket)) sockets.add(socket);
                push(socket, "{\"push\":[]}");
            }
        } catch (Exception closed) {
        } finally {
            sockets.remove(socket);
        }
    }

    /** One frame: 8 hex digits of body length, then the body, in one write. */
    private static void push(Socket socket, String message) {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write((String.format("%08x", body.length) + message).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException gone) {
        }
    }
}

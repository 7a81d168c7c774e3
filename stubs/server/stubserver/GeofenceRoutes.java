package stubserver;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The geofence calls on api.geofence.example: fence/s builds the stage file of the region sent and
 * answers its dlpath, fence/d serves that file, fence/trig is kept in triggers. Each posts its JSON
 * as the form field "json".
 */
public final class GeofenceRoutes {
    /** Each fence/trig body, in the order sent. */
    public static final List<JSONObject> triggers = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static void register(StubServer server) {
        triggers.clear();
        files.clear();
        server.route("/fence/s", request -> {
            String name = files.size() + "_gf.db";
            files.put(name, stageFile(new JSONObject(request.param("json"))));
            return StubServer.Reply.json(new JSONObject().put("err", 0).put("wait", 0).put("dlpath", StubServer.url("/fence/d/" + name)));
        });
        server.route("/fence/d", request -> {
            byte[] file = files.get(request.path.substring(request.path.lastIndexOf('/') + 1));
            return file == null ? StubServer.Reply.status(404) : StubServer.Reply.bytes("application/octet-stream", file);
        });
        server.route("/fence/trig", request -> {
            triggers.add(new JSONObject(request.param("json")));
            return StubServer.Reply.json(new JSONObject().put("err", 0));
        });
    }

    /**
     * d 11: table fp(lac, ci) of the cells.csv cells of MCC c, MNC n; d 3: table me(mac) of the
     * access points. f 1 (enter) takes those within r hundred metres of a/o, f 2 (exit) the others.
     */
    private static byte[] stageFile(JSONObject region) throws Exception {
        boolean cells = region.getInt("d") == 11, enter = region.getInt("f") == 1;
        Map<Integer, byte[]> lacs = new TreeMap<>();
        File file = File.createTempFile("fence", ".db");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            db.createStatement().execute(cells ? "CREATE TABLE fp (lac INTEGER, ci BLOB)" : "CREATE TABLE me (mac TEXT)");
            PreparedStatement insert = db.prepareStatement(cells ? "INSERT INTO fp VALUES (?, ?)" : "INSERT INTO me VALUES (?)");
            for (String line : StubServer.readData(cells ? "cells.csv" : "access-points.csv").split("\n")) {
                String[] f = line.trim().split(",");
                if (line.startsWith("#") || f.length < 3) continue;
                int at = cells ? 4 : 1;
                boolean inside = metres(region.getDouble("a"), region.getDouble("o"), Double.parseDouble(f[at]), Double.parseDouble(f[at + 1])) <= region.getInt("r") * 100;
                if (inside != enter) continue;
                if (!cells) {
                    insert.setString(1, f[0]);
                    insert.executeUpdate();
                } else if (f[0].equals(region.optString("c")) && f[1].equals(region.optString("n"))) {
                    // bit j (most significant first) of byte i marks cell id 8i+j
                    int lac = Integer.parseInt(f[2]), cid = Integer.parseInt(f[3]);
                    byte[] map = lacs.getOrDefault(lac, new byte[0]);
                    if (map.length < cid / 8 + 1) map = Arrays.copyOf(map, cid / 8 + 1);
                    map[cid / 8] |= 0x80 >> (cid % 8);
                    lacs.put(lac, map);
                }
            }
            for (Map.Entry<Integer, byte[]> lac : lacs.entrySet()) {
                insert.setInt(1, lac.getKey());
                insert.setBytes(2, lac.getValue());
                insert.executeUpdate();
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}

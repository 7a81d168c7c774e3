/*
 * Stand-in for the location servers of engine and mobilelocus: query/k (KeyVerifier, the SDK key
 * check: always refused), query/c (CellQuery: a cell from cells.csv, named as Cellinfo.getHexString
 * names it), tool/m (LocationQuery: the MCC/MNC/LAC that most of the sent MACs have in
 * access-points.csv), query/w (QueryRequest: one access point from access-points.csv) and
 * collect/u (LocationCollector: the uploaded samples are kept). Requests carry their JSON in the
 * form field "json"; answers carry err 0 when they succeed.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EngineRoutes {
    /** The key checks (host, a space, then the body) and the collector's uploads since the server started. */
    public static final List<String> keyChecks = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    static void register(StubServer server) throws Exception {
        keyChecks.clear();
        uploads.clear();
        Map<String, String[]> cells = new HashMap<>(), aps = new HashMap<>();
        for (String[] c : rows("cells.csv")) {
            cells.put(String.format("%04x%04x%04x%08x", Integer.parseInt(c[0]), Integer.parseInt(c[1]),
                    Integer.parseInt(c[2]), Integer.parseInt(c[3])), c);
        }
        for (String[] a : rows("access-points.csv")) aps.put(a[0], a);

        server.route("/query/k", request -> {
            keyChecks.add(request.header("Host") + " " + request.param("json"));
            return StubServer.Reply.status(403);
        });
        server.route("/query/c", request -> {
            String[] c = cells.get(new JSONObject(request.param("json")).getString("cellInfo"));
            if (c == null) return StubServer.Reply.json(new JSONObject().put("err", 404));
            return StubServer.Reply.json(new JSONObject().put("err", 0).put("a", Double.parseDouble(c[4]))
                    .put("o", Double.parseDouble(c[5])).put("A", Integer.parseInt(c[6]))
                    .put("L", Integer.parseInt(c[7])).put("H", Integer.parseInt(c[8])).put("m", Integer.parseInt(c[9])));
        });
        server.route("/tool/m", request -> {
            JSONArray macs = new JSONObject(request.param("json")).getJSONArray("m");
            Map<String, Integer> votes = new HashMap<>();
            String best = null;
            for (int i = 0; i < macs.length(); i++) {
                String[] a = aps.get(macs.getString(i));
                if (a == null) continue;
                String key = a[7] + "," + a[8] + "," + a[9];
                votes.merge(key, 1, Integer::sum);
                if (best == null || votes.get(key) > votes.get(best)) best = key;
            }
            if (best == null) return StubServer.Reply.json(new JSONObject().put("err", 404));
            String[] m = best.split(",");
            return StubServer.Reply.json(new JSONObject().put("err", 0).put("m", Integer.parseInt(m[0]))
                    .put("n", Integer.parseInt(m[1])).put("l", Integer.parseInt(m[2])));
        });
        server.route("/query/w", request -> {
            String[] a = aps.get(new JSONObject(request.param("json")).getString("mac"));
            if (a == null) return StubServer.Reply.json(new JSONObject().put("err", 0).put("m", -1));
            return StubServer.Reply.json(new JSONObject().put("err", 0).put("a", Double.parseDouble(a[1]))
                    .put("o", Double.parseDouble(a[2])).put("A", Integer.parseInt(a[3]))
                    .put("L", Integer.parseInt(a[4])).put("H", Integer.parseInt(a[5])).put("m", Integer.parseInt(a[6])));
        });
        server.route("/collect/u", request -> {
            uploads.add(new JSONObject(request.param("json")));
            return StubServer.Reply.json(new JSONObject().put("err", 0));
        });
    }

    private static List<String[]> rows(String name) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.readData(name).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split(","));
        }
        return rows;
    }
}

/*
 * Stand-in for the app's own server (the calls of EVO_request in
 * com.pririria.app.speeddetector.api under http://api.example/evo/ and care/), its care/detail
 * call and the Google geocoder (maps.google.com/maps/api/geocode/json). Reported points, uids and
 * votes are kept in memory; places come from data/pois.csv, addresses from data/addresses.csv and
 * the current version from data/version.txt.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AppRoutes {

    /** Police and traffic reports (types 2, 3) expire after this many seconds; traps do not. */
    private static final long REPORT_LIFE = 3600;

    /** A reported point or a place of pois.csv. */
    private static final class Point {
        long id, expire;
        int type, dir;
        double lat, lon;
        String name = "", corp = "", address = "", body = "";
        String[] phones = new String[0];
        long start, end;
        int priceLow, priceHigh;
        final Map<String, Integer> votes = new HashMap<>();
        final Set<String> hiddenFrom = new HashSet<>();
    }

    private final Map<String, String> uids = new HashMap<>();
    private final List<Point> points = new ArrayList<>();
    private long nextId = 1;

    static void register(StubServer server) throws Exception {
        AppRoutes app = new AppRoutes();
        for (String line : StubServer.readData("pois.csv").split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            Point p = new Point();
            p.id = Long.parseLong(f[0]);
            p.type = Integer.parseInt(f[1]);
            p.lat = Double.parseDouble(f[2]);
            p.lon = Double.parseDouble(f[3]);
            p.name = f[4];
            p.corp = f[5];
            p.address = f[6];
            p.phones = f[7].isEmpty() ? new String[0] : f[7].split("\\|");
            p.start = Long.parseLong(f[8]);
            p.end = Long.parseLong(f[9]);
            p.priceLow = Integer.parseInt(f[10]);
            p.priceHigh = Integer.parseInt(f[11]);
            p.body = f[12];
            app.points.add(p);
        }
        server.route("/evo/uid", app::uid);
        server.route("/evo/version", r -> Reply.json(new JSONObject().put("version", StubServer.readData("version.txt").trim())));
        server.route("/evo/report", app::report);
        server.route("/evo/vote", app::vote);
        server.route("/evo/nearby", app::nearby);
        server.route("/care/nearby", app::nearby);
        server.route("/evo/place", app::place);
        server.route("/care/detail", app::detail);
        server.route("/maps/api/geocode/json", AppRoutes::geocode);
    }

    /** One uid per device id, the same on every call. */
    private synchronized Reply uid(Request r) throws Exception {
        String id = r.param("id");
        if (id == null) return Reply.json(new JSONObject().put("status", "1"));
        String uid = uids.computeIfAbsent(id, k -> "u" + (uids.size() + 1));
        return Reply.json(new JSONObject().put("uid", uid).put("status", "0"));
    }

    private synchronized Reply report(Request r) throws Exception {
        Point p = new Point();
        p.id = nextId++;
        p.type = Integer.parseInt(r.param("type"));
        p.lat = Double.parseDouble(r.param("lat"));
        p.lon = Double.parseDouble(r.param("lon"));
        p.dir = (int) Math.round(Double.parseDouble(r.param("dir")));
        p.expire = p.type == 1 ? 0 : System.currentTimeMillis() / 1000 + REPORT_LIFE;
        points.add(p);
        return Reply.json(new JSONObject().put("err", 0).put("poi_id", p.id));
    }

    /** Each uid keeps one vote per point; a new vote replaces its earlier one. */
    private synchronized Reply vote(Request r) throws Exception {
        Point p = find(Long.parseLong(r.param("poi_id")));
        String uid = r.param("uid");
        if (p == null || uid == null) return Reply.json(new JSONObject().put("err", 1));
        p.votes.put(uid, "1".equals(r.param("correct")) ? 1 : -1);
        if ("1".equals(r.param("never_see"))) p.hiddenFrom.add(uid);
        return Reply.json(new JSONObject().put("err", 0));
    }

    private synchronized Reply nearby(Request r) throws Exception {
        String uid = r.param("uid");
        JSONArray pois = new JSONArray();
        for (Point p : near(r)) {
            if (uid != null && p.hiddenFrom.contains(uid)) continue;
            int aplus = 0, mplus = 0;
            for (int v : p.votes.values()) {
                if (v > 0) aplus++;
                else mplus++;
            }
            pois.put(new JSONObject().put("poi_id", p.id).put("lat", p.lat).put("lon", p.lon)
                    .put("dir", p.dir).put("expire_ts", p.expire).put("aplus", aplus).put("mplus", mplus)
                    .put("plus", uid == null ? 0 : p.votes.getOrDefault(uid, 0))
                    .put("poi_name", p.name).put("poi_addr", p.address).put("poi_desc", p.corp)
                    .put("poi_phone", new JSONArray(p.phones)));
        }
        return Reply.json(new JSONObject().put("err", 0).put("pois", pois));
    }

    /** The places in the form of a Google place search. */
    private synchronized Reply place(Request r) throws Exception {
        JSONArray results = new JSONArray();
        for (Point p : near(r)) {
            results.put(new JSONObject().put("name", p.name).put("corp_name", p.corp).put("reference", "ref" + p.id)
                    .put("vicinity", p.address)
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lon))));
        }
        return Reply.json(new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results));
    }

    private synchronized Reply detail(Request r) throws Exception {
        Point p = find(Long.parseLong(r.param("poi_id")));
        if (p == null) return Reply.json(new JSONObject().put("err", 1));
        return Reply.json(new JSONObject().put("err", 0).put("poi_name", p.name).put("start_ts", p.start)
                .put("end_ts", p.end).put("price_low", p.priceLow).put("price_high", p.priceHigh)
                .put("poi_phn", new JSONArray(p.phones)).put("poi_body", p.body));
    }

    /**
     * Only an address equal to a line's first field, ignoring case and outer spaces, is found
     * here, where Google's geocoder also resolves partial or differently written addresses.
     */
    private static Reply geocode(Request r) throws Exception {
        JSONArray results = new JSONArray();
        for (String line : StubServer.readData("addresses.csv").split("\n")) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length < 3 || !f[0].equalsIgnoreCase(String.valueOf(r.param("address")).trim())) continue;
            results.put(new JSONObject().put("formatted_address", f[0])
                    .put("geometry", new JSONObject().put("location",
                            new JSONObject().put("lat", Double.parseDouble(f[1])).put("lng", Double.parseDouble(f[2])))));
        }
        return Reply.json(new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results));
    }

    private Point find(long id) {
        for (Point p : points) if (p.id == id) return p;
        return null;
    }

    /** Unexpired points of the asked type within radius metres (all if no radius), nearest first, one page of limit. */
    private List<Point> near(Request r) {
        double lat = Double.parseDouble(r.param("lat")), lon = Double.parseDouble(r.param("lon"));
        int type = Integer.parseInt(r.param("type"));
        double radius = r.param("radius") == null ? Double.MAX_VALUE : Double.parseDouble(r.param("radius"));
        int limit = r.param("limit") == null ? 20 : Integer.parseInt(r.param("limit"));
        int page = r.param("page") == null ? 0 : Integer.parseInt(r.param("page"));
        long now = System.currentTimeMillis() / 1000;
        List<Point> found = new ArrayList<>();
        for (Point p : points) {
            if (p.type == type && (p.expire == 0 || p.expire > now) && distance(lat, lon, p.lat, p.lon) <= radius) found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        return found.subList(Math.min(found.size(), page * limit), Math.min(found.size(), (page + 1) * limit));
    }

    /** Metres between two points on the earth. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

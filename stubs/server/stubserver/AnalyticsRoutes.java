/*
 * Stand-in for the analytics report server's App/sync/report (analytics/CellReportTask,
 * ReportRequest): it keeps the form of each report it is sent (json, appkey, pid, mcc, mnc, lac,
 * ci or mac) and answers ret "0".
 */
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class AnalyticsRoutes {
    /** The reports sent since the server started. */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    static void register(StubServer server) {
        reports.clear();
        server.route("/App/sync/report", request -> {
            reports.add(request.params);
            return StubServer.Reply.json(new JSONObject().put("ret", "0"));
        });
    }
}

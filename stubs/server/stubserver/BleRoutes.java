/*
 * Stand-in for the beacon config server's cpa/def (ble/BeaconRssiManager): the reference beacon,
 * "uuid:major:minor:radius:n", from data/ref-beacon.csv.
 */
package stubserver;

import org.json.JSONObject;

final class BleRoutes {
    static void register(StubServer server) {
        server.route("/cpa/def", request -> {
            String row = StubServer.readData("ref-beacon.csv").replaceAll("(?m)^#.*\n", "").trim();
            return StubServer.Reply.json(new JSONObject().put("ref_beacon", row.replace(',', ':')));
        });
    }
}

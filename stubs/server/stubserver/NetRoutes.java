/*
 * Stand-in server paths for the util and net tests: /net/echo answers with what it was sent
 * (method, parameters, Authorization header) and how many calls it has had, so a test can tell
 * a fresh answer from a cached one.
 */
package stubserver;

import java.nio.charset.StandardCharsets;

final class NetRoutes {
    static int calls;

    static void register(StubServer server) {
        calls = 0;
        server.route("/net/echo", request -> StubServer.Reply.bytes("text/plain; charset=UTF-8",
                (request.method + " " + request.params + " auth=" + request.header("Authorization")
                        + " calls=" + ++calls).getBytes(StandardCharsets.UTF_8)));
    }
}

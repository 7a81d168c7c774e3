/*
 * Stand-in server paths for the util and net tests: /net/echo answers with what it was sent
 * (method, parameters, Authorization header) and how many calls it has had, so a test can tell
 * a fresh answer from a cached one. /net/redirect answers 302 to its parameter "to", or with none
 * to its own path in the other scheme (http and https in turn, which HttpURLConnection leaves to
 * its caller); /net/auth asks for Basic credentials and then answers as /net/echo does.
 */
package stubserver;

import com.sun.net.httpserver.HttpsExchange;

import java.nio.charset.StandardCharsets;

final class NetRoutes {
    static int calls;

    static void register(StubServer server) {
        calls = 0;
        StubServer.Route echo = request -> StubServer.Reply.bytes("text/plain; charset=UTF-8",
                (request.method + " " + request.params + " auth=" + request.header("Authorization")
                        + " calls=" + ++calls).getBytes(StandardCharsets.UTF_8));
        server.route("/net/echo", echo);
        server.route("/net/redirect", request -> {
            String to = request.param("to");
            request.exchange.getResponseHeaders().set("Location", to != null ? to
                    : (request.exchange instanceof HttpsExchange ? "http" : "https") + "://api.example/net/redirect");
            return StubServer.Reply.status(302);
        });
        server.route("/net/auth", request -> {
            if (request.header("Authorization") != null) return echo.handle(request);
            request.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"net\"");
            return StubServer.Reply.status(401);
        });
    }
}

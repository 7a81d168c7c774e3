package stubserver;

import org.junit.rules.ExternalResource;

/** Starts the stand-in server before each test of a class that needs it, and stops it after. */
public class StubServerRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        StubServer.start();
    }

    @Override
    protected void after() {
        StubServer.stop();
    }
}

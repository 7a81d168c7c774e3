package com.pririria.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.PushRoutes;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CometPushClientTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static void awaitHooks(int count) throws InterruptedException {
        for (int i = 0; i < 100 && PushRoutes.hooks.size() < count; i++)
            Thread.sleep(100);
        assertTrue(PushRoutes.hooks.size() >= count);
    }

    @Test
    public void keepAliveRestartConnectsAndHooksAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        CometPushClient client = new CometPushClient(context, "comet.example", PushRoutes.COMET_PORT, "P7");
        client.start();
        awaitHooks(1);
        client.keepAlive();
        awaitHooks(2);
        client.stop();
        assertEquals(List.of("P7", "P7"), PushRoutes.hooks);
    }
}

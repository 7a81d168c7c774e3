package com.pririria.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        List<String> pushes = new CopyOnWriteArrayList<>();
        client.sendMessage("check_push_msg");
        client.setListener(push -> pushes.add(push.optString("type")));
        client.start();
        awaitHooks(1);
        // the restart lets go of the client, as a slow one would, only once the new connection has hooked
        synchronized (client) {
            client.keepAlive();
            awaitHooks(2);
        }
        // a push about 1 s after the new hook
        Thread.sleep(1000);
        PushRoutes.putEvent("105,1577836800,4102444800,coupon,C105,Station bakery coupon,466,92,11200,31001,");
        for (int i = 0; i < 120 && pushes.isEmpty(); i++)
            Thread.sleep(100);
        client.stop();
        assertEquals(List.of("P7", "P7"), PushRoutes.hooks);
        assertEquals(List.of("check_push_msg"), pushes);
    }
}

/*
 * Tests CometPushClient's connection to a push server. The first test uses the stub server's
 * PushRoutes, which records each hook id and can queue an event, to check that a keep-alive
 * restart hooks again and still delivers a single push. The second test serves the socket itself
 * to control byte timing and check that a length header split across two reads still frames one
 * push. In both, sendMessage and setListener are called before start, and the listener records
 * each push's type.
 */
package com.pririria.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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

    /**
     * Polls for up to 10 s, 100 rounds of 100 ms, then asserts, so a missing hook fails instead of
     * hanging.
     */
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
            // Waiting for the second hook inside the block means the new connection must hook
            // while the test still holds the client's lock.
            awaitHooks(2);
        }
        // a push about 1 s after the new hook
        Thread.sleep(1000);
        // The assertions expect this event to reach the listener as a push of type check_push_msg,
        // the message sent before start.
        PushRoutes.putEvent("105,1577836800,4102444800,coupon,C105,Station bakery coupon,466,92,11200,31001,");
        for (int i = 0; i < 120 && pushes.isEmpty(); i++)
            Thread.sleep(100);
        client.stop();
        // Both connections hooked with the id "P7", yet the push reached the listener only once.
        assertEquals(List.of("P7", "P7"), PushRoutes.hooks);
        assertEquals(List.of("check_push_msg"), pushes);
    }

    @Test
    public void sizeHeaderSplitAcrossReadsStillFramesThePush() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is then passed to the client.
        try (ServerSocket comet = new ServerSocket(0, 1, InetAddress.getByName("comet.example"))) {
            // accept gives up after 10 s if the client never connects.
            comet.setSoTimeout(10000);
            CometPushClient client = new CometPushClient(context, "comet.example", comet.getLocalPort(), "P8");
            List<String> pushes = new CopyOnWriteArrayList<>();
            client.sendMessage("check_push_msg");
            client.setListener(push -> pushes.add(push.optString("type")));
            client.start();
            try (Socket socket = comet.accept()) {
                // The client's first line, its hook request, is read before any reply is sent.
                new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                String body = "{\"push\":[{\"type\":\"check_push_msg\"}]}";
                // The frame is an 8-digit hex length followed by the body: the 36-character body
                // gives "00000024".
                String frame = String.format("%08x", body.length()) + body;
                // the first half of the size header, then the rest of the frame
                OutputStream out = socket.getOutputStream();
                // Only "0000" is sent at first, and the 500 ms pause lets the client read a
                // partial header before the rest arrives.
                out.write(frame.substring(0, 4).getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(500);
                out.write(frame.substring(4).getBytes(StandardCharsets.UTF_8));
                out.flush();
                for (int i = 0; i < 50 && pushes.isEmpty(); i++)
                    Thread.sleep(100);
            } finally {
                client.stop();
            }
            assertEquals(List.of("check_push_msg"), pushes);
        }
    }
}

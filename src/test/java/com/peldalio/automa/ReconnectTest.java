/*
 * Checks the server check against a port with no listener and against a minimal HTTP server that
 * answers 200. A failed check shows the UNREACHABLE overlay and counts an attempt; a successful
 * one removes the overlay and resets the count. The first test also times the wait before each
 * automatic retry.
 */
package com.peldalio.automa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.OverlayReason;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /**
     * The system picks a free port, which is released at once, so the URL built from it points at
     * a port with no listener.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper until the background server check has come back. */
    private static void awaitCheck(MainActivity activity) throws Exception {
        // At least one round runs even if the check has not yet set serverCheckRunning, then up to
        // 100 rounds of 50 ms, about 5 seconds, while it runs.
        for (int i = 0; i < 100 && (activity.serverCheckRunning || i == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unreachableServerShowsOverlayAndReconnectsAfterItsWait() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.config.setServerUrl("http://127.0.0.1:" + freePort());
        activity.checkServer(false);
        awaitCheck(activity);
        assertEquals(OverlayReason.UNREACHABLE, activity.offlineOverlay.getReason());
        assertEquals("Server unreachable", activity.offlineOverlay.titleView.getText().toString());
        // One failed check counts one attempt.
        assertEquals(1, activity.attemptIndex);
        // Attempts 1, 2 and 3 wait 5, 10 and 20 s; then, off the server's pages, the server opens.
        int[] waits = {5, 10, 20};
        for (int attempt = 1; attempt <= 3; attempt++) {
            activity.attemptIndex = attempt;
            activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
            // Idling one second short of the wait keeps the overlay; two more seconds pass it,
            // e.g. attempt 2 idles 9 s, then 11 s in all, past its 10 s wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waits[attempt - 1] - 1));
            assertNotNull(activity.offlineOverlay);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(activity.offlineOverlay);
            assertEquals(activity.config.getServerUrl(), shadowOf(activity.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void reachableServerRemovesOverlay() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 200 with length -1, meaning no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.config.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
            activity.showOfflineOverlay(OverlayReason.OFFLINE, null);
            activity.checkServer(true);
            awaitCheck(activity);
            assertNull(activity.offlineOverlay);
            // Success resets the attempt count.
            assertEquals(0, activity.attemptIndex);
        } finally {
            server.stop(0);
        }
    }
}

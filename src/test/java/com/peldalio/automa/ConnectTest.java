/*
 * Drives MainActivity under Robolectric against a local AutomaServer to check how a server gets
 * connected: from the connect page through the bridge's setServer call, through CONNECT intents
 * carrying a URL and key, and through OPEN_PATH intents that choose a page. A fresh server is
 * started before each test and stopped after it, and start must run before any helper that reads
 * activity. Results are read from the WebView shadow's last loaded URL, and await pumps the main
 * looper while real background work, such as contacting the server, finishes.
 */
package com.peldalio.automa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import server.AutomaServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The key the server is built with, 20 characters long: the activity keeps it, unlike the 15-
     * and 257-character keys tried below.
     */
    private static final String KEY = "0123456789abcdef0123";
    /**
     * Loaded URLs are matched against this by prefix, so anything appended after the page address
     * is ignored.
     */
    private static final String CONNECT_PAGE = "https://appassets.androidplatform.net/assets/connect/index.html";
    private AutomaServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, so tests read the real address back through url() and port() rather
        // than assuming one.
        server = new AutomaServer(0, KEY);
    }

    @After
    public void stopServer() {
        // Runs after every test, failed or not, so no server outlives its test.
        server.stop();
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tests can deliver later intents with newIntent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Idles the main looper until [done] holds, while the background tasks run. */
    static void await(BooleanSupplier done) throws Exception {
        // At most 200 rounds of 25 ms, about 5 seconds: the sleep lets background threads progress
        // and idle then runs whatever they posted to the main looper; the loop ends as soon as
        // done holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again so that running out of rounds fails the test instead of falling through.
        assertTrue(done.getAsBoolean());
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private void awaitLoaded(String url) throws Exception {
        await(() -> url.equals(loaded()));
    }

    private Intent connect(String url, String key) {
        // A connect request carries the server address and the key as two extras on a plain MAIN
        // intent.
        return new Intent(Intent.ACTION_MAIN).putExtra("com.peldalio.automa.CONNECT", url)
                .putExtra("com.peldalio.automa.SECRET", key);
    }

    private String origin() {
        return server.url();
    }

    @Test
    public void connectPageConnectsTypedServerWithItsKey() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(loaded().startsWith(CONNECT_PAGE));
        // The first argument must be the bridge's own key; "" means the call was taken, and the
        // trailing slash given here is gone from the URL that loads.
        assertEquals("", activity.bridge.setServer(activity.bridge.key, server.url() + "/", KEY));
        awaitLoaded(server.url());
        // A successful connect leaves the key in a cookie for the server's URL.
        assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("paperclip_local_secret=" + KEY));
        assertTrue(activity.trustedOrigins.contains(origin()));
        // Recent servers are listed as host and port, without the scheme.
        assertTrue(activity.bridge.getRecentServers(activity.bridge.key).contains("127.0.0.1:" + server.port()));
        // Any first argument other than the bridge's key is answered "refused".
        assertEquals("refused", activity.bridge.setServer("other", server.url(), KEY));
    }

    @Test
    public void wrongKeyShowsTheSignInBannerWhoseActionOpensTheConnectPage() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activity.bridge.setServer(activity.bridge.key, server.url(), "wrong-key-of-twenty!");
        // 0 is View.VISIBLE; the banner is created by the failed check, so it is awaited.
        await(() -> activity.signInBanner != null && activity.signInBanner.getVisibility() == 0);
        assertEquals("Sign in at " + origin(), activity.signInBanner.label.getText().toString());
        assertTrue(!activity.trustedOrigins.contains(origin()));
        // Child 1 of the banner is its action.
        activity.signInBanner.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded().startsWith(CONNECT_PAGE));
        // Another server connected from there does not keep the first one's banner.
        activity.bridge.setServer(activity.bridge.key, "http://127.0.0.1:9", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded().startsWith("http://127.0.0.1:9"));
        assertNull(activity.signInBanner);
    }

    @Test
    public void homeOpensThePendingPathElseTheSavedOne() throws Exception {
        // The path to open comes from the data URI's path, here /reports; with no server yet it
        // waits while the connect page shows.
        start(new Intent("com.peldalio.automa.OPEN_PATH", Uri.parse("x:/reports")));
        assertTrue(loaded().startsWith(CONNECT_PAGE));
        activity.bridge.setServer(activity.bridge.key, server.url(), KEY);
        awaitLoaded(origin() + "/reports");
        // With the pending path used up, loadHomeUrl falls back to the saved last path.
        activity.config.setLastPath("/inbox");
        activity.loadHomeUrl();
        assertEquals(origin() + "/inbox", loaded());
    }

    @Test
    public void connectRequestForAnotherServerWaitsOnTheConnectPage() throws Exception {
        // The address is given as host and port without a scheme, yet the pending request holds
        // the full server URL.
        start(connect("127.0.0.1:" + server.port(), KEY));
        assertTrue(loaded().startsWith(CONNECT_PAGE));
        JSONObject pending = new JSONObject(activity.bridge.getPendingConnect(activity.bridge.key));
        assertEquals(server.url(), pending.getString("url"));
        assertEquals(KEY, pending.getString("secret"));
        // Keys of 15 or 257 characters are dropped.
        controller.newIntent(connect(server.url(), "123456789012345"));
        assertEquals("", new JSONObject(activity.bridge.getPendingConnect(activity.bridge.key)).getString("secret"));
        controller.newIntent(connect(server.url(), "k".repeat(257)));
        assertEquals("", new JSONObject(activity.bridge.getPendingConnect(activity.bridge.key)).getString("secret"));
        // A server that is not on the phone's network is not taken.
        activity.config.clearPendingConnect();
        // A public https address, outside the phone's network.
        controller.newIntent(connect("https://example.com", KEY));
        assertEquals("", activity.bridge.getPendingConnect(activity.bridge.key));
    }

    @Test
    public void connectRequestForTheSameServerProvesANewKey() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // Making this the current server turns the following requests into requests for the same
        // server, whose key is then tried.
        activity.config.setServerUrl(server.url());
        controller.newIntent(connect(server.url(), "wrong-key-of-twenty!"));
        // A key the server rejects leads to a page with error= in its URL, and nothing is stored.
        await(() -> loaded().contains("error="));
        assertNull(activity.config.loadSecret(origin()));
        controller.newIntent(connect(server.url(), KEY));
        awaitLoaded(server.url());
        assertEquals(KEY, activity.config.loadSecret(origin()));
        // Once the key works, the pending request is cleared.
        assertEquals("", activity.bridge.getPendingConnect(activity.bridge.key));
    }

    @Test
    public void connectRequestWithAnotherKeyKeepsAWorkingKeptKey() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activity.config.setServerUrl(server.url());
        // A kept key that the server accepts; the request's other key must not replace it.
        activity.config.storeSecret(origin(), KEY);
        controller.newIntent(connect(server.url(), "another-key-of-twenty"));
        awaitLoaded(server.url());
        assertEquals(KEY, activity.config.loadSecret(origin()));
        assertEquals("", activity.bridge.getPendingConnect(activity.bridge.key));
        // The same server and key again: on its page the server is checked.
        controller.newIntent(connect(server.url(), KEY));
        // Same server and same key: instead of reconnecting, a server check starts.
        assertTrue(activity.serverCheckRunning);
    }

    @Test
    public void openPathFollowsItsOriginAndThePathExtra() throws Exception {
        // A second server with the same key, stopped in the finally block even if an assertion
        // fails.
        AutomaServer other = new AutomaServer(0, KEY);
        try {
            start(new Intent(Intent.ACTION_MAIN));
            activity.config.setServerUrl(other.url());
            // Both servers are known, and server, set last, is the current one.
            activity.config.setServerUrl(server.url());
            controller.newIntent(new Intent("com.peldalio.automa.OPEN_PATH", Uri.parse("x:/inbox")));
            assertEquals(server.url() + "/inbox", loaded());
            // The automa_origin extra selects a known server for the path.
            controller.newIntent(new Intent("com.peldalio.automa.OPEN_PATH", Uri.parse("x:/a"))
                    .putExtra("automa_origin", other.url()));
            assertEquals(other.url() + "/a", loaded());
            // An origin not among the known servers: the path is dropped and the root of other,
            // now current, loads.
            controller.newIntent(new Intent("com.peldalio.automa.OPEN_PATH", Uri.parse("x:/b"))
                    .putExtra("automa_origin", "http://127.0.0.1:1"));
            assertEquals(other.url(), loaded());
            // A path extra on a plain MAIN intent opens that path on the current server.
            controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("path", "/c"));
            assertEquals(other.url() + "/c", loaded());
        } finally {
            other.stop();
        }
    }
}

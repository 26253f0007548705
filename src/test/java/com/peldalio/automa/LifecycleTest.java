/*
 * Exercises MainActivity's recovery paths: the frozen-screen watchdog, the offline overlay and its
 * buttons, the outcomes of reconnect, network-loss callbacks, and state kept across recreation and
 * a font scale change. Each test gets a fresh local server and a set-up activity; tests that need
 * the server make it current with config.setServerUrl first. Overlay state is read from
 * offlineOverlay, null when none shows, and from serverCheckRunning while a background check runs,
 * and ConnectTest.await pumps the main looper until those settle.
 */
package com.peldalio.automa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import server.AutomaServer;
import unnamed.FrozenScreenMonitor;
import unnamed.OverlayReason;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static final String CONNECT_PAGE = "https://appassets.androidplatform.net/assets/connect/index.html";
    private AutomaServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new AutomaServer(0, "0123456789abcdef0123");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private void click(int button) {
        // The overlay's buttons begin at child 4, so button 0 is child 4; idling runs what the
        // click posts.
        activity.offlineOverlay.getChildAt(4 + button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchdogClosesAFrozenAppAndTheNextStartSaysSo() throws Exception {
        FrozenScreenMonitor monitor = activity.getFrozenMonitor();
        // A page load that began 25 seconds ago and still runs, which the watchdog treats as
        // frozen and answers by killing the process.
        monitor.pageLoadStartedAt = SystemClock.uptimeMillis() - 25_000;
        monitor.pageLoading = true;
        ConnectTest.await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // Clears the kill record so it does not carry into the next start.
        ShadowProcess.clearKilledProcesses();
        // The next start finds the flag left behind, shows the toast and removes the flag.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(activity.getString(R.string.closed_frozen), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("automa", 0).contains("closedBecauseFrozen"));
    }

    @Test
    public void overlayButtonsDoTheirJobs() throws Exception {
        activity.config.setServerUrl(server.url());
        activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
        click(1);  // change server
        assertNull(activity.offlineOverlay);
        assertTrue(loaded().startsWith(CONNECT_PAGE));
        activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
        click(2);  // reconnect now: off the server's pages the server opens
        assertNull(activity.offlineOverlay);
        assertEquals(server.url(), loaded());
        activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
        click(0);  // try again: a check that finds the server removes the overlay
        // The check contacts the real server, so it is awaited rather than idled once.
        ConnectTest.await(() -> activity.offlineOverlay == null);
    }

    @Test
    public void reconnectOnTheServersPagesKeepsTheStartingSheetAsksOrReloads() throws Exception {
        activity.config.setServerUrl(server.url());
        activity.webView.loadUrl(server.url() + "/board");
        // The server's page /board is loaded, so the reconnects below happen on the server's
        // pages.
        activity.showOfflineOverlay(OverlayReason.STARTING, null);
        activity.reconnect();  // ASK_KEEP_SHEET: a check, the sheet stays
        assertTrue(activity.serverCheckRunning);
        assertEquals(OverlayReason.STARTING, activity.offlineOverlay.getReason());
        ConnectTest.await(() -> !activity.serverCheckRunning);
        // attemptIndex decides what reconnect does: at 0 it hides the overlay and checks, at 2 it
        // reloads, as the assertions below expect.
        activity.attemptIndex = 0;
        activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
        activity.reconnect();  // ASK: the overlay goes and a check starts
        assertNull(activity.offlineOverlay);
        assertTrue(activity.serverCheckRunning);
        // A check, not a reload, at attempt 0.
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        ConnectTest.await(() -> !activity.serverCheckRunning);
        activity.attemptIndex = 2;
        activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
        activity.reconnect();  // RELOAD
        assertNull(activity.offlineOverlay);
        // Exactly one reload at attempt 2.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void losingTheNetworkShowsOfflineAndRegainingItChecks() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // The activity registers its callback with the system during setup.
        assertTrue(shadowOf(manager).getNetworkCallbacks().contains(activity.networkCallback));
        activity.config.setServerUrl(server.url());
        Network network = manager.getActiveNetwork();
        // The callback's work is posted to the main looper, hence the idle.
        activity.networkCallback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OverlayReason.OFFLINE, activity.offlineOverlay.getReason());
        // Resuming with the offline overlay checks nothing; regaining the network does.
        controller.pause().resume();
        assertFalse(activity.serverCheckRunning);
        activity.networkCallback.onAvailable(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.serverCheckRunning);
        ConnectTest.await(() -> activity.offlineOverlay == null);
        // After the check succeeds, the server's URL is loaded.
        assertEquals(server.url(), loaded());
        // Resuming with another overlay checks the server.
        activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null);
        controller.pause().resume();
        assertTrue(activity.serverCheckRunning);
        // On the connect page the user chose after an overlay, a regained network checks nothing.
        ConnectTest.await(() -> !activity.serverCheckRunning);
        // The connect page chosen by the user; a regained network must then leave it alone.
        activity.showConnectPage(null, false);
        activity.networkCallback.onAvailable(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.serverCheckRunning);
        assertTrue(loaded().startsWith(CONNECT_PAGE));
    }

    @Test
    public void recreatedActivityKeepsTheFolderPickAndFollowsTheFontScale() {
        // The request code is kept to deliver the picker's result to the recreated activity.
        activity.pickFolder("r1", "acme");
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // Recreation destroys and rebuilds the activity; the pick in progress must survive it.
        MainActivity recreated = controller.recreate().get();
        assertTrue(recreated.folderPickActive);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAcme");
        // The tree URI is stored under the name acme given to pickFolder.
        shadowOf(recreated).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, recreated.sharedFolder.folderOf("acme"));
        assertFalse(recreated.folderPickActive);

        Configuration bigger = new Configuration(recreated.getResources().getConfiguration());
        // A font scale of 2.5 would plainly give 250, but the expected text zoom is 200.
        bigger.fontScale = 2.5f;
        controller.configurationChange(bigger);
        assertEquals(200, recreated.webView.getSettings().getTextZoom());
    }
}

/*
 * Checks MainActivity's WebView handling under Robolectric: back navigation, which links leave the
 * app, which asset requests are served or refused with 403, how main-frame load errors start a
 * server check or show the offline overlay, replacing the WebView when its renderer dies or hangs,
 * and the dialog that removes the old app package. Each test starts the activity with a plain
 * ACTION_MAIN intent and calls the WebView client's callbacks directly with hand-built requests.
 */
package com.peldalio.automa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Job 14 (back, links, blocked requests, renderer) and the old-app removal of job 1. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    /**
     * Builds a main-frame GET with a user gesture and no headers, so every check takes the
     * top-level navigation path.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Starts a fully set-up activity from an ACTION_MAIN intent, which carries no share for it to
     * handle.
     */
    private static MainActivity start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return c.get();
    }

    @Test
    public void backGoesBackElseDefault() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // With history, back goes one step and the activity stays open; without it, the default
        // back behaviour finishes the activity and the goBack count stays at one.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalLinkLeavesServerPageStays() {
        MainActivity activity = start();
        // Links on the configured server's origin stay in the WebView (false); other links return
        // true and open in an ACTION_VIEW activity.
        activity.config.setServerUrl("http://127.0.0.1:3100");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://127.0.0.1:3100/inbox")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/help")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/help", started.getDataString());
    }

    @Test
    public void assetsServedOthersForbidden() throws Exception {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Files under /assets/ on the https appassets host are served with a MIME type and a
        // readable body.
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView,
                request("https://appassets.androidplatform.net/assets/connect/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getData().read() >= 0);
        // A missing asset, a path outside /assets/ and the http scheme each get 403, while
        // requests to other hosts get null so the WebView loads them itself.
        for (String url : new String[]{"https://appassets.androidplatform.net/assets/missing.html",
                "https://appassets.androidplatform.net/other", "http://appassets.androidplatform.net/assets/connect/index.html"}) {
            assertEquals(url, 403, client.shouldInterceptRequest(activity.webView, request(url)).getStatusCode());
        }
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.org/a.js")));
        // Service workers' requests are handled the same way.
        assertEquals(403, ServiceWorkerShadow.client.shouldInterceptRequest(request("https://appassets.androidplatform.net/other")).getStatusCode());
    }

    @Test
    public void mainFrameLoadErrorOnTheServerChecksItOrWaitsOffline() throws Exception {
        MainActivity activity = start();
        activity.config.setServerUrl("http://127.0.0.1:3100");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // An error on a page outside the configured server is not counted.
        client.onReceivedError(activity.webView, request("https://example.org/"), error);
        assertEquals(0, activity.loadErrorCount);
        // An error on the server's own page is counted and starts a server check.
        client.onReceivedError(activity.webView, request("http://127.0.0.1:3100/inbox"), error);
        assertEquals(1, activity.loadErrorCount);
        assertTrue(activity.serverCheckRunning);
        android.net.ConnectivityManager manager = activity.getSystemService(android.net.ConnectivityManager.class);
        // With no active network, the next server error shows the offline overlay instead.
        shadowOf(manager).setActiveNetworkInfo(null);
        client.onReceivedError(activity.webView, request("http://127.0.0.1:3100/inbox"), error);
        assertEquals(unnamed.OverlayReason.OFFLINE, activity.offlineOverlay.getReason());
    }

    @Test
    public void goneRendererGetsNewWebView() {
        MainActivity activity = start();
        WebView old = activity.webView;
        // Returning true reports the crash as handled; the old view is destroyed and detached, and
        // a new one is put into rootLayout and loads the connect page.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(old, activity.webView);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNull(old.getParent());
        assertSame(activity.rootLayout, activity.webView.getParent());
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("https://appassets.androidplatform.net/assets/connect/"));
        // An unresponsive renderer with none to end: its WebView is replaced too.
        WebView second = activity.webView;
        new unnamed.RenderProcessClient(new unnamed.ActivityHook(activity, 8)).onRenderProcessUnresponsive(second, null);
        assertNotSame(second, activity.webView);
        assertSame(activity.rootLayout, activity.webView.getParent());
    }

    @Test
    public void oldAppDialogRemovesIt() {
        // Installing a package under the old app's name makes the start show the removal dialog.
        android.content.pm.PackageInfo old = new android.content.pm.PackageInfo();
        old.packageName = "app.automa.android";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        MainActivity activity = start();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming the dialog should start an ACTION_DELETE for that package; idling the looper
        // lets the click's work run.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The notification permission request of the start comes first.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips the activities started earlier until the delete one; if none matches, started ends
        // null and the assertion below fails.
        while (started != null && !Intent.ACTION_DELETE.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:app.automa.android", started.getDataString());
    }
}

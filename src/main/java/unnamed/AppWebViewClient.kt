/*
 * The WebView's client: serves the bundled pages at https://appassets.androidplatform.net/assets/
 * through the activity's requestHandlers and refuses any other request to that host, keeps the
 * server's pages and the bundled ones in the WebView and hands other links to the browser, tracks
 * page loads for the frozen-screen watchdog and the last path, sends main-frame load errors on
 * the server to the overlay and retry path, and gives a crashed renderer a new WebView.
 */
package unnamed

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.peldalio.automa.MainActivity

class AppWebViewClient(@JvmField val activity: MainActivity) : WebViewClient() {
    /** Set by a main-frame error of the current load, so its finish does not count as loaded. */
    private var loadFailed = false

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        intercept(activity, request.url)

    /** False keeps the navigation in the WebView; true means it went to another app. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Frames the page embeds load where the page put them.
        if (!request.isForMainFrame || isAssetHost(uri) || activity.config.isCurrentServer(uri)) return false
        activity.openBrowsableLink(uri)
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loadFailed = false
        val monitor = activity.frozenMonitor
        monitor.pageLoadStartedAt = SystemClock.uptimeMillis()
        monitor.pageLoading = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        val monitor = activity.frozenMonitor
        monitor.pageLoading = false
        monitor.pageLoadStartedAt = 0L
        // The connect page starts a clean history: back from it does not return to the old server.
        if (activity.connectPageLoading && url != null && url.startsWith(CONNECT_PAGE)) {
            activity.connectPageLoading = false
            view.clearHistory()
        }
        if (url != null && !loadFailed && keepPath(url)) {
            activity.loadErrorCount = 0
            activity.lastLoadAt = SystemClock.elapsedRealtime()
        }
    }

    /** In-page navigations of the server's app (history.pushState) move the last path too. */
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        if (url != null && !loadFailed) keepPath(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame || !activity.config.isCurrentServer(request.url)) return
        loadFailed = true
        activity.loadErrorCount++
        // Without any network the offline overlay waits for NetworkWatcher; else the check decides.
        if (activity.connectivityManager?.activeNetwork == null) {
            activity.showOfflineOverlay(OverlayReason.OFFLINE, null)
        } else {
            activity.checkServer(false)
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        replaceWebView(activity, view)
        return true
    }

    /** Saves a loaded page of the current server as last_path; true when it was one. */
    private fun keepPath(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!activity.config.isCurrentServer(uri)) return false
        val path = (uri.encodedPath?.takeIf { it.isNotEmpty() } ?: "/") +
            (uri.encodedQuery?.let { "?$it" } ?: "") + (uri.encodedFragment?.let { "#$it" } ?: "")
        if (PathCheck.isValid(path)) activity.config.setLastPath(path)
        return true
    }

    companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val CONNECT_PAGE = "https://$ASSET_HOST/assets/connect/index.html"

        @JvmStatic
        fun isAssetHost(uri: Uri): Boolean = ASSET_HOST.equals(uri.host, ignoreCase = true)

        /**
         * The answer for one request of a page or service worker: the bundled file, 403 for any
         * other request to the assets host (it never reaches the network), or null for the network.
         */
        @JvmStatic
        fun intercept(activity: MainActivity, uri: Uri): WebResourceResponse? {
            if (!isAssetHost(uri)) return null
            return activity.requestHandlers?.handle(uri) ?: MainActivity.forbiddenResponse(activity)
        }

        /**
         * Drops [view], whose renderer is gone, and builds a new WebView that reopens the page: at
         * once while the activity is in front, else on resume (reloadOnResume).
         */
        @JvmStatic
        fun replaceWebView(activity: MainActivity, view: WebView) {
            val current = view === activity.webView
            val url = view.url
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            if (!current || activity.isDestroyed) return
            activity.setUpWebView()
            // setUpWebView adds the WebView last; the overlay and the banner stay above it.
            activity.offlineOverlay?.bringToFront()
            activity.signInBanner?.let {
                it.bringToFront()
                activity.setWebViewTopMargin(it.height)
            }
            when {
                !MainActivity.resumed -> activity.reloadOnResume = true
                url != null && url.startsWith(CONNECT_PAGE) -> activity.showConnectPage(null, false)
                else -> activity.loadHomeUrl()
            }
        }
    }
}

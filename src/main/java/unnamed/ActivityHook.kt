/*
 * A hook the WebView calls back into the activity through, picked by kind: the request handler
 * that serves the bundled assets, and 8 the renderer listener (unresponsive and gone).
 */
package unnamed

import android.os.Build
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import com.peldalio.automa.MainActivity
import java.io.IOException

class ActivityHook(@JvmField val owner: Any, @JvmField val kind: Int) {

    constructor(activity: MainActivity) : this(activity, 0)

    /**
     * Kind 0: the file at [path] under src/main/assets (the part of the URL after /assets/), or
     * null when it is not a clean path or no such file is bundled.
     */
    fun handle(path: String): WebResourceResponse? {
        if (kind != 0) throw UnmatchedBranchException()
        if (!PathCheck.isValid("/$path")) return null
        val stream = try {
            (owner as MainActivity).assets.open(path)
        } catch (e: IOException) {
            return null
        }
        return WebResourceResponse(mimeOf(path), "utf-8", stream)
    }

    /**
     * Kind 8: a renderer that stopped answering is ended, so that its WebView reports it gone
     * and gets a new one; without a renderer to end, the WebView is replaced here.
     */
    fun onRenderProcessUnresponsive(view: WebView, renderer: Any?) {
        if (kind != 8) throw UnmatchedBranchException()
        val ended = Build.VERSION.SDK_INT >= 29 && renderer is WebViewRenderProcess && renderer.terminate()
        if (!ended) onRenderProcessGone(view)
    }

    /** Kind 8: the renderer answers again; nothing to do. */
    fun onRenderProcessResponsive(view: WebView, renderer: Any?) {
        if (kind != 8) throw UnmatchedBranchException()
    }

    /** Kind 8: [view]'s renderer is gone; a new WebView takes its place. */
    fun onRenderProcessGone(view: WebView) {
        if (kind != 8) throw UnmatchedBranchException()
        AppWebViewClient.replaceWebView(owner as MainActivity, view)
    }

    private fun mimeOf(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "ico" -> "image/x-icon"
        "woff2" -> "font/woff2"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
}

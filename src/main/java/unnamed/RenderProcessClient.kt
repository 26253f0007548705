/* The framework's renderer client (API 29+), handing its events to the ActivityHook 8 listener. */
package unnamed

import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient

class RenderProcessClient(@JvmField val listener: ActivityHook) : WebViewRenderProcessClient() {
    override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) =
        listener.onRenderProcessUnresponsive(view, renderer)

    override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) =
        listener.onRenderProcessResponsive(view, renderer)
}

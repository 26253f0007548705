/*
 * A request handler bound to where it serves: https://appassets.androidplatform.net/assets/...
 * goes to its handler with the rest of the path.
 */
package unnamed

import android.net.Uri
import android.webkit.WebResourceResponse

class HandlerRef(@JvmField val handler: ActivityHook) {

    /** The handler's answer for [uri], or null when [uri] is not its to serve. */
    fun match(uri: Uri): WebResourceResponse? {
        if (uri.scheme != "https" || !AppWebViewClient.isAssetHost(uri)) return null
        val path = uri.path ?: return null
        if (!path.startsWith(PREFIX)) return null
        return handler.handle(path.substring(PREFIX.length))
    }

    companion object {
        const val PREFIX = "/assets/"
    }
}

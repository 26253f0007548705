/*
 * Holds one value for its owner, picked by kind: 9 the list of request handlers (HandlerRef), and
 * the document-start script handle that WebViewCompatHelper.addDocumentStartScript returns.
 */
package unnamed

import android.net.Uri
import android.webkit.WebResourceResponse

class DataHolder(@JvmField val payload: Any?, @JvmField val kind: Int) {

    /** Kind 9: the first request handler's answer for [uri], or null when none serves it. */
    fun handle(uri: Uri): WebResourceResponse? {
        if (kind != 9) throw UnmatchedBranchException()
        return (payload as List<*>).firstNotNullOfOrNull { (it as HandlerRef).match(uri) }
    }
}

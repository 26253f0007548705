/*
 * Answers the service workers' requests as AppWebViewClient answers the pages': the bundled files,
 * 403 for the rest of the assets host, the network otherwise. ServiceWorkerClientAdapter hands
 * the requests to it.
 */
package unnamed

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.peldalio.automa.MainActivity

class AppServiceWorkerClient(@JvmField val activity: MainActivity) {

    fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
        AppWebViewClient.intercept(activity, request.url)
}

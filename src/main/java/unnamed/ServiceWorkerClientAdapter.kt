/* The framework's service-worker client, handing each request to the app's AppServiceWorkerClient. */
package unnamed

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

class ServiceWorkerClientAdapter(@JvmField val client: AppServiceWorkerClient) : ServiceWorkerClient() {
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
        client.shouldInterceptRequest(request)
}

package unnamed

import android.webkit.WebView
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

/** The WebView provider factory as BindingHelper serves it over the support-library boundary. */
interface WebViewFactorySource {
    fun getSupportedFeatures(): Array<out String>
    fun createWebView(webView: WebView): WebViewProviderBoundaryInterface
    fun getStatics(): StaticsBoundaryInterface
    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface
}

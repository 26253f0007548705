/* WebView calls that go through the provider's support library. */
package unnamed

import android.webkit.WebView
import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface

object WebViewCompatHelper {
    /**
     * Runs [script] at the start of every page of [allowedOrigins] in [view]. The DataHolder holds
     * the ScriptHandlerBoundaryInterface that removes it again. Throws when the feature is missing.
     */
    @JvmStatic
    fun addDocumentStartScript(view: WebView, script: String, allowedOrigins: Set<*>): DataHolder {
        if (!WebViewFeatures.documentStartScript.isApkSupported()) {
            throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
        }
        val handler = providerFor(view).boundary.addDocumentStartJavaScript(script, allowedOrigins.map { it.toString() }.toTypedArray())
        return DataHolder(BoundaryProxy.cast(ScriptHandlerBoundaryInterface::class.java, handler), 0)
    }

    /** The support-library side of [view]; needs the provider's factory. */
    @JvmStatic
    fun providerFor(view: WebView): WebViewProviderAdapter =
        WebViewProviderAdapter(WebkitProvider.source!!.createWebView(view))
}

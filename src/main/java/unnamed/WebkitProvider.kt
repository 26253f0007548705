/*
 * The installed WebView provider's support-library factory, loaded once from the provider's class
 * loader. Without one (an old WebView, or Robolectric, which has none) source is null and the
 * provider supports no APK feature.
 */
package unnamed

import android.webkit.WebView
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface

object WebkitProvider {
    /** The factory, in BindingHelper's WebView factory role, or null without one. */
    @JvmField
    val source: BindingHelper? = try {
        val glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, WebView.getWebViewClassLoader())
        BindingHelper(BoundaryProxy.cast(WebViewProviderFactoryBoundaryInterface::class.java,
            glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null)))
    } catch (e: Throwable) {
        null
    }

    /** The features the provider names, empty without a factory. */
    @JvmField
    val features: Set<String> = source?.getSupportedFeatures()?.toSet() ?: emptySet()

    /** Holds the factory's WebkitToCompatConverterBoundaryInterface, or null without a factory. */
    @JvmField
    val factory: ObjectBox = ObjectBox(source?.getWebkitToCompatConverter())
}

/* The WebView features the app asks for, by name. */
package unnamed

object WebViewFeatures {
    @JvmField val documentStartScript = FeatureSupport("DOCUMENT_START_SCRIPT", Int.MAX_VALUE)
    @JvmField val algorithmicDarkening = FeatureSupport("ALGORITHMIC_DARKENING", Int.MAX_VALUE)
    @JvmField val rendererClient = FeatureSupport("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", 29)
    @JvmField val serviceWorker = FeatureSupport("SERVICE_WORKER_BASIC_USAGE", 24)

    @JvmField
    val all: Map<String, FeatureSupport> =
        listOf(documentStartScript, algorithmicDarkening, rendererClient, serviceWorker).associateBy { it.name }
}

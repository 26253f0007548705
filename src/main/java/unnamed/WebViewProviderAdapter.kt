/* One WebView's support-library side. */
package unnamed

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface

class WebViewProviderAdapter(@JvmField val boundary: WebViewProviderBoundaryInterface)

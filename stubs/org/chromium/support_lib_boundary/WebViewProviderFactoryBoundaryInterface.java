/* Stand-in for the WebView support library's boundary interface WebViewProviderFactoryBoundaryInterface (not served): the members the app calls. */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;

/** The WebView provider's support-library factory. */
public interface WebViewProviderFactoryBoundaryInterface {
    String[] getSupportedFeatures();

    InvocationHandler createWebView(WebView webView);

    InvocationHandler getStatics();

    InvocationHandler getWebkitToCompatConverter();
}

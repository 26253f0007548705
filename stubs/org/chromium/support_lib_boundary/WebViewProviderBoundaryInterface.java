/* Stand-in for the WebView support library's boundary interface WebViewProviderBoundaryInterface (not served): the members the app calls. */
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

/** One WebView's support-library side. */
public interface WebViewProviderBoundaryInterface {
    InvocationHandler addDocumentStartJavaScript(String script, String[] allowedOriginRules);

    void setWebViewRendererClient(InvocationHandler client);
}

/* Stand-in for the WebView support library's boundary interface WebkitToCompatConverterBoundaryInterface (not served): the members the app calls. */
package org.chromium.support_lib_boundary;

import android.webkit.WebSettings;
import java.lang.reflect.InvocationHandler;

/** Turns framework WebView objects into their support-library side. */
public interface WebkitToCompatConverterBoundaryInterface {
    InvocationHandler convertSettings(WebSettings settings);
}

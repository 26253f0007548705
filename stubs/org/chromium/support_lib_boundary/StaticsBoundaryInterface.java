/* Stand-in for the WebView support library's boundary interface StaticsBoundaryInterface (not served): the members the app calls. */
package org.chromium.support_lib_boundary;

/** The provider's process-wide calls; the app calls none of them. */
public interface StaticsBoundaryInterface {
}

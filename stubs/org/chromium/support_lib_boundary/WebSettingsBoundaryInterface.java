/* Stand-in for the WebView support library's boundary interface WebSettingsBoundaryInterface (not served): the members the app calls. */
package org.chromium.support_lib_boundary;

/** A WebView's settings on the support-library side. */
public interface WebSettingsBoundaryInterface {
    void setAlgorithmicDarkeningAllowed(boolean allow);
}

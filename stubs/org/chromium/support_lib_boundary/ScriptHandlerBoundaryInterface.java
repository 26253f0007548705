/* Stand-in for the WebView support library's boundary interface ScriptHandlerBoundaryInterface (not served): the members the app calls. */
package org.chromium.support_lib_boundary;

/** The handle of an installed document-start script. */
public interface ScriptHandlerBoundaryInterface {
    void remove();
}

/*
 * Draws the app under transparent system bars (the insets listener keeps the content clear of
 * them). The subclasses add what their API level offers.
 */
package unnamed

import android.graphics.Color
import android.view.View
import android.view.Window

open class EdgeToEdgeBase {
    open fun apply(statusBarStyle: BarStyle, navigationBarStyle: BarStyle, window: Window, view: View,
                   statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    /** Below API 28 there is no cutout mode. */
    open fun applyCutout(window: Window) {}
}

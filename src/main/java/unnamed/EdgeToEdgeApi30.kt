/* From API 30 the window stops fitting the bars and their icons follow the dark flags. */
package unnamed

import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager

class EdgeToEdgeApi30 : EdgeToEdgeApi29() {
    override fun apply(statusBarStyle: BarStyle, navigationBarStyle: BarStyle, window: Window, view: View,
                       statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        window.setDecorFitsSystemWindows(false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false
        window.isStatusBarContrastEnforced = false
        val light = (if (statusBarIsDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) or
            (if (navigationBarIsDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        window.insetsController?.setSystemBarsAppearance(light,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    override fun applyCutout(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}

/* From API 29 the system adds no contrast scrim behind the navigation bar. */
package unnamed

import android.view.View
import android.view.Window

open class EdgeToEdgeApi29 : EdgeToEdgeApi28() {
    override fun apply(statusBarStyle: BarStyle, navigationBarStyle: BarStyle, window: Window, view: View,
                       statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        super.apply(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark)
        window.isNavigationBarContrastEnforced = false
        window.isStatusBarContrastEnforced = false
    }
}

/* From API 28 the content also goes into the display cutout along the short edges. */
package unnamed

import android.view.Window
import android.view.WindowManager

open class EdgeToEdgeApi28 : EdgeToEdgeBase() {
    override fun applyCutout(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

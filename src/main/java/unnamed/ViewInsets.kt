/* Sets the listener that a view's window insets go to. */
package unnamed

import android.view.View

object ViewInsets {
    @JvmStatic
    fun setListener(view: View, listener: InsetsListener) {
        view.setOnApplyWindowInsetsListener(listener)
    }
}

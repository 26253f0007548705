/*
 * Picked by kind: 10 the splash screen below API 31 (its window shows the app's black background
 * until the first frame), 11 a WebView's support-library settings for algorithmic darkening.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface

open class CompatAdapter(@JvmField val target: Any?, @JvmField val kind: Int) {

    /** Kind 10: the window shows black, like the root layout, while the app starts. */
    open fun install() {
        if (kind != 10) throw UnmatchedBranchException()
        (target as Activity).window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
    }

    /** Kind 11: lets the WebView darken pages that have no dark theme of their own. */
    open fun applyDarkening() {
        if (kind != 11) throw UnmatchedBranchException()
        (target as WebSettingsBoundaryInterface).setAlgorithmicDarkeningAllowed(true)
    }
}

/*
 * Moves the WebView down by the sign-in banner's height whenever the banner is laid out.
 */
package unnamed

import android.view.View
import com.peldalio.automa.MainActivity

class BannerLayoutListener(private val activity: MainActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        if (activity.signInBanner === v) activity.setWebViewTopMargin(bottom - top)
    }
}

/*
 * What back does, picked by kind: 5 goes back in the WebView's history, and with no history left
 * leaves the callback aside for once so that the default (closing the activity) runs.
 */
package unnamed

import androidx.activity.OnBackPressedCallback
import com.peldalio.automa.MainActivity

class BackAction(@JvmField val activity: MainActivity, @JvmField val kind: Int) : (OnBackPressedCallback) -> Unit {

    override fun invoke(callback: OnBackPressedCallback) {
        if (kind != 5) throw UnmatchedBranchException()
        val view = activity.webView
        if (view != null && view.canGoBack()) {
            view.goBack()
            return
        }
        callback.isEnabled = false
        activity.getOnBackPressedDispatcher().onBackPressed()
        callback.isEnabled = true
    }
}

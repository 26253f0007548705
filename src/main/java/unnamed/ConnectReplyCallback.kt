/*
 * The connect page's answer to window.__automaConnectRequested: "waiting" means the page takes the
 * request over; any other answer loads the home page.
 */
package unnamed

import android.webkit.ValueCallback
import com.peldalio.automa.MainActivity

class ConnectReplyCallback(private val activity: MainActivity) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (value == "\"waiting\"") return
        activity.loadHomeUrl()
    }
}

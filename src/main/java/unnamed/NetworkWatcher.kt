/* The default-network callback: losing the network shows the offline overlay, regaining it checks the server. */
package unnamed

import android.net.ConnectivityManager
import android.net.Network
import com.peldalio.automa.MainActivity

class NetworkWatcher(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        activity.mainHandler.post {
            if (!activity.isDestroyed) activity.showOfflineOverlay(OverlayReason.OFFLINE, null)
        }
    }

    override fun onAvailable(network: Network) {
        activity.mainHandler.post {
            val overlay = activity.offlineOverlay
            if (!activity.isDestroyed && (overlay != null || activity.connectOverlayShown && activity.isOnAppPage)) activity.checkServer(false)
        }
    }
}

/*
 * One small action bound to the activity, picked by kind: the lazy values (0 the
 * ConnectivityManager, 2 the FrozenScreenMonitor), the sign-in banner's action (1) and the offline
 * overlay's three buttons (3, 4, 5).
 */
package unnamed

import com.peldalio.automa.MainActivity

class ActivityAction(@JvmField val kind: Int, @JvmField val activity: MainActivity) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager?
        1 -> activity.showConnectPage(null, false)
        2 -> FrozenScreenMonitor(activity.applicationContext)
        3 -> activity.checkServer(true)
        4 -> activity.showConnectPage(null, false)
        5 -> activity.reconnect()
        else -> throw UnmatchedBranchException()
    }
}

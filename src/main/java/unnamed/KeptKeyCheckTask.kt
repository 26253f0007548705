/*
 * A connect request brought another key for the current server: checks on a background thread
 * whether the kept key still works. If it does, the request is dropped and home loads with the
 * kept key; otherwise the connect page shows the pending request so the user decides.
 */
package unnamed

import com.peldalio.automa.MainActivity

class KeptKeyCheckTask(
    private val activity: MainActivity,
    private val url: String,
    private val keptKey: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val status = try {
            activity.config.checkServer(url, keptKey)
        } catch (e: Exception) {
            ServerStatus.UNREACHABLE
        }
        activity.mainHandler.post { finish(status) }
    }

    private fun finish(status: ServerStatus) {
        if (activity.isDestroyed) return
        if (status == ServerStatus.WORKS) {
            activity.config.clearPendingConnect()
            ServerAuth.originOf(android.net.Uri.parse(url))?.let { activity.trustedOrigins.add(it) }
            activity.loadHomeUrl()
        } else {
            activity.showConnectPage(null, status == ServerStatus.UNREACHABLE)
        }
    }
}

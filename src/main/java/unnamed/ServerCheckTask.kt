/*
 * Asks the server at [target] for /api/health on a background thread, then on the main thread:
 * an answer loads the server, 5xx shows STARTING and checks again later, no answer shows the
 * UNREACHABLE overlay with the next attempt's countdown.
 */
package unnamed

import android.net.Uri
import com.peldalio.automa.MainActivity
import java.net.HttpURLConnection
import java.net.URL

class ServerCheckTask(private val target: String, private val activity: MainActivity) : Runnable {
    override fun run() {
        val code = try {
            val uri = Uri.parse(target)
            val origin = "${uri.scheme}://${uri.encodedAuthority}"
            val connection = URL("$origin/api/health").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try { connection.responseCode } finally { connection.disconnect() }
        } catch (e: Exception) {
            -1
        }
        activity.mainHandler.post { finish(code) }
    }

    private fun finish(code: Int) {
        if (activity.pendingCheckTask === this) activity.pendingCheckTask = null
        activity.serverCheckRunning = false
        if (activity.isDestroyed) return
        when {
            code in 500..599 -> {
                activity.showOfflineOverlay(OverlayReason.STARTING, null)
                val retry = RetryTask(activity)
                activity.pendingRetryTask = retry
                activity.mainHandler.postDelayed(retry, 3000L)
            }
            code > 0 -> {
                activity.attemptIndex = 0
                activity.autoRetryCount = 0
                val overlay = activity.offlineOverlay
                if (overlay != null || activity.forceReconnect || !activity.isOnAppPage) {
                    activity.removeOfflineOverlay()
                    activity.loadHomeUrl()
                }
            }
            else -> {
                activity.attemptIndex++
                activity.autoRetryCount++
                activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null)
            }
        }
    }
}

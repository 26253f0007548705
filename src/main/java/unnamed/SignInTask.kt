/*
 * Proves a server with a key on a background thread, then acts on the main thread. Mode 0 signs in
 * with the stored key (startSignIn); mode 1 proves a new key from a connect request and stores it
 * when proven. Proven: the origin is trusted, the banner goes and home loads. Refused: mode 0 shows
 * the sign-in banner over the server's page, mode 1 the connect page with the error. No answer: the
 * unreachable overlay of the server checks.
 */
package unnamed

import android.os.SystemClock
import com.peldalio.automa.MainActivity

class SignInTask(
    private val activity: MainActivity,
    private val url: String,
    private val secret: String,
    private val origin: String,
    private val mode: Int,
) : Runnable {
    override fun run() {
        val status = try {
            activity.config.checkServer(url, secret)
        } catch (e: Exception) {
            ServerStatus.UNREACHABLE
        }
        activity.mainHandler.post { finish(status) }
    }

    private fun finish(status: ServerStatus) {
        if (mode == 0) activity.signInInFlight = false
        if (activity.isDestroyed) return
        when (status) {
            ServerStatus.WORKS -> {
                if (mode == 1) {
                    activity.config.storeSecret(origin, secret)
                    activity.config.clearPendingConnect()
                }
                activity.trustedOrigins.add(origin)
                activity.hideSignInBanner()
                activity.loadHomeUrl()
            }
            ServerStatus.REJECTED -> if (mode == 1) {
                activity.showConnectPage("The server did not accept this key.", false)
            } else {
                activity.showSignInBanner(origin)
                activity.signInBannerShownAt = SystemClock.elapsedRealtime()
                activity.syncSessionCookie()
                activity.webView.loadUrl(url)
            }
            ServerStatus.UNREACHABLE -> activity.showOfflineOverlay(OverlayReason.UNREACHABLE, null)
        }
    }
}

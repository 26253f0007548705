/* Counts down to the next automatic try on [overlay]: progress and status each second, reconnect at the end. */
package unnamed

import android.content.res.Resources
import android.os.CountDownTimer
import com.peldalio.automa.R

class ReconnectCountdown(
    private val total: Long,
    private val overlay: OfflineOverlayView,
    private val res: Resources,
) : CountDownTimer(total, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        overlay.progressBar.progress = ((total - millisUntilFinished) * 100 / total).toInt()
        overlay.statusView.text = res.getString(R.string.reconnecting_in, ((millisUntilFinished + 999) / 1000).toInt())
    }

    override fun onFinish() {
        overlay.progressBar.progress = 100
        overlay.countdown = null
        overlay.activity.reconnect()
    }
}

/*
 * The full-screen overlay for OFFLINE, UNREACHABLE and STARTING: title, message, status, progress,
 * and three buttons (try again, change server, reconnect now).
 */
package unnamed

import android.graphics.Color
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.peldalio.automa.MainActivity
import com.peldalio.automa.R

class OfflineOverlayView(
    @JvmField val activity: MainActivity,
    retry: () -> Any?,
    changeServer: () -> Any?,
    reconnectNow: () -> Any?,
) : LinearLayout(activity) {
    @JvmField val titleView = TextView(activity)
    @JvmField val messageView = TextView(activity)
    @JvmField val statusView = TextView(activity)
    @JvmField val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    @JvmField var reason: OverlayReason? = null
    @JvmField var countdown: CountDownTimer? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        isClickable = true
        titleView.textSize = 22f
        for (text in listOf(titleView, messageView, statusView)) text.setTextColor(Color.WHITE)
        listOf(titleView, messageView, statusView, progressBar).forEach { addView(it) }
        button(R.string.try_again, retry)
        button(R.string.change_server, changeServer)
        button(R.string.reconnect_now, reconnectNow)
    }

    fun getReason(): OverlayReason? = reason

    private fun button(word: Int, action: () -> Any?) {
        addView(Button(context).apply { setText(word); setOnClickListener { action() } })
    }
}

/*
 * Ends one Termux run (kind 1): the first answer wins, the result receiver is unregistered, the
 * watchdog removed, and the JSON reaches the callback on the main thread.
 */
package unnamed

import com.peldalio.automa.MainActivity
import org.json.JSONObject

class TermuxCompletion(
    private val settled: BoolHolder,
    private val activity: MainActivity,
    private val callback: JsonCallback,
    private val receiverHolder: ObjectHolder,
    @JvmField val kind: Int,
) {
    fun invoke(json: JSONObject) {
        synchronized(settled) {
            if (settled.value) return
            settled.value = true
        }
        val receiver = receiverHolder.value as TermuxResultReceiver?
        if (receiver != null) {
            activity.rootLayout?.removeCallbacks(receiver.watchdog)
            runCatching { activity.unregisterReceiver(receiver) }
        }
        activity.runOnUiThread { callback.invoke(json) }
    }
}

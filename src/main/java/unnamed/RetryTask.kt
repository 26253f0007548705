/* A server check posted for later on the activity's main handler. */
package unnamed

import com.peldalio.automa.MainActivity

class RetryTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.pendingRetryTask === this) activity.pendingRetryTask = null
        activity.checkServer(false)
    }
}

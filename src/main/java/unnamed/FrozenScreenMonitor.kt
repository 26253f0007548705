/*
 * The frozen-screen watchdog's state, shared by the activity (main thread) and the watch loop
 * (TaskRunner kind 3, its own thread): pings through [handler], visibility, page loading.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong

class FrozenScreenMonitor(@JvmField val context: Context) {
    /** Pings sent by the watch loop and the last one the main thread answered. */
    class Heartbeat {
        @Volatile @JvmField var sent = 0L
        @JvmField val acknowledged = AtomicLong()
    }

    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val heartbeat = Heartbeat()
    @JvmField var watcher: Thread? = null
    @Volatile @JvmField var stopped = false
    @Volatile @JvmField var visible = false
    @Volatile @JvmField var busySince = 0L
    @Volatile @JvmField var touched = false
    @Volatile @JvmField var pageLoading = false
    @Volatile @JvmField var pageLoadStartedAt = 0L
    @Volatile @JvmField var pageWatchEnabled = true

    /** The loop only counts stalls while the activity is on screen. */
    val active: Boolean get() = visible
}

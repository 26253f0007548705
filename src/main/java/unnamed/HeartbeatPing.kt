/* Posted on the main thread by the frozen-screen watch; running it answers ping [pingId]. */
package unnamed

class HeartbeatPing(private val watchdog: FrozenScreenMonitor, private val pingId: Long) : Runnable {
    override fun run() {
        watchdog.heartbeat.acknowledged.set(pingId)
    }
}

/*
 * Runs one deferred job picked by kind. Kind 3 is a loop that checks every two seconds whether its
 * last ping posted through watchdog.handler was answered, whether its own sleep ran late, and how
 * long a page has been loading. Once a limit is passed, it records why, ends the app's tasks and
 * kills the process. Kind 4 answers a Termux run that is still going on.
 */
package unnamed

import android.app.ActivityManager
import android.os.Process
import android.os.SystemClock
import org.json.JSONObject

class TaskRunner(val payload: Any, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            3 -> {
                val watchdog = payload as FrozenScreenMonitor
                var lastTick = SystemClock.uptimeMillis()
                var missedBeats = 0
                var lateTicks = 0
                while (!watchdog.stopped) {
                    try {
                        Thread.sleep(2000L)
                    } catch (e: InterruptedException) {
                        // An interrupt ends the loop without closing anything.
                        return
                    }
                    val now = SystemClock.uptimeMillis()
                    // How much longer than the 2 s sleep this tick took.
                    val delay = now - lastTick - 2000L
                    if (!watchdog.active) {
                        // While inactive, both counters reset, so stalls before reactivation never
                        // count toward a kill.
                        missedBeats = 0
                        lateTicks = 0
                    } else {
                        val heartbeat = watchdog.heartbeat
                        // A ping counts as answered when none has been sent yet (sent is 0) or
                        // when acknowledged has caught up; for example, sent 5 with acknowledged 4
                        // is still waiting.
                        val answered = !(heartbeat.sent != 0L && heartbeat.acknowledged.get() < heartbeat.sent)
                        val pageLoadStartedAt = watchdog.pageLoadStartedAt
                        val pageLoadTime: Long? =
                            if (watchdog.pageWatchEnabled && pageLoadStartedAt != 0L && watchdog.pageLoading) {
                                now - pageLoadStartedAt
                            } else {
                                null
                            }
                        if (answered) {
                            missedBeats = 0
                        } else {
                            missedBeats++
                        }
                        // A delay of 4000 means the tick took 6 s instead of 2; any shorter tick
                        // resets the streak.
                        if (delay >= 4000L) {
                            lateTicks++
                        } else {
                            lateTicks = 0
                        }
                        // The limits are six unanswered checks in a row, three consecutive ticks
                        // at least 4 s late, or a page loading for 20 s or more.
                        if (missedBeats >= 6 || lateTicks >= 3 || pageLoadTime != null && pageLoadTime >= 20000L) {
                            val pageFrozen = pageLoadTime != null && pageLoadTime >= 20000L
                            val context = watchdog.context
                            // Written with commit rather than apply, so the flags reach storage
                            // before the process is killed below.
                            val editor = context.getSharedPreferences("automa", 0).edit()
                                .putBoolean("closedBecauseFrozen", true)
                            if (pageFrozen) {
                                editor.putLong("closedForFrozenPageAt", System.currentTimeMillis())
                            }
                            editor.commit()
                            // Failures while finishing tasks are swallowed, so the kill still
                            // happens.
                            runCatching {
                                val activityManager = context.getSystemService("activity") as ActivityManager
                                for (task in activityManager.appTasks) {
                                    task.finishAndRemoveTask()
                                }
                            }
                            Process.killProcess(Process.myPid())
                            return
                        }
                        // A new ping goes out only after the previous one was answered, so an
                        // unanswered ping keeps its id and keeps counting as missed.
                        if (answered) {
                            val pingId = ++watchdog.heartbeat.sent
                            watchdog.handler.post(HeartbeatPing(watchdog, pingId))
                        }
                    }
                    // Updated on every tick, active or not, so delay always measures only the last
                    // sleep.
                    lastTick = now
                }
            }
            4 -> {
                val callback = payload as TermuxCompletion
                // Replies at once with ok and pending both true.
                val result = JSONObject().put("ok", true).put("pending", true)
                callback.invoke(result)
            }
            else -> throw UnmatchedBranchException()
        }
    }
}

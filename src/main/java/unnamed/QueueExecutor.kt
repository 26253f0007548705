/* Hands tasks on to the executor it wraps (a background pool or a serial executor). */
package unnamed

import java.util.concurrent.Executor

class QueueExecutor(@JvmField val executor: Executor) : Executor {
    override fun execute(command: Runnable) = executor.execute(command)
}

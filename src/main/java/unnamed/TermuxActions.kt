/*
 * The per-process part of the Termux result actions: a random value and a counter, so every run
 * gets its own broadcast action and PendingIntent request code.
 */
package unnamed

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object TermuxActions {
    @JvmField
    val sequence = IncomingShare(UUID.randomUUID().toString(), AtomicInteger())
}

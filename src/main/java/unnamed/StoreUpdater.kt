/*
 * Runs a caller's transform on the value held during initialization between lock.c() and
 * lock.e(null), and passes any changed value to guard.j before storing it.
 */
package unnamed

/** Lets init tasks replace the current value while initialization is still running. */
class StoreUpdater(
    val store: gz,
    val initState: t30,
    val valueHolder: v30,
    val guard: yf,
) {
    suspend fun updateData(transform: ye): Any? {
        val lock = store as iz
        lock.c()
        try {
            check(!initState.a) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }
            val currentData = valueHolder.a
            val updated = (transform as suspend (Any?) -> Any?).invoke(currentData)
            // If the transform returns an equal value, guard.j is skipped and nothing is written.
            if (updated != valueHolder.a) {
                guard.j(updated, false)
                valueHolder.a = updated
            }
            return valueHolder.a
        } finally {
            // Sits in finally so lock.e(null) runs even when the check or the transform throws.
            lock.e(null)
        }
    }
}

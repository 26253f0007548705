/*
 * Produces the starting value. Each queued handler may rewrite owner's raw value through a
 * StoreUpdater sharing this lock and flag, then the flag is closed and the value is returned with
 * its hash and version.
 */
package unnamed

class StoreInitializer(
    private val owner: yf,
    private val handlers: g80,
) : suspend () -> se {

    override suspend fun invoke(): se {
        val store = iz()
        val initState = t30()
        val valueHolderLocal = v30()

        val raw = owner.f(true) as se
        valueHolderLocal.a = raw.b

        val updater = StoreUpdater(store, initState, valueHolderLocal, owner)
        val tasks = handlers.d as List<*>?
        if (tasks != null) {
            for (handlerObj in tasks) {
                (handlerObj as suspend (StoreUpdater) -> Any?).invoke(updater)
            }
        }
        handlers.d = null

        store.c()
        try {
            // From here on, StoreUpdater.updateData fails its check, so a handler that kept the
            // updater can no longer change the value.
            initState.a = true
        } finally {
            store.e(null)
        }

        val value = valueHolderLocal.a
        // A null value gets hash 0.
        val hash = value?.hashCode() ?: 0
        val version = owner.g().a()
        return se(value, hash, version)
    }
}

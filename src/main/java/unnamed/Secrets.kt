/*
 * Seals the key of a connect request for pending_connect; ServerStore.getPendingConnect reads it
 * back with SecretCodec.decode.
 */
package unnamed

object Secrets {
    /** The sealed form of [key], or null when it can't be sealed. */
    @JvmStatic
    fun protect(key: String): String? = runCatching { SecretCodec.encode(key) }.getOrNull()
}

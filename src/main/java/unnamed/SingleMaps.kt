/* Look-alike of kotlin.collections.mapOf(pair): a map of one entry. */
package unnamed

object SingleMaps {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <K, V> mapOf(pair: ValuePair): Map<K, V> = mapOf(pair.first as K to pair.second as V)
}

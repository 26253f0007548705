/* Look-alike of kotlin.collections.EmptySet. */
package unnamed

object EmptyEntries {
    @JvmField
    val SET: Set<Any?> = emptySet()
}

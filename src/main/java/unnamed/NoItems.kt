/* Look-alike of kotlin.collections.EmptyList. */
package unnamed

object NoItems {
    @JvmField
    val LIST: List<Any?> = emptyList()
}

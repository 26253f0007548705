/* Look-alike of kotlin.collections.joinToString with its default mask (62: only the separator given). */
package unnamed

object Joining {
    /** Joins [items] with [separator]; null prefix/postfix/transform mean none. */
    @JvmStatic
    fun joinToString(
        items: Iterable<*>,
        separator: CharSequence,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        mask: Int,
    ): String = items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)
}

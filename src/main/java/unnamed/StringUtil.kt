/* Look-alike of kotlin.text functions used by the Java code. */
package unnamed

object StringUtil {
    @JvmStatic
    fun containsText(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean =
        text.contains(other, ignoreCase)

    /** The first [length] characters of [text] (kotlin.text.take). */
    @JvmStatic
    fun truncate(length: Int, text: String): String = text.take(length)

    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()
}

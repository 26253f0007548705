/* Look-alike of kotlin.text.startsWith. */
package unnamed

object Prefixes {
    @JvmStatic
    fun startsWith(text: String, prefix: String): Boolean = text.startsWith(prefix)
}

/* Look-alike of kotlin.collections.listOf(vararg) for Java callers. */
package unnamed

object ListFactory {
    @JvmStatic
    fun <T> listOf(values: Array<out T>): List<T> = values.asList()
}

/* Look-alike of kotlin.collections listOf / listOfNotNull over an array. */
package unnamed

object ArrayLists {
    @JvmStatic
    fun <T> listOf(values: Array<out T>): List<T> = values.asList()

    @JvmStatic
    fun <T : Any> listOfNotNull(values: Array<out T?>): List<T> = values.filterNotNull()
}

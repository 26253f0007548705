/* Look-alike of kotlin.ranges: keeps a number inside a range. */
package unnamed

object Ranges {
    @JvmStatic
    fun coerceIn(value: Int, minimum: Int, maximum: Int): Int = value.coerceIn(minimum, maximum)
}

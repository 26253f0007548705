/* Look-alike of kotlin's string concatenation helpers. */
package unnamed

object StringConcat {
    @JvmStatic
    fun concat2(first: String?, second: String?): String = first + second

    @JvmStatic
    fun concat3(first: String?, second: String?, third: String?): String = first + second + third
}

/* Look-alike of kotlin.Result's failure: wraps a thrown exception as a value. */
package unnamed

object Results {
    @JvmStatic
    fun failure(exception: Throwable): Any = ResultFailure(exception)
}

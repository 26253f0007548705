/* Look-alike of kotlin.Result.Failure: a result that holds the exception thrown. */
package unnamed

class ResultFailure(@JvmField val exception: Throwable) {
    override fun toString(): String = "Failure($exception)"
}

/*
 * Look-alike of kotlin.jvm.internal.Intrinsics and lazy { }: equality, null checks and lazy values
 * for the Java code.
 */
package unnamed

object KotlinSupport {
    /** A value built by [init] on first use (kotlin.lazy). */
    @JvmStatic
    fun lazyOf(init: () -> Any?): LazyValue = LazyValue(lazy(init))

    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean = first == second

    /** Throws NullPointerException when [value] is null. */
    @JvmStatic
    fun checkNotNull(value: Any?) {
        kotlin.checkNotNull(value) { "value is null" }
    }
}

/* Look-alike of kotlin.Lazy: a value built on first access. */
package unnamed

class LazyValue(private val lazyValue: Lazy<Any?>) {
    val value: Any?
        get() = lazyValue.value
}

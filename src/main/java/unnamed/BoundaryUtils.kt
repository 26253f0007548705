/* BindingHelper's boundary helpers: the cast of BoundaryProxy and a null check. */
package unnamed

import java.util.Objects

object BoundaryUtils {
    @JvmStatic
    fun castTo(type: Class<*>, target: Any?): Any? = BoundaryProxy.cast(type, target)

    @JvmStatic
    fun checkNotNull(value: Any?) {
        Objects.requireNonNull(value)
    }
}

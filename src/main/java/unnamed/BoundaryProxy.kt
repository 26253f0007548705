/*
 * Reaches an object of the WebView provider's support library through a boundary interface: the
 * provider hands InvocationHandlers across its class loader, and a proxy of the interface calls them.
 */
package unnamed

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object BoundaryProxy {
    /** [target] as a [type]: itself when it already is one, else a proxy calling its handler. */
    @JvmStatic
    fun cast(type: Class<*>, target: Any?): Any? = when {
        target == null || type.isInstance(target) -> target
        else -> Proxy.newProxyInstance(BoundaryProxy::class.java.classLoader, arrayOf(type), target as InvocationHandler)
    }
}

/*
 * The renderer client handed to the provider's support library below API 29: the library calls it
 * by method name, and the events reach the ActivityHook 8 listener that clientBox holds.
 */
package unnamed

import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class RendererClientAdapter(@JvmField val clientBox: ObjectBox) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        val listener = clientBox.target as ActivityHook
        when (method.name) {
            "onRendererUnresponsive" -> listener.onRenderProcessUnresponsive(args!![0] as WebView, args[1])
            "onRendererResponsive" -> listener.onRenderProcessResponsive(args!![0] as WebView, args[1])
            "getSupportedFeatures" -> return arrayOf("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE")
        }
        return null
    }
}

/* Platform calls that differ by API level: WebView features, receiver flags, permission checks. */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process

object Compat {
    /** Whether the framework or the WebView APK supports the named feature; unknown names are not. */
    @JvmStatic
    fun isFeatureSupported(name: String): Boolean = WebViewFeatures.all[name]?.isSupported() ?: false

    /** Registers [receiver]; [flags] (4 is RECEIVER_NOT_EXPORTED) apply from API 33, where they exist. */
    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? =
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, flags)
        else context.registerReceiver(receiver, filter)

    /** 0 when this process holds [permission], -1 when not. */
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}

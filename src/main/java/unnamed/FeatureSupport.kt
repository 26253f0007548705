/*
 * One WebView feature: supported by the framework from API level [frameworkLevel] (never for
 * Int.MAX_VALUE), or by the WebView APK when its provider names [name].
 */
package unnamed

import android.os.Build

class FeatureSupport(@JvmField val name: String, @JvmField val frameworkLevel: Int) {
    fun isFrameworkSupported(): Boolean = Build.VERSION.SDK_INT >= frameworkLevel

    fun isApkSupported(): Boolean = name in WebkitProvider.features

    fun isSupported(): Boolean = isFrameworkSupported() || isApkSupported()
}

/* The platform splash screen from API 31: it goes away as soon as the app draws. */
package unnamed

import android.app.Activity
import android.os.Build

class SplashScreenApi31(@JvmField val activity: Activity) : CompatAdapter(activity, 10) {
    override fun install() {
        if (Build.VERSION.SDK_INT >= 31) {
            activity.splashScreen.setOnExitAnimationListener { it.remove() }
        }
    }
}

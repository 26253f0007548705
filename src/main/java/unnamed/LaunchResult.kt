package unnamed

import android.content.Intent

/** An activity result: its code and data. */
class LaunchResult(@JvmField val resultCode: Int, @JvmField val data: Intent?)

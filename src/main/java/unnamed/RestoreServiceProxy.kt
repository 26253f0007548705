package unnamed

import android.os.IBinder

/** The restore service's remote binder. */
class RestoreServiceProxy(@JvmField val remote: IBinder)

package unnamed

import android.os.Binder
import com.google.android.gms.tasks.TaskCompletionSource

/** The binder the restore service answers through; it completes completionSource. */
class RestoreCallback(@JvmField val completionSource: TaskCompletionSource<*>) : Binder()

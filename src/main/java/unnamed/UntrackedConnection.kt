package unnamed

import android.content.ServiceConnection

/** A service connection that BindingHelper binds and unbinds without keeping it in its map. */
interface UntrackedConnection : ServiceConnection

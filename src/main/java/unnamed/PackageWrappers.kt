package unnamed

import android.content.Context

/** A context wrapper whose package manager BindingHelper asks. */
class PackageWrappers(@JvmField val context: Context) {
    companion object {
        @JvmStatic
        fun of(context: Context): PackageWrappers = PackageWrappers(context)
    }
}

package unnamed

/** A launch request waiting for its result: the fragment's who and the request code. */
class PendingLaunch(@JvmField val who: String, @JvmField val requestCode: Int)

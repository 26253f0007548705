package unnamed

/** Receives an activity result that waits for its pending launch request. */
interface LaunchResultCallback {
    fun deliverPending(any: Any?)
}

package unnamed

/** Told when a fragment's view owner appears. */
interface ViewOwnerObserver {
    fun checkViewCreated(any: Any?)
}

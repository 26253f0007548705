package unnamed

/** Told when a call fails, with its message. */
interface FailureListener {
    fun onFailure(message: String)
}

package unnamed

/** Told when a client fails to connect. */
interface ConnectionFailureListener {
    fun onConnectionFailed(status: ConnectionOutcome)
}

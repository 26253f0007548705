package unnamed

/** Told when a client's connection attempt ends. */
interface ConnectionReportCallback {
    fun onStatusChanged(status: ConnectionOutcome)
}

package unnamed

/** How a connection attempt ended; 0 is success. */
class ConnectionOutcome(@JvmField val errorCode: Int)

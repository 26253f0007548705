package unnamed

/** A client's telemetry configuration. */
class ClientConfig(
    @JvmField val version: Int,
    @JvmField val invocationsEnabled: Boolean,
    @JvmField val timingEnabled: Boolean,
    @JvmField val batchPeriod: Int,
    @JvmField val maxInBatch: Int,
)

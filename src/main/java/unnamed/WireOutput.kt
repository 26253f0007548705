package unnamed

/** Where a message's field tags and lengths are written. */
interface WireOutput {
    fun writeTag(fieldNumber: Int, wireType: Int)
    fun writeLength(length: Int)
}

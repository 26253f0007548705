package unnamed

/** Writes a message's body through a WireWriter. */
interface WireSchema {
    fun writeTo(message: WireMessage, writer: WireWriter)
}

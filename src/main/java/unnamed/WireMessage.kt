package unnamed

/** A message whose body a WireSchema writes. */
interface WireMessage {
    fun serializedSize(schema: WireSchema): Int
}

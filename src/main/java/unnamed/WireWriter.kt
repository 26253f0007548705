package unnamed

/** Writes nested messages; a WireSchema writes a message's body back through it. */
interface WireWriter

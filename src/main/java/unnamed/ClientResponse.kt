package unnamed

/** A response that a client's ResponseSink takes. */
interface ClientResponse : ApiResponse

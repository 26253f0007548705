package unnamed

/** A response from an API call. */
interface ApiResponse

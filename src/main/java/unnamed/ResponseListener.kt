package unnamed

/** Receives an API response. */
interface ResponseListener {
    fun forward(response: ApiResponse)
}

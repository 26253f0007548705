package unnamed

/** A call made on a connected client, completing the task source it is given. */
interface ClientCall {
    fun accept(client: Any, taskSource: Any)
}

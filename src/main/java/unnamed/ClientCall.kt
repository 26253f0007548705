package unnamed

/** A call made on a connected client, completing the task source it is given. */
interface ClientCall {
    fun accept(o: Any, o2: Any)
}

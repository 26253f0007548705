package unnamed

/** Finds a hosted fragment by its who. */
interface FragmentStore {
    fun findByWho(who: String): ViewFragment?
}

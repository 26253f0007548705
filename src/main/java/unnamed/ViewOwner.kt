package unnamed

/** The owner of a fragment's view. */
interface ViewOwner

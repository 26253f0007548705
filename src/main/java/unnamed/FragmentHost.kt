package unnamed

import java.util.ArrayDeque

/** Hosts fragments: the launch requests still waiting for their results and the fragments by who. */
interface FragmentHost {
    val launchedRequests: ArrayDeque<Any>
    val fragmentStore: FragmentStore
}

/* Look-alike of a bounded buffer (kotlin.collections.ArrayDeque with a capacity): at most [capacity] items. */
package unnamed

class SizedBuffer(@JvmField val capacity: Int)

/* Look-alike of kotlin.collections.ArrayAsCollection: a read-only collection over an array. */
package unnamed

class ArrayCollection(@JvmField val values: Array<out Any?>, @JvmField val isVarargs: Boolean) : AbstractCollection<Any?>() {
    override val size: Int get() = values.size
    override fun iterator(): Iterator<Any?> = values.iterator()
}

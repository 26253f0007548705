/* Look-alike of kotlin.jvm.internal.Ref.BooleanRef: a boolean shared by several callbacks. */
package unnamed

class BoolHolder {
    @JvmField
    var value: Boolean = false
}

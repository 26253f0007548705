/* Look-alike of kotlin.jvm.internal.Ref.ObjectRef: a value shared by several callbacks. */
package unnamed

class ObjectHolder {
    @JvmField
    var value: Any? = null
}

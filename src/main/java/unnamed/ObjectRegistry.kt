package unnamed

/** A registry of objects kept by key (BindingHelper kind 9). */
class ObjectRegistry : java.util.HashMap<Any, Any>()

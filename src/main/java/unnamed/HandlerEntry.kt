/* One request handler as onCreate lists it, before it is wrapped in a HandlerRef. */
package unnamed

class HandlerEntry(@JvmField val handler: ActivityHook)

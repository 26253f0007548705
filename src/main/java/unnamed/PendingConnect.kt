/*
 * A connect request kept until the connect page applies it: the server URL and its key, if any.
 */
package unnamed

class PendingConnect(@JvmField val url: String, @JvmField val secret: String?)

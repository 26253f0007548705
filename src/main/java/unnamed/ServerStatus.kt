/*
 * ServerStore.checkServer's answer for a server and key.
 */
package unnamed

enum class ServerStatus { WORKS, REJECTED, UNREACHABLE }

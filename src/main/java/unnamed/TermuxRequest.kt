/* One command for Termux's automa binary: its arguments and how long to wait for Termux's answer. */
package unnamed

class TermuxRequest(@JvmField val arguments: Array<String>, @JvmField val timeoutMs: Long)

/*
 * What a connect request's key means next to the kept one: a new key to take once proven, the
 * same key, or another key to ask about unless the kept key still works.
 */
package unnamed

enum class ConnectKeyDecision { TAKE_WHEN_PROVEN, SAME_KEY, ASK_UNLESS_KEPT_KEY_WORKS }

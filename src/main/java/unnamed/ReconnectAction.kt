/*
 * What reconnect() does: ordinals 0 and 1 check the server (ASK_KEEP_SHEET also keeps the overlay),
 * 2 reloads the page, 3 opens the saved path or the server.
 */
package unnamed

enum class ReconnectAction { ASK, ASK_KEEP_SHEET, RELOAD, OPEN }

/* Receives the JSON answer of a Termux request. */
package unnamed

import org.json.JSONObject

fun interface JsonCallback {
    fun invoke(json: JSONObject)
}

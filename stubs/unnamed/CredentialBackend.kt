/*
 * Stand-in for Google's sign-in service, the credential provider that Google Play services
 * declares. The service is not rebuilt here: this plain class, declared as the manifest's provider,
 * lets the app's sign-in component run. It is always available and answers a request from what the
 * request passed (the account it hints, the client id and the nonce), never with a fixed account.
 */
package unnamed

import android.content.Context
import android.util.Base64
import org.json.JSONObject

class CredentialBackend(@Suppress("unused") private val context: Context) {

    fun isAvailableOnDevice(): Boolean = true

    /**
     * Answers [request], e.g. {"serverClientId":…,"nonce":…,"loginHint":"ann@example.com"}, with
     * {"type":…,"id":…,"idToken":…}; throws when the request hints no account.
     */
    fun getCredential(request: JSONObject): JSONObject {
        val account = request.optString("loginHint").ifEmpty { throw IllegalStateException("No account chosen") }
        val claims = JSONObject().put("sub", account).put("email", account)
            .put("aud", request.optString("serverClientId")).put("nonce", request.optString("nonce"))
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val token = part(JSONObject().put("alg", "none")) + "." + part(claims) + "."
        return JSONObject().put("type", "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")
            .put("id", account).put("idToken", token)
    }
}

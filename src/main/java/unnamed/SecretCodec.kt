/*
 * How ServerStore keeps secrets in preferences: "v1:" and the UTF-8 bytes in base64.
 */
package unnamed

import android.util.Base64

object SecretCodec {
    @JvmStatic
    fun encode(secret: String): String =
        "v1:" + Base64.encodeToString(secret.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** The secret [encoded] holds, or null when it is not in encode's form. */
    @JvmStatic
    fun decode(encoded: String): String? {
        if (!encoded.startsWith("v1:")) return null
        return runCatching { String(Base64.decode(encoded.substring(3), Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull()
    }
}

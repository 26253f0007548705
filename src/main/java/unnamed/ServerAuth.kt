/*
 * The server-address and key helpers that ServerStore and MainActivity share: origins, typed URLs,
 * local addresses, the proof-cache keys, the session cookie value and the token request.
 */
package unnamed

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object ServerAuth {
    /** scheme://host[:port] of [uri] in lower case, or null without scheme or host. */
    @JvmStatic
    fun originOf(uri: Uri): String? {
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val shownHost = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return if (uri.port != -1) "$scheme://$shownHost:${uri.port}" else "$scheme://$shownHost"
    }

    /**
     * The server URL a user or intent typed, as http(s)://host[:port][/path] without a trailing
     * slash, query or fragment; "http://" is assumed when no scheme is given. Null when it is not one.
     */
    @JvmStatic
    fun normalize(typed: String): String? {
        val text = typed.trim()
        if (text.isEmpty() || text.any { it.isWhitespace() }) return null
        val uri = Uri.parse(if (text.contains("://")) text else "http://$text")
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val origin = originOf(uri) ?: return null
        val path = (uri.encodedPath ?: "").trimEnd('/')
        return origin + path
    }

    /**
     * True when [url]'s host is the phone itself or its own network: localhost, loopback,
     * private IPv4 ranges, link-local, IPv6 local addresses and .local names.
     */
    @JvmStatic
    fun isLocalAddress(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase()?.trim('[', ']') ?: return false
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true
        if (host == "::1" || host.startsWith("fe80:") || host.startsWith("fc") || host.startsWith("fd")) return host.contains(':')
        val parts = host.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        return when (parts[0]) {
            127, 10 -> true
            192 -> parts[1] == 168
            172 -> parts[1] in 16..31
            169 -> parts[1] == 254
            else -> false
        }
    }

    /** The proofCache key for [origin] and [secret]; the secret itself is kept only as a hash. */
    @JvmStatic
    fun proofKey(origin: String, secret: String): String = "$origin|" + sha256(secret)

    /** The run id kept for [origin] and [secret] in ServerStore.proofCache, or null (also for ""). */
    @JvmStatic
    fun cachedClaim(origin: String, secret: String): String? =
        ServerStore.proofCache[proofKey(origin, secret)]?.takeIf { it.isNotEmpty() }

    /** Drops every cached proof of [origin], whatever key it was made with. */
    @JvmStatic
    fun forgetProof(origin: String) {
        ServerStore.proofCache.keys.removeIf { it.startsWith("$origin|") }
    }

    /** The value of the paperclip_local_secret cookie for [origin]: the server's local secret. */
    @JvmStatic
    fun cookieSecret(origin: String, secret: String): String = secret

    /**
     * Asks [url]'s server for a session token with [secret] (and the proven run id [claim], if any)
     * by POST /api/auth/local-token. The token, or null when refused or unreachable.
     */
    @JvmStatic
    fun requestToken(url: String, secret: String, claim: String?): String? = try {
        val connection = URL(url.trimEnd('/') + "/api/auth/local-token").openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        val body = JSONObject().put("secret", secret)
        if (claim != null) body.put("run", claim)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        try {
            if (connection.responseCode !in 200..299) null
            else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                .optString("token").takeIf { it.isNotEmpty() }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

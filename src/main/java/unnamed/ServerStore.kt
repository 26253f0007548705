/*
 * Keeps the app's server settings in the private "automa" preferences: the configured URL, up to
 * five recent servers, encoded per-server secrets, the last path and a pending connect request. It
 * also decides whether a server can be trusted. checkServer calls getCachedProof, which falls back
 * to verifyServer; that sends a random nonce to the health endpoint and passes the proof headers
 * of the reply to finishVerify. Allowed results are kept in the process-wide proofCache, keyed by
 * origin and secret. An origin that has once been proven is flagged in preferences, which from
 * then on refuses unlocked replies from it.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ServerStore(context: ContextWrapper) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("automa", Context.MODE_PRIVATE)

    fun getServerUrl(): String? = prefs.getString("server_url", null)

    /** Makes [url] the configured server and puts it first in the recent servers. */
    fun setServerUrl(url: String) {
        // The last path is cleared before the new URL is stored, but only when the URL actually
        // changes.
        if (getServerUrl() != url) setLastPath(null)
        prefs.edit().putString("server_url", url).apply()
        val previous = getRecentServers().filterNot { it == url }
        // Moves the URL to the front and removes its older copy. For example, [a,b,c,d,e] plus f
        // gives [f,a,b,c,d], and [a,b,c] plus b gives [b,a,c].
        val recents = (listOf(url) + previous).take(5)
        prefs.edit().putString("recent_servers", JSONArray(recents).toString()).apply()
    }

    /**
     * The first known-server URL whose origin is [origin], preferring [getServerUrl] then recent
     * servers.
     */
    fun findServerFor(origin: String): String? {
        // The configured URL is checked first and may show up again among the recents; the first
        // match wins.
        val known = getServerUrl()?.let { listOf(it) } ?: emptyList()
        return (known + getRecentServers()).firstOrNull {
            ServerAuth.originOf(Uri.parse(it)) == origin
        }
    }

    /** Most-recently-added known servers (newest first), capped at 5. */
    fun getRecentServers(): List<String> =
        prefs.getString("recent_servers", null)?.let { all ->
            runCatching {
                // Stored JSON that is malformed yields an empty list rather than an error.
                val array = JSONArray(all)
                (0 until array.length()).map { array.getString(it) }
            }.getOrNull()
        } ?: emptyList()

    fun loadSecret(serverId: String): String? =
        prefs.getString("secret:$serverId", null)?.let { SecretCodec.decode(it) }

    fun storeSecret(serverId: String, secret: String) =
        prefs.edit().putString("secret:$serverId", SecretCodec.encode(secret)).apply()

    /** Stores [path] as the last path, or clears it when null. */
    fun setLastPath(path: String?) {
        prefs.edit().apply {
            if (path == null) remove("last_path") else putString("last_path", path)
        }.apply()
    }

    /**
     * A stored, not yet applied connect request, or null when none is stored or it can't be read.
     * The stored secret is decoded on read.
     */
    fun getPendingConnect(): PendingConnect? {
        val raw = prefs.getString("pending_connect", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // A missing url field throws inside runCatching and gives null, while an empty or
            // missing secret gives a null secret.
            PendingConnect(json.getString("url"),
                json.optString("secret").takeIf { it.isNotEmpty() }?.let(SecretCodec::decode))
        }.getOrNull()
    }

    fun clearPendingConnect() {
        prefs.edit().remove("pending_connect").apply()
    }

    fun getCachedProof(url: String, secret: String): ProofResult {
        // A URL with no parsable origin gives a default ProofResult. A cache hit returns PROVEN
        // without any network call.
        val serverId = ServerAuth.originOf(Uri.parse(url)) ?: return ProofResult()
        if (proofCache.containsKey(ServerAuth.proofKey(serverId, secret))) {
            return ProofResult(true, ProofVerdict.PROVEN, ServerAuth.cachedClaim(serverId, secret))
        }
        return verifyServer(url, secret)
    }

    /** Full verification decision for [url] with [secret] from this client's perspective. */
    fun checkServer(url: String, secret: String): ServerStatus {
        val proof = getCachedProof(url, secret)
        // The order matters: UNREACHABLE is reported before the allowed check. An allowed but
        // unproven server, which can only be NOT_LOCKED, must also obtain a token, and if that
        // fails its cache entry is dropped.
        return when {
            proof.verdict == ProofVerdict.UNREACHABLE -> ServerStatus.UNREACHABLE
            !proof.allowed -> ServerStatus.REJECTED
            proof.verdict == ProofVerdict.PROVEN -> ServerStatus.WORKS
            ServerAuth.requestToken(url, secret, null) != null -> ServerStatus.WORKS
            else -> {
                ServerAuth.originOf(Uri.parse(url))?.let { proofCache.remove(ServerAuth.proofKey(it, secret)) }
                ServerStatus.REJECTED
            }
        }
    }

    /**
     * Asks [url]'s health endpoint with a fresh nonce and checks the proof headers of the reply
     * against [secret].
     */
    fun verifyServer(url: String, secret: String): ProofResult {
        val serverId = ServerAuth.originOf(Uri.parse(url)) ?: return ProofResult()
        // 32 random bytes give a 64-character lowercase hex nonce, so each request needs a fresh
        // proof.
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        var connection: HttpURLConnection? = null
        val decision = try {
            connection = URL(url + "/api/health").openConnection() as HttpURLConnection
            connection.connectTimeout = 8_950
            connection.readTimeout = 8_300
            // Redirects are not followed, so the checked headers always come from url itself.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("x-automa-proof-nonce", nonce)
            val code = connection.responseCode
            val uri = Uri.parse(url)
            val port = uri.port.takeIf { it != -1 }
                ?: if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
            val proof = ProofVerifier.verify(
                secret,
                port,
                nonce,
                connection.getHeaderField("x-automa-proof"),
                connection.getHeaderField("x-automa-proof-v2"),
                connection.getHeaderField("x-automa-run")
            )
            // The body is read from the error stream for non-2xx codes. It is used only when no
            // proof header is present.
            val body = runCatching {
                (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
            if (proof.present) {
                if (proof.valid) ProofDecision(ProofVerdict.PROVEN, proof.claim) else ProofDecision(ProofVerdict.WRONG)
            } else {
                // A 2xx JSON reply with a status field that does not require a local secret counts
                // as NOT_LOCKED; everything else without proof counts as NONE.
                val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
                ProofDecision(
                    if (code in 200..299 && json != null && json.has("status") &&
                        !json.optBoolean("localSecretRequired", false)
                    ) ProofVerdict.NOT_LOCKED else ProofVerdict.NONE
                )
            }
        } catch (e: Exception) {
            // Any network or parsing exception counts as unreachable.
            ProofDecision(ProofVerdict.UNREACHABLE)
        } finally {
            // Released whether the request worked or not.
            connection?.disconnect()
        }
        return finishVerify(serverId, secret, decision)
    }

    private fun finishVerify(
        serverId: String,
        secret: String,
        decision: ProofDecision
    ): ProofResult {
        val verdict = decision.verdict
        // PROVEN is trusted and remembered for the origin, NOT_LOCKED only while the origin has
        // never been proven, the rest are refused.
        val allowed = when (verdict) {
            ProofVerdict.PROVEN -> true.also {
                prefs.edit().putBoolean("proven:$serverId", true).apply()
            }

            ProofVerdict.WRONG -> false
            ProofVerdict.NOT_LOCKED -> !isOriginProven(serverId)
            ProofVerdict.NONE, ProofVerdict.UNREACHABLE -> false
        }
        val claim = decision.claim
        if (allowed) {
            // An empty string replaces a null claim because ConcurrentHashMap rejects null values.
            proofCache[ServerAuth.proofKey(serverId, secret)] = claim ?: ""
        } else {
            proofCache.remove(ServerAuth.proofKey(serverId, secret))
        }
        return ProofResult(allowed, verdict, claim)
    }

    companion object {
        @JvmField
        val proofCache = ConcurrentHashMap<String, String>()
    }

    /**
     * Reads the flag that finishVerify sets after a successful proof; it is never cleared here.
     */
    fun isOriginProven(serverId: String): Boolean =
        prefs.getBoolean("proven:$serverId", false)

    /** Origin of the configured server, or null when none is configured. */
    fun getServerOrigin(): String? = getServerUrl()?.let { ServerAuth.originOf(Uri.parse(it)) }

    /**
     * True when [uri] has the same host as the configured server (ignoring case) but a different
     * origin.
     */
    fun isSameHostOtherServer(uri: Uri): Boolean {
        val origin = getServerOrigin() ?: return false
        val host = Uri.parse(origin).host?.lowercase() ?: return false
        val otherHost = uri.host?.lowercase() ?: return false
        if (otherHost != host) return false
        return ServerAuth.originOf(uri) != origin
    }

    /**
     * True when [uri]'s server origin is already the configured server. Host-only navigation
     * to the configured host from a different origin is deliberately false.
     */
    fun isCurrentServer(uri: Uri): Boolean {
        val current = getServerOrigin() ?: return false
        return ServerAuth.originOf(uri) == current
    }

}

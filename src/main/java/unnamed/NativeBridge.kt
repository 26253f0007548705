/*
 * The AutomaNative object that pages reach from JavaScript. Each call carries the bridge key,
 * which the key script sets as window.__automaKey; a call with another key does nothing.
 * Answers to asynchronous calls reach the page through resolve.
 */
package unnamed

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.peldalio.automa.MainActivity
import java.io.File
import java.io.InputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class NativeBridge(
    @JvmField val activity: MainActivity,
    @JvmField val config: ServerStore,
    @JvmField val sharedFolder: ActivityComponent,
    @JvmField val incoming: IncomingShare,
    @JvmField val backgroundQueue: QueueExecutor,
    @JvmField val googleSignIn: ActivityComponent,
) {
    /** A fresh random key for this bridge, 64 hex characters. */
    @JvmField
    val key: String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun allowed(callerKey: String?): Boolean = callerKey == key

    /**
     * Answers the page's request [requestId] with [json] through window.__automaResolve, on the
     * main thread.
     */
    fun resolve(requestId: String, json: String) {
        val script = "window.__automaResolve&&window.__automaResolve(" +
            JSONObject.quote(requestId) + "," + JSONObject.quote(json) + ")"
        activity.runOnUiThread { activity.evaluateScript(script) }
    }

    /** Blob downloads under way: id to (name, type) and the part file in the cache. */
    private val downloads = ConcurrentHashMap<String, Pair<String, String>>()

    private fun partFile(id: String) = File(File(activity.cacheDir, "downloads"), id)

    /** Starts a download sent in pieces; the id for appendDownload, or "" when refused. */
    @JavascriptInterface
    fun beginDownload(key: String?, name: String, type: String): String {
        if (!allowed(key)) return ""
        val id = UUID.randomUUID().toString()
        partFile(id).also { it.parentFile!!.mkdirs() }.writeBytes(ByteArray(0))
        downloads[id] = Pair(name, type)
        return id
    }

    /** Adds one base64 piece; false (and the download dropped) when the id is unknown or it fails. */
    @JavascriptInterface
    fun appendDownload(key: String?, id: String, base64: String): Boolean {
        if (!allowed(key)) return false
        val entry = downloads[id] ?: return false
        return runCatching { partFile(id).appendBytes(Base64.decode(base64, Base64.DEFAULT)) }
            .onFailure { cancelDownload(key, id); downloadFailed(key, entry.first) }
            .isSuccess
    }

    @JavascriptInterface
    fun finishDownload(key: String?, id: String) {
        if (!allowed(key)) return
        val entry = downloads.remove(id) ?: return
        val part = partFile(id)
        try {
            part.inputStream().use { save(entry.first, entry.second, it) }
        } finally {
            part.delete()
        }
    }

    @JavascriptInterface
    fun cancelDownload(key: String?, id: String) {
        if (!allowed(key)) return
        downloads.remove(id)
        partFile(id).delete()
    }

    /** Saves a whole file sent as one base64 string. */
    @JavascriptInterface
    fun saveBase64(key: String?, name: String, type: String, base64: String) {
        if (!allowed(key)) return
        val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
        if (bytes == null) downloadFailed(key, name) else save(name, type, bytes.inputStream())
    }

    /** Tells the user a file from the page could not be saved. */
    @JavascriptInterface
    fun downloadFailed(key: String?, name: String) {
        if (allowed(key)) tell("Couldn't save $name")
    }

    /** Writes [data] to Downloads (MediaStore from API 29, else the public Download folder) and tells the user. */
    private fun save(name: String, type: String, data: InputStream) {
        val fileName = name.substringAfterLast('/').ifBlank { "download" }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val resolver = activity.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, type)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
                try {
                    resolver.openOutputStream(uri)!!.use { data.copyTo(it) }
                } catch (e: Exception) {
                    resolver.delete(uri, null, null)
                    throw e
                }
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).also { it.mkdirs() }
                File(dir, fileName).outputStream().use { data.copyTo(it) }
            }
            tell("Saved $fileName to Downloads")
        } catch (e: Exception) {
            tell("Couldn't save $fileName")
        }
    }

    private fun tell(text: String) = activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }

    /** Asks for a folder for [company]; the answer comes through resolve([requestId]). */
    @JavascriptInterface
    fun pickFolder(key: String?, requestId: String, company: String?) {
        if (allowed(key)) activity.runOnUiThread { activity.pickFolder(requestId, company) }
    }

    /** Lists the files in [company]'s folder: {"ok":true,"files":[{name,size,directory}]}. */
    @JavascriptInterface
    fun listFolder(key: String?, requestId: String, company: String?) {
        if (allowed(key)) backgroundQueue.execute(Runnable { resolve(requestId, sharedFolder.list(company)) })
    }

    /** Reads a file of [company]'s folder as text: {"ok":true,"text":…}. */
    @JavascriptInterface
    fun readFile(key: String?, requestId: String, company: String?, name: String) {
        if (allowed(key)) backgroundQueue.execute(Runnable { resolve(requestId, sharedFolder.read(company, name)) })
    }

    /** Writes text to a file of [company]'s folder, creating it when absent: {"ok":true}. */
    @JavascriptInterface
    fun writeFile(key: String?, requestId: String, company: String?, name: String, text: String) {
        if (allowed(key)) backgroundQueue.execute(Runnable { resolve(requestId, sharedFolder.write(company, name, text)) })
    }

    /** Google sign-in with the page's request, e.g. {"serverClientId":…,"nonce":…}; answers [requestId]. */
    @JavascriptInterface
    fun googleSignIn(key: String?, requestId: String, json: String) {
        if (allowed(key)) backgroundQueue.execute(Runnable { resolve(requestId, googleSignIn.signIn(json)) })
    }

    /** One imported shared file as base64, or "" when absent. */
    @JavascriptInterface
    fun readSharedFile(key: String?, name: String): String {
        if (!allowed(key)) return ""
        val file = File(incoming.storageDir(), name.substringAfterLast('/'))
        return if (file.isFile && file.name != "imported.txt") Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else ""
    }

    /**
     * Runs a Termux request from the page, e.g. {"arguments":["run"],"timeoutMs":15000,
     * "skipSettingsProbe":false}, and answers [requestId] with the JSON result.
     */
    @JavascriptInterface
    fun runInTermux(key: String?, requestId: String, json: String) {
        if (!allowed(key)) return
        activity.runOnUiThread {
            val input = runCatching { JSONObject(json) }.getOrElse { JSONObject() }
            val args = input.optJSONArray("arguments")
            val request = TermuxRequest(
                if (args == null) arrayOf("run") else Array(args.length()) { args.optString(it) },
                input.optLong("timeoutMs", 15000L),
            )
            activity.runWhenTermuxReady(request, input.optBoolean("skipSettingsProbe")) { resolve(requestId, it.toString()) }
        }
    }

    /**
     * Connects the server the connect page names: stores [url] (normalized) and, when given, its
     * key, drops the pending request and loads home (which signs in with the key). "" when done,
     * else the reason it was refused.
     */
    @JavascriptInterface
    fun setServer(key: String?, url: String?, secret: String?): String {
        if (!allowed(key)) return "refused"
        val target = ServerAuth.normalize(url ?: "") ?: return "That is not a server address."
        val origin = ServerAuth.originOf(android.net.Uri.parse(target)) ?: return "That is not a server address."
        val typedKey = secret?.trim().orEmpty()
        config.setServerUrl(target)
        if (typedKey.isNotEmpty()) config.storeSecret(origin, typedKey)
        config.clearPendingConnect()
        activity.runOnUiThread {
            if (typedKey.isNotEmpty()) activity.trustedOrigins.remove(origin)
            activity.hideSignInBanner()
            activity.loadHomeUrl()
        }
        return ""
    }

    /** Opens the developer settings screen, or device info where there is none. */
    @JavascriptInterface
    fun openDeveloperSettings(key: String?) {
        if (allowed(key)) activity.runOnUiThread { activity.openDeveloperSettings() }
    }

    /** Forgets the current server's proof and session cookie. */
    @JavascriptInterface
    fun clearSessionCookie(key: String?) {
        if (allowed(key)) activity.runOnUiThread { activity.clearSessionCookie() }
    }

    /** The pending connect request as {"url":…,"secret":…}, or "" when none. */
    @JavascriptInterface
    fun getPendingConnect(key: String?): String {
        if (!allowed(key)) return ""
        val pending = config.getPendingConnect() ?: return ""
        return JSONObject().put("url", pending.url).put("secret", pending.secret ?: "").toString()
    }

    /** The recent servers, newest first, as a JSON array. */
    @JavascriptInterface
    fun getRecentServers(key: String?): String {
        if (!allowed(key)) return "[]"
        return org.json.JSONArray(config.getRecentServers()).toString()
    }
}

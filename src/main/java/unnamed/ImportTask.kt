/*
 * Imports the files of one share (kind 20) into IncomingShare.storageDir, once: the share's mark is
 * recorded in imported.txt, and a share already marked is not imported again. Then it tells the
 * page of a new import, or opens home when no server page is showing.
 */
package unnamed

import android.content.Intent
import android.provider.OpenableColumns
import com.peldalio.automa.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ImportTask(@JvmField val kind: Int, @JvmField val activity: MainActivity, @JvmField val intent: Intent) : Runnable {

    override fun run() {
        val share = activity.incoming
        val items = IncomingShare.itemsOf(intent)
        val mark = IncomingShare.importMark(intent, items)
        val names = JSONArray()
        synchronized(share) {
            val dir = share.storageDir()
            val list = File(dir, "imported.txt")
            if (list.exists() && list.readLines().contains(mark)) {
                activity.runOnUiThread { if (!activity.isOnAppPage()) activity.loadHomeUrl() }
                return
            }
            for (uri in items) {
                val file = freeFile(dir, displayName(uri) ?: uri.lastPathSegment ?: "shared")
                runCatching {
                    activity.contentResolver.openInputStream(uri)!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    names.put(file.name)
                }.onFailure { file.delete() }
            }
            list.appendText(mark + "\n")
        }
        val detail = JSONObject().put("files", names).toString()
        activity.runOnUiThread {
            if (activity.isOnAppPage()) {
                activity.evaluateScript("window.dispatchEvent(new CustomEvent('automa-shared-files',{detail:$detail}))")
            } else {
                activity.loadHomeUrl()
            }
        }
    }

    private fun displayName(uri: android.net.Uri): String? = runCatching {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()?.substringAfterLast('/')?.takeIf { it.isNotBlank() && it != "imported.txt" }

    /** [name] in [dir], or "name (2)" and so on when taken. */
    private fun freeFile(dir: File, name: String): File {
        var file = File(dir, name)
        var n = 2
        while (file.exists()) {
            file = File(dir, name.substringBeforeLast('.') + " ($n)" + (if ('.' in name) "." + name.substringAfterLast('.') else ""))
            n++
        }
        return file
    }
}

/*
 * Files shared to the app (ACTION_SEND / SEND_MULTIPLE) and where they are imported. The same
 * class also serves as a small process-wide holder of a value and a counter (TermuxActions.sequence,
 * ServiceWorkers.controllerHolder).
 */
package unnamed

import android.content.Intent
import android.net.Uri
import com.peldalio.automa.MainActivity
import java.io.File
import java.security.MessageDigest

class IncomingShare(
    @JvmField val activity: MainActivity?,
    @JvmField @Volatile var value: Any?,
    @JvmField val counter: Any?,
) {
    constructor(activity: MainActivity) : this(activity, null, null)

    constructor(value: Any?, counter: Any?) : this(null, value, counter)

    /** Where shared files are imported, with imported.txt listing the marks of done imports. */
    fun storageDir(): File = File(activity!!.filesDir, "shared").also { it.mkdirs() }

    companion object {
        /** A SEND or SEND_MULTIPLE intent that carries at least one file. */
        @JvmStatic
        fun isIncomingFile(intent: Intent?): Boolean =
            intent != null && (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) &&
                itemsOf(intent).isNotEmpty()

        /** The shared files' URIs, in the order they came. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun itemsOf(intent: Intent): List<Uri> =
            if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterNotNull() ?: emptyList()
            } else {
                listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            }

        /** One line naming this share: a hash of its action and items, the same for a second delivery. */
        @JvmStatic
        fun importMark(intent: Intent, items: List<Uri>): String {
            val text = (listOf(intent.action ?: "") + items.map { it.toString() }).joinToString("\n")
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}

/*
 * Receives the result of one ResultLauncher, picked by kind: 0 the notification permission, 1
 * Termux's RUN_COMMAND permission, 2 the file chooser (its
 * result fills filePathCallback), 3 the folder picker.
 */
package unnamed

import android.net.Uri
import android.webkit.ValueCallback
import android.app.Activity
import android.content.Intent
import com.peldalio.automa.MainActivity
import org.json.JSONObject

class LauncherCallback(@JvmField val kind: Int, @JvmField val activity: MainActivity) {

    fun onResult(result: Any?) {
        when (kind) {
            // The notification prompt is answered: go on with the Termux permission.
            0 -> {
                activity.notificationPermissionRequested = false
                activity.askTermuxPermission()
            }
            // RUN_COMMAND is answered: replay the queued requests, or refuse each of them.
            1 -> {
                val queue = activity.queuedTermuxRequests
                activity.queuedTermuxRequests = null
                for (item in queue.orEmpty()) {
                    val queued = item as ValuePair
                    val callback = queued.second as JsonCallback
                    if (result == true) activity.runInTermux(queued.first as TermuxRequest, callback)
                    else callback.invoke(MainActivity.errorJson("permission_denied",
                        "Allow Automa to run commands in Termux, then try again."))
                }
                if (activity.termuxAskAfterPermission) {
                    activity.termuxAskAfterPermission = false
                    activity.maybeAskBattery()
                }
            }
            2 -> {
                val callback = activity.filePathCallback
                activity.filePathCallback = null
                val answer = result as ValuePair
                val data = answer.second as Intent?
                // What FileChooserParams.parseResult gives: the picked URIs, or null when cancelled.
                val clip = data?.clipData
                val picked = if (answer.first != Activity.RESULT_OK || data == null) null
                else if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
                else data.data?.let { arrayOf(it) }
                @Suppress("UNCHECKED_CAST")
                (callback as ValueCallback<Array<Uri>?>?)?.onReceiveValue(picked)
            }
            3 -> {
                // The company comes from this pick, or from the saved state when the activity was recreated.
                val requestId = activity.pendingRequestId
                val company = activity.folderPickCompany ?: activity.restoredFolderCompany
                activity.pendingRequestId = null
                activity.folderPickCompany = null
                activity.folderPickActive = false
                activity.restoredFolderCompany = null
                val uri = result as Uri?
                if (uri != null) activity.sharedFolder.keepFolder(company, uri)
                if (requestId != null) {
                    val answer = if (uri != null) JSONObject().put("ok", true).put("uri", uri.toString())
                    else JSONObject().put("ok", false).put("error", "No folder picked")
                    activity.bridge.resolve(requestId, answer.toString())
                }
            }
            else -> throw UnmatchedBranchException()
        }
    }
}

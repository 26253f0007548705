/* The WebView's chrome client: the page-side callbacks and the file chooser for uploads. */
package unnamed

import android.content.ActivityNotFoundException
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.peldalio.automa.MainActivity

class AppChromeClient(@JvmField val activity: MainActivity) : WebChromeClient() {

    /** Opens the picker through the activity's chooser launcher; an older open chooser gets null. */
    override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        @Suppress("UNCHECKED_CAST")
        (activity.filePathCallback as ValueCallback<Array<Uri>?>?)?.onReceiveValue(null)
        activity.filePathCallback = callback
        return try {
            activity.settingsLauncher.launch(params.createIntent())
            true
        } catch (e: ActivityNotFoundException) {
            activity.filePathCallback = null
            false
        }
    }

    /** The app holds no camera, microphone or other page permissions: the page is told no at once. */
    override fun onPermissionRequest(request: PermissionRequest) = request.deny()

    /** Nor location: the page's request is answered no instead of waiting forever. */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) =
        callback.invoke(origin, false, false)
}

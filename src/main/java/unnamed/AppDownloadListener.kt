/*
 * Plain downloads the WebView hands over: DownloadManager fetches the file into Downloads with the
 * page's cookies (the server's session cookie among them) and shows its notification. Blob links
 * are saved by the download hook through NativeBridge instead.
 */
package unnamed

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import com.peldalio.automa.MainActivity

class AppDownloadListener(@JvmField val webView: WebView, @JvmField val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val uri = Uri.parse(url)
        if (uri.scheme != "https" && uri.scheme != "http") {
            Toast.makeText(activity, "Couldn't save $name", Toast.LENGTH_LONG).show()
            return
        }
        val request = DownloadManager.Request(uri)
            .setMimeType(mimetype)
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        if (userAgent != null) request.addRequestHeader("User-Agent", userAgent)
        webView.url?.let { request.addRequestHeader("Referer", it) }
        activity.getSystemService(DownloadManager::class.java)!!.enqueue(request)
        Toast.makeText(activity, "Downloading $name", Toast.LENGTH_SHORT).show()
    }
}

package unnamed

import android.content.Intent
import android.view.View

/** A hosted fragment: its view, whether it shows a dialog, and where its activity results go. */
interface ViewFragment {
    val view: View?
    val showsDialog: Boolean
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?)
}

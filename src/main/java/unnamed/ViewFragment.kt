package unnamed

import android.content.Intent

/** A hosted fragment: whether it shows a dialog, and where its activity results go. */
interface ViewFragment {
    val showsDialog: Boolean
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?)
}

/* A dialog button's action, picked by kind: 2 removes the old app (asks Android to uninstall it). */
package unnamed

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.peldalio.automa.MainActivity

class DialogActions(@JvmField val activity: MainActivity, @JvmField val kind: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            2 -> runCatching {
                activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$OLD_APP")))
            }
            else -> throw UnmatchedBranchException()
        }
    }

    companion object {
        const val OLD_APP = "app.automa.android"
    }
}

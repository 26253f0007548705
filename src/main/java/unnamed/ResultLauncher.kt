/* Starts its contract's request; the activity hands the result to callback. */
package unnamed

import android.app.Activity

class ResultLauncher(
    private val activity: Activity,
    private val requestCode: Int,
    @JvmField val contract: ResultContract,
    @JvmField val callback: LauncherCallback,
) {
    /** Throws ActivityNotFoundException when no activity takes the request. */
    fun launch(input: Any?) {
        if (contract.kind == 2) {
            activity.requestPermissions(arrayOf(input as String), requestCode)
        } else {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(contract.createIntent(input), requestCode)
        }
    }
}

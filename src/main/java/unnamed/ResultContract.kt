/*
 * What a ResultLauncher asks for, picked by kind: 0 opens a document tree (result: the picked Uri
 * or null), 2 requests one permission named by the input (result: Boolean granted), 3 starts the
 * input Intent for its result (result: ValuePair of the result code and the returned Intent).
 */
package unnamed

import android.app.Activity
import android.content.Intent

class ResultContract(@JvmField val kind: Int) {

    fun createIntent(input: Any?): Intent = when (kind) {
        0 -> Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        3 -> input as Intent
        else -> throw UnmatchedBranchException()
    }

    fun parseResult(resultCode: Int, data: Intent?): Any? = when (kind) {
        0 -> if (resultCode == Activity.RESULT_OK) data?.data else null
        3 -> ValuePair(resultCode, data)
        else -> throw UnmatchedBranchException()
    }
}

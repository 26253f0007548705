/*
 * Reads the result Termux posts to a run's PendingIntent (the "result" bundle with stdout, stderr,
 * exitCode, err and errmsg) and hands ok JSON or termuxErrorJson to the completion. Whether the
 * answer was not_allowed is kept as refused_external_apps in the "termux" preferences.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.peldalio.automa.MainActivity
import org.json.JSONObject

class TermuxResultReceiver(
    private val activity: MainActivity,
    @JvmField val watchdog: TaskRunner,
    private val completion: TermuxCompletion,
    private val request: TermuxRequest,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val result = intent.getBundleExtra("result")
        val stdout = result?.getString("stdout").orEmpty()
        val stderr = result?.getString("stderr").orEmpty()
        val errmsg = result?.getString("errmsg").orEmpty()
        // err -1 is Activity.RESULT_OK; a missing exitCode means the command never ran.
        val exitCode = result?.getInt("exitCode", -1) ?: -1
        val err = result?.getInt("err", -1) ?: -1
        val json = if (result != null && err == -1 && exitCode == 0 && errmsg.isEmpty()) {
            JSONObject().put("ok", true).put("output", stdout.trim())
        } else {
            MainActivity.termuxErrorJson(listOf(errmsg, stderr, stdout).filter { it.isNotBlank() }.joinToString("\n").trim())
                .put("exitCode", exitCode)
        }
        activity.getSharedPreferences("termux", Context.MODE_PRIVATE).edit()
            .putBoolean("refused_external_apps", json.optString("reason") == "not_allowed").apply()
        completion.invoke(json)
    }
}

/*
 * The app's activity base: a lifecycle for the back dispatcher, and result launchers that start a
 * request and hand its result to their LauncherCallback.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class BaseActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    private val launchers = ArrayList<ResultLauncher>()
    private val backDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override val lifecycle: Lifecycle get() = registry

    fun getOnBackPressedDispatcher(): OnBackPressedDispatcher = backDispatcher

    /** A launcher whose request code is its place in this activity's list. */
    fun registerForResult(callback: LauncherCallback, contract: ResultContract): ResultLauncher =
        ResultLauncher(this, launchers.size + 1, contract, callback).also { launchers.add(it) }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = backDispatcher.onBackPressed()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val launcher = launchers.getOrNull(requestCode - 1)
        if (launcher == null) super.onActivityResult(requestCode, resultCode, data)
        else launcher.callback.onResult(launcher.contract.parseResult(resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val launcher = launchers.getOrNull(requestCode - 1) ?: return
        launcher.callback.onResult(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}

/* The back callback the activity registers; back runs its BackAction. */
package unnamed

import androidx.activity.OnBackPressedCallback

class BackCallback(@JvmField val action: (OnBackPressedCallback) -> Unit) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() = action(this)
}

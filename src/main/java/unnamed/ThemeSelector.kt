/* Picked by kind: 6 tells from the resources whether the system is in dark mode. */
package unnamed

import android.content.res.Configuration
import android.content.res.Resources

class ThemeSelector(@JvmField val kind: Int) {
    fun invoke(resources: Resources): Boolean {
        if (kind != 6) throw UnmatchedBranchException()
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}

/*
 * The bar shown over the server's page when its key was refused: a label ("Sign in at …") and a
 * button that runs the banner's action (ActivityAction 1, the connect page to enter a key).
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class SignInBannerView(activity: Activity, action: () -> Any?) : LinearLayout(activity) {
    @JvmField
    val label: TextView = TextView(activity)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.rgb(0x33, 0x33, 0x33))
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad, pad)
        label.setTextColor(Color.WHITE)
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val button = Button(activity)
        button.text = "Enter key"
        button.setOnClickListener { action() }
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}

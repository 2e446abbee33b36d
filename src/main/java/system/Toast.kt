package system

import android.content.Context

/**
 * Shows the helping message that goes with a settings screen opened for a permission.
 */
object Toast {
    /**
     * Nothing is shown when [message] is null or empty; [longDuration] true shows it for the long
     * duration, anything else for the short one.
     */
    @JvmStatic
    fun show(context: Context, message: String?, longDuration: Boolean?) {
        if (message.isNullOrEmpty()) return
        val duration = if (longDuration == true) {
            android.widget.Toast.LENGTH_LONG
        } else {
            android.widget.Toast.LENGTH_SHORT
        }
        android.widget.Toast.makeText(context.applicationContext, message, duration).show()
    }
}

package app.notifications

import android.content.Context
import android.widget.Toast

class ToastMessenger(private val context: Context) {

    fun showToast(message: String, withShortLength: Boolean) {
        // Any false value gives the long duration.
        val toastLength =
            if (withShortLength) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        Toast.makeText(context, message, toastLength).show()
    }
}

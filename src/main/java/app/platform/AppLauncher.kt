package app.platform

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf

/**
 * Launches this app with the given payload as an intent extra
 */
fun launchWithPayload(context: Context, payloadIntentValue: String) {
    context.packageManager
        .getLaunchIntentForPackage(context.applicationContext.packageName)?.apply {
            // NEW_TASK is needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtras(bundleOf("payload" to payloadIntentValue))
            context.startActivity(this)
        }
}

package analytics

import android.content.Context

/**
 * Readies the VPN feature's analytics: keeps the application context and the app id the reports
 * are sent for.
 */
object AnalyticsSetup {

    var appId: String? = null
        private set

    var context: Context? = null
        private set

    fun setup(context: Context, appId: String) {
        this.context = context.applicationContext
        this.appId = appId
    }
}

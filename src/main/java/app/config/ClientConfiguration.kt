package app.config

import android.content.Context
import java.util.Locale

/**
 * What the VPN SDK tells the API about the client (build and client version, locale), whether it
 * logs in detail, and the application context it runs in.
 */
data class ClientConfiguration(
    val buildVersion: String,
    val clientVersion: String,
    val locale: Locale,
    val isExtendedLoggingEnabled: Boolean,
    val withDebugLogs: Boolean = false,
    val context: Context? = null
) {
    /** The client name sent with logins. */
    val clientId: String get() = buildVersion

    val isDebugMode: Boolean get() = withDebugLogs
}

package policy

import android.app.Notification
import android.content.Context
import app.control.zenlavex.ZenlaVexControl
import com.lantavia.zenlavex.service.ZenlaVexObserverController
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic
import core.AppContext
import crash.CrashReporter
import social.SocialMediaMessage
import reporting.ErrorReporter
import url.exception.UrlExceptions
import urlcheck.UrlCheckListener
import urlcheck.UrlChecker

/**
 * Facade of the scam-alert engine (the observer service or worker with its sensors, and the URL
 * checker) for scam alert and chat protection, as LambadaControl is for behaviour monitoring.
 * The chat-protection policy (links in chat apps seen through accessibility) is a stored switch
 * applied to the engine's accessibility sensor.
 */
object ConnectionPolicy {

    private const val PREFS = "scam_alert_connection_policy"
    private const val KEY_CHAT_ENABLED = "chat_protection_enabled"

    @Volatile
    private var errorHandler: ((Exception) -> Unit)? = null

    /** Registered once with the engine's ErrorReporter; forwards to the current handler. */
    private val errorForwarder = object : CrashReporter {
        override fun log(message: String) {}

        override fun report(throwable: Throwable) {
            val e = throwable as? Exception ?: Exception(throwable)
            errorHandler?.invoke(e)
        }
    }

    private fun app(context: Context): AppContext = AppContext.init(context)

    // region Engine lifecycle

    @JvmStatic
    fun isRunning(): Boolean = ZenlaVexObserverController.isActive()

    @JvmStatic
    fun isInitialized(): Boolean = isRunning()

    /**
     * Starts the engine in the foreground with the given notification (Android O and later).
     * Returns non-null once the engine runs (the service connection, or true when it runs as a
     * worker).
     */
    @JvmStatic
    fun buildNotification(context: Context, notification: Notification, notificationId: Int, chatProtection: Boolean): Any? {
        ZenlaVexObserverController.setNotification(notification, notificationId)
        return startEngine(context, chatProtection)
    }

    /** Starts the engine without a notification of its own (before Android O). */
    @JvmStatic
    fun buildLegacyNotification(context: Context, chatProtection: Boolean): Any? =
        startEngine(context, chatProtection)

    /** Chat protection's start: same as [buildNotification]. */
    @JvmStatic
    fun initializeForeground(context: Context, notification: Notification, notificationId: Int, chatProtection: Boolean): Any? =
        buildNotification(context, notification, notificationId, chatProtection)

    /** Chat protection's start before Android O: same as [buildLegacyNotification]. */
    @JvmStatic
    fun initialize(context: Context, chatProtection: Boolean): Any? =
        buildLegacyNotification(context, chatProtection)

    private fun startEngine(context: Context, chatProtection: Boolean): Any? {
        if (chatProtection) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CHAT_ENABLED, true).apply()
        }
        val connection = ZenlaVexObserverController.start(app(context), chatProtection)
        return connection ?: (if (isRunning()) true else null)
    }

    /** With the engine already started: brings its sensors up to date. */
    @JvmStatic
    fun start(context: Context) {
        if (isRunning()) {
            ZenlaVexObserverController.updateSensors(app(context))
        } else {
            startEngine(context, isEnabled(context))
        }
    }

    /** Stops the engine. */
    @JvmStatic
    fun disable(context: Context) {
        ZenlaVexObserverController.stop(app(context))
    }

    /** The sensors may change their state only while the engine runs. */
    @JvmStatic
    fun isPolicyMet(): Boolean = isRunning()

    // endregion

    // region Listeners and errors

    @JvmStatic
    fun addAlertListener(listener: UrlCheckListener) = ZenlaVexObserverLogic.addListener(listener)

    @JvmStatic
    fun removeAlertListener(listener: UrlCheckListener) = ZenlaVexObserverLogic.removeListener(listener)

    @JvmStatic
    fun addListener(listener: UrlCheckListener) = ZenlaVexObserverLogic.addListener(listener)

    @JvmStatic
    fun removeListener(listener: UrlCheckListener) = ZenlaVexObserverLogic.removeListener(listener)

    /** Exceptions caught by the engine go to [handler]; null detaches it. */
    @JvmStatic
    fun setErrorHandler(handler: ((Exception) -> Unit)?) {
        errorHandler = handler
        if (handler != null) {
            ErrorReporter.getInstance().add(errorForwarder)
        }
    }

    // endregion

    // region Permissions

    /** Runtime permissions the engine's sensors need and lack (manifest names). */
    @JvmStatic
    fun getMissingPermissions(context: Context): List<String> {
        val app = app(context)
        return ZenlaVexObserverController.getSensors(app).flatMap { it.getMissingPermissions(app) }.distinct()
    }

    /** Special accesses the sensors need and lack: 0 notification access, 1 accessibility. */
    @JvmStatic
    fun getMissingSpecialPermissions(context: Context): List<Int> {
        val app = app(context)
        return ZenlaVexObserverController.getSensors(app).flatMap { it.getMissingSpecialPermissions(app) }.distinct()
    }

    // endregion

    // region Chat protection policy

    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CHAT_ENABLED, false)

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) = update(context, enabled)

    /** Stores the chat-protection switch and applies it to the accessibility sensor. */
    @JvmStatic
    fun update(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CHAT_ENABLED, enabled).apply()
        ZenlaVexObserverLogic.getInstance(app(context)).setBelbeDexEnabled(enabled)
    }

    /** Applies the stored switch again (after a restart of the engine). */
    @JvmStatic
    fun setup(context: Context) {
        ZenlaVexObserverLogic.getInstance(app(context)).setBelbeDexEnabled(isEnabled(context))
    }

    /** Periodic check from the engine's timer: keeps the accessibility sensor in line with the switch. */
    @JvmStatic
    fun check(context: Context) {
        if (isEnabled(context) != ZenlaVexObserverLogic.getInstance(app(context)).isBelbeDexActive) {
            setup(context)
        }
    }

    /** Reported to the control stage ("cpe"): whether chat protection is on. */
    @JvmStatic
    fun getPolicy(context: Context): Boolean = isEnabled(context)

    /** Checks one link as if it had been seen in a chat app. */
    @JvmStatic
    fun checkUrl(context: Context, url: String) {
        UrlChecker.getInstance(app(context)).addSocialMessage(SocialMediaMessage(context.packageName, url), url)
    }

    /** Excepts a link from alerts. */
    @JvmStatic
    fun allowUrl(context: Context, url: String) {
        UrlExceptions.getInstance(app(context)).addException(url)
    }

    /** The chat apps whose windows are scanned. */
    @JvmStatic
    fun getProtectedApps(context: Context): List<String> = ZenlaVexControl.getInstance(app(context)).socialApps.toList()

    /** Drops the link exceptions, the checked-URL cache and the pending checks. */
    @JvmStatic
    fun clear(context: Context) {
        val app = app(context)
        UrlExceptions.getInstance(app).clearExceptions()
        UrlChecker.getInstance(app).clearWhitelist()
        UrlChecker.getInstance(app).reset()
    }

    // endregion
}

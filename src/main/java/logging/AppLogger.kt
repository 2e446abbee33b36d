package logging

import android.util.Log

/**
 * Log output of the SDK modules, written through [android.util.Log] under one shared [tag].
 * Nothing is written until logging is enabled ([setEnabled], [init]).
 */
object AppLogger {
    private const val DEFAULT_TAG = "AppLogger"

    /** Same logger; for callers that go through `AppLogger.logger` / `AppLogger.instance`. */
    @JvmField
    val logger: AppLogger = this

    @JvmField
    val instance: AppLogger = this

    @Volatile
    @JvmStatic
    var tag: String = DEFAULT_TAG

    @Volatile
    private var enabled = false

    /** Sets the tag of every later line and turns logging on. */
    @JvmStatic
    fun init(tag: String?) {
        if (!tag.isNullOrEmpty()) this.tag = tag
        enabled = true
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun isDebugEnabled(): Boolean = enabled

    @JvmStatic
    fun log(message: String?) = write(Log.DEBUG, tag, message)

    @JvmStatic
    fun log(tag: String, message: String?) = write(Log.DEBUG, tag, message)

    @JvmStatic
    fun logDetails(message: String?) = write(Log.VERBOSE, tag, message)

    @JvmStatic
    fun verbose(message: String?) = write(Log.VERBOSE, tag, message)

    @JvmStatic
    fun debug(message: String?) = write(Log.DEBUG, tag, message)

    @JvmStatic
    fun debug(tag: String, message: String?) = write(Log.DEBUG, tag, message)

    @JvmStatic
    fun info(message: String?) = write(Log.INFO, tag, message)

    @JvmStatic
    fun info(tag: String, message: String?) = write(Log.INFO, tag, message)

    @JvmStatic
    fun warn(message: String?) = write(Log.WARN, tag, message)

    @JvmStatic
    fun warn(tag: String, message: String?) = write(Log.WARN, tag, message)

    @JvmStatic
    fun warn(throwable: Throwable?, message: String?) = write(Log.WARN, tag, message, throwable)

    @JvmStatic
    fun warning(tag: String, message: String?) = write(Log.WARN, tag, message)

    @JvmStatic
    fun error(message: String?) = write(Log.ERROR, tag, message)

    @JvmStatic
    fun error(tag: String, message: String?) = write(Log.ERROR, tag, message)

    @JvmStatic
    fun error(throwable: Throwable?, message: String?) = write(Log.ERROR, tag, message, throwable)

    @JvmStatic
    fun error(message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)

    @JvmStatic
    fun logError(throwable: Throwable?) = write(Log.ERROR, tag, throwable?.message, throwable)

    @JvmStatic
    fun d(message: String?) = write(Log.DEBUG, tag, message)

    @JvmStatic
    fun e(message: String?) = write(Log.ERROR, tag, message)

    @JvmStatic
    fun f(message: String?) = write(Log.INFO, tag, message)

    /** Info line; with [args] the message is a [String.format] pattern. */
    @JvmStatic
    fun i(message: String?, vararg args: Any?) =
        write(Log.INFO, tag, if (args.isEmpty() || message == null) message else message.format(*args))

    private fun write(priority: Int, tag: String, message: String?, throwable: Throwable? = null) {
        if (!enabled) return
        val text = if (throwable == null) message.toString()
        else message.toString() + '\n' + Log.getStackTraceString(throwable)
        Log.println(priority, tag, text)
    }
}

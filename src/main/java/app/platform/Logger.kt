package app.platform

import android.util.Log

/**
 * Writes log lines through [android.util.Log]: the companion for Kotlin callers
 * (`Logger.info(tag, msg)`), one shared instance for Java callers (`Logger.getInstance()`),
 * which also names tags after classes.
 */
class Logger {
    fun log(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)
    fun d(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)
    fun debug(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)
    fun info(tag: String?, msg: String?) = write(Log.INFO, tag, msg)
    fun warn(tag: String?, msg: String?) = write(Log.WARN, tag, msg)
    fun error(tag: String?, msg: String?) = write(Log.ERROR, tag, msg)
    fun error(tag: String?, msg: String?, throwable: Throwable?) = write(Log.ERROR, tag, msg, throwable)

    /** Tag for an object or a class: the class's simple name. */
    fun tagFor(owner: Any?): String = tagName(owner)
    fun tagOf(owner: Any?): String = tagName(owner)
    fun getTag(owner: Any?): String = tagName(owner)
    fun createTag(owner: Any?): String = tagName(owner)
    fun getKey(owner: Any?): String = tagName(owner)
    fun register(owner: Any?): String = tagName(owner)
    fun tagForClass(type: Class<*>?): String = tagName(type)
    fun getClassTag(type: Class<*>?): String = tagName(type)
    fun getTagForClass(type: Class<*>?): String = tagName(type)

    companion object {
        private const val DEFAULT_TAG = "Logger"

        @JvmField
        val instance = Logger()

        @JvmField
        val target = instance

        @JvmStatic
        fun getInstance(): Logger = instance

        fun verbose(tag: String, msg: String?) = write(Log.VERBOSE, tag, msg)
        fun error(tag: String, msg: String?, throwable: Throwable?) = write(Log.ERROR, tag, msg, throwable)
        fun error(tag: String, msg: String?) = write(Log.ERROR, tag, msg)
        fun warning(tag: String, msg: String?) = write(Log.WARN, tag, msg)
        fun debug(tag: String, msg: String?) = write(Log.DEBUG, tag, msg)
        fun info(tag: String, msg: String?) = write(Log.INFO, tag, msg)
        fun log(tag: String, msg: String?) = write(Log.DEBUG, tag, msg)

        /** Line at an [android.util.Log] priority (Log.DEBUG, Log.ERROR, ...). */
        @JvmStatic
        fun log(priority: Int, tag: String?, msg: String?) = write(priority, tag, msg)
        fun d(tag: String, msg: String?) = write(Log.DEBUG, tag, msg)
        fun e(tag: String, msg: String?) = write(Log.ERROR, tag, msg)
        fun e(tag: String, msg: String?, throwable: Throwable?) = write(Log.ERROR, tag, msg, throwable)
        fun w(tag: String, msg: String?) = write(Log.WARN, tag, msg)
        fun warn(tag: String, msg: String?) = write(Log.WARN, tag, msg)

        /** Info line from a [String.format] pattern. */
        fun logInfo(format: String, vararg args: Any?) =
            write(Log.INFO, DEFAULT_TAG, if (args.isEmpty()) format else format.format(*args))

        private fun tagName(owner: Any?): String = when (owner) {
            null -> DEFAULT_TAG
            is Class<*> -> owner.simpleName
            else -> owner.javaClass.simpleName
        }

        private fun write(priority: Int, tag: String?, msg: String?, throwable: Throwable? = null) {
            val text = if (throwable == null) msg.toString()
            else msg.toString() + '\n' + Log.getStackTraceString(throwable)
            Log.println(priority, tag ?: DEFAULT_TAG, text)
        }
    }
}

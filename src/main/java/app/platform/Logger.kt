/*
 * Routes every log call, whether on the instance or the companion, to the private write, which
 * prints through Log.println at the given priority. The variants differ only in priority and in
 * whether the tag may be null. All the tag helpers resolve through tagName. logInfo formats its
 * pattern only when arguments are given, so logInfo("100%") prints unchanged, while logInfo("%d
 * files", 3) prints "3 files".
 */
package app.platform

import android.util.Log

/**
 * Writes log lines through [android.util.Log]: the companion for Kotlin callers
 * (`Logger.info(tag, message)`), one shared instance for Java callers (`Logger.getInstance()`),
 * which also names tags after classes.
 */
class Logger {
    /**
     * Instance methods accept a null tag, which write replaces with "Logger".
     */
    fun log(tag: String?, message: String?) = write(Log.DEBUG, tag, message)
    fun d(tag: String?, message: String?) = write(Log.DEBUG, tag, message)
    fun debug(tag: String?, message: String?) = write(Log.DEBUG, tag, message)
    fun info(tag: String?, message: String?) = write(Log.INFO, tag, message)
    fun warn(tag: String?, message: String?) = write(Log.WARN, tag, message)
    fun error(tag: String?, message: String?) = write(Log.ERROR, tag, message)
    fun error(tag: String?, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)

    /** Tag for an object or a class: the class's simple name. */
    fun tagFor(owner: Any?): String = tagName(owner)
    /**
     * Each of these gives the same result as tagFor.
     */
    fun tagOf(owner: Any?): String = tagName(owner)
    fun getTag(owner: Any?): String = tagName(owner)
    fun createTag(owner: Any?): String = tagName(owner)
    fun getKey(owner: Any?): String = tagName(owner)
    fun register(owner: Any?): String = tagName(owner)
    /**
     * A null class yields "Logger".
     */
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

        // Companion variants require a non-null tag, except log(priority, ...).
        fun verbose(tag: String, message: String?) = write(Log.VERBOSE, tag, message)
        fun error(tag: String, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
        fun error(tag: String, message: String?) = write(Log.ERROR, tag, message)
        fun warning(tag: String, message: String?) = write(Log.WARN, tag, message)
        fun debug(tag: String, message: String?) = write(Log.DEBUG, tag, message)
        fun info(tag: String, message: String?) = write(Log.INFO, tag, message)
        fun log(tag: String, message: String?) = write(Log.DEBUG, tag, message)

        /** Line at an [android.util.Log] priority (Log.DEBUG, Log.ERROR, ...). */
        @JvmStatic
        fun log(priority: Int, tag: String?, message: String?) = write(priority, tag, message)
        fun d(tag: String, message: String?) = write(Log.DEBUG, tag, message)
        fun e(tag: String, message: String?) = write(Log.ERROR, tag, message)
        fun e(tag: String, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
        fun w(tag: String, message: String?) = write(Log.WARN, tag, message)
        fun warn(tag: String, message: String?) = write(Log.WARN, tag, message)

        /** Info line from a [String.format] pattern. */
        fun logInfo(format: String, vararg args: Any?) =
            write(Log.INFO, DEFAULT_TAG, if (args.isEmpty()) format else format.format(*args))

        // Given String::class.java, this returns "String". Given an object, it returns the simple
        // name of the object's runtime class.
        private fun tagName(owner: Any?): String = when (owner) {
            null -> DEFAULT_TAG
            is Class<*> -> owner.simpleName
            else -> owner.javaClass.simpleName
        }

        private fun write(priority: Int, tag: String?, message: String?, throwable: Throwable? = null) {
            // A null message prints as "null", because toString on a null value yields that text.
            // With a throwable, the stack trace follows the message on a new line.
            val text = if (throwable == null) message.toString()
            else message.toString() + '\n' + Log.getStackTraceString(throwable)
            // Log.println needs a non-null tag, hence the fallback.
            Log.println(priority, tag ?: DEFAULT_TAG, text)
        }
    }
}

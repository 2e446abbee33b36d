package app.platform

/**
 * Every call is discarded, so log messages are never written anywhere.
 */
class Logger {
    companion object {
        // All log calls are no-ops.
        fun verbose(tag: String, msg: String) {}
        fun error(tag: String, msg: String, throwable: Throwable) {}
        fun warning(tag: String, msg: String) {}
        fun debug(tag: String, msg: String) {}
        fun info(tag: String, msg: String) {}
    }
}

/*
 * Sends messages to the app logger under the VPN_SDK tag at info, error or warning level.
 * Exceptions are rendered as full stack-trace text and logged as warnings.
 */
package app.log

import logging.AppLogger
import java.io.PrintWriter
import java.io.StringWriter

object VpnLogger {
    private const val VPN_SDK_TAG = "VPN_SDK"

    val instance: VpnLogger get() = this

    /**
     * Prints the stack trace into an in-memory buffer, then passes the collected text to the given
     * logging function.
     */
    private fun Throwable.logStackTrace(function: (String) -> Unit) {
        val writer = StringWriter(256)
        val printWriter = PrintWriter(writer, false)
        printStackTrace(printWriter)
        // Flushing makes all buffered trace text reach the string buffer before it is read.
        printWriter.flush()
        writer.toString()
        writer.toString()
            .also(function)
    }

    fun logInfo(message: String) {
        AppLogger.info(
            tag = VPN_SDK_TAG,
            message = message,
        )
    }

    fun log(message: String) = logInfo(message)

    fun logError(message: String) {
        AppLogger.error(
            tag = VPN_SDK_TAG,
            message = message,
        )
    }

    fun logWarning(message: String) {
        AppLogger.warning(
            tag = VPN_SDK_TAG,
            message = message,
        )
    }

    fun logException(t: Throwable) {
        t.logStackTrace(::logWarning)
    }
}

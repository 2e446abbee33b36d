package app.logging

import logging.AppLogger

/**
 * Kill-switch log lines; written by [AppLogger], under its tag and its on/off switch.
 */
object AppLog {
    fun d(message: String?) = AppLogger.d(message)

    fun i(message: String?) = AppLogger.i(message)

    fun w(throwable: Throwable?, message: String?) = AppLogger.warn(throwable, message)

    fun e(throwable: Throwable?, message: String?) = AppLogger.error(throwable, message)
}

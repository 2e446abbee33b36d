package storage

import android.util.Log

/**
 * Whether the analytics client runs in debug mode (verbose HTTP logging, benchmark header). It is
 * turned on at run time with `setprop log.tag.Karma DEBUG`.
 */
object AppUtils {
    private const val DEBUG_TAG = "Karma"

    @JvmStatic
    fun isDebugEnabled(): Boolean = Log.isLoggable(DEBUG_TAG, Log.DEBUG)
}

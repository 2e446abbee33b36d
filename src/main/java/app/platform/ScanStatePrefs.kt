/*
 * Persists three values about the last scan in a private SharedPreferences file: the error code,
 * the error message, and whether it finished in the background. Getters return null or false when
 * a value is unset. Each setter and remover opens a fresh editor and applies it, so the disk write
 * is asynchronous while later reads through the same preferences see the change at once.
 * clearScanState removes all three keys, returning the getters to those defaults.
 */
package app.platform

import android.content.Context
import android.content.SharedPreferences

class ScanStatePrefs(private val context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        evrovioServiceSharedPrefStr, Context.MODE_PRIVATE
    )

    fun getScanErrorCode(): String? {
        return prefs.getString(evrovioServiceLastScanErrorCodeKey, null)
    }

    fun getScanErrorMessage(): String? {
        return prefs.getString(evrovioServiceLastScanErrorMessageKey, null)
    }

    fun wasLastScanFinishedInBackground(): Boolean {
        return prefs.getBoolean(evrovioServiceLastScanFinishedInBackgroundKey, false)
    }

    /**
     * Removes the background flag, the code and the message, each with its own apply.
     */
    fun clearScanState() {
        clearLastScanFinishedInBackground()
        clearScanErrorCode()
        clearScanErrorMessage()
    }

    fun clearScanErrorCode() {
        prefs.edit().remove(evrovioServiceLastScanErrorCodeKey).apply()
    }

    fun clearScanErrorMessage() {
        prefs.edit().remove(evrovioServiceLastScanErrorMessageKey).apply()
    }

    fun clearLastScanFinishedInBackground() {
        prefs.edit().remove(evrovioServiceLastScanFinishedInBackgroundKey).apply()
    }

    fun setScanErrorCode(code: String) {
        prefs.edit().putString(evrovioServiceLastScanErrorCodeKey, code).apply()
    }

    fun setScanErrorMessage(message: String) {
        prefs.edit().putString(evrovioServiceLastScanErrorMessageKey, message).apply()
    }

    fun setLastScanFinishedInBackground(scanFinishedInBackground: Boolean) {
        prefs.edit().putBoolean(
            evrovioServiceLastScanFinishedInBackgroundKey,
            scanFinishedInBackground
        ).apply()
    }

    companion object {
        /**
         * This name is public, unlike the keys, so other code can open the same file.
         */
        const val evrovioServiceSharedPrefStr = "evrovio_service_shared_pref"

        /**
         * Renaming any key makes values stored under the old name unreadable through this class.
         */
        private const val evrovioServiceLastScanErrorCodeKey = "evrovio_service_scan_error_code"
        private const val evrovioServiceLastScanErrorMessageKey = "evrovio_service_scan_error_message"
        private const val evrovioServiceLastScanFinishedInBackgroundKey =
            "evrovio_service_last_scan_finished_in_background"
    }
}

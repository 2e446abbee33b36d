/*
 * Keeps booleans, ints and strings in a SharedPreferences file whose keys are encrypted with
 * AES256-SIV and whose values are encrypted with AES256-GCM. The master key and the file are both
 * opened when the object is built. Getters return the caller's default when a key is absent.
 * Writes apply asynchronously, and reads through the same object see them at once.
 */
package app.platform

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedPrefs(private val context: Context) {
    /**
     * The master key uses the AES256-GCM scheme and is required before the encrypted file can be
     * opened.
     */
    private val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
            context,
            evrovioServiceEncryptedSharedPrefStr,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    /**
     * One editor is kept and shared by every put, and each put applies it.
     */
    private val editor = prefs.edit()

    companion object {
        // Renaming this opens a different, empty file, so earlier values would no longer be found.
        private const val evrovioServiceEncryptedSharedPrefStr = "evrovio_service_encrypted_shared_pref"
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return prefs.getInt(key, defaultValue)
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    /**
     * Passing null as the value removes the key, the same as calling remove.
     */
    fun putString(key: String, value: String?) {
        editor.putString(key, value).apply()
    }
}

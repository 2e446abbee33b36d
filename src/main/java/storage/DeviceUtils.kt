package storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import app.storage.ScanPreferences
import java.security.MessageDigest
import java.util.Locale

/**
 * Device facts sent with the analytics events (locale, device class, hashed device id, installer).
 */
object DeviceUtils {

    /**
     * The device locale as "language_COUNTRY" ("en_US"), or only the language when [languageOnly]
     * is true; never null: an empty locale gives "en".
     */
    @JvmStatic
    fun getNonNullLocaleDevice(languageOnly: Boolean): String {
        val locale = Locale.getDefault()
        val language = locale.language.ifEmpty { "en" }
        return if (languageOnly || locale.country.isEmpty()) language else "${language}_${locale.country}"
    }

    /** "tablet" on displays at least 600dp wide, else "phone". */
    @JvmStatic
    fun getDeviceType(context: Context): String =
        if (context.resources.getBoolean(ScanPreferences.isTablet)) "tablet" else "phone"

    /**
     * MD5 of the device's ANDROID_ID as hex digits, upper case when [upperCase] is true; an empty
     * string when the id cannot be read.
     */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceIDmd5(context: Context, upperCase: Boolean): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: return ""
        val digest = MessageDigest.getInstance("MD5").digest(androidId.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { String.format(Locale.ENGLISH, "%02x", it) }
        return if (upperCase) hex.uppercase(Locale.ENGLISH) else hex
    }

    /** The package that installed [packageName], or null when unknown (e.g. sideloaded). */
    @JvmStatic
    fun getInstallerPackageName(context: Context, packageName: String): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

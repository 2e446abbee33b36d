/*
 * Checks two permissions: whether the app may draw overlays, which is logged on every call, and
 * whether it has storage access. From Android 11 storage access means all-files access, and below
 * that both the read and the write permission must be granted.
 */
package app.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

fun canDrawOverlays(context: Context): Boolean {
    val areAppOverlaysEnabled = Settings.canDrawOverlays(context)
    Logger.info(pluginTag,"areAppOverlaysEnabled: $areAppOverlaysEnabled")
    return areAppOverlaysEnabled
}

fun hasStoragePermission(context: Context): Boolean {
    // From API 30 only the all-files access grant counts; the read and write permissions are not
    // checked.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        val readExtStoragePermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        val writeExtStoragePermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        // Both are required, so granting only read returns false.
        readExtStoragePermission == PackageManager.PERMISSION_GRANTED &&
                writeExtStoragePermission == PackageManager.PERMISSION_GRANTED
    }
}

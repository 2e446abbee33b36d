/*
 * Handles Flutter method calls that check or request special Android permissions, answering each
 * through its MethodChannel.Result. resolveMethodCall maps the method name to a PermissionRequest.
 * It then either answers at once, or starts a settings screen or runtime permission dialog and
 * parks the Result in pendingResult. The activity-result and permission-result callbacks match the
 * request code, re-read the permission state and answer the parked Result. Only one request can
 * wait at a time, because each new request overwrites pendingResult.
 */
package app.permissions

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import arrays.ArrayUtils
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener as ActivityAware
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener as RequestPermissionsListener
import com.tremend.oabd.oabd.MethodCallResolver
import app.permissions.PermissionRequest.*
import app.platform.Logger
import system.Toast
import system.UsageAccess

/**
 * Implements both result-listener interfaces alongside MethodCallResolver, so one instance both
 * starts requests and receives their answers.
 */
class PermissionHandler : ActivityAware, RequestPermissionsListener, MethodCallResolver {
    /**
     * Result awaiting a callback; it is set just before a screen or dialog is launched, and
     * onActivityResult answers it and then nulls it.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Application context captured in resolveMethodCall; the callbacks read it to re-check overlay
     * and usage access after the user returns.
     */
    private var appContext: Context? = null

    /**
     * The Result is answered true when the user comes back, whatever they chose, or false if no
     * screen could be started.
     */
    private fun openAccessibilitySettings(
        activity: Activity?, pendingResult: MethodChannel.Result
    ) {
        if (activity == null) {
            pendingResult.success(false)
            return
        }

        // Stored before launching so that onActivityResult can answer it under
        // OPEN_ACCESSIBILITY_PERMISSION.
        this.pendingResult = pendingResult

        // Use the Samsung accessibility screen when it resolves, otherwise the system one.
        val intent = Intent("com.samsung.accessibility.installed_service")
        val isSamsung = intent
            .resolveActivity(activity.packageManager) != null

        val intentAlt: Intent =
            if (isSamsung) intent else Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        // Keeps the settings screen out of the back stack once the user leaves it.
        intentAlt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        try {
            activity.startActivityForResult(
                intentAlt,
                OPEN_ACCESSIBILITY_PERMISSION
            )
        } catch (ex: Exception) {
            // Both of these exception types mean the device offers no usable screen, so they get
            // their own log message; either way the call is answered false.
            if (ex is ActivityNotFoundException || ex is SecurityException) {
                Logger.target.error(
                    "PermissionHandler",
                    "Accessibility permission cannot be enabled due to device configuration",
                    ex
                )
            } else {
                Logger.target.error(
                    "PermissionHandler", "Error enabling Accessibility Permission: ", ex
                )
            }
            // Answered here because a launch that failed produces no activity result.
            pendingResult.success(false)
        }
    }

    /**
     * Below Android Q (API 29) background location is not a separate permission, so the call is
     * answered false; otherwise onRequestPermissionsResult answers it.
     */
    private fun requestBackgroundLocation(
        activity: Activity?, pendingResult: MethodChannel.Result
    ) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pendingResult.success(false)
            return
        }
        // Always true here, given the early return above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.pendingResult = pendingResult

            // Before Android R, coarse and fine location are requested in the same call as
            // background. From R on, foreground location is requested alone first, and background
            // alone once foreground is held. The answer later reflects only the background entry.
            val foregroundGranted = activity.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // For example, on API 30 with coarse location not held, only coarse and fine are asked
            // for. A second call, once they are granted, asks for background alone.
            val requested = when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                foregroundGranted -> arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                else -> arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            // The request code routes the dialog's answer to the BACKGROUND_LOCATION_PERMISSION
            // branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                activity, requested, BACKGROUND_LOCATION_PERMISSION
            )
        }
    }

    /**
     * The all-files access setting exists only from Android R (API 30), so earlier versions are
     * answered false at once.
     */
    private fun requestManageExternalStorage(
        activity: Activity?, pendingResult: MethodChannel.Result
    ) {
        if (activity == null) {
            pendingResult.success(false)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.pendingResult = pendingResult

            val intent = Intent().apply {
                action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                // The package: URI opens this app's own entry rather than the list of all apps.
                data = Uri.parse("package:" + activity.packageName)
            }

            // Answered in onActivityResult under ALL_FILES_ACCESS by checking
            // isExternalStorageManager.
            activity.startActivityForResult(intent, ALL_FILES_ACCESS)
        } else {
            pendingResult.success(false)
        }
    }

    /**
     * Answers true at once if overlays are already allowed; otherwise it opens this app's overlay
     * settings and shows a hint toast built from the call arguments.
     */
    private fun requestManageOverlay(
        activity: Activity?, pendingResult: MethodChannel.Result, call: MethodCall
    ) {
        if (activity == null) {
            pendingResult.success(false)
            return
        }
        // appContext was set by resolveMethodCall just before this method runs.
        if (Settings.canDrawOverlays(appContext)) {
            pendingResult.success(true)
        } else {
            this.pendingResult = pendingResult
            val intent = Intent().apply {
                action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                data = Uri.parse("package:" + activity.packageName)
            }

            activity.startActivityForResult(intent, OPEN_MANAGE_OVERLAY_PERMISSION)
            // Arguments of any other type arrive as null through the safe casts.
            Toast.show(
                activity,
                call.argument<Any>("helpingToastMessage") as? String,
                call.argument<Any>("helpingToastWithLongDuration") as? Boolean
            )
        }
    }

    /**
     * Unlike the other requests, this one answers true right after launching, without storing
     * pendingResult or waiting for the user, so true means the screen was opened, not that access
     * was granted.
     */
    private fun requestNotificationAccess(
        activity: Activity?, pendingResult: MethodChannel.Result, call: MethodCall
    ) {
        if (activity == null) {
            pendingResult.success(false)
            return
        }
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
        )

        // onActivityResult has no branch for OPEN_NOTIFICATION_LISTENER_PERMISSION and returns
        // false for it.
        activity.startActivityForResult(
            intent, OPEN_NOTIFICATION_LISTENER_PERMISSION
        )
        Toast.show(
            activity,
            call.argument<Any>("helpingToastMessage") as? String,
            call.argument<Any>("helpingToastWithLongDuration") as? Boolean
        )
        pendingResult.success(true)
    }

    /**
     * Answers true when UsageAccess already reports access; otherwise it opens the usage access
     * settings and waits for onActivityResult under USAGE_ACCESS.
     */
    private fun requestUsageAccess(
        activity: Activity?, pendingResult: MethodChannel.Result, call: MethodCall
    ) {
        if (activity == null) {
            pendingResult.success(false)
            return
        }
        if (UsageAccess.isGranted(activity)) {
            pendingResult.success(true)
        } else {
            this.pendingResult = pendingResult
            val intent =
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            activity.startActivityForResult(intent, USAGE_ACCESS)
            Toast.show(
                activity,
                call.argument<Any>("helpingToastMessage") as? String,
                call.argument<Any>("helpingToastWithLongDuration") as? Boolean
            )
        }
    }

    /**
     * Returns false only for method names that PermissionRequest does not know; every known method
     * returns true and answers result either now or later.
     */
    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity,
        channel: MethodChannel?
    ): Boolean {
        // Refreshed on every call, so the callbacks use the context of the latest activity.
        appContext = activity.applicationContext

        val request = PermissionRequest.fromMethodName(call.method) ?: return false

        // The when is exhaustive over the enum, so any new constant needs a branch. Request
        // branches return early after handing off result, and only the two IS_ checks fall through
        // to the answer below.
        val granted: Boolean = when (request) {
            REQUEST_MANAGE_EXTERNAL_STORAGE_PERMISSION -> {
                requestManageExternalStorage(activity, result)
                return true
            }

            REQUEST_BACKGROUND_LOCATION_PERMISSION -> {
                requestBackgroundLocation(activity, result)
                return true
            }

            REQUEST_MANAGE_OVERLAY_PERMISSION -> {
                requestManageOverlay(activity, result, call)
                return true
            }

            IS_MANAGE_OVERLAY_PERMISSION_GRANTED -> Settings.canDrawOverlays(appContext)

            REQUEST_USAGE_ACCESS_PERMISSION -> {
                requestUsageAccess(activity, result, call)
                return true
            }

            IS_USAGE_ACCESS_PERMISSION_GRANTED -> UsageAccess.isGranted(activity)

            REQUEST_ACCESSIBILITY_PERMISSION -> {
                openAccessibilitySettings(activity, result)
                return true
            }

            REQUEST_NOTIFICATION_ACCESS_PERMISSION -> {
                requestNotificationAccess(activity, result, call)
                return true
            }
        }
        result.success(granted)
        return true
    }


    /**
     * Answers the parked Result for screens launched with this class's request codes and returns
     * true when it consumed the code.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ): Boolean {
        // All codes used here are between 500 and 1000, so anything above 5000 is logged and
        // declined.
        if (requestCode > 5000) {
            Logger.target.warn(
                "MainActivity - onActivityResult",
                "not handled requestCode: $requestCode, needs value lower than: 5000"
            )

            return false
        }

        // Every branch ignores resultCode and data and re-reads the current permission state
        // instead.
        when (requestCode) {
            ALL_FILES_ACCESS -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // isExternalStorageManager exists only from Android R on, hence the version
                    // check.
                    pendingResult?.success(Environment.isExternalStorageManager())
                } else {
                    pendingResult?.success(false)
                }
                // Cleared so that a later callback with the same code does not answer a Result
                // that was already answered.
                pendingResult = null
                return true
            }

            OPEN_MANAGE_OVERLAY_PERMISSION -> {
                pendingResult?.success(Settings.canDrawOverlays(appContext))
                pendingResult = null
                return true
            }

            USAGE_ACCESS -> {
                // If appContext is null, the answer is false.
                pendingResult?.success(appContext?.let { UsageAccess.isGranted(it) } ?: false)
                pendingResult = null
                return true
            }

            OPEN_ACCESSIBILITY_PERMISSION -> {
                // Answers true on return without checking whether any accessibility service was
                // enabled.
                pendingResult?.success(true)
                pendingResult = null
                return true
            }
        }

        // Unmatched codes, OPEN_NOTIFICATION_LISTENER_PERMISSION among them, report not handled.
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String?>, grantResults: IntArray
    ): Boolean {
        if (requestCode > 5000) {
            Logger.target.warn(
                "MainActivity - onRequestPermissionsResult",
                "not handled requestCode: $requestCode, needs value lower than: 5000"
            )

            return false
        }

        when (requestCode) {
            BACKGROUND_LOCATION_PERMISSION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The background entry is found by name because its position depends on which
                    // array was sent: index 2 of three below R, index 0 when asked alone, and
                    // absent (-1) in the foreground-only request.
                    val index = permissions.indexOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

                    // ArrayUtils.getOrNull receives the possibly -1 index; the answer is true only
                    // when the value it returns equals PERMISSION_GRANTED.
                    pendingResult?.success(
                        ArrayUtils.getOrNull(
                            grantResults, index
                        ) == PackageManager.PERMISSION_GRANTED
                    )
                    return true
                }
            }
        }

        return false
    }

    /**
     * Request codes passed to startActivityForResult and requestPermissions; they are distinct and
     * stay below the 5000 ceiling that both callbacks enforce.
     */
    companion object {
        private const val ALL_FILES_ACCESS = 500
        private const val BACKGROUND_LOCATION_PERMISSION = 600
        private const val OPEN_MANAGE_OVERLAY_PERMISSION = 700
        private const val USAGE_ACCESS = 800
        private const val OPEN_ACCESSIBILITY_PERMISSION = 900
        private const val OPEN_NOTIFICATION_LISTENER_PERMISSION = 1000
    }
}

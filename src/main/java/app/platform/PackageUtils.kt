/*
 * Wraps PackageManager queries for install status, intent resolution, icon and label, and opens
 * the system uninstall screen. Each helper catches any exception and returns a fallback (false,
 * null or the package name) instead of throwing. uninstallPackage chains the others: it checks the
 * install, builds a delete intent, and starts it only when isIntentResolvable finds an activity.
 */
package app.platform

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

/*
 * Package related helper functions
 */

fun isPackageInstalled(
    context: Context,
    packageName: String,
): Boolean =
    try {
        // API 33 and later use the PackageInfoFlags overload; older releases take an int flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            context.packageManager.getPackageInfo(packageName, 0)
        }
        // Reaching this line means the lookup did not throw, so the package counts as installed;
        // any exception gives false.
        true
    } catch (_: Exception) {
        false
    }

/**
 * Check if a intent can be resolved
 */
fun isIntentResolvable(
    intent: Intent?,
    context: Context?,
): Boolean =
    try {
        // A null intent or context is reported as unresolvable instead of raising.
        if (intent == null || context == null) {
            false
        } else {
            val activities =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager
                        .queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
                } else {
                    context.packageManager.queryIntentActivities(intent, 0)
                }
            // True when at least one activity can handle the intent.
            activities.size > 0
        }
    } catch (_: Exception) {
        false
    }

/**
 * Get application icon from package name
 */
fun getAppIcon(
    context: Context,
    sPackage: String,
): Drawable? =
    try {
        context.packageManager.getApplicationIcon(sPackage)
    } catch (_: Exception) {
        null
    }

/**
 * Find application name from a package name
 */
fun getAppLabel(
    context: Context,
    sPackage: String,
): String =
    try {
        (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationLabel(
                    context.packageManager.getApplicationInfo(
                        sPackage,
                        PackageManager.ApplicationInfoFlags.of(0),
                    ),
                )
            } else {
                context.packageManager.getApplicationLabel(
                    context.packageManager.getApplicationInfo(
                        sPackage,
                        PackageManager.GET_META_DATA,
                    ),
                )
            }
        ) as String
    } catch (_: Exception) {
        // On any failure, such as an unknown package, the package name itself is returned as the
        // label.
        sPackage
    }

/**
 * Uninstall application by package name
 */
fun uninstallPackage(
    context: Context,
    packageName: String,
): Boolean =
    try {
        if (!isPackageInstalled(context, packageName)) {
            Logger.warning(
                PluginTag.getTag(),
                "Application with package name [$packageName] is not installed on this device",
            )
            false
        } else {
            val intent = Intent(Intent.ACTION_DELETE).apply {
                // The package: URI tells ACTION_DELETE which app to remove.
                data = Uri.parse("package:$packageName")
                // Needed because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Starting an intent with no handler would throw ActivityNotFoundException; this check
            // returns false instead.
            if (isIntentResolvable(intent, context)) {
                context.startActivity(intent)
                // True only means the uninstall screen was launched, not that the user confirmed
                // removal.
                true
            } else {
                false
            }
        }
    } catch (e: Exception) {
        Logger.error(PluginTag.getTag(), "Error uninstalling application with package name [$packageName]", e)
        false
    }

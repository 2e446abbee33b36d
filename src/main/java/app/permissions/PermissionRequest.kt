/*
 * Maps each permission method name sent over the Flutter channel to an enum constant.
 * fromMethodName scans the entries in declaration order and returns the first whose methodName
 * matches, or null for a null or unknown name, which makes resolveMethodCall return false.
 */
package app.permissions

enum class PermissionRequest(val methodName: String) {
    REQUEST_BACKGROUND_LOCATION_PERMISSION("requestBackgroundLocationPermission"),
    REQUEST_MANAGE_EXTERNAL_STORAGE_PERMISSION("requestManageExternalStoragePermission"),
    REQUEST_MANAGE_OVERLAY_PERMISSION("requestManageOverlayPermission"),
    REQUEST_USAGE_ACCESS_PERMISSION("requestUsageAccessPermission"),
    REQUEST_ACCESSIBILITY_PERMISSION("requestAccessibilityPermission"),
    REQUEST_NOTIFICATION_ACCESS_PERMISSION("requestNotificationAccessPermission"),
    IS_MANAGE_OVERLAY_PERMISSION_GRANTED("isManageOverlayPermissionGranted"),
    IS_USAGE_ACCESS_PERMISSION_GRANTED("isUsageAccessPermissionGranted");

    companion object Lookup {
        fun fromMethodName(methodName: String?): PermissionRequest? {
            return entries.firstOrNull { it.methodName == methodName }
        }
    }
}

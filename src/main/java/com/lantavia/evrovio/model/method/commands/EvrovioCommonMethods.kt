package com.lantavia.evrovio.model.method.commands

/**
 * Methods of the "evrovio" channel answered by the common service module; the wire names are the
 * ones its log tags use.
 */
enum class EvrovioCommonMethods(val methodName: String) {
    INITIALIZE("initialize"),
    GET_ACCOUNT_INFO("getAccountInfo"),
    GET_SUBSCRIPTION("getSubscription"),
    GET_SUBSCRIPTION_FEATURES("getSubscriptionFeatures"),
    CHECK_SUBSCRIPTION("checkSubscription"),
    GET_DEVICE_ID("getDeviceId"),
    GET_PLUGIN_INFO("getPluginInfo"),
    IS_ANDROID_PROCESS_RUNNING("isAndroidProcessRunning"),
    HANDLE_PUSH("handlePush"),
    REGISTER_FOR_PUSH_NOTIFICATIONS("registerForPushNotifications"),
    REQUEST_VPN_PERMISSIONS("requestVpnPermissions"),
    UPDATE_NOTIFICATIONS_PERMISSION_BY_USER("updateNotificationsPermissionByUser"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Unknown or null names give NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): EvrovioCommonMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}

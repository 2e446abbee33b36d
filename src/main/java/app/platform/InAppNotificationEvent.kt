package app.platform

/**
 * eventName is the string sent to listeners.
 */
enum class InAppNotificationEvent(val eventName: String) {
    APP_EVT_IN_APP_NOTIFICATION_PAYLOAD("APP_EVT_IN_APP_NOTIFICATION_PAYLOAD");
}

/*
 * Pairs the push notification event constant with its eventName string.
 */
package app.platform

enum class PushNotificationEvent(val eventName: String) {
    EVT_PUSH_NOTIFICATION("EVT_PUSH_NOTIFICATION");
}

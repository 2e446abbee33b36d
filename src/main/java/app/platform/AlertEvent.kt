/*
 * Pairs each alert event constant with its eventName string; EVT_CHAT_ALERT_CHAT_PROTECTION
 * carries "EVT_ON_CHAT_ALERT".
 */
package app.platform

enum class AlertEvent(val eventName: String) {
    EVT_ON_SMS_ALERT("EVT_ON_SMS_ALERT"),
    EVT_ON_NOTIFICATION_ALERT("EVT_ON_NOTIFICATION_ALERT"),
    EVT_ON_URL_ALERT("EVT_ON_URL_ALERT"),
    EVT_CHAT_ALERT_CHAT_PROTECTION("EVT_ON_CHAT_ALERT");
}

/*
 * Pairs the alarm event constant with its eventName string.
 */
package app.platform

enum class AlarmEvent(val eventName: String) {
    EVT_ALARM_RECEIVED("EVT_ALARM_RECEIVED");
}

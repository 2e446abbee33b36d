/*
 * Pairs the app unlock event constant with its eventName string.
 */
package app.platform

enum class AppUnlockEvent(val eventName: String) {
    EVT_APP_UNLOCK("EVT_APP_UNLOCK");
}

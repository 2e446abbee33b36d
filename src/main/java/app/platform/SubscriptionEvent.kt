/*
 * Pairs each subscription event constant with its eventName string.
 */
package app.platform

enum class SubscriptionEvent(val eventName: String) {
    EVT_SUBSCRIPTION_CHANGED("EVT_SUBSCRIPTION_CHANGED"),
    EVT_WRONG_CREDENTIALS("EVT_WRONG_CREDENTIALS");
}

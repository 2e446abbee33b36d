/*
 * Pairs each event constant with a fixed name string, read through getEventName.
 */
package app.platform

enum class EventName(
    private val eventName: String,
) {
    EVT_DOMAIN_BLOCKED("EVT_DOMAIN_BLOCKED_ANDROID"),
    EVT_ON_STATUS_CHANGE("EVT_ON_STATUS_CHANGE_ANDROID"),
    ;

    fun getEventName() = eventName
}

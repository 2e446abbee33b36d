/*
 * Pairs each state event constant with its eventName string, for state, traffic, connection,
 * notification, error and draft-merge updates.
 */
package app.platform

enum class StateEvent(val eventName: String) {
    EVT_DM_UPDATE("EVT_DM_UPDATE"),
    EVT_STATE_CHANGED("EVT_STATE_CHANGED"),
    EVT_TRAFFIC_UPDATED("EVT_TRAFFIC_UPDATED"),
    EVT_CONNECTION_TRIGGER("EVT_CONNECTION_TRIGGER"),
    EVT_NOTIFICATION_UPDATE("EVT_NOTIFICATION_UPDATE"),
    EVT_ON_ERROR("EVT_ON_ERROR"),
    APP_EVT_DRAFT_MERGED_IN_NATIVE("APP_EVT_DRAFT_MERGED_IN_NATIVE");
}

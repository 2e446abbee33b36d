/*
 * Lists the origins an alert can have, with NONE as a separate value.
 */
package com.lantavia.epaassdk.zenlavex

enum class Source {
    SOURCE_NOTIFICATION,
    SOURCE_SMS_RECEIVED,
    SOURCE_SMS_SENT,
    SOURCE_SMS_NOTIFICATION,
    SOCIAL_MEDIA_UI_RECEIVED,
    SOCIAL_MEDIA_UI_SENT,
    SOCIAL_MEDIA_UI_UNKNOWN,
    NONE
}

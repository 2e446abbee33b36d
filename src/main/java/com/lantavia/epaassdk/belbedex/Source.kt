/*
 * Lists where an alert came from: notifications, SMS, social media UI, or none.
 */
package com.lantavia.epaassdk.belbedex

public enum class Source {
    SOURCE_NOTIFICATION,

    SOURCE_SMS_RECEIVED,

    SOURCE_SMS_SENT,

    SOURCE_SMS_NOTIFICATION,

    SOCIAL_MEDIA_UI_RECEIVED,

    SOCIAL_MEDIA_UI_SENT,

    SOCIAL_MEDIA_UI_UNKNOWN,

    NONE
}

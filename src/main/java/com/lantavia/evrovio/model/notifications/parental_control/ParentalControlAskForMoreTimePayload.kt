package com.lantavia.evrovio.model.notifications.parental_control

/**
 * The profile that asks for more time, carried by the ask-for-more-time notification.
 */
data class ParentalControlAskForMoreTimePayload(
    val profileId: String
)

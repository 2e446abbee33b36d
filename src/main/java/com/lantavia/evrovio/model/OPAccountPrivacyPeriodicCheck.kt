package com.lantavia.evrovio.model

/**
 * The periodic account check as the Flutter side reads it: whether it runs and every how many days.
 */
data class OPAccountPrivacyPeriodicCheck(
    val status: Boolean,
    val days: Int
)

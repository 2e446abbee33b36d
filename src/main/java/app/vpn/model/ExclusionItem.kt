package app.vpn.model

/**
 * An app or service excluded from the ad blocker or the anti-tracker, as the app cloud lists it.
 */
data class ExclusionItem(
    val displayName: String,
    val appPaths: String,
    val providerName: String?,
    val iconUrl: String,
    val timestamp: Long = 0L,
    val count: Long = 0L
)

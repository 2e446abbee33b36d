/*
 * Immutable SDK settings: sensor and display names, sync interval in minutes, endpoint URL and
 * keep-alive flag.
 */
package com.lantavia.karma

public data class KarmaConfig @JvmOverloads constructor(
        public val sensorName: String,
        public val displayName: String,
        public val syncIntervalMinutes: Int = 15,
        public val kURL: String = "https://telemetry.example/karma/input",
        public val productKeepAlive: Boolean = true
)

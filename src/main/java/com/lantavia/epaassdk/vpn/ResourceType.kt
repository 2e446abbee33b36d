/*
 * Enum naming two resource kinds as constants: Ad and Tracker.
 */
package com.lantavia.epaassdk.vpn

enum class ResourceType {
    Ad, Tracker
}

package com.lantavia.epaassdk.scan

/**
 * Stage a running scan reports its progress for.
 */
enum class ProgressType {
    BUILDING_PACKAGE_LIST,
    ANALYZING,
    ASKING_CLOUD,
    UNKNOWN
}

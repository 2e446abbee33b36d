package com.lantavia.epaassdk.applock

/**
 * Also covers the non-interactive reasons an app was unlocked.
 */
enum class UnlockType {
    /**
     * Ask for biometrics
     */
    BIOMETRICS,
    /**
     * Ask for PIN
     */
    PIN,
    UNTIL_SCREEN_LOCK,
    BRIEF_EXIT,
    TRUSTED_WIFI
}

package com.lantavia.epaassdk.applock

/**
 * How long an unlocked app stays unlocked before asking again.
 */
enum class LockMode {
    /**
     * Lock every time
     */
    EVERYTIME,

    /**
     * Lock until screen locks
     */
    UNTIL_SCREEN_LOCK,

    BRIEF_EXIT
}

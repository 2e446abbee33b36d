/*
 * Holds the default period, 3, that CMD_SET_PERIODIC_CHECK uses for days.
 */
package com.lantavia.epaassdk.privacy

public class AccountPrivacy {
    companion object {
        internal const val DEFAULT_CHECK_PERIOD_VALUE = 3
    }
}

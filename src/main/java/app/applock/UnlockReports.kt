package app.applock

import com.lantavia.epaassdk.applock.UnlockType
import com.lantavia.epaassdk.core.PhotoDetails

/**
 * Reports an unlock attempt (with its intruder photo, if any) to the SDK as EVT_APP_UNLOCK.
 */
fun reportUnlockAttempt(packageName: String, status: Boolean, photoDetails: PhotoDetails?, unlockType: UnlockType) =
    PollingHelper.reportUnlockAttempt(packageName, status, photoDetails, unlockType)

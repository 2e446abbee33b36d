/*
 * Turns each ads-and-trackers counter reply into a per-refresh delta. It stores the latest totals
 * in VpnSettings and passes the delta to the callback given at construction. initialUpdateAds
 * waits the configured initial delay and then refreshes. manualRefresh refreshes only when
 * VpnSettings reports that enough time has passed since the last update. Every refresh fetches
 * counters through VpnAuthApi and feeds them to onDmReply.
 */
package vpn.service

import app.log.VpnLogger
import app.vpn.VpnAuthApi
import app.vpn.model.ExclusionItem
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import vpn.settings.VpnSettings
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

data class DmCounterUtility(
    private val callbackScannedAdsTrackers: (Pair<Long, Long>) -> Unit
) {
    private var isRetrievingAdsAndTrackersData = false
    /**
     * Uses the interval settings from the provider's VPN config when present, otherwise a default
     * AdsAndTrackersIntervals.
     */
    private val adsAndTrackerUpdateInterval =
        EvroVioProvider.config?.vpnConfig?.defaultUpdateInterval ?: EvroVioConfig.AdsAndTrackersIntervals()

    suspend fun initialUpdateAds() {
        VpnSettings.markAdsUpdated()
        delay(adsAndTrackerUpdateInterval.initialDelayMillis)
        refresh()
    }

    // Skips the request while a previous one is still running.
    private suspend fun refresh() {
        if (isRetrievingAdsAndTrackersData) return
        coroutineContext.ensureActive()
        try {
            isRetrievingAdsAndTrackersData = true
            onDmReply(VpnAuthApi.fetchDmCounters())
        } finally {
            // Runs even when the fetch throws, so the guard is always released and the update time
            // is stamped.
            isRetrievingAdsAndTrackersData = false
            VpnSettings.markAdsUpdated()
        }
    }

    /**
     * Takes the count of the entry with the latest timestamp, not the largest count. A null or
     * empty list gives 0. Example: [(t=5, count=9), (t=7, count=4)] gives 4.
     */
    fun findMaxCount(list: List<ExclusionItem>?) = list?.maxByOrNull { it.timestamp }?.count ?: 0L

    suspend fun manualRefresh() {
        val (canRequest, timeLeftToRequest) = VpnSettings.getAdsUpdateStatus()
        if (canRequest) {
            refresh()
        } else {
            VpnLogger.logWarning(
                "Not enough time passed for a manual refresh. next one in=${
                    TimeUnit.MILLISECONDS.toSeconds(
                        timeLeftToRequest
                    )
                }s"
            )
        }
    }

    fun onDmReply(dmReply: Pair<List<ExclusionItem>, List<ExclusionItem>>?) {
        if (dmReply != null) {
            val (ads, trackers) = dmReply
            val countersNewValue = Pair(findMaxCount(ads), findMaxCount(trackers))
            val (adsOld, trackersOld) = VpnSettings.adsAndTrackersCounters

            // Stored totals of (-1, -1) mean no reply has been seen yet, so the first reply only
            // stores totals and sends no callback.
            val first = adsOld == -1L && trackersOld == -1L   // first request
            VpnSettings.adsAndTrackersCounters = countersNewValue
            if (!first) {
                var deltaAds = countersNewValue.first - adsOld        // incremental
                var deltaTrackers = countersNewValue.second - trackersOld
                // Example: old totals (10, 4) and new (15, 6) report (5, 2). New (3, 6) makes the
                // ads delta negative, so (3, 6) itself is reported.
                if (deltaAds < 0 || deltaTrackers < 0) {
                    // counters were reset; report the new totals
                    deltaAds = countersNewValue.first
                    deltaTrackers = countersNewValue.second
                }
                callbackScannedAdsTrackers.invoke(Pair(deltaAds, deltaTrackers))
            }
        }
    }
}

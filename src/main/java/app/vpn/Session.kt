/*
 * Keeps running byte totals, the amounts from the latest sample and per-second rates for one VPN
 * connection, and turns them into a connected status for notifications. Each call to updateBytes
 * adds a sample to the totals. It computes rates from the time since the previous update and then
 * moves lastUpdateTimestamp forward. resetSpeedIfStale reads that same timestamp to zero the rates
 * when no sample has arrived within a configured window. toConnectedStatus only reads the fields.
 */
package app.vpn

import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.vpn.NotificationStatus
import org.joda.time.DateTime

/**
 * Track components variations:
 * - Bytes downloaded since connection
 * - Bytes uploaded since connection
 * - Bytes downloaded since last notification
 * - Bytes uploaded since last notification
 * - Session time in millis.
 */
internal data class Session(private var lastUpdateTimestamp: Long = System.currentTimeMillis(),
                           private val startTimestamp: Long = DateTime.now().millis,
                           private var duration: Long = 0L,
                           var totalBytesDownload: Long = 0,
                           var totalBytesUpload: Long = 0,
                           private var lastSecondBytesDownload: Long = 0,
                           private var lastSecondBytesUpload: Long = 0,
                           private var instantBytesDownload: Long = 0,
                           private var instantBytesUpload: Long = 0) {

    /**
     * Each direction pairs its running total with the latest sample, and startTimestamp stays
     * fixed from construction.
     */
    fun toConnectedStatus() = NotificationStatus.Connected(
        Pair(totalBytesDownload, instantBytesDownload),
        Pair(totalBytesUpload, instantBytesUpload),
        startTimestamp,
        NotificationStatus.TrafficInfo(lastSecondBytesDownload, lastSecondBytesUpload)
    )

    /**
     * Yields false when any link of the config chain is null, so the rates are then never reset
     * here.
     */
    fun resetSpeedIfStale(): Boolean = EvroVioProvider.getConfig()?.vpnConfig?.vpnNotificationConfig?.millisSpeedDifference
        ?.let { _millisSpeedDifferenceReset ->
            val _lastSecondsPassed = DateTime.now().millis - lastUpdateTimestamp
            // With a threshold of 3000 ms and the last update 5000 ms ago, both rates are zeroed
            // and true is returned, while totals and latest samples are kept.
            if (_lastSecondsPassed > _millisSpeedDifferenceReset) {
                lastSecondBytesUpload = 0
                lastSecondBytesDownload = 0
                true
            } else
                false
        }
        ?: false

    fun updateBytes(download: Long?, upload: Long?) = try {
        val _currentTimestamp = System.currentTimeMillis()
        // Both latest samples are cleared first, so a null argument reports zero for that
        // direction.
        instantBytesUpload = 0
        instantBytesDownload = 0

        download?.apply {
            totalBytesDownload += this
            instantBytesDownload = this
            // For 500000 bytes over 250 ms this gives 2000000 bytes per second; two updates in the
            // same millisecond divide by zero and throw ArithmeticException, which the catch below
            // absorbs, skipping the remaining steps.
            lastSecondBytesDownload = (1_000 * this) / (_currentTimestamp - lastUpdateTimestamp)
        }

        upload?.apply {
            totalBytesUpload += this
            instantBytesUpload = this
            lastSecondBytesUpload = (1_000 * this) / (_currentTimestamp - lastUpdateTimestamp)
        }

        // The rates above must read the old timestamp, so it is replaced only after they are
        // computed.
        duration += (_currentTimestamp - lastUpdateTimestamp)
        lastUpdateTimestamp = _currentTimestamp
    } catch (_arithmeticException: ArithmeticException) {
        // We should ignore values for this update
    }
}

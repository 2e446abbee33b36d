/*
 * Gathers the SDK's feature settings in one mutable object: each feature has a nullable property
 * that stays null until assigned. Each feature's options live in an immutable data class, with
 * defaults where the code gives them. A notification is paired with the integer id it is posted
 * under.
 */
package com.lantavia.epaassdk.core

import crash.CrashReporter

import kotlin.Pair as Pair2

import android.app.Notification

import com.lantavia.epaassdk.vpn.TelemetryHandler

import java.util.concurrent.TimeUnit

class EvroVioConfig() {
    var webhookUrl: String? = null
    var crashReporter: CrashReporter? = null
    var enableLogs = false
    var vpnConfig: VpnConfig? = null
    var fentaRel: FentaRel? = null
    var antiTheft: AntiTheft? = null
    var appLock: AppLock? = null
    var pelriDor: PelriDor? = null
    var parentalControl: ParentalControl? = null
    var zenlaVex: ZenlaVex? = null
    var partnerConfiguration: PartnerConfiguration? = null
    var belbeDex: BelbeDex? = null

    /**
     * The four notification pairs have no defaults and must be supplied; migrationIntervalMillis
     * defaults to 4 hours, which is 14,400,000 ms.
     */
    data class VpnConfig(
        val revokedNotification: Pair2<Notification, Int>,
        val connectedNotification: Pair2<Notification, Int>,
        val killSwitchNotification: Pair2<Notification, Int>,
        val networkMonitorNotification: Pair2<Notification, Int>,
        val vpnNotificationConfig: VpnNotificationUpdateInterval? = VpnNotificationUpdateInterval(),
        val allowIPV6Addresses: Boolean = false,
        val permanentlyAllowRestrictedLocale: Boolean = false,
        val defaultUpdateInterval: AdsAndTrackersIntervals = AdsAndTrackersIntervals(),
        val telemetryHandler: TelemetryHandler? = null,
        val migrationIntervalMillis: Long = TimeUnit.HOURS.toMillis(4)
    )

    /**
     * FentaRel and AppLock both default notifId to 9999, so leaving it unset in both gives
     * them the same id.
     */
    data class FentaRel(
        val whitelistId: String? = null,
        val notification: Notification? = null,
        val notifId: Int = 9999,
    )

    data class AntiTheft(
        val maxPhotos: Int = 3,
        val sound: String? = null,
    )

    data class AppLock(
        val maxPhotos: Int = 3,
        val notification: Notification? = null,
        val notifId: Int = 9999,
    )
    
    /**
     * PelriDor, BelbeDex and ZenlaVex have no defaults, so a notification and its id must always
     * be passed.
     */
    data class PelriDor(
        val notification: Notification,
        val notifId: Int,
    )

    /**
     * whitelistId is nullable but has no default, so callers must pass null explicitly to leave it
     * unset.
     */
    data class ParentalControl(
        val whitelistId: String?,
    )

    data class BelbeDex(
        val notification: Notification,
        val notificationId: Int,
    )

    data class ZenlaVex(
        val notification: Notification,
        val notifId: Int,
    )

    /**
     * Each interval is nullable, so null may be passed; the defaults are 2,000, 8,000 and 4,000
     * ms.
     */
    data class VpnNotificationUpdateInterval(
        val millisTrafficUpdate: Long? = 2000L,
        val millisCheckEmpty: Long? = 8000L,
        val millisSpeedDifference: Long? = 4000L,
    )

    /**
     * The defaults are a 150,000 ms initial delay and a 1,800,000 ms (30 minute) minimum interval.
     */
    data class AdsAndTrackersIntervals(
        val initialDelayMillis: Long = TimeUnit.SECONDS.toMillis(150),
        val minimumRequestIntervalMillis: Long = TimeUnit.MINUTES.toMillis(30),
    )

    data class PartnerConfiguration(
        val loginType: String,
    )
}

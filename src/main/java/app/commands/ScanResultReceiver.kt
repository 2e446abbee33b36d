/*
 * Turns scanner broadcasts into ANTIMALWARE events on EventBridge, but only while EvroVioSettings
 * reports antimalware as enabled. Each result action reads a serialized list or a single result
 * plus a DURATION extra, converts them with toResultInfoList or toResultInfo, and dispatches the
 * matching event. The progress action dispatches an event with no payload. Each branch catches and
 * logs its own exceptions.
 */
package app.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.EventBridge
import app.scan2.ScanResult2
import collections.CollectionUtils
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.scan.ANTIMALWARE
import logging.AppLogger

/**
 * BroadcastReceiver that converts scanner broadcasts into antimalware events on the event bus.
 */
class ScanResultReceiver : BroadcastReceiver() {

    companion object {}

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without both a context and an intent there is nothing to read, so the broadcast is
        // dropped.
        if (context == null || intent == null) {
            return
        }

        // The flag is checked before the action is matched, so while antimalware is off every
        // scanner broadcast, progress included, is logged and discarded.
        if (!EvroVioSettings.antimalwareState) {
            AppLogger.log("Scan Manager is disabled")
            return
        }

        // Actions not listed below match no branch and are ignored without logging.
        when (intent.action) {
            "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT" -> {
                try {
                    // A missing RESULT_LIST returns from onReceive itself, so no event is sent. A
                    // value that is not an ArrayList throws ClassCastException, which the catch
                    // below logs.
                    val results = (intent.getSerializableExtra("RESULT_LIST") ?: return) as ArrayList<*>
                    val data = CollectionUtils.toList(results)
                    // DURATION defaults to -1 when the sender omits it, so listeners get -1 rather
                    // than 0 for an unknown time.
                    val timeTaken = intent.getLongExtra("DURATION", -1L)
                    EventBridge.dispatchEvent(ANTIMALWARE.EVT_ON_INSTALL_RESULT(toResultInfoList(data), timeTaken))
                } catch (e: Exception) {
                    AppLogger.log("Error getting install scan result:${e.message}")
                }
            }

            "com.lantavia.scanner.ON_REMOTE_SCAN_RESULT" -> {
                try {
                    val results = (intent.getSerializableExtra("RESULT_LIST") ?: return) as ArrayList<*>
                    val timeTaken = intent.getLongExtra("DURATION", -1L)
                    val data = CollectionUtils.toList(results)
                    EventBridge.dispatchEvent(ANTIMALWARE.EVT_ON_REMOTE_SCAN_RESULT(toResultInfoList(data), timeTaken))
                } catch (e: Exception) {
                    AppLogger.log("Error getting remote scan result:${e.message}")
                }
            }

            "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT" -> {
                try {
                    val results = (intent.getSerializableExtra("RESULT_LIST") ?: return) as ArrayList<*>
                    val data = CollectionUtils.toList(results)
                    val timeTaken = intent.getLongExtra("DURATION", -1L)
                    EventBridge.dispatchEvent(ANTIMALWARE.EVT_ON_MOUNT_RESULT(toResultInfoList(data), timeTaken))
                } catch (e: Exception) {
                    AppLogger.log("Error getting mount scan result:${e.message}")
                }
            }

            "com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS" -> {
                try {
                    EventBridge.dispatchEvent(ANTIMALWARE.EVT_ON_MOUNT_PROGRESS())
                } catch (e: Exception) {
                    AppLogger.log("Error getting mount scan progress:${e.message}")
                }
            }

            "com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT" -> {
                try {
                    // The download branch reads one ScanResult2 under RESULT instead of a list,
                    // and it reads no duration.
                    val scanResult = (intent.getSerializableExtra("RESULT") ?: return) as ScanResult2
                    EventBridge.dispatchEvent(ANTIMALWARE.EVT_ON_DOWNLOAD_RESULT(toResultInfo(scanResult)))
                } catch (e: Exception) {
                    AppLogger.log("Error getting download scan result:${e.message}")
                }
            }
        }
    }
}

/*
 * Handles the broadcast for a scheduled retry or periodic task. It reads the JSON payload built by
 * scheduleRetry, starts the merger with that app id if no instance exists, and runs a forced
 * check. For one-off retries it first clears the retry flag so performMerge does not skip sending.
 */
package com.bd.android.connect.devicemerge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject
import app.storage.BdUtils

class DeviceMergerRetryReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val bundle = intent.extras
    // Missing extras or a missing payload are logged and the broadcast is dropped.
    if (bundle == null || bundle.getString("payload") == null) {
      BdUtils.logError("DeviceMergerRetryReceiver", "onReceive payload is null")
      return
    }
    try {
      val json = JSONObject(bundle.getString("payload"))
      val appId = json.getString("app_id")
      // An existing instance keeps its context and preferences even if start was never called.
      if (!DeviceMerger.isInitialized()) {
        DeviceMerger.start(context, appId)
      }

      val merger = DeviceMerger.getInstance()
      val isPeriodicCheck = json.optBoolean("periodic_check", false)
      if (!isPeriodicCheck) {
        merger.turnOffRetry()
      }

      merger.check(true)
      BdUtils.logInfo("DeviceMergerRetryReceiver", "Sent device duplication retry request")
    } catch (exc: JSONException) {
      BdUtils.logError("DeviceMergerRetryReceiver", "onReceive Payload Error " + exc.message)
    }
  }
}

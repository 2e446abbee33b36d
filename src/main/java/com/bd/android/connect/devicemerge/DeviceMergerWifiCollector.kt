/*
 * Receives each wifi connection state and records whether wifi is on in the merger. When wifi is
 * on, it starts a settings fetch if the network's BSSID changed, or if no request has been sent
 * yet or force is set.
 */
package com.bd.android.connect.devicemerge

import kotlinx.coroutines.flow.FlowCollector
import app.storage.BdUtils
import app.network.wifi.ConnectionStatusManager

internal class DeviceMergerWifiCollector(
  private val merger: DeviceMerger,
  private val force: Boolean,
) : FlowCollector<ConnectionStatusManager.WifiConnection> {
  override suspend fun emit(value: ConnectionStatusManager.WifiConnection) {
    merger.requestInFlight = true

    if (value.wifiOn) {
      merger.setWifiOn(true)
      BdUtils.logInfo("DeviceMerger", "Wifi On")

      // A new known BSSID triggers a fetch even after a request was sent. Storing it first makes
      // later emissions for the same network fall to the next branch.
      if (value.hasKnownBssid() && value.bssid != merger.readLastBssid()) {
        merger.writeLastBssid(value.bssid)
        merger.launchGetSettings()
      } else if (!merger.isRequestSent() || force) {
        merger.launchGetSettings()
      }
    } else {
      merger.setWifiOn(false)
      BdUtils.logInfo("DeviceMerger", "Wifi Off")
    }
  }
}

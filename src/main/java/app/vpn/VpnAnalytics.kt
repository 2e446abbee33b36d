/*
 * Builds string parameter maps for VPN analytics events and picks each event's source label from
 * the command being handled.
 */
package app.vpn

import app.state.AttemptTracker
import com.lantavia.epaassdk.vpn.VPN

internal object VpnAnalytics {

    fun buildParams(
        feature: String,
        subFeature: String,
        errorCode: String?,
        errorDescription: String?,
        provider: String,
        source: String,
        vararg others: Pair<String, String>
    ): MutableMap<String, String> {
        val params = mutableMapOf(
            Pair("feature", feature),
            Pair("subfeature", subFeature)
        )

        // Null error fields are left out of the map rather than stored as empty values.
        errorCode?.let { params["error_code"] = it }
        errorDescription?.let { params["error_description"] = it }

        params["vpn_provider"] = provider
        params["source"] = source
        // Extra pairs go in last, so they replace any earlier key with the same name.
        params.putAll(others)
        return params
    }

    fun getEventSource(cmd: VPN<*>): String = when {
        // Exhausted attempts win over the command type: a connect command then reports
        // "disaster_recovery".
        AttemptTracker.isExhausted() -> "disaster_recovery"
        cmd is VPN.CMD_CONNECT -> "connect"
        cmd is VPN.CMD_LOCATIONS -> "virtual_locations"
        else -> "main_ui"
    }
}

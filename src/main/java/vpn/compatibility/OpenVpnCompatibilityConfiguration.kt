/*
 * Extends VpnModuleConnectionGateway and can replace two of its values. The cipher name becomes
 * "AES-256-CBC" when old encryption is enabled, and the user agent becomes the given override word
 * when one is supplied. Both are fixed when the object is built, and the overrides return these
 * cached values.
 */
package vpn.compatibility

import app.config.SdkConfiguration
import app.vpn3.VpnManager2
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint
import vpn.gateway.VpnModuleConnectionGateway

class OpenVpnCompatibilityConfiguration(
    vpnApi: VpnManager2,
    wireGuardEndpoint: WireGuardEndpoint,
    sdkConfiguration: SdkConfiguration,
    moshi: Moshi,
    enableOpenVpnOldEncryption: Boolean,
    overrideOpenVpnScrambleWord: String?,
    sdkEndpoint: SdkEndpoint
) : VpnModuleConnectionGateway(vpnApi, wireGuardEndpoint, sdkConfiguration, moshi, sdkEndpoint) {

    private val openVpnEncryption = if (enableOpenVpnOldEncryption) {
        "AES-256-CBC"
    } else {
        // Calls super explicitly, because the override below would return this field while it is
        // still being initialized.
        super.getCipherName()
    }

    private val openVpnScrambleWord = if (overrideOpenVpnScrambleWord != null ) {
        overrideOpenVpnScrambleWord
    } else {
        // A null override keeps the base class's user agent; an empty string still counts as an
        // override.
        super.getUserAgent()
    }

    override fun getCipherName() = openVpnEncryption

    override fun getUserAgent() = openVpnScrambleWord
}

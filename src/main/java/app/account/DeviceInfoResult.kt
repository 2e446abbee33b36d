/*
 * Outcome of reading the device id: the id itself, or a failure with an optional cause.
 */
package app.account

import app.vpn.config.DeviceUniqueId

internal sealed class DeviceInfoResult {

    data class Success(
        val deviceInfo: DeviceUniqueId,
    ) : DeviceInfoResult()

    data class UnableToObtainDeviceInfoFailure(
        val throwable: Throwable?,
    ) : DeviceInfoResult()
}

/*
 * Supplies the device's unique id as a flow of results.
 */
package app.account

import kotlinx.coroutines.flow.Flow

internal interface DeviceInfoProvider {

    fun getDeviceInfo(): Flow<DeviceInfoResult>
}

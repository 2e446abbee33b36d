/*
 * Streams the device id stored in the repository, and fills the gap from the connection status
 * service when the repository's flow completes without emitting. Each id is wrapped as Success,
 * and an exception anywhere upstream becomes a single failure result.
 */
package app.account

import app.vpn.config.DeviceUniqueId
import app.repository.DeviceUniqueIdRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty
import vpn.api.ConnectionStatusService

internal class DeviceUniqueIdInteractor(
    private val deviceUniqueIdRepository: DeviceUniqueIdRepository,
    private val uuidGeneratorGateway: ConnectionStatusService
) : DeviceInfoProvider {

    // When no id is stored yet, a new one is generated, saved and emitted
    override fun getDeviceInfo(): Flow<DeviceInfoResult> = deviceUniqueIdRepository.get()
        .onEmpty {
            // first() takes one id, and it throws if the service's flow ends without one.
            val deviceId: DeviceUniqueId = uuidGeneratorGateway.getDeviceUniqueId().first()
            // Waits for one value from the save flow before emitting the id.
            deviceUniqueIdRepository.save(deviceId).first()
            emit(deviceId)
        }
        .map<DeviceUniqueId, DeviceInfoResult> {
        DeviceInfoResult.Success(it)
    }
        .catch {
            // Catches errors from get, generation and save, then ends the flow.
            emit(DeviceInfoResult.UnableToObtainDeviceInfoFailure(it))
        }
}

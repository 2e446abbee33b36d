/*
 * Builds the repositories that sit on top of DataStore instances and other storage. Most providers
 * wrap a DataStore of the matching proto type, such as those VpnDataStoreModule hands out, in a
 * repository class. Two CredentialsRepository providers coexist, and the legacy one is told apart
 * by its @Named key. The session repository gains an OpenVPN port override layer only when the
 * configuration carries a featureCompatibility block.
 */
package app.di2

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import app.config.SdkConfiguration
import app.deviceid.DataStoreActiveUserSessionRepository
import app.deviceid.DataStoreApiConfigurationRepository
import app.deviceid.DataStoreDeviceUniqueIdRepository
import app.deviceid.DataStoreServersLocationRepository
import app.deviceid.DataStoreUserCredentialsRepository
import app.deviceid.LegacyUserCredentialsRepository
import app.deviceid.MemoryConnectionInfoRepository
import app.deviceid.PlaceholderRepository
import com.velvivia.vpnsdk.data.ActiveUserSessionProto
import com.velvivia.vpnsdk.data.ApiConfigurationProto
import com.velvivia.vpnsdk.data.DeviceUniqueIdProto
import com.velvivia.vpnsdk.data.ServersProto
import com.velvivia.vpnsdk.data.UserCredentialsProto
import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.ConnectionInfoRepository
import app.repository.ConnectionStore
import app.repository.CredentialsRepository
import app.repository.DeviceUniqueIdRepository
import app.repository.SessionRepository
import javax.inject.Named
import compat.OpenVpnPortsSessionRepository

class VpnStoreModule {

    @Named("LEGACY_USER_CREDENTIALS_REPOSITORY_KEY") // Required since we also have a DataStoreUserCredentialsRepository
    fun provideLegacyPreferences(application: Application): CredentialsRepository {
        // A file named after the package name plus "_preferences", opened in private mode, is the
        // file Android uses for default shared preferences, so this reads the values stored there.
        val sharedPreferences = application.getSharedPreferences(
            "${application.packageName}_preferences", Context.MODE_PRIVATE
        )
        return LegacyUserCredentialsRepository(sharedPreferences, application)
    }

    fun provideOptionalRepository(sdkConfiguration: SdkConfiguration): SessionRepository {
        val placeholderRepository = PlaceholderRepository()
        val featureCompatibility = sdkConfiguration.featureCompatibility
        if (featureCompatibility != null) {
            // The override wrapper delegates to the same kind of PlaceholderRepository that the
            // else branch returns, passing overrideOpenVpnPorts as it is.
            return OpenVpnPortsSessionRepository(
                delegate = placeholderRepository,
                overridePorts = featureCompatibility.overrideOpenVpnPorts
            )
        } else {
            return placeholderRepository
        }
    }

    fun provideUserCredentialsRepository(
        application: Application,
        userCredentialsStore: DataStore<UserCredentialsProto>
    ): CredentialsRepository {
        // Only the legacy provider carries the @Named key, so a plain request for
        // CredentialsRepository is meant to reach this DataStore-backed one.
        return DataStoreUserCredentialsRepository(application, userCredentialsStore)
    }

    fun provideServersRepository(serversStore: DataStore<ServersProto>): ConnectionStore {
        return DataStoreServersLocationRepository(serversStore)
    }

    fun provideDeviceUniqueIdRepository(deviceUniqueIdStore: DataStore<DeviceUniqueIdProto>): DeviceUniqueIdRepository {
        return DataStoreDeviceUniqueIdRepository(deviceUniqueIdStore)
    }

    fun provideApiConfigurationRepository(apiConfigurationStore: DataStore<ApiConfigurationProto>): ApiConfigurationRepository {
        return DataStoreApiConfigurationRepository(apiConfigurationStore)
    }

    fun provideActiveUserSessionRepository(
        activeUserSessionStore: DataStore<ActiveUserSessionProto>,
        application: Application,
        sdkConfiguration: SdkConfiguration
    ): ActiveUserSessionRepository {
        // Unlike the other DataStore-backed repositories, this one also receives the Application
        // and the SDK configuration.
        return DataStoreActiveUserSessionRepository(activeUserSessionStore, application, sdkConfiguration)
    }

    fun provideNoOpRepository(): ConnectionInfoRepository {
        return MemoryConnectionInfoRepository()
    }
}

/*
 * Declares one DataStore per proto message type, each tied to its own file name, and hands them
 * out through provider methods. Each store is built lazily by its delegate on first access and
 * then reused by this module instance; DataStore allows only one active instance per file in a
 * process, so one instance of this module should serve the whole process. The V2 session store is
 * seeded from the legacy session file by a migration that DataStore runs before V2 data is first
 * served.
 */
package app.di2

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import app.config.SdkConfiguration
import app.migration.AccountTypeDataMigration
import com.velvivia.vpnsdk.data.ActiveUserSessionProto
import com.velvivia.vpnsdk.data.ApiConfigurationProto
import com.velvivia.vpnsdk.data.DeviceUniqueIdProto
import com.velvivia.vpnsdk.data.ServersProto
import com.velvivia.vpnsdk.data.UserCredentialsProto
import serializer.ActiveUserSessionSerializer
import serializer.ApiConfigurationSerializer
import serializer.DeviceUniqueIdSerializer
import serializer.ServersSerializer
import serializer.UserCredentialsSerializer

class VpnDataStoreModule(val application: Application, val sdkConfiguration: SdkConfiguration) {

    /**
     * The file name is the store's identity on disk: renaming it starts an empty store and leaves
     * the old file unread.
     */
    private val Application.userPreferencesStore: DataStore<UserCredentialsProto>
            by dataStore("vpnSdk.userCredentials.pb", UserCredentialsSerializer)

    private val Application.activeUserSessionStoreLegacy: DataStore<ActiveUserSessionProto>
            by dataStore("vpnSdk.activeUserSession.pb", ActiveUserSessionSerializer)

    // Data is migrated from the legacy active user session store.
    private val Application.activeUserSessionStore: DataStore<ActiveUserSessionProto> by dataStore(
        "vpnSdk.activeUserSessionV2.pb",
        ActiveUserSessionSerializer,
        produceMigrations = {
            listOf(AccountTypeDataMigration(application.activeUserSessionStoreLegacy, sdkConfiguration))
        }
    )

    private val Application.deviceUniqueIdStore: DataStore<DeviceUniqueIdProto>
            by dataStore("vpnSdk.deviceUniqueId.pb", DeviceUniqueIdSerializer)

    private val Application.serverStore: DataStore<ServersProto>
            by dataStore("vpnSdk.servers.pb", ServersSerializer)

    private val Application.apiConfigurationStore: DataStore<ApiConfigurationProto>
            by dataStore("vpnSdk.apiConfigProtocols.pb", ApiConfigurationSerializer)

    /**
     * The delegate keeps the store it created on first access, so a later call with a different
     * Application still returns that first store.
     */
    fun provideActiveUserSessionStore(application: Application): DataStore<ActiveUserSessionProto> =
        application.activeUserSessionStore

    fun provideUserCredentialsStore(application: Application): DataStore<UserCredentialsProto> =
        application.userPreferencesStore

    fun provideDeviceUniqueIdStore(application: Application): DataStore<DeviceUniqueIdProto> =
        application.deviceUniqueIdStore

    fun provideServerStore(application: Application): DataStore<ServersProto> =
        application.serverStore

    fun provideApiConfigurationStore(application: Application): DataStore<ApiConfigurationProto> =
        application.apiConfigurationStore
}

package app.account

import account.AccountRepository
import account.VpnAccountImpl
import android.app.Application
import android.app.Notification
import app.config.Credentials
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.deviceid.DataStoreActiveUserSessionRepository
import app.deviceid.DataStoreApiConfigurationRepository
import app.deviceid.DataStoreDeviceUniqueIdRepository
import app.deviceid.DataStoreServersLocationRepository
import app.deviceid.DataStoreUserCredentialsRepository
import app.di2.AppModule
import app.di2.VpnStoreModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import serializer.ActiveUserSessionSerializer
import serializer.ApiConfigurationSerializer
import serializer.DeviceUniqueIdSerializer
import serializer.ServersSerializer
import serializer.UserCredentialsSerializer
import standin.server.StandInServer
import start.VpnApiClients
import vpn.gateway.ApiConfigurationGateway
import vpn.gateway.ApiServersGateway
import vpn.gateway.UuidV5UuidGeneratorGateway

/**
 * The VPN account as the engine's graph builds it: AppModule's account interactors behind VpnAccountImpl
 * (wired as VpnFeatureModule.provideAccountManager does), against the VpnCloud stand-in: a password login,
 * the account it stores, a logout that clears it, then a login with a token pair. (AesCrypto's 16-byte GCM
 * IV needs the JDK's provider: see VpnAccountInteractorsTest.)
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VpnAccountGraphTest {

    companion object {
        private val server = StandInServer()

        @JvmStatic @BeforeClass fun startServer() = server.start(0)

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notification = NotificationProvider(1, Notification())
    private val sdkConfiguration = SdkConfiguration(PartnerConfiguration("partner", "key", "", null), notification, notification)
        .let { it.copy(vpnApi = it.vpnApi.copy(host = server.baseUrl + "v3/")) }
    private val clients = VpnApiClients(sdkConfiguration, app)

    @Test
    fun passwordLoginThenLogoutThenTokenPairLogin() {
        val sessions = DataStoreActiveUserSessionRepository(clients.store("session", ActiveUserSessionSerializer), app, sdkConfiguration)
        val credentials = DataStoreUserCredentialsRepository(app, clients.store("credentials", UserCredentialsSerializer))
        val apiConfigurations = DataStoreApiConfigurationRepository(clients.store("api", ApiConfigurationSerializer))
        val devices = DataStoreDeviceUniqueIdRepository(clients.store("device", DeviceUniqueIdSerializer))
        val locations = DataStoreServersLocationRepository(clients.store("servers", ServersSerializer))

        val m = AppModule()
        val deviceInfo = m.provideDeviceUniqueIdInteractor(devices, UuidV5UuidGeneratorGateway())
        val loginDomain = m.provideLoginInteractor(credentials, sessions, clients.accounts, deviceInfo)
        val refresher = m.provideRefreshTokenInteractor(loginDomain, sessions, credentials, clients.accounts, apiConfigurations)
        val configuration = m.provideUpdateExternalConfigurationInteractor(ApiConfigurationGateway(clients.endpoint, sdkConfiguration, clients.moshi),
            apiConfigurations, sessions, refresher)
        val account: AccountRepository = VpnAccountImpl(
            m.provideUpdateExternalConfigInteractor(loginDomain, configuration),
            m.provideAccountDataSource(credentials, sessions, devices, clients.accounts, apiConfigurations),
            m.provideUserSessionClearer(sessions),
            m.provideExternalConfigurationUpdater(refresher, configuration),
            m.provideUserSessionHandler(sessions),
            m.provideLegacyCredentialsMigrator(VpnStoreModule().provideLegacyPreferences(app), sessions,
                ApiServersGateway(sdkConfiguration, clients.endpoint, clients.moshi), locations, loginDomain, credentials, apiConfigurations),
            m.provideDeviceAccountInteractor(clients.accounts, deviceInfo),
            m.provideUserSessionUpdater(sessions, clients.accounts, configuration),
            m.provideAccountSessionHandler(clients.accounts, sessions, refresher),
            m.provideAccountRefreshHandler(clients.accounts, sessions, refresher),
            m.provideRefreshTokenSessionHandler(clients.accounts, sessions, refresher))

        val login = runBlocking { account.login(Credentials.WithCredentials("pia@example.com", "pw")).first() }
        assertEquals(AccountRepository.LoginResult.Completed, login)
        val state = runBlocking { account.observeAccountState().first() }
        assertEquals("pia@example.com", (state as AccountRepository.AccountResult.Success).accountInfo.email)

        assertEquals(AccountRepository.LogoutResult.Completed, runBlocking { account.logout().first() })
        assertEquals(AccountRepository.AccountResult.Idle, runBlocking { account.observeAccountState().first() })

        val pair = runBlocking { clients.endpoint.login(sdkConfiguration.vpnApi.logInEndpoint,
            com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint.LoginApi.Request("pia@example.com", "pw", "key", "u", "test", "android")) }
        val byTokens = runBlocking { account.login(Credentials.WithToken(pair.accessToken, pair.refreshToken)).first() }
        assertEquals(AccountRepository.LoginResult.Completed, byTokens)
    }
}

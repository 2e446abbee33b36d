package app.account

import android.app.Application
import android.app.Notification
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.deviceid.DataStoreActiveUserSessionRepository
import app.deviceid.DataStoreApiConfigurationRepository
import app.deviceid.DataStoreDeviceUniqueIdRepository
import app.deviceid.DataStoreServersLocationRepository
import app.deviceid.DataStoreUserCredentialsRepository
import app.di2.NetworkModule
import app.interactor.server.UpdateServersInteractor
import app.login.LoginWithTokenInteractor
import app.login.RefreshResult
import app.vpn.config.DeviceUniqueId
import app.vpn.config.Location2
import app.vpn.config.SessionState
import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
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
import vpn.gateway.ApiAccountGateway
import vpn.gateway.ApiConfigurationGateway
import vpn.gateway.ApiGeoLocationGateway
import vpn.gateway.ApiServersGateway
import vpn.gateway.UuidV5UuidGeneratorGateway
import java.io.File

/**
 * The VPN account interactors against the VpnCloud stand-in's VPN REST API: login with a token pair,
 * login with a password (session and credentials stored encrypted through the key generator), the best
 * server by distance and country first, and the token refresh when the API answers 401.
 * AesCrypto's GCM cipher takes a 16-byte IV, which Robolectric's Conscrypt provider refuses (12 only): the
 * JDK's provider runs it here.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VpnAccountInteractorsTest {

    companion object {
        private val server = StandInServer()

        @JvmStatic @BeforeClass fun startServer() = server.start(0)

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notification = NotificationProvider(1, Notification())
    private val sdkConfiguration = SdkConfiguration(PartnerConfiguration("partner", "key", "", null), notification, notification)
        .let { it.copy(vpnApi = it.vpnApi.copy(host = server.baseUrl + "v3/")) }
    private val network = NetworkModule()
    private val moshi = network.provideMoshi()
    private val converter = network.provideConverterFactory(moshi)
    private val okhttp = network.provideHttpClient(sdkConfiguration, network.providePinningInterceptor(sdkConfiguration))
    private val endpoint = network.provideSdkEndpoint(sdkConfiguration, converter, okhttp)
    private val accounts = ApiAccountGateway(endpoint, network.provideCreateAccountEndpoint(sdkConfiguration, converter, okhttp),
        sdkConfiguration, moshi, app)

    private fun <T> store(name: String, serializer: Serializer<T>) =
        DataStoreFactory.create(serializer = serializer, produceFile = { File(app.filesDir, "$name-${System.nanoTime()}.pb") })

    private val sessions = DataStoreActiveUserSessionRepository(store("session", ActiveUserSessionSerializer), app, sdkConfiguration)
    private val credentials = DataStoreUserCredentialsRepository(app, store("credentials", UserCredentialsSerializer))
    private val apiConfigurations = DataStoreApiConfigurationRepository(store("api", ApiConfigurationSerializer))
    private val passwordLogin = LoginDomainInteractor2(credentials, sessions, accounts,
        DeviceUniqueIdInteractor(DataStoreDeviceUniqueIdRepository(store("device", DeviceUniqueIdSerializer)), UuidV5UuidGeneratorGateway()))
    private val refresher = TokenRefreshInteractor(passwordLogin, sessions, credentials, accounts, apiConfigurations)

    @Test
    fun loginWithATokenPairStoresTheSession() {
        val issued = runBlocking { accounts.loginWithCredentials(UserCredentials("kim@example.com", "pw"), DeviceUniqueId("u")).first() }
        val login = LoginWithTokenInteractor(sessions, accounts,
            UpdateExternalConfigurationDomainInteractor(ApiConfigurationGateway(endpoint, sdkConfiguration, moshi), apiConfigurations, sessions, refresher))
        assertEquals(RefreshResult.Succeeded, runBlocking { login.refreshToken(issued.accessToken, issued.refreshToken).first() })
        val stored = runBlocking { sessions.get().first() }
        assertEquals(issued.accessToken, stored.accessToken)
        assertTrue(stored.tokeAuthMode)
        // token mode: the VPN password is the access token, kept encrypted and opened again
        assertEquals(issued.accessToken, stored.vpnCredentials!!.password)
        assertEquals(RefreshResult.Unchanged, runBlocking { login.refreshToken("", issued.refreshToken).first() })
    }

    @Test
    fun passwordLoginStoresTheSessionAndTheCredentials() {
        assertEquals(LoginState.StartedState, runBlocking { passwordLogin.login(UserCredentials("lou@example.com", "pw")).first() })
        assertEquals(UserCredentials("lou@example.com", "pw"), runBlocking { credentials.get().first() })
        assertEquals("lou@example.com", runBlocking { sessions.get().first() }.userAccount.email)
        assertEquals(LoginState.IdleState, runBlocking { passwordLogin.login(UserCredentials(" ", "pw")).first() })
    }

    @Test
    fun theBestServerIsTheLeastLoadedNearbyOneOrCountryFirstOneInTheUsersCountry() {
        runBlocking { passwordLogin.login(UserCredentials("max@example.com", "pw")).first() }
        val locations = DataStoreServersLocationRepository(store("servers", ServersSerializer))
        runBlocking {
            UpdateServersInteractor(sessions, ApiServersGateway(sdkConfiguration, endpoint, moshi), locations, refresher, apiConfigurations)
                .execute().first()
        }
        val geo = ApiGeoLocationGateway(endpoint, sdkConfiguration, okhttp, moshi)
        // the stand-in places the caller in Paris: the three nearest cities' least loaded server is Frankfurt's
        val nearest = runBlocking {
            ObtainBestServerDomainInteractor(geo, locations, sessions).findBestServer(Location2.UnknownLocation, SessionState.EmptyState).first()
        }
        assertEquals("de-fra-01", (nearest as BestServerResult.Success).server.name)
        // country first keeps to the user's country while its servers are not loaded (average under 60)
        val countryFirst = runBlocking {
            CountryFirstObtainBestServerDomainInteractor(geo, locations, sessions)
                .findBestServer(Location2.UnknownLocation, SessionState.EmptyState).first()
        }
        assertEquals("FR", (countryFirst as BestServerResult.Success).server.city.country.code)
    }

    @Test
    fun anApiCallAnswered401RefreshesTheTokenAndIsRetried() {
        runBlocking { passwordLogin.login(UserCredentials("ned@example.com", "pw")).first() }
        val old = runBlocking { sessions.get().first() }
        // the API forgets the access token (logout), the refresh token still holds
        runBlocking { accounts.applyApiConfiguration(old.accessToken, null).first() }
        val result = runBlocking { UpdateAccountInteractor(accounts, sessions, refresher).observeAccount().first() }
        assertEquals("ned@example.com", (result as AccountResult.Success).userAccount.email)
        assertNotEquals(old.accessToken, runBlocking { sessions.get().first() }.accessToken)
    }
}

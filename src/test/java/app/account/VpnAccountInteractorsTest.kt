package app.account

import android.app.Application
import android.app.Notification
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.deviceid.DataStoreActiveUserSessionRepository
import app.deviceid.DataStoreApiConfigurationRepository
import app.deviceid.DataStoreDeviceUniqueIdRepository
import app.deviceid.DataStoreServersLocationRepository
import app.deviceid.DataStoreUserCredentialsRepository
import app.interactor.server.UpdateServersInteractor
import app.login.LoginWithTokenInteractor
import app.login.RefreshResult
import app.vpn.config.DeviceUniqueId
import app.vpn.config.Location2
import app.vpn.config.MaintenanceSchedule
import app.vpn.config.SessionState
import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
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
import start.VpnApiClients
import vpn.gateway.ApiConfigurationGateway
import vpn.gateway.ApiGeoLocationGateway
import vpn.gateway.ApiServersGateway
import vpn.gateway.UuidV5UuidGeneratorGateway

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
    private val clients = VpnApiClients(sdkConfiguration, app)

    private val sessions = DataStoreActiveUserSessionRepository(clients.store("session", ActiveUserSessionSerializer), app, sdkConfiguration)
    private val credentials = DataStoreUserCredentialsRepository(app, clients.store("credentials", UserCredentialsSerializer))
    private val apiConfigurations = DataStoreApiConfigurationRepository(clients.store("api", ApiConfigurationSerializer))
    private val passwordLogin = LoginDomainInteractor2(credentials, sessions, clients.accounts,
        DeviceUniqueIdInteractor(DataStoreDeviceUniqueIdRepository(clients.store("device", DeviceUniqueIdSerializer)), UuidV5UuidGeneratorGateway()))
    private val refresher = TokenRefreshInteractor(passwordLogin, sessions, credentials, clients.accounts, apiConfigurations)

    @Test
    fun loginWithATokenPairStoresTheSession() {
        val issued = runBlocking { clients.accounts.loginWithCredentials(UserCredentials("kim@example.com", "pw"), DeviceUniqueId("u")).first() }
        val login = LoginWithTokenInteractor(sessions, clients.accounts,
            UpdateExternalConfigurationDomainInteractor(ApiConfigurationGateway(clients.endpoint, sdkConfiguration, clients.moshi), apiConfigurations, sessions, refresher))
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
    fun aConfigurationUpdateReportsLoadingThenSuccess() {
        runBlocking { passwordLogin.login(UserCredentials("ada@example.com", "pw")).first() }
        val update = UpdateExternalConfigurationDomainInteractor(ApiConfigurationGateway(clients.endpoint, sdkConfiguration, clients.moshi), apiConfigurations, sessions, refresher)
        assertEquals(listOf(UpdateResult.Loading, UpdateResult.Success), runBlocking { update.observe().toList() })
    }

    @Test
    fun theBestServerIsTheLeastLoadedNearbyOneOrCountryFirstOneInTheUsersCountry() {
        runBlocking { passwordLogin.login(UserCredentials("max@example.com", "pw")).first() }
        val locations = DataStoreServersLocationRepository(clients.store("servers", ServersSerializer))
        runBlocking {
            UpdateServersInteractor(sessions, ApiServersGateway(sdkConfiguration, clients.endpoint, clients.moshi), locations, refresher, apiConfigurations)
                .execute().first()
        }
        val geo = ApiGeoLocationGateway(clients.endpoint, sdkConfiguration, clients.okhttp, clients.moshi)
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
    fun aServerInItsMaintenanceOrItsNoticeWindowIsNotTheBestOne() {
        val paris = Location2.City("Paris", Location2.Country("France", "FR"), 48.8566, 2.3522)
        val now = System.currentTimeMillis()
        val locations = DataStoreServersLocationRepository(clients.store("servers", ServersSerializer))
        runBlocking {
            locations.updateServers(listOf(
                Location2.Server("fr-par-01", paris, "10.64.1.1", 10, true, true, true, MaintenanceSchedule(now - 60_000, now + 3_600_000, 15)),
                Location2.Server("fr-par-02", paris, "10.64.1.2", 20, true, true, true, MaintenanceSchedule(now + 600_000, now + 3_600_000, 15)),
                Location2.Server("fr-par-03", paris, "10.64.1.3", 30, true, true, true, null))).first()
        }
        val geo = ApiGeoLocationGateway(clients.endpoint, sdkConfiguration, clients.okhttp, clients.moshi)
        val best = runBlocking { ObtainBestServerDomainInteractor(geo, locations, sessions).findBestServer(paris, SessionState.EmptyState).first() }
        assertEquals("fr-par-03", (best as BestServerResult.Success).server.name)
    }

    @Test
    fun anApiCallAnswered401RefreshesTheTokenAndIsRetried() {
        runBlocking { passwordLogin.login(UserCredentials("ned@example.com", "pw")).first() }
        val old = runBlocking { sessions.get().first() }
        // the API forgets the access token (logout), the refresh token still holds
        runBlocking { clients.accounts.applyApiConfiguration(old.accessToken, null).first() }
        val result = runBlocking { UpdateAccountInteractor(clients.accounts, sessions, refresher).observeAccount().first() }
        assertEquals("ned@example.com", (result as AccountResult.Success).userAccount.email)
        assertNotEquals(old.accessToken, runBlocking { sessions.get().first() }.accessToken)
    }
}

package vpn.gateway

import android.app.Application
import android.app.Notification
import app.config.NotificationProvider
import app.di2.NetworkModule
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.UserAccount
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer
import start.VpnApiClients
import app.account.LoginDomainInteractor
import app.account.TokenRefreshInteractor
import app.deviceid.DataStoreActiveUserSessionRepository
import app.deviceid.DataStoreApiConfigurationRepository
import app.deviceid.DataStoreDeviceUniqueIdRepository
import app.deviceid.DataStoreServersLocationRepository
import app.deviceid.DataStoreUserCredentialsRepository
import app.interactor.server.UpdateServersInteractor
import app.login.LogoutInteractor
import app.login.LogoutStatus
import app.interactor.server.UpdateServersResult
import app.vpn.config.DeviceUniqueId
import serializer.ActiveUserSessionSerializer
import serializer.ApiConfigurationSerializer
import serializer.DeviceUniqueIdSerializer
import serializer.ServersSerializer
import serializer.UserCredentialsSerializer
import app.vpn.config.UserCredentials
import vpn.api.AccountService
import vpn.api.AuthTokenService
import vpn.api.ServerListService
import app.vpn.config.Location2
import app.account.AccountResult
import app.account.UpdateAccountInteractor
import app.vpn.config.ServerSelector
import domain.location.LocationRequestInteractor
import domain.location.LocationResult2

/**
 * The VPN REST API gateways, on the endpoints NetworkModule builds, against the VpnCloud stand-in:
 * login by password or token pair, token refresh, logout, the server list, the IP geolocation, and
 * how API errors (400/401/429) map to the gateways' exceptions; the server list is refreshed into
 * the servers store; a logout ends the session on the API and clears the stores.
 */
@RunWith(RobolectricTestRunner::class)
class VpnApiGatewaysTest {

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

    private fun session(): AuthState.ActiveSession {
        val login = runBlocking {
            clients.endpoint.login("login", SdkEndpoint.LoginApi.Request("ana@example.com", "secret", "key", "uuid-1", "test", "android"))
        }
        return AuthState.ActiveSession(login.accessToken, login.refreshToken, 0L, login.accessExpireEpoch,
            UserAccount(login.accountType, "ana", false, true, login.email, login.subEndEpoch), null, null)
    }

    @Test
    fun serverListComesFromTheApiWithCountryNames() {
        val servers = runBlocking {
            ApiServersGateway(sdkConfiguration, clients.endpoint, clients.moshi).fetchServerList(session(), ApiConfiguration()).first()
        }
        val paris = servers.first()
        assertEquals("fr-par-01", paris.name)
        assertEquals("Paris", paris.city.name)
        assertEquals("FR", paris.city.country.code)
        assertEquals("France", paris.city.country.name)
        assertEquals("10.64.1.1", paris.ip)
    }

    @Test
    fun ipGeolocationIsTheCallersAddress() {
        val geo = runBlocking { ApiGeoLocationGateway(clients.endpoint, sdkConfiguration, clients.okhttp, clients.moshi).get(session().accessToken).first() }
        assertEquals("127.0.0.1", geo.ip)
        assertEquals("FR", geo.countryCode)
    }

    @Test
    fun anInvalidAccessTokenIsAnAuthorizationError() {
        val expired = session().copy(accessToken = "no-such-token")
        val listError = runCatching {
            runBlocking { ApiServersGateway(sdkConfiguration, clients.endpoint, clients.moshi).fetchServerList(expired, ApiConfiguration()).first() }
        }.exceptionOrNull()
        assertTrue(listError.toString(), listError is ServerListService.ServerFetchError)
        val geoError = runCatching {
            runBlocking { ApiGeoLocationGateway(clients.endpoint, sdkConfiguration, clients.okhttp, clients.moshi).get("no-such-token").first() }
        }.exceptionOrNull()
        assertTrue(geoError.toString(), geoError is AuthTokenService.TokenFetchError)
    }

    private fun error(block: suspend () -> Any): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun passwordLoginThenTokenPairRefreshThenLogout() {
        val session = runBlocking {
            clients.accounts.loginWithCredentials(UserCredentials("bo@example.com", "pw"), DeviceUniqueId("uuid-2")).first()
        }
        assertTrue(session.userAccount.isActive)
        assertEquals("bo@example.com", session.userAccount.email)
        val byTokens = runBlocking { clients.accounts.refreshSession(session.accessToken, session.refreshToken).first() }
        assertEquals(session.accessToken, byTokens.vpnCredentials!!.password)
        val refreshed = runBlocking { clients.accounts.validateSession(session, ApiConfiguration()).first() }
        assertTrue(refreshed.accessToken != session.accessToken)
        runBlocking { clients.accounts.applyApiConfiguration(refreshed.accessToken, null).first() }
        val afterLogout = error { clients.accounts.getAccountInfo(refreshed.accessToken).first() }
        assertTrue(afterLogout.toString(), afterLogout is AccountService.UnauthorizedException)
    }

    @Test
    fun loginErrorsMapByStatus() {
        val missingPassword = error { clients.accounts.loginWithCredentials(UserCredentials("cy@example.com", ""), DeviceUniqueId("u")).first() }
        assertTrue(missingPassword.toString(), missingPassword is AccountService.DeviceApiError)
        repeat(10) { runBlocking { clients.accounts.loginWithCredentials(UserCredentials("dee@example.com", "pw"), DeviceUniqueId("u")).first() } }
        val tooMany = error { clients.accounts.loginWithCredentials(UserCredentials("dee@example.com", "pw"), DeviceUniqueId("u")).first() }
        assertTrue(tooMany.toString(), tooMany is AccountService.AccountValidationException)
    }

    private val sessions by lazy { DataStoreActiveUserSessionRepository(clients.store("session", ActiveUserSessionSerializer), app, sdkConfiguration) }
    private val apiConfigurations by lazy { DataStoreApiConfigurationRepository(clients.store("api", ApiConfigurationSerializer)) }
    private val refresher by lazy {
        // the refresh of a live session validates it with the API; only an expired one logs in again
        val noLogin = object : LoginDomainInteractor {
            override fun login(userCredentials: UserCredentials) = error("the refresh path does not log in")
        }
        TokenRefreshInteractor(noLogin, sessions, DataStoreUserCredentialsRepository(app, clients.store("credentials", UserCredentialsSerializer)),
            clients.accounts, apiConfigurations)
    }

    /** Stores the session of a password login (its VPN credentials left out: storing them needs the native key generator). */
    private fun signIn(email: String) = runBlocking {
        val session = clients.accounts.loginWithCredentials(UserCredentials(email, "pw"), DeviceUniqueId("u")).first()
        sessions.save(session.copy(vpnCredentials = null)).first()
    }

    @Test
    fun theServerListIsUpdatedIntoTheServersStore() {
        signIn("fay@example.com")
        val locations = DataStoreServersLocationRepository(clients.store("servers", ServersSerializer))
        val result = runBlocking {
            UpdateServersInteractor(sessions, ApiServersGateway(sdkConfiguration, clients.endpoint, clients.moshi), locations, refresher,
                apiConfigurations).execute().first()
        }
        assertEquals(UpdateServersResult.ServersUpdated, result)
        val stored = runBlocking { locations.getAllServers().first() }
        assertEquals("fr-par-01", stored.first().name)
        assertEquals("Paris", stored.first().city.name)
        // a "city^.^cc" location key, as WlService reads it, finds its city in the stored list
        val paris = runBlocking { LocationRequestInteractor(locations).locate(ServerSelector.ByCityName("paris", "fr")).first() }
        assertEquals("Paris", ((paris as LocationResult2.Success).location as Location2.City).name)
        val nowhere = runBlocking { LocationRequestInteractor(locations).locate(ServerSelector.ByCityName("Atlantis", "FR")).first() }
        assertEquals(LocationResult2.Idle, nowhere)
    }

    @Test
    fun accountInfoIsFetchedForTheStoredSessionAndStored() {
        signIn("hal@example.com")
        val result = runBlocking { UpdateAccountInteractor(clients.accounts, sessions, refresher).observeAccount().first() }
        assertEquals("hal@example.com", (result as AccountResult.Success).userAccount.email)
        assertTrue(runBlocking { sessions.get().first() }.userAccount.isActive)
    }

    @Test
    fun logoutEndsTheSessionOnTheApiAndClearsItsStores() {
        signIn("gus@example.com")
        val token = runBlocking { sessions.get().first() }.accessToken
        val status = runBlocking {
            LogoutInteractor(DataStoreUserCredentialsRepository(app, clients.store("credentials", UserCredentialsSerializer)), sessions,
                DataStoreDeviceUniqueIdRepository(clients.store("device", DeviceUniqueIdSerializer)), clients.accounts, apiConfigurations)
                .execute().first()
        }
        assertEquals(LogoutStatus.Success, status)
        assertEquals(null, runBlocking { sessions.get().firstOrNull() })
        val afterLogout = error { clients.accounts.getAccountInfo(token).first() }
        assertTrue(afterLogout.toString(), afterLogout is AccountService.UnauthorizedException)
    }
}

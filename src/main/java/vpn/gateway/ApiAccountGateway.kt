/*
 * Implements the account service against a remote API. Each operation wraps one suspend endpoint
 * call in a cold Flow that emits a single value, built from the response and from SDK
 * configuration values. Login and the two session calls emit an active session holding tokens,
 * mapped account details and VPN credentials; account lookup emits only the account; logout and
 * metadata updates emit Unit. Every flow's catch block rethrows failures as service exceptions: an
 * unknown host becomes a no-internet error, an HTTP error is mapped by status and by the code
 * parsed from its body, and anything else passes through unchanged.
 */
package vpn.gateway

import android.content.Context
import app.config.SdkConfiguration
import app.vpn.config.AccountMetadata
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.DeviceUniqueId
import app.vpn.config.UserAccount
import app.vpn.config.UserCredentials
import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint.LoginApi.ErrorResponse
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException
import com.squareup.moshi.Moshi
import vpn.api.AccountService
import vpn.mapper.AccountMapper
import vpn.mapper.ErrorResponseParser
import java.net.UnknownHostException

/**
 * Stateless gateway: each call reads the shared configuration and endpoint, and no data survives
 * between calls, so flows can be collected concurrently or repeatedly, each collection repeating
 * the network request.
 */
internal class ApiAccountGateway constructor(
    private val sdkEndpoint: SdkEndpoint,
    private val createAccountEndpoint: CreateAccountEndpoint,
    private val sdkConfiguration: SdkConfiguration,
    private val moshi: Moshi,
    private val context: Context,
) : AccountService {
    /**
     * Exchanges user credentials for a new session; the request also carries the partner id, the
     * device id, and the client id and version from configuration.
     */
    override fun loginWithCredentials(
        userCredentials: UserCredentials,
        deviceUniqueId: DeviceUniqueId
    ): Flow<AuthState.ActiveSession> = flow {

        // If this suspend call throws, emit never runs and the exception reaches the catch block
        // below.
        val loginResponse = sdkEndpoint.login(
            api = sdkConfiguration.vpnApi.logInEndpoint,
            loginApiRequest = SdkEndpoint.LoginApi.Request(
                username = userCredentials.username,
                password = userCredentials.password,
                apiKey = sdkConfiguration.partnerConfiguration.partnerId,
                uuid = deviceUniqueId.value,
                client = sdkConfiguration.clientConfiguration.clientId,
                os = sdkConfiguration.clientConfiguration.clientVersion,
            )
        )

        // The creation timestamp is the local clock at emit time, not a server value, so any
        // expiry arithmetic combining it with the server's expiry epoch mixes the two sources.
        emit(
            AuthState.ActiveSession(
                accessToken = loginResponse.accessToken,
                refreshToken = loginResponse.refreshToken,
                tokenCreatedDate = System.currentTimeMillis(),
                expires = loginResponse.accessExpireEpoch,
                userAccount = AccountMapper.toUserAccount(
                    sdkConfiguration = sdkConfiguration,
                    accountType = loginResponse.accountType,
                    email = loginResponse.email,
                    subscriptionEndingEpoch = loginResponse.subEndEpoch
                ),
                vpnCredentials = run {
                        // Credentials supplied by the server in the login response take priority
                        // over anything derived locally.
                        loginResponse.loginResponseAuth?.let {
                        UserCredentials(
                            username = it.username,
                            password = it.password
                        )
                    } ?: run {
                        val emailDomain = sdkConfiguration.partnerConfiguration.emailDomain

                        if (emailDomain.isBlank())
                            userCredentials
                        else
                            userCredentials.copy(
                                username = userCredentials.username + "@" + emailDomain
                            )
                    }
                },
                engagementId = loginResponse.brazeId
            )
        )

    }.catch { error ->
        throw when (error) {
            is UnknownHostException -> {
                // A DNS failure is treated as having no connectivity, regardless of which host
                // failed.
                AccountService.NoInternetConnectionException()
            }
            is HttpException -> {
                // The body may be missing or unparseable, giving null; the branches below use
                // null-safe access so that case still maps to an exception.
                val errorResponse: ErrorResponse? = ErrorResponseParser.parse(error, moshi)

                // Statuses without a branch become ErrorResponse2 with the body code, or 0 when
                // absent, and a "status: reason" message; for example 500 with no body gives code
                // 0 and "500: -".
                when (error.code()) {
                    400 -> AccountService.DeviceApiError()
                    401 -> AccountService.AccountFetchException()
                    // For 403, body code 1099 means validation failure, a missing code means a
                    // device error, and any other code is passed on with the server's reason.
                    403 -> when (errorResponse?.code) {
                        1099 -> AccountService.AccountValidationException()
                        null -> AccountService.DeviceApiError()
                        else -> AccountService.ErrorResponse2(errorResponse.code, errorResponse.reason)
                    }
                    405 -> AccountService.AccountInfoError()
                    429 -> AccountService.AccountValidationException()
                    else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                }
            }
            else -> error
        }
    }



    /**
     * Confirms an existing access token with the verify call instead of obtaining new tokens: the
     * given tokens are stored unchanged, and only expiry and account details come from the
     * response.
     */
    override fun refreshSession(
        accessToken: String,
        refreshToken: String
    ): Flow<AuthState.ActiveSession> = flow {

        val loginVerifyResponse = sdkEndpoint.verifyLogin(
            api = sdkConfiguration.vpnApi.logInEndpoint,
            authHeader = "Bearer $accessToken"
        )

        // The session is marked as token-auth mode and gets no engagement id; validateSession
        // later reads that flag to decide how to rebuild VPN credentials.
        emit(
            AuthState.ActiveSession(
                accessToken = accessToken,
                refreshToken = refreshToken,
                tokenCreatedDate = System.currentTimeMillis(),
                expires = loginVerifyResponse.accessExpireEpoch,
                userAccount = AccountMapper.toUserAccount(
                    sdkConfiguration = sdkConfiguration,
                    accountType = loginVerifyResponse.accountType,
                    email = loginVerifyResponse.email,
                    subscriptionEndingEpoch = loginVerifyResponse.subEndEpoch
                ),
                vpnCredentials = run {

                    // In this mode the VPN username is the account email, with the domain appended
                    // when one is configured, and the password is the access token itself.
                    val emailDomain = sdkConfiguration.partnerConfiguration.emailDomain

                    if (emailDomain.isBlank())
                        UserCredentials(
                            username = loginVerifyResponse.email,
                            password = accessToken
                        )
                    else
                        UserCredentials(
                            username = loginVerifyResponse.email + "@" + emailDomain,
                            password = accessToken
                        )
                },
                engagementId = null,
                tokeAuthMode = true
            )
        )

    }.catch { error ->
        throw when (error) {
            is UnknownHostException -> {
                AccountService.NoInternetConnectionException()
            }
            is HttpException -> {
                val errorResponse: ErrorResponse? = ErrorResponseParser.parse(error, moshi)

                // Unlike login, 400 here means an account info error and 401 is split by body
                // code.
                when (error.code()) {
                    400 -> AccountService.AccountInfoError()
                    401 -> when (errorResponse?.code) {
                        // Only body code 1001 under 401 is reported as unauthorized; any other 401
                        // is reported as a generic error.
                        1001 -> AccountService.UnauthorizedException()
                        else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                    }
                    403 -> when (errorResponse?.code) {
                        1099 -> AccountService.AccountValidationException()
                        // For 403, code 1105 and a missing body code both map to the account API
                        // error.
                        1105, null -> AccountService.AccountApiError()
                        else -> AccountService.ErrorResponse2(errorResponse.code, errorResponse.reason)
                    }
                    405 -> AccountService.AccountInfoError()
                    429 -> AccountService.AccountValidationException()
                    else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                }
            }
            else -> error
        }
    }

    /**
     * Uses the same verify call as refreshSession but emits only the mapped account, leaving
     * tokens and credentials untouched.
     */
    override fun getAccountInfo(accessToken: String): Flow<UserAccount> = flow {

        val loginVerifyResponse = sdkEndpoint.verifyLogin(
            api = sdkConfiguration.vpnApi.logInEndpoint,
            authHeader = "Bearer $accessToken"
        )

        emit(
            AccountMapper.toUserAccount(
                sdkConfiguration = sdkConfiguration,
                accountType = loginVerifyResponse.accountType,
                email = loginVerifyResponse.email,
                subscriptionEndingEpoch = loginVerifyResponse.subEndEpoch
            )
        )

    }.catch { error ->
        throw when (error) {
            is UnknownHostException -> {
                AccountService.NoInternetConnectionException()
            }
            is HttpException -> {
                val errorResponse: ErrorResponse? = ErrorResponseParser.parse(error, moshi)

                when (error.code()) {
                    400 -> AccountService.AccountInfoError()
                    401 -> when (errorResponse?.code) {
                        1001 -> AccountService.UnauthorizedException()
                        else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                    }
                    403 -> when (errorResponse?.code) {
                        1099 -> AccountService.AccountValidationException()
                        1105, null -> AccountService.AccountApiError()
                        else -> AccountService.ErrorResponse2(errorResponse.code, errorResponse.reason)
                    }
                    405 -> AccountService.AccountInfoError()
                    429 -> AccountService.AccountValidationException()
                    else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                }
            }
            else -> error
        }
    }

    /**
     * Sends both current tokens to the refresh endpoint, with any caller-provided extra headers,
     * and builds a new session from the response, whose tokens replace the old ones.
     */
    override fun validateSession(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<AuthState.ActiveSession> = flow {

        val response = sdkEndpoint.refreshToken(
            authHeader = "Bearer ${userSession.accessToken}",
            extraHeaders = apiConfiguration.headers,
            api = sdkConfiguration.vpnApi.refreshTokenEndpoint,
            refreshTokenRequest = SdkEndpoint.RefreshTokenApi.Request(
                client = sdkConfiguration.clientConfiguration.clientId,
                os = sdkConfiguration.clientConfiguration.clientVersion,
                refreshToken = userSession.refreshToken,
                accessToken = userSession.accessToken,
                apiKey = sdkConfiguration.partnerConfiguration.partnerId
            )
        )

        // The token-auth flag is copied from the incoming session, so a session created by
        // refreshSession stays in that mode through every later call here.
        emit(
            AuthState.ActiveSession(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                tokenCreatedDate = System.currentTimeMillis(),
                expires = response.accessExpireEpoch,
                userAccount = AccountMapper.toUserAccount(
                    sdkConfiguration = sdkConfiguration,
                    accountType = response.accountType,
                    email = response.email,
                    subscriptionEndingEpoch = response.subEndEpoch
                ),
                vpnCredentials = run {
                    // In token-auth mode the VPN password must follow the new access token, so
                    // credentials are rebuilt from the response email and token rather than
                    // reused.
                    if (userSession.tokeAuthMode) {

                        val emailDomain = sdkConfiguration.partnerConfiguration.emailDomain

                        if (emailDomain.isBlank())
                            UserCredentials(
                                username = response.email,
                                password = response.accessToken
                            )
                        else
                            UserCredentials(
                                username = response.email + "@" + emailDomain,
                                password = response.accessToken
                            )
                    } else {
                        // Otherwise new server-supplied credentials win; if the response has none,
                        // the previous session's credentials are carried forward unchanged.
                        response.loginResponseAuth?.let {
                            UserCredentials(
                                username = it.username,
                                password = it.password
                            )
                        } ?: run {
                            userSession.vpnCredentials
                        }
                    }
                },
                engagementId = response.brazeId,
                tokeAuthMode = userSession.tokeAuthMode
            )
        )

    }.catch { error ->
        throw when (error) {
            is UnknownHostException -> {
                AccountService.NoInternetConnectionException()
            }
            is HttpException -> {
                val errorResponse: ErrorResponse? = ErrorResponseParser.parse(error, moshi)

                when (error.code()) {
                    400 -> AccountService.DeviceApiError()
                    401 -> when (errorResponse?.code) {
                        1001 -> AccountService.UnauthorizedException()
                        else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                    }
                    // This mapping distinguishes more 403 body codes than the other calls, and a
                    // missing code maps to an account info error instead of an API error.
                    403 -> when (errorResponse?.code) {
                        1099 -> AccountService.AccountValidationException()
                        1101 -> AccountService.AccountUpdateException()
                        1102 -> AccountService.NoInternetException()
                        1105 -> AccountService.AccountApiError()
                        null -> AccountService.AccountInfoError()
                        else -> AccountService.ErrorResponse2(errorResponse.code, errorResponse.reason)
                    }
                    405 -> AccountService.AccountInfoError()
                    429 -> AccountService.AccountValidationException()
                    else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
                }
            }
            else -> error
        }
    }

    /**
     * Calls the logout endpoint with the bearer token; a null configuration means no extra headers
     * are sent.
     */
    override fun applyApiConfiguration(
        accessToken: String,
        apiConfiguration: ApiConfiguration?
    ): Flow<Unit> = flow {
        sdkEndpoint.logout(
            authHeader = "Bearer $accessToken",
            extraHeaders = apiConfiguration?.headers.orEmpty(),
            api = sdkConfiguration.vpnApi.logOutEndpoint
        )

        // Unit is emitted only after the endpoint call returns without throwing, so collectors can
        // treat the emission as confirmation.
        emit(Unit)
    }.catch { error ->
        throw when (error) {
            is UnknownHostException -> {
                AccountService.NoInternetConnectionException()
            }
            is HttpException -> {
                mapError(error)
            }
            else -> error
        }
    }

    /**
     * Sends the metadata values to the account endpoint; the return type is inferred as a Flow of
     * Unit from the emit below.
     */
    override fun applyAccountMetadata(
        accessToken: String,
        accountMetadata: AccountMetadata
    ) = flow {
        sdkEndpoint.putAccountMetadata(
            authHeader = "Bearer $accessToken",
            api = sdkConfiguration.vpnApi.accountEndpoint,
            putAccountMetadataRequest = SdkEndpoint.PutAccountMetadataApi.Request(
                metadata = accountMetadata.values
            )
        )
        // As with logout, the single Unit emission happens only after the request succeeds.
        emit(Unit)
    }.catch { error ->
        throw when (error) {
            is UnknownHostException -> {
                AccountService.NoInternetConnectionException()
            }
            is HttpException -> {
                mapError(error)
            }
            else -> error
        }
    }

    // Maps an HTTP error of the logout and account metadata calls to the service's exceptions
    private fun mapError(error: HttpException): Throwable {
        // Parsing can return null, in which case the fallback cases use code 0 and "-" as the
        // reason.
        val errorResponse: ErrorResponse? = ErrorResponseParser.parse(error, moshi)

        // Unlike the inline mappings above, there is no 405 branch here, so a 405 falls through to
        // the generic ErrorResponse2 case.
        return when (error.code()) {
            400 -> AccountService.AccountInfoError()
            401 -> when (errorResponse?.code) {
                1001 -> AccountService.UnauthorizedException()
                else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
            }
            403 -> when (errorResponse?.code) {
                1099 -> AccountService.AccountValidationException()
                1105, null -> AccountService.AccountApiError()
                else -> AccountService.ErrorResponse2(errorResponse.code, errorResponse.reason)
            }
            // A 429 status is reported as a validation exception, the same as body code 1099 under
            // 403.
            429 -> AccountService.AccountValidationException()
            else -> AccountService.ErrorResponse2(errorResponse?.code ?: 0, "${error.code()}: ${errorResponse?.reason ?: "-"}")
        }
    }
}

/*
 * Turns domain VpnFailure values into the SDK's VpnError and wraps them as EvroVioResponse.Error
 * through a Feature error, so command handlers can answer with one call. The mapping copies
 * payload fields such as messages, codes and causes where the target case carries them. Both
 * SdkCodeParseFailure and SdkCodeParseError map to SdkCodeParseException, and any subtype not
 * matched falls back to Unknown with the failure's message. errorCode() prefers a ServerError's
 * connectErrorCode over its errorCode and gives -101 for every other failure.
 */
package app.vpn.model

import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.vpn.VpnError
import app.log.VpnLogger

/** Строит [EvroVioResponse.Error] из доменного failure — внутренний helper. */
internal fun VpnFailure.toErrorResponse(): EvroVioResponse.Error<VpnError> =
    EvroVioResponse.Error(EvroVioResponseError.Feature(toVpnError()))

/** Преобразует доменный failure в соответствующий [VpnError]. */
internal fun VpnFailure.toVpnError(): VpnError = when (this) {
    is VpnFailure.DoubleHopNotSupported -> VpnError.DoubleHopNotSupported
    is VpnFailure.SdkSessionsExceeded -> VpnError.SdkSessionsExceeded
    is VpnFailure.SdkDevicesExceeded -> VpnError.SdkDevicesExceeded
    is VpnFailure.SdkTrafficExceeded -> VpnError.SdkTrafficExceeded
    is VpnFailure.SdkServerUnavailable -> VpnError.SdkServerUnavailable
    is VpnFailure.SdkInternalServerError -> VpnError.SdkInternalServerError
    is VpnFailure.SdkUserSuspended -> VpnError.SdkUserSuspended
    is VpnFailure.SdkCodeParseFailure -> VpnError.SdkCodeParseException
    is VpnFailure.SdkInvalidParseCode -> VpnError.SdkInvalidParseCode
    is VpnFailure.ServerError -> VpnError.ServerError(serverMessage, errorCode, connectErrorCode)
    is VpnFailure.DeviceIdFailed -> VpnError.DeviceIdFailed(message)
    is VpnFailure.LocationNotFound -> VpnError.LocationNotFound
    is VpnFailure.FetchIpError -> VpnError.FetchIpError(statusCode)
    is VpnFailure.CnlBlockedException -> VpnError.CnlBlockedException
    is VpnFailure.TrackableException -> VpnError.TrackableException(trackableCode, cause, message)
    is VpnFailure.ConnectionTimeoutException -> VpnError.ConnectionTimeoutException
    is VpnFailure.NetworkChangeVpnException -> VpnError.NetworkChangeVpnException
    is VpnFailure.AuthorizedError -> VpnError.AuthorizedError
    is VpnFailure.NotLoggedInSdk -> VpnError.NotLoggedInSdk
    is VpnFailure.NotConfigured -> VpnError.NotConfigured(message)
    is VpnFailure.SdkNotInitialised -> VpnError.SdkNotInitialised
    is VpnFailure.WrongStateException -> VpnError.WrongStateException
    is VpnFailure.RestrictedLocale -> VpnError.RestrictedLocale(supportedCountry)
    is VpnFailure.NoInternet -> VpnError.NoInternet
    is VpnFailure.VpnPermissionDeniedException -> VpnError.VpnPermissionDeniedException
    is VpnFailure.VpnPermissionNotGrantedException -> VpnError.VpnPermissionNotGrantedException
    is VpnFailure.VpnPermissionRevokedException -> VpnError.VpnPermissionRevokedException
    is VpnFailure.VpnProfilePermissionException -> VpnError.VpnProfilePermissionException
    is VpnFailure.ConnectionCancelledException -> VpnError.ConnectionCancelledException
    is VpnFailure.TransportError -> VpnError.TransportError(kind, message)
    is VpnFailure.InternalError -> VpnError.InternalError(kind, cause, message)
    is VpnFailure.VpnTransportException -> VpnError.VpnTransportException(kind, message)
    is VpnFailure.CredentialsLoadException -> VpnError.CredentialsLoadException(storeKind, cause, message)
    is VpnFailure.NetworkException -> VpnError.NetworkException(cause, message)
    is VpnFailure.CallFailedException -> VpnError.CallFailedException(code, cause, message, optionalMessage)
    is VpnFailure.SdkCodeParseError -> VpnError.SdkCodeParseException
    is VpnFailure.ServersAvailableException -> VpnError.ServersAvailableException(message)
    is VpnFailure.TooManyAttempts -> VpnError.TooManyAttempts
    is VpnFailure.GetMigrationFailed -> VpnError.GetMigrationFailed
    is VpnFailure.MigrationRequired -> VpnError.MigrationRequired
    else -> VpnError.Unknown(message)
}

/** Получает внутренний код ошибки или дефолтный код. */
internal fun VpnFailure.errorCode(): Int = when (this) {
    is VpnFailure.ServerError -> connectErrorCode ?: errorCode
    else -> -101
}

/** Извлекает сообщение ошибки. */
internal fun VpnFailure.errorMessage(): String? = message

/** Проверяет, что ответ — серверная ошибка с кодом подключения 39001. */
internal fun EvroVioResponseError<out VpnError>.hasConnectErrorCode39001(): Boolean {
    // Only Feature errors carry a VpnError, so every other EvroVioResponseError kind yields false
    // here.
    if (this is EvroVioResponseError.Feature<*>) {
        if (error is VpnError.ServerError) {
            // The value is read through an explicit cast after the type check above; only
            // connectErrorCode is consulted, unlike errorCode(), which falls back to errorCode
            // when it is null.
            val connectErrorCode = (error as VpnError.ServerError).connectErrorCode
            // For example, a ServerError with connectErrorCode 39001 returns true, while 40000 or
            // null returns false even if errorCode is 39001.
            if (connectErrorCode != null && connectErrorCode == 39001) {
                return true
            }
        }
    }
    // Reached for non-Feature errors, for Feature errors that are not ServerError, and for any
    // other or missing connect code.
    return false
}

/** Передаёт исключение в лог и возвращает его же. */
internal fun Throwable?.logged(): Throwable? {
    // A null receiver skips logging and returns null, so the call can be chained on a nullable
    // cause without a separate check.
    if (this != null) {
        VpnLogger.logException(this)
    }
    // The same instance is returned unchanged, so the call can sit inline where the throwable is
    // passed on, for example as a cause argument.
    return this
}

/** The error answer for [failure], as the VPN command handler sends it back. */
@JvmName("errorResponseOf")
internal fun toErrorResponse(failure: VpnFailure): EvroVioResponse.Error<VpnError> =
    failure.toErrorResponse()

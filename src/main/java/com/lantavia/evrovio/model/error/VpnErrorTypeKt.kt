/*
 * Converts an SDK VpnError into a VpnErrorType constant. Each of the forty named branches targets
 * a distinct constant; only UNKNOWN is reached two ways, through VpnError.Unknown and through the
 * else fallback.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.vpn.VpnError

/**
 * The return type is not written out; Kotlin infers VpnErrorType since every branch, else
 * included, yields one of its constants.
 */
fun VpnError.mapErrorCode() =
    when (this) {
        // Bare names compare by equality against that one value, while is branches test the type,
        // so any instance of such a subtype, whatever data it holds, maps to one constant and that
        // data is dropped.
        VpnError.AlreadyInstalled -> VpnErrorType.ALREADY_INSTALLED
        VpnError.AuthorizedError -> VpnErrorType.AUTHORIZED_ERROR
        is VpnError.CallFailedException -> VpnErrorType.CALL_FAILED_EXCEPTION
        VpnError.CnlBlockedException -> VpnErrorType.CNL_BLOCKED_EXCEPTION
        VpnError.ConnectionCancelledException -> VpnErrorType.CONNECTION_CANCELLED_EXCEPTION
        VpnError.ConnectionTimeoutException -> VpnErrorType.CONNECTION_TIMEOUT_EXCEPTION
        is VpnError.CredentialsLoadException -> VpnErrorType.CREDENTIALS_LOAD_EXCEPTION
        is VpnError.DeviceIdFailed -> VpnErrorType.DEVICE_ID_FAILED
        is VpnError.FetchIpError -> VpnErrorType.FETCH_IP_ERROR
        is VpnError.InternalError -> VpnErrorType.INTERNAL_ERROR
        VpnError.LocationNotFound -> VpnErrorType.LOCATION_NOT_FOUND
        VpnError.MigrationRequired -> VpnErrorType.MIGRATION_REQUIRED
        VpnError.NetworkChangeVpnException -> VpnErrorType.NETWORK_CHANGE_VPN_EXCEPTION
        is VpnError.NetworkException -> VpnErrorType.NETWORK_EXCEPTION
        VpnError.NoInternet -> VpnErrorType.NO_INTERNET
        is VpnError.NotConfigured -> VpnErrorType.NOT_CONFIGURED
        VpnError.NotLoggedInSdk -> VpnErrorType.NOT_LOGGED_IN_SDK
        is VpnError.RestrictedLocale -> VpnErrorType.RESTRICTED_LOCALE
        VpnError.SdkCodeParseException -> VpnErrorType.SDK_CODE_PARSE_EXCEPTION
        VpnError.SdkDevicesExceeded -> VpnErrorType.SDK_DEVICES_EXCEEDED
        VpnError.SdkInternalServerError -> VpnErrorType.SDK_INTERNAL_SERVER_ERROR
        VpnError.SdkInvalidParseCode -> VpnErrorType.SDK_INVALID_PARSE_CODE
        VpnError.SdkNotInitialised -> VpnErrorType.SDK_NOT_INITIALISED
        VpnError.SdkServerUnavailable -> VpnErrorType.SDK_SERVER_UNAVAILABLE
        VpnError.SdkSessionsExceeded -> VpnErrorType.SDK_SESSIONS_EXCEEDED
        VpnError.SdkTrafficExceeded -> VpnErrorType.SDK_TRAFFIC_EXCEEDED
        VpnError.SdkUserSuspended -> VpnErrorType.SDK_USER_SUSPENDED
        is VpnError.ServerError -> VpnErrorType.SERVER_ERROR
        is VpnError.ServersAvailableException -> VpnErrorType.SERVERS_AVAILABLE_EXCEPTION
        VpnError.Timeout -> VpnErrorType.TIMEOUT
        VpnError.TooManyAttempts -> VpnErrorType.TOO_MANY_ATTEMPTS
        is VpnError.TrackableException -> VpnErrorType.TRACKABLE_EXCEPTION
        is VpnError.TransportError -> VpnErrorType.TRANSPORT_ERROR
        is VpnError.Unknown -> VpnErrorType.UNKNOWN
        VpnError.VpnPermissionDeniedException -> VpnErrorType.VPN_PERMISSION_DENIED_EXCEPTION
        VpnError.VpnPermissionNotGrantedException -> VpnErrorType.VPN_PERMISSION_NOT_GRANTED_EXCEPTION
        VpnError.VpnPermissionRevokedException -> VpnErrorType.VPN_PERMISSION_REVOKED_EXCEPTION
        VpnError.VpnProfilePermissionException -> VpnErrorType.VPN_PROFILE_PERMISSION_EXCEPTION
        is VpnError.VpnTransportException -> VpnErrorType.VPN_TRANSPORT_EXCEPTION
        VpnError.WrongStateException -> VpnErrorType.WRONG_STATE_EXCEPTION
        else -> VpnErrorType.UNKNOWN
    }

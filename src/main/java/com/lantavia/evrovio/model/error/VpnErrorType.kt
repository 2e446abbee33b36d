/*
 * Enumerates VPN failure kinds, each constant carrying the string reported through the ErrorCode
 * interface. VpnError.mapErrorCode selects one constant per SDK error and falls back to UNKNOWN
 * for anything it does not name.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class VpnErrorType(val code: String) : ErrorCode {
    /**
     * The first two codes start lowercase while later ones are PascalCase, so
     * WRONG_STATE_EXCEPTION yields "wrongStateException" but NETWORK_EXCEPTION yields
     * "NetworkException"; string matching on these codes must use the exact casing.
     */
    RESTRICTED_LOCALE("restrictedLocale"),
    WRONG_STATE_EXCEPTION("wrongStateException"),
    NOT_CONFIGURED("NotConfigured"),
    NO_INTERNET("NoInternet"),
    TIMEOUT("Timeout"),
    MIGRATION_REQUIRED("MigrationRequired"),
    AUTHORIZED_ERROR("AuthorizedError"),
    NOT_LOGGED_IN_SDK("NotLoggedInSdk"),
    SDK_SESSIONS_EXCEEDED("SdkSessionsExceeded"),
    SDK_DEVICES_EXCEEDED("SdkDevicesExceeded"),
    SDK_TRAFFIC_EXCEEDED("SdkTrafficExceeded"),
    SDK_SERVER_UNAVAILABLE("SdkServerUnavailable"),
    SDK_INTERNAL_SERVER_ERROR("SdkInternalServerError"),
    SDK_USER_SUSPENDED("SdkUserSuspended"),
    SDK_CODE_PARSE_EXCEPTION("SdkCodeParseException"),
    SDK_INVALID_PARSE_CODE("SdkInvalidParseCode"),
    TRANSPORT_ERROR("TransportError"),
    NETWORK_EXCEPTION("NetworkException"),
    VPN_PERMISSION_DENIED_EXCEPTION("VpnPermissionDeniedException"),
    VPN_PERMISSION_NOT_GRANTED_EXCEPTION("VpnPermissionNotGrantedException"),
    VPN_PERMISSION_REVOKED_EXCEPTION("VpnPermissionRevokedException"),
    VPN_PROFILE_PERMISSION_EXCEPTION("VpnProfilePermissionException"),
    ALREADY_INSTALLED("AlreadyInstalled"),
    SERVER_ERROR("ServerError"),
    DEVICE_ID_FAILED("DeviceIdFailed"),
    LOCATION_NOT_FOUND("LocationNotFound"),
    FETCH_IP_ERROR("FetchIpError"),
    SDK_NOT_INITIALISED("SdkNotInitialised"),
    CNL_BLOCKED_EXCEPTION("CnlBlockedException"),
    TRACKABLE_EXCEPTION("TrackableException"),
    VPN_TRANSPORT_EXCEPTION("VpnTransportException"),
    CONNECTION_CANCELLED_EXCEPTION("ConnectionCancelledException"),
    CONNECTION_TIMEOUT_EXCEPTION("ConnectionTimeoutException"),
    NETWORK_CHANGE_VPN_EXCEPTION("NetworkChangeVpnException"),
    CREDENTIALS_LOAD_EXCEPTION("CredentialsLoadException"),
    INTERNAL_ERROR("InternalError"),
    CALL_FAILED_EXCEPTION("CallFailedException"),
    SERVERS_AVAILABLE_EXCEPTION("ServersAvailableException"),
    TOO_MANY_ATTEMPTS("TooManyAttempts"),

    /**
     * UNKNOWN is the fallback: VpnError.Unknown and every VpnError case without its own branch
     * both map here.
     */
    UNKNOWN("Unknown");

    /**
     * Returns the constructor string as written, so renaming a constant leaves errorCode unchanged
     * while editing the string changes it.
     */
    override val errorCode: String get() = code
}

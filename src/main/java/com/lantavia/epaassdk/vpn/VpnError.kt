/*
 * A sealed hierarchy of SDK VPN errors built on EvroVioError. Fixed conditions are singleton
 * objects, and cases that need detail are classes carrying codes, causes or messages.
 * getCodeFromError turns any instance into one numeric code: most get a constant, while
 * TransportError, VpnTransportException and CallFailedException return their own code. toString
 * reports only the class name. Two nested objects hold integer code constants.
 */
package com.lantavia.epaassdk.vpn

import com.lantavia.epaassdk.core.EvroVioError

/**
 * These subtypes have no case in getCodeFromError and fall to its else branch: MigrationRequired,
 * NotLoggedInSdk, LocationNotFound, DoubleHopNotSupported, AlreadyInstalled, NoInternet, Unknown
 * and ServerError.
 */
sealed class VpnError : EvroVioError() {
    object MigrationRequired : VpnError()
    object GetMigrationFailed : VpnError()
    object NotLoggedInSdk : VpnError()
    object LocationNotFound : VpnError()
    object DoubleHopNotSupported : VpnError()
    object AlreadyInstalled : VpnError()
    object TooManyAttempts : VpnError()
    object AuthorizedError : VpnError()
    object NoInternet : VpnError()

    /**
     * Its message is not used in the code mapping, so every Unknown maps to the same fallback
     * code.
     */
    class Unknown(override val message: String) : VpnError() {

    }

    /**
     * getCodeFromError returns code unchanged. actionSource and cause are only carried and are not
     * read in this file.
     */
    class CallFailedException(
        val code: Int,
        override val cause: Throwable?,
        override val message: String?,
        val actionSource: Int

    ) : VpnError()

    class RestrictedLocale(val country: String) : VpnError()
    class DeviceIdFailed(override val message: String) : VpnError()
    class NotConfigured(override val message: String?) : VpnError()
    /**
     * getCodeFromError ignores this code and always returns 28. For example, FetchIpError(903)
     * still yields 28.
     */
    class FetchIpError(val code: Int) : VpnError()
    object Timeout : VpnError()
    object SdkNotInitialised : VpnError()
    /**
     * The code is passed through as is. Nothing here keeps it out of the range of the fixed codes
     * used for other errors.
     */
    class TransportError(val code: Int, override val message: String?) : VpnError()
    class InternalError(
        val name: String,
        override val cause: Throwable?,
        override val message: String?
    ) : VpnError()

    class TrackableException(
        val name: String,
        override val cause: Throwable?,
        override val message: String?
    ) : VpnError()

    /**
     * None of these three fields feeds getCodeFromError, so a ServerError yields the fallback code
     * whatever its status.
     */
    class ServerError(
        val exitReason: Int?,
        val httpStatusCode: Int,
        val connectErrorCode: Int?
    ) : VpnError()

    class CredentialsLoadException(
        val name: String,
        override val cause: Throwable?,
        override val message: String?
    ) : VpnError()

    object WrongStateException : VpnError()
    object CnlBlockedException : VpnError()

    class VpnTransportException(val code: Int, override val message: String) : VpnError()

    class ServersAvailableException(override val message: String?) : VpnError()
    object SdkSessionsExceeded : VpnError()
    object SdkDevicesExceeded : VpnError()
    object SdkTrafficExceeded : VpnError()
    object SdkCodeParseException : VpnError()
    object SdkInvalidParseCode : VpnError()
    object SdkUserSuspended : VpnError()
    object SdkInternalServerError : VpnError()
    object SdkServerUnavailable : VpnError()
    object ConnectionTimeoutException : VpnError()
    object ConnectionCancelledException : VpnError()
    object NetworkChangeVpnException : VpnError()

    class NetworkException(
        override val cause: Throwable?,
        override val message: String?
    ) : VpnError()

    object VpnPermissionDeniedException : VpnError()
    object VpnPermissionNotGrantedException : VpnError()
    object VpnPermissionRevokedException : VpnError()
    object VpnProfilePermissionException : VpnError()

    // Errors without a dedicated code map to 716
    fun getCodeFromError(): Int {
        // Each case tests a distinct object or class, so the order of the branches does not change
        // the result. For example, TransportError(1234, null) yields 1234, and
        // CredentialsLoadException yields 804.
        return when (this) {
            is GetMigrationFailed -> 27
            is DeviceIdFailed -> 742
            is SdkSessionsExceeded -> 701
            is SdkDevicesExceeded -> 702
            is SdkTrafficExceeded -> 705
            is SdkCodeParseException -> 700
            is SdkInvalidParseCode -> 703
            is AuthorizedError -> 704
            is NotConfigured -> 706
            is SdkUserSuspended -> 709
            is SdkInternalServerError -> 708
            is SdkServerUnavailable -> 707
            is TransportError -> code
            is VpnTransportException -> code
            is CredentialsLoadException -> 804
            is ConnectionTimeoutException -> 711
            is NetworkException -> 712
            is WrongStateException -> 713
            is InternalError -> 714
            is CnlBlockedException -> 715
            is CallFailedException -> code
            is ConnectionCancelledException -> 803
            is ServersAvailableException -> 718
            is TooManyAttempts -> 721
            is VpnPermissionDeniedException -> 812
            is VpnPermissionNotGrantedException -> 813
            is VpnPermissionRevokedException -> 814
            is VpnProfilePermissionException -> 815
            is TrackableException -> 811
            is NetworkChangeVpnException -> 805
            is RestrictedLocale -> 740
            is Timeout -> 741
            is FetchIpError -> 28
            is SdkNotInitialised -> 744
            else -> 716
        }
    }

    override fun toString(): String {
        // Returns the JVM binary class name, so nested types include a dollar sign, for example
        // com.lantavia.epaassdk.vpn.VpnError$Timeout. Messages, codes and causes are left out.
        return this.javaClass.name
    }

    /**
     * Plain Int constants in two bands, 729 to 734 and 1001 to 1100. Nothing in this file reads
     * them.
     */
    object CallFailedExceptionCodes {
        const val CODE_UNABLE_TO_LOGIN = 730
        const val CODE_UNABLE_TO_LOGOUT = 733
        const val CODE_UNABLE_TO_FETCH_GEO_LOCATION = 729
        const val CODE_UNABLE_TO_UPDATE_PROTOCOLS = 732
        const val CODE_UNABLE_TO_UPDATE_SERVERS = 731
        const val CODE_UNABLE_TO_DISCONNECT = 734

        const val CODE_TOO_MANY_ATTEMPTS = 1099
        const val CODE_INVALID_CREDENTIALS = 1100
        const val CODE_INVALID_USER_BEARER_TOKEN = 1001
        const val CODE_EXPIRED_USER_BEARER_TOKEN = 1005
    }
    /**
     * Constants from 900 to 906. FetchIpError's code is not returned by getCodeFromError, so these
     * values are lost in that mapping.
     */
    object IpErrorCodes {
        const val CODE_SERVER_UNAVAILABLE = 900
        const val CODE_INVALID_URL = 901
        const val CODE_CONNECTION_ERROR = 902
        const val CODE_PARSE_EXCEPTION = 903
        const val CODE_DATA_WAS_NULL = 904
        const val CODE_IP_EMPTY = 905
        const val OTHER = 906
    }

}

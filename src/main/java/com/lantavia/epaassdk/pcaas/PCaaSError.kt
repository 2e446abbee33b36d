/*
 * Error values specific to this module, all subclasses of EvroVioError; each case is a singleton
 * object, so code can match them with `is` or compare them by identity.
 */
package com.lantavia.epaassdk.pcaas

import com.lantavia.epaassdk.core.EvroVioError

sealed class PCaaSError: EvroVioError() {
    object AlreadyInstalled: PCaaSError()
    object AlreadyStarted: PCaaSError()
    object AlreadyGranted: PCaaSError()
    object ProfileMaxNumberExceeded: PCaaSError()
    object InvalidName: PCaaSError()
    object PinNotSet: PCaaSError()
    object NoActiveProfile: PCaaSError()
    object ProfileNotFound: PCaaSError()
    object ProfileImageTooLarge: PCaaSError()
    object NoVpnPermission: PCaaSError()
    object CannotRemoveOwnerProfile: PCaaSError()
    object Unknown: PCaaSError()
}

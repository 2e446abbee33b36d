/*
 * Translates each PCaaSError case into the matching ParentalControlErrorType constant, giving
 * callers one local value per SDK error.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.epaassdk.pcaas.PCaaSError

/**
 * Branches written with is match any instance of that subtype, so any data it carries is dropped;
 * with no else branch, a new PCaaSError case stops compilation here until it is mapped.
 */
fun PCaaSError.mapErrorCode(): ParentalControlErrorType =
    when (this) {
        is PCaaSError.AlreadyStarted -> ParentalControlErrorType.ALREADY_STARTED
        is PCaaSError.CannotRemoveOwnerProfile -> ParentalControlErrorType.CANNOT_REMOVE_OWNER_PROFILE
        is PCaaSError.NoActiveProfile -> ParentalControlErrorType.NO_ACTIVE_PROFILE
        is PCaaSError.NoVpnPermission -> ParentalControlErrorType.NO_VPN_PERMISSION
        is PCaaSError.ProfileMaxNumberExceeded -> ParentalControlErrorType.MAX_PROFILE_NUMBER_EXCEEDED
        is PCaaSError.ProfileNotFound -> ParentalControlErrorType.PROFILE_NOT_FOUND
        is PCaaSError.InvalidName -> ParentalControlErrorType.INVALID_NAME
        is PCaaSError.Unknown -> ParentalControlErrorType.UNKNOWN_ERROR
        // PinNotSet and ProfileImageTooLarge are compared by equality against one value rather
        // than tested by type.
        PCaaSError.PinNotSet -> ParentalControlErrorType.PIN_NOT_SET
        PCaaSError.ProfileImageTooLarge -> ParentalControlErrorType.PROFILE_IMAGE_TOO_LARGE
        is PCaaSError.AlreadyInstalled -> ParentalControlErrorType.ALREADY_INSTALLED
        is PCaaSError.AlreadyGranted -> ParentalControlErrorType.ALREADY_GRANTED
    }

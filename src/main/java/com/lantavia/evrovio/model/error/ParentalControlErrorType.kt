package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Wire codes of the parental control errors sent to the Dart side.
 */
enum class ParentalControlErrorType(val code: String) : ErrorCode {
    ALREADY_STARTED("alreadyStarted"),
    CANNOT_REMOVE_OWNER_PROFILE("cannotRemoveOwnerProfile"),
    NO_ACTIVE_PROFILE("noActiveProfile"),
    NO_VPN_PERMISSION("noVpnPermission"),
    MAX_PROFILE_NUMBER_EXCEEDED("maxProfileNumberExceeded"),
    PROFILE_NOT_FOUND("profileNotFound"),
    INVALID_NAME("invalidName"),
    PIN_NOT_SET("pinNotSet"),
    PROFILE_IMAGE_TOO_LARGE("profileImageTooLarge"),
    ALREADY_INSTALLED("alreadyInstalled"),
    ALREADY_GRANTED("alreadyGranted"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String get() = code
}

package com.lantavia.evrovio.model

import com.lantavia.epaassdk.cloudcomm.ProfileInfo

/**
 * The profile as the Flutter side reads it: the SDK's ProfileInfo without its decoded image,
 * which only stays on the native side.
 */
data class OPProfileInfo(
    val profileId: String?,
    val name: String?,
    val birthday: Long,
    val imageUrl: String?,
    val type: String,
    val isOwner: Boolean,
    val imageId: String?,
    val isChild: Boolean
) {
    constructor(profile: ProfileInfo) : this(
        profile.profileId,
        profile.name,
        profile.birthday,
        profile.imageUrl,
        profile.type,
        profile.isOwner,
        profile.imageId,
        profile.isChild
    )
}

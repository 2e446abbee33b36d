/*
 * Describes one profile whose fields carry Gson JSON key names; the two derived flags read type
 * and isOwner and store no extra state.
 */
package com.lantavia.epaassdk.cloudcomm

import android.graphics.Bitmap

import com.google.gson.annotations.SerializedName as JsonKey

data class ProfileInfo(
    @JsonKey("profile_id") val profileId: String? = null,
    @JsonKey("name") val name: String? = null,
    @JsonKey("birthday") val birthday: Long = 0,
    @JsonKey("imageUrl") val imageUrl: String? = null,
    @JsonKey("type") val type: String = "user",
    @JsonKey("is_owner") val isOwner: Boolean = false,
    @JsonKey("imageId") val imageId: String? = null,
    @JsonKey("imageData") val imageData: Bitmap? = null
) {
    /**
     * True only for the exact, case-sensitive type "child"; the default "user" gives false.
     */
    val isChild: Boolean
        get() = type == "child"

    val isOwnerProfile: Boolean
        get() = isOwner
}

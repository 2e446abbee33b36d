/*
 * Holds the user's name, email and profile icon URL (each may be null) under fixed Gson field
 * names.
 */
package com.lantavia.epaassdk.cloudcomm

import com.google.gson.annotations.SerializedName

public data class AccountInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("profileIconUrl") val profileIconUrl: String?
)

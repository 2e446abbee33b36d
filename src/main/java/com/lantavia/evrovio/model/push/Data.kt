/*
 * Pairs a profile's name and ID, read from profile_name and profile_id, both non-null.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class Data(
    @Json(name = "profile_name")
    val profileName: String,
    @Json(name = "profile_id")
    val profileId: String
)

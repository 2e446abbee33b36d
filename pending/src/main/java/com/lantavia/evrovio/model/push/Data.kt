package com.lantavia.evrovio.model.push

import J8.g_2

/**
 * Profile name and id are both required, unlike most fields in this package.
 */
data class Data(
    @g_2(name = "profile_name")
    val profileName: String,
    @g_2(name = "profile_id")
    val profileId: String
)

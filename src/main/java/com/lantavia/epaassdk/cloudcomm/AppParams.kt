/*
 * Gson-mapped holder for a nullable string read from the JSON key "level".
 */
package com.lantavia.epaassdk.cloudcomm

import com.google.gson.annotations.SerializedName

data class AppParams(
    @SerializedName("level")
    val level: String?
)

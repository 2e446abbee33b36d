/*
 * Gson payload that pairs common fields, by default the shared CommonFields instance, with a list
 * of event maps.
 */
package com.lantavia.karma.http.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Params(
    @Expose
    @SerializedName("common_fields")
    var commonFields: CommonFields? = CommonFields.getINSTANCE(),

    @Expose
    @SerializedName("data")
    var data: List<Map<String, Any?>>
)

/*
 * JSON-RPC style request envelope for Gson that wraps Params, with id defaulting to 1 and jsonrpc
 * to "2.0".
 */
package com.lantavia.karma.http.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RequestBody(
    @Expose
    @SerializedName("method")
    var method: String,

    @Expose
    @SerializedName("id")
    var id: Int = 1,

    @Expose
    @SerializedName("params")
    var params: Params,

    @Expose
    @SerializedName("jsonrpc")
    var jsonrpc: String = "2.0"
)

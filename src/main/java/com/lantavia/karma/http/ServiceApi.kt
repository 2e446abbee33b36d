/*
 * Retrofit endpoint that POSTs a RequestBody and returns a deferred Call that yields the decoded
 * ResponseBody.
 */
package com.lantavia.karma.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import com.lantavia.karma.Configuration
import com.lantavia.karma.http.request.RequestBody
import com.lantavia.karma.http.response.ResponseBody

interface ServiceApi {

    /**
     * With encoded set to true, karmaUrl goes into the path as given, so its slashes are not
     * percent-encoded.
     */
    @POST(value = "{input}")
    fun sendEvents(@Path(encoded = true, value = "input") karmaUrl: String = Configuration.karmaUrl,
                   @Body body: RequestBody
    ): Call<ResponseBody>
}

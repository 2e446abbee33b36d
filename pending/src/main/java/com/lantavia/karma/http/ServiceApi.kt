package com.lantavia.karma.http

import Ld.d_2
import Od.a_2
import Od.o_2
import Od.s_2
import com.lantavia.karma.Configuration
import com.lantavia.karma.http.request.RequestBody
import com.lantavia.karma.http.response.ResponseBody

interface ServiceApi {

    /**
     * The path is filled from karmaUrl without escaping, so it may hold slashes or a full url.
     */
    @o_2(value = "{input}")
    fun sendEvents(@s_2(encoded = true, value = "input") karmaUrl: String = Configuration.karmaUrl,
                   @a_2 body: RequestBody
    ): d_2<ResponseBody>
}

package com.lantavia.karma.http

import Ld.G_2
import Mc.D_2
import Mc.v_2
import Mc.w_2
import Mc.z_2
import ad.a_2
import app.network.HttpClient
import storage.AppUtils
import com.lantavia.karma.Configuration
import com.lantavia.karma.http.response.ErrorDataAdapter
import com.lantavia.karma.http.response.ResponseBody
import com.google.gson.GsonBuilder
import org.jetbrains.annotations.NotNull
import java.io.IOException
import java.util.concurrent.TimeUnit

class ApiClient {

    /**
     * One logger is kept and reused, and is only attached when debug is enabled.
     */
    private var logging: a_2 = a_2()
    private val requestTimeout = 30

    /**
     * A getter, so every read builds a new client, though buildClient keeps only the first one.
     */
    private val httpLogClient: z_2
        get() {
            val builder = z_2()
                .C()
                .d(requestTimeout.toLong(), TimeUnit.SECONDS)
                .I(
                    requestTimeout.toLong(),
                    TimeUnit.SECONDS
                )
                .J(requestTimeout.toLong(), TimeUnit.SECONDS)
            // Adds the client identification headers to every request
            builder.a(
                object: w_2 {
                    @NotNull
                    override fun intercept(@NotNull chain: w_2.a_2): D_2 {
                        val originalRequest = chain.r()
                        val requestBuilder = originalRequest.i()
                        val clientId = HttpClient.getNimbusClientId()
                        requestBuilder.a("X-Nimbus-ClientId", clientId)
                        val uuid = HttpClient.getNimbusUUID()
                        requestBuilder.a("X-Nimbus-UUID", uuid)
                        val userAgent = HttpClient.getUserAgent()
                        if (userAgent != null) {
                            requestBuilder.a("User-Agent", userAgent)
                        }
                        requestBuilder.a("x-api-key", Configuration.apiKey)

                        if (AppUtils.isDebugEnabled()) {
                            // Only added if the caller has not set its own value.
                            if (originalRequest.d("x-benchmark") == null) {
                                requestBuilder.a("x-benchmark", "true")
                            }
                        }

                        // Re-applies the original method and body, since only headers are meant to
                        // change.
                        requestBuilder.f(originalRequest.h(), originalRequest.a())
                        // Non-IO failures are wrapped as IOException, so callers see a single
                        // failure type; the original cause is not kept.
                        return try {
                            chain.b(requestBuilder.b())
                        } catch (e: Exception) {
                            if (e is IOException) {
                                throw e
                            } else {
                                throw IOException()
                            }
                        }

                    }
                })

            if (AppUtils.isDebugEnabled()) {
                logging.b(a_2.a_3.BODY)

                builder.a(logging)
            }

            return builder.b()
        }

    internal fun buildClient(url: v_2, client: z_2) {
        // Retrofit is built once per process and shared by every ApiClient; later urls and clients
        // are ignored.
        if (retrofit == null) {
            val gsonBuilder = GsonBuilder()
            // Error data is parsed by a custom adapter, not by default reflection.
            gsonBuilder.c(ResponseBody.ErrorResponse.Data::class.java, ErrorDataAdapter())
            val gson = gsonBuilder.b()

            retrofit = G_2.b_2()

                .b(url)
                .a(Md.a_2.f(gson))
                .f(client)
                .d()
        }
    }

    fun getClient(): G_2 {
        val url = v_2.k.f(URL_SERVER)!!
        val httpLogClient = httpLogClient
        buildClient(url, httpLogClient)

        return retrofit!!
    }

    companion object {
        const val URL_SERVER = "https://events.example"
        private var retrofit: G_2? = null
    }
}

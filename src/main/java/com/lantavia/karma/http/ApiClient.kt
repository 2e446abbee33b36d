/*
 * Builds the Retrofit instance used to reach the events server. getClient parses URL_SERVER,
 * builds an OkHttpClient through the httpLogClient getter and hands both to buildClient.
 * buildClient creates Retrofit with a Gson converter only while the companion's shared retrofit is
 * still null, and later calls reuse that instance. Every request first passes through an
 * interceptor that adds identification and API-key headers. When debug is enabled, it also adds a
 * benchmark flag and body logging.
 */
package com.lantavia.karma.http

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.Response
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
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

    private var logging: HttpLoggingInterceptor = HttpLoggingInterceptor()
    private val requestTimeout = 30

    /**
     * This is a getter, so each read builds a new client with 30-second connect, read and write
     * timeouts, while the logging interceptor field is shared.
     */
    private val httpLogClient: OkHttpClient
        get() {
            val builder = OkHttpClient()
                .newBuilder()
                .connectTimeout(requestTimeout.toLong(), TimeUnit.SECONDS)
                .readTimeout(
                    requestTimeout.toLong(),
                    TimeUnit.SECONDS
                )
                .writeTimeout(requestTimeout.toLong(), TimeUnit.SECONDS)
            // Adds the client identification headers to every request
            builder.addInterceptor(
                object: Interceptor {
                    @NotNull
                    override fun intercept(@NotNull chain: Interceptor.Chain): Response {
                        val originalRequest = chain.request()
                        val requestBuilder = originalRequest.newBuilder()
                        val clientId = HttpClient.getNimbusClientId()
                        // addHeader appends rather than replaces, so a header the caller already
                        // set ends up with two values.
                        requestBuilder.addHeader("X-Nimbus-ClientId", clientId)
                        val uuid = HttpClient.getNimbusUUID()
                        requestBuilder.addHeader("X-Nimbus-UUID", uuid)
                        val userAgent = HttpClient.getUserAgent()
                        if (userAgent != null) {
                            requestBuilder.addHeader("User-Agent", userAgent)
                        }
                        requestBuilder.addHeader("x-api-key", Configuration.apiKey)

                        if (AppUtils.isDebugEnabled()) {
                            // An x-benchmark header the caller already set is left as is rather
                            // than duplicated.
                            if (originalRequest.header("x-benchmark") == null) {
                                requestBuilder.addHeader("x-benchmark", "true")
                            }
                        }

                        requestBuilder.method(originalRequest.method, originalRequest.body)
                        return try {
                            chain.proceed(requestBuilder.build())
                        } catch (e: Exception) {
                            if (e is IOException) {
                                throw e
                            } else {
                                throw IOException()
                            }
                        }

                    }
                })

            // Interceptors run in the order added, so the logger sees the request after the
            // headers, including the API key, have been added.
            if (AppUtils.isDebugEnabled()) {
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)

                builder.addInterceptor(logging)
            }

            return builder.build()
        }

    /**
     * Once retrofit exists, the url and client passed in are ignored.
     */
    internal fun buildClient(url: HttpUrl, client: OkHttpClient) {
        if (retrofit == null) {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.registerTypeAdapter(ResponseBody.ErrorResponse.Data::class.java, ErrorDataAdapter())
            val gson = gsonBuilder.create()

            retrofit = Retrofit.Builder()

                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
        }
    }

    fun getClient(): Retrofit {
        // The !! throws if URL_SERVER is not a valid HTTP or HTTPS URL.
        val url = URL_SERVER.toHttpUrlOrNull()!!
        val httpLogClient = httpLogClient
        buildClient(url, httpLogClient)

        return retrofit!!
    }

    companion object {
        const val URL_SERVER = "https://events.example"
        /**
         * Shared by every ApiClient object, so the first Retrofit built serves all of them.
         */
        private var retrofit: Retrofit? = null
    }
}

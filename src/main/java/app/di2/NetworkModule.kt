package app.di2

import app.config.HostApi
import app.config.SdkConfiguration
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velvivia.vpnsdk.compatibility.gateway.CompabilitySdkEndpoint
import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The VPN SDK's network side: one Moshi, one OkHttp client, and a Retrofit endpoint for each API
 * of the configuration, based at that API's host.
 */
class NetworkModule {

    fun provideMoshi(): Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun provideConverterFactory(moshi: Moshi): MoshiConverterFactory = MoshiConverterFactory.create(moshi)

    /** Request logging, on only when the client configuration asks for debug logs. */
    fun providePinningInterceptor(sdkConfiguration: SdkConfiguration): HttpLoggingInterceptor =
        HttpLoggingInterceptor().setLevel(
            if (sdkConfiguration.clientConfiguration.withDebugLogs) HttpLoggingInterceptor.Level.BODY
            else HttpLoggingInterceptor.Level.NONE
        )

    fun provideHttpClient(sdkConfiguration: SdkConfiguration, pinningInterceptor: HttpLoggingInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(pinningInterceptor)
            .build()

    fun provideSdkEndpoint(
        sdkConfiguration: SdkConfiguration,
        converterFactory: MoshiConverterFactory,
        okHttpClient: OkHttpClient
    ): SdkEndpoint = retrofit(sdkConfiguration.vpnApi, converterFactory, okHttpClient).create(SdkEndpoint::class.java)

    fun provideCompatibilitySdkEndpoint(
        sdkConfiguration: SdkConfiguration,
        converterFactory: MoshiConverterFactory,
        okHttpClient: OkHttpClient
    ): CompabilitySdkEndpoint =
        retrofit(sdkConfiguration.vpnApi, converterFactory, okHttpClient).create(CompabilitySdkEndpoint::class.java)

    fun provideCreateAccountEndpoint(
        sdkConfiguration: SdkConfiguration,
        converterFactory: MoshiConverterFactory,
        okHttpClient: OkHttpClient
    ): CreateAccountEndpoint =
        retrofit(sdkConfiguration.createAccountApi, converterFactory, okHttpClient).create(CreateAccountEndpoint::class.java)

    fun provideWireGuardEndpoint(
        sdkConfiguration: SdkConfiguration,
        converterFactory: MoshiConverterFactory,
        okHttpClient: OkHttpClient
    ): WireGuardEndpoint =
        retrofit(sdkConfiguration.wireGuardApi, converterFactory, okHttpClient).create(WireGuardEndpoint::class.java)

    fun provideGeoLocationEndpoint(
        sdkConfiguration: SdkConfiguration,
        converterFactory: MoshiConverterFactory,
        okHttpClient: OkHttpClient
    ): GeoLocationCompatibilityEndpoint =
        retrofit(sdkConfiguration.vpnApi, converterFactory, okHttpClient).create(GeoLocationCompatibilityEndpoint::class.java)

    private fun retrofit(api: HostApi, converterFactory: MoshiConverterFactory, okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(api.host)
            .client(okHttpClient)
            .addConverterFactory(converterFactory)
            .build()

    private companion object {
        const val TIMEOUT_SECONDS = 30L
    }
}

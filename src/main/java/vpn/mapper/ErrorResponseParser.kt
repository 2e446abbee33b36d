package vpn.mapper

import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint.LoginApi.ErrorResponse
import retrofit2.HttpException

/**
 * Reads the VPN API's error body `{code, reason}` of a failed call; null when the body is missing
 * or is not that shape.
 */
object ErrorResponseParser {

    fun parse(error: HttpException, moshi: Moshi): ErrorResponse? = try {
        error.response()?.errorBody()?.string()?.let { moshi.adapter(ErrorResponse::class.java).fromJson(it) }
    } catch (e: Exception) {
        null
    }
}

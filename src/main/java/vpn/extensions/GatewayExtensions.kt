package vpn.extensions

import android.content.Context
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint.LoginApi.ErrorResponse
import retrofit2.HttpException
import vpn.mapper.ErrorResponseParser
import java.util.Locale

/** The country's name for an ISO code, in the language of the given context (else the default). */
fun getCountryNameFromCountryCode(context: Context?, countryCode: String): String {
    val locale = context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()
    return Locale("", countryCode).getDisplayCountry(locale)
}

/** The API's `{code, reason}` error body of this failed call, or null. */
fun HttpException.toErrorResponse(moshi: Moshi): ErrorResponse? = ErrorResponseParser.parse(this, moshi)

package app.vpn

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small JSON helpers for the app cloud's VPN answers.
 */
internal object JsonUtil {

    fun <T> parseJson(array: JSONArray, index: Int, parse: (JSONObject) -> T): T =
        parse(array.optJSONObject(index) ?: JSONObject())

    fun urlDecode(value: String): String = URLDecoder.decode(value, "UTF-8")
}

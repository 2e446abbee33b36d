package app.bridge

import android.location.Location
import android.net.wifi.WifiInfo
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.io.File

/**
 * Moshi adapter for the platform classes the app lock and anti-theft handlers write and read, which
 * Moshi cannot build by reflection: the photo file of PhotoDetails (getAllSavedPhotos) goes as its
 * path; the wifiInfo and location arguments of addTrustedWifi and updateTrustedWifiWithLocation come
 * as {"ssid", "bssid"} and {"latitude", "longitude"}, the keys getTrustedWifis answers with.
 */
object PlatformJsonAdapter {

    @ToJson
    fun fileToJson(file: File): String = file.path

    @FromJson
    fun fileFromJson(path: String): File = File(path)

    @ToJson
    fun wifiInfoToJson(wifiInfo: WifiInfo): Map<String, String?> =
        mapOf("ssid" to wifiInfo.ssid.removeSurrounding("\""), "bssid" to wifiInfo.bssid)

    @FromJson
    fun wifiInfoFromJson(json: Map<String, Any?>): WifiInfo = WifiInfo.Builder()
        .setSsid((json["ssid"] as String).toByteArray())
        .setBssid(json["bssid"] as String)
        .build()

    @ToJson
    fun locationToJson(location: Location): Map<String, Double> =
        mapOf("latitude" to location.latitude, "longitude" to location.longitude)

    @FromJson
    fun locationFromJson(json: Map<String, Any?>): Location = Location("").apply {
        latitude = (json["latitude"] as Number).toDouble()
        longitude = (json["longitude"] as Number).toDouble()
    }
}

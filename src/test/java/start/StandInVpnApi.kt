package start

import android.app.Application
import app.vpn.holder.VpnSdkHolder
import app.vpn.model.Credentials
import app.vpn2.VpnSdk
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import standin.server.StandInServer
import vpn.service.WlService

/**
 * The VPN API on a plain stand-in server: the engine the VPN start built is rebuilt with the same
 * configuration, its hosts pointed at the server (the first commit's host is a placeholder, with no setting).
 */
object StandInVpnApi {

    fun pointEngineAt(app: Application, server: StandInServer) {
        val built = VpnSdkHolder.configuration!!
        val standIn = built.copy(
            vpnApi = built.vpnApi.copy(host = server.baseUrl + "v3/"),
            wireGuardApi = built.wireGuardApi.copy(host = server.baseUrl),
        )
        WlService.vpnSdk = (VpnSdk.initialize(app, standIn) as VpnSdk.Companion.InitResult.Success).vpnSdk
    }

    /** The app cloud's connect/vpn/enable answer for a signed-in user: the VPN API's token pair, which the server now knows. */
    fun enableTokens(server: StandInServer, userToken: String): Credentials {
        val connection = URL(server.baseUrl + "connect/vpn/enable").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write(JSONObject().put("connect_source", JSONObject().put("user_token", userToken)).toString().toByteArray())
        }
        val answer = JSONObject(connection.inputStream.bufferedReader().readText())
        return Credentials(answer.getString("access_token"), answer.getString("refresh_token"))
    }
}

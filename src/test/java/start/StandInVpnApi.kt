package start

import android.app.Application
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import app.config.SdkConfiguration
import app.di2.NetworkModule
import app.vpn.holder.VpnSdkHolder
import app.vpn.model.Credentials
import app.vpn2.VpnSdk
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import standin.server.StandInServer
import vpn.gateway.ApiAccountGateway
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

/**
 * The VPN API's clients as NetworkModule builds them for a configuration whose hosts point at a stand-in, and
 * DataStores each in a file of its own, so that every test starts from empty stores.
 */
internal class VpnApiClients(val sdkConfiguration: SdkConfiguration, private val app: Application) {
    private val network = NetworkModule()
    val moshi = network.provideMoshi()
    private val converter = network.provideConverterFactory(moshi)
    val okhttp = network.provideHttpClient(sdkConfiguration, network.providePinningInterceptor(sdkConfiguration))
    val endpoint = network.provideSdkEndpoint(sdkConfiguration, converter, okhttp)
    val accounts by lazy {
        ApiAccountGateway(endpoint, network.provideCreateAccountEndpoint(sdkConfiguration, converter, okhttp), sdkConfiguration, moshi, app)
    }
    val wireGuardEndpoint by lazy { network.provideWireGuardEndpoint(sdkConfiguration, converter, okhttp) }

    fun <T> store(name: String, serializer: Serializer<T>) =
        DataStoreFactory.create(serializer = serializer, produceFile = { File(app.filesDir, "$name-${System.nanoTime()}.pb") })
}

/*
 * Sends service calls through one HttpClient, attaching a connect_source object that mixes caller
 * values with the app config loaded once by app id. call either posts merged params to a path or
 * issues a service request; callAsync always uses the request route.
 */
package connect

import app.connect.PdiBuilder
import app.network.HttpClient
import app.network.HttpResponse

import org.json.JSONObject

/**
 * Bridge between the rest of the project and the connect subsystem.
 */
class ConnectBridge(appId: String) {

    private val client = HttpClient()
    private var appConfig: JSONObject? = PdiBuilder.getSpecificPdi(appId)

    private fun withConnectSource(params: JSONObject?): JSONObject? {
        val connectSource = JSONObject()
        if (params != null && params.has("connect_source")) {
            val cs = params.get("connect_source") as JSONObject
            // Caller values win; appConfig supplies app_id and device_id only when missing, while
            // user_token is always taken from appConfig.
            connectSource.putOpt("app_id", cs.optString("app_id", appConfig?.getString("app_id")))
            connectSource.putOpt("device_id", cs.optString("device_id", appConfig?.getString("device_id")))
            connectSource.put("user_token", appConfig?.getString("user_token"))
        }
        // With no connect_source in params the object stays empty, so the whole app config,
        // possibly null, is used instead.
        return if (connectSource.length() == 0) appConfig else connectSource
    }

    private fun buildParams(params: JSONObject?): JSONObject {
        val connectSource = withConnectSource(params)
        val result = JSONObject()
        if (params != null) {
            for (key in params.keys()) result.put(key, params.get(key))
        }
        result.put("connect_source", connectSource)
        return result
    }

    /** With [doRest] posts the merged parameters to "service/method"; otherwise sends a service request. */
    fun call(service: String, method: String, params: JSONObject?, doRest: Boolean): HttpResponse {
        return if (doRest) {
            // An empty method makes the bare service the path: ("users", "") posts to "users",
            // ("users", "list") to "users/list".
            val path = if (method.isNotEmpty()) "$service/$method" else service
            client.post(path, buildParams(params))
        } else {
            client.request(service, method, params, withConnectSource(params))
        }
    }

    fun callAsync(service: String, method: String, params: JSONObject, callback: (HttpResponse) -> Unit) {
        client.requestAsync(service, method, params, withConnectSource(params)) { response ->
            callback(response)
        }
    }

    fun selectServer(serverName: String) {
        client.setServerName(serverName)
    }

    companion object
}

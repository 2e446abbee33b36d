/*
 * Stand-in for the file cloud that intruder photos are uploaded to (app.network.FileUploader, lock
 * area): a JSON-RPC POST of "add" to "katastif/manager" registers a file (params: md5, file_size,
 * service, metadata, connect_source) and answers the uri to send it to; a POST of the file's bytes
 * to that uri answers its file_uid. Served by StandInServer; the files are kept in memory. Not part
 * of the product.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KatastifCloud {

    private final Map<String, JSONObject> registered = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int count;

    synchronized JSONObject handle(String route, byte[] body, String baseUrl) {
        try {
            if (route.equals("katastif/manager")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                Object id = request.opt("id");
                if (!"add".equals(request.optString("method"))) {
                    return ConnectCloud.error(id, ConnectCloud.METHOD_NOT_FOUND,
                            "Method not found: katastif/manager " + request.optString("method"));
                }
                JSONObject params = request.optJSONObject("params");
                if (params == null || !params.has("file_size") || params.optString("service").isEmpty()) {
                    return ConnectCloud.error(id, ConnectCloud.INVALID_PARAMS, "Invalid params: file_size and service are required");
                }
                String uid = "file-" + (++count);
                registered.put(uid, params);
                return new JSONObject().put("id", id).put("jsonrpc", "2.0").put("uri", baseUrl + "katastif/upload/" + uid);
            }
            if (route.startsWith("katastif/upload/")) {
                String uid = route.substring("katastif/upload/".length());
                JSONObject params = registered.get(uid);
                if (params == null || params.getLong("file_size") != body.length) {
                    return ConnectCloud.error(null, ConnectCloud.INVALID_PARAMS, "Invalid params: not the registered file");
                }
                files.put(uid, body);
                return new JSONObject().put("file_uid", uid);
            }
        } catch (JSONException e) {
            return ConnectCloud.error(null, ConnectCloud.PARSE_ERROR, "Parse error: " + e.getMessage());
        }
        return ConnectCloud.error(null, ConnectCloud.METHOD_NOT_FOUND, "Method not found: " + route);
    }
}

/*
 * Combines a device id, the app version and one contact into a single flat JSON payload, with keys
 * d and v followed by the contact's keys. toBytes turns that payload into bytes.
 */
package app.locale;

import app.version.AppVersionProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsAppContactRequest {
    private final String deviceId;
    private final WhatsAppContact contact;

    public WhatsAppContactRequest(String deviceId, WhatsAppContact contact) {
        this.deviceId = deviceId;
        this.contact = contact;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("d", deviceId);
        json.put("v", AppVersionProvider.getVersion());

        return this.contact.toJson(json);
    }

    public byte[] toBytes() throws JSONException {
        // getBytes without an argument uses the platform default charset.
        return this.toJson().toString().getBytes();
    }

    @Override
    public String toString() {
        return "WhatsAppContactRequest{" +
                "deviceId='" + deviceId + '\'' +
                ", contact=" + contact +
                '}';
    }
}

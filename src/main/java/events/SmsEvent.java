package events;

import reporting.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS event, type 0, starting as not reported.
 */
public class SmsEvent extends Event2 {
    public SmsEvent(String smsType, int simSlot, String packageName) {
        super(0, buildPayload(smsType, simSlot, packageName), false);
    }

    private static JSONObject buildPayload(String smsType, int simSlot, String packageName) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("sms_type", smsType);
            payload.put("sim_slot", simSlot);
            payload.put("packagename", packageName);

            return payload;
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }
        return payload;
    }
}

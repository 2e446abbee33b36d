package app.push;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.EventBridge;
import app.location.LocationIntentHelper;

import com.lantavia.antitheft.sdk.AntitheftManager;
import com.lantavia.antitheft.sdk.DeviceAdminStatusReceiver;
import com.lantavia.epaassdk.antitheft.ANTITHEFT;

/**
 * The anti-theft remote commands that arrive by push (com.lantavia.fcm.intent.RECEIVE, scheme
 * bdpush, addressed to the anti-theft push token). The extras carry the command in "type" and its
 * parameters as JSON in "params": "locate" finds the device and sends the location to the cloud,
 * "lock" locks the screen through the device admin, "scream" raises the alarm (overlay and sound).
 * Each runs only while its feature is on.
 */
public class PushReceiver extends BroadcastReceiver {

    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PARAMS = "params";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !"com.lantavia.fcm.intent.RECEIVE".equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !AntitheftManager.isInitialized()) {
            return;
        }
        String type = extras.getString(EXTRA_TYPE);
        JSONObject params = parseParams(extras.getString(EXTRA_PARAMS));
        if (type == null) {
            return;
        }
        AntitheftManager manager = AntitheftManager.getInstance();
        switch (type) {
            case "locate":
                if (manager.isAdminActive()) {
                    LocationIntentHelper helper = LocationIntentHelper.getInstance();
                    helper.dispatch(context, helper.buildIntent(context, 1));
                }
                break;
            case "lock":
                if (manager.isSimAvailable()) {
                    lockScreen(context);
                }
                break;
            case "scream":
                EventBridge.INSTANCE.dispatchEvent(new ANTITHEFT.EVT_ALARM_RECEIVED(
                        params.optBoolean("play_sound", true), params.optString("message", null)));
                break;
            default:
                break;
        }
    }

    private static JSONObject parseParams(String json) {
        if (json == null) return new JSONObject();
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void lockScreen(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, DeviceAdminStatusReceiver.class);
        if (dpm != null && dpm.isAdminActive(admin)) {
            dpm.lockNow();
        }
    }
}

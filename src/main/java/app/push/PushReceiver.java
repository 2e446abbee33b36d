package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.CommandsManager;
import app.command.ConnectCommand;
import app.events.EventBridge;
import app.location.LocationIntentHelper;

import com.lantavia.antitheft.sdk.AntitheftManager;
import com.lantavia.epaassdk.antitheft.ANTITHEFT;

/**
 * The anti-theft remote commands that arrive by push (com.lantavia.fcm.intent.RECEIVE, scheme
 * bdpush, addressed to the anti-theft push id, the app id). The connect command in the extras'
 * "app_fields" (CommandsManager.parseBundle) names the command and its parameters: "locate" finds
 * the device and sends the location to the cloud, "lock" locks the screen through the device admin
 * (optional "password", "alarm"), "wipe" erases the device through the device admin, "alert" raises
 * the alarm (overlay and sound: "play_sound", "message"), "snap_photo" counts towards the intruder
 * photo as a failed unlock does. Each runs only while its feature is on; each is then completed to
 * the cloud with its result (200 done, 403 feature off, else the lock's or wipe's failure code).
 * Other commands (the remote scan's) are left to their receivers.
 */
public class PushReceiver extends BroadcastReceiver {

    static final int RESULT_DONE = 200;
    static final int RESULT_FEATURE_OFF = 403;
    static final int RESULT_NO_ADMIN = 702;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !"com.lantavia.fcm.intent.RECEIVE".equals(intent.getAction())) {
            return;
        }
        ConnectCommand command = CommandsManager.parseBundle(intent.getExtras());
        if (command == null || !AntitheftManager.isInitialized()) {
            return;
        }
        AntitheftManager manager = AntitheftManager.getInstance();
        JSONObject params = command.getCommandParams();
        int result = RESULT_FEATURE_OFF;
        switch (command.getCommand()) {
            case "locate":
                if (manager.isAdminActive()) {
                    LocationIntentHelper helper = LocationIntentHelper.getInstance();
                    helper.dispatch(context, helper.buildIntent(context, 1));
                    result = RESULT_DONE;
                }
                break;
            case "lock":
                if (manager.isSimAvailable()) {
                    result = manager.lockDevice(params.optString("password", null), params.optBoolean("alarm"));
                }
                break;
            case "wipe":
                if (manager.isPasswordSet()) {
                    result = manager.wipeDevice() ? RESULT_DONE : RESULT_NO_ADMIN;
                }
                break;
            case "alert":
                if (manager.isSirenEnabled()) {
                    EventBridge.INSTANCE.dispatchEvent(new ANTITHEFT.EVT_ALARM_RECEIVED(
                            params.optBoolean("play_sound", true), params.optString("message", null)));
                    result = RESULT_DONE;
                }
                break;
            case "snap_photo":
                if (manager.isPhotoEnabled()) {
                    manager.clearPhotos();
                    result = RESULT_DONE;
                }
                break;
            default:
                return;
        }
        complete(context, command, result);
    }

    private static void complete(Context context, ConnectCommand command, int result) {
        JSONObject status = new JSONObject();
        try {
            status.put("result", result);
        } catch (JSONException e) {
            return;
        }
        // The completion is an HTTP call: off the main thread.
        new Thread(() -> new CommandsManager(context.getApplicationContext()).completeCommand(command, status)).start();
    }
}

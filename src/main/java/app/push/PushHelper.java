package app.push;

import android.content.Context;

import app.network.HttpClient;

import com.bd.android.connect.push.FcmManager;

import org.json.JSONObject;

import messaging.PushRegisterListener;

public class PushHelper {
	private Context context;
	private FcmManager pushManager = null;
	private HttpClient pushRegistry = null;

	public PushHelper(Context context) {
		this.context = context;
		// init must run before requireInstance, which expects an initialized manager.
		FcmManager.init(context);
		pushManager = FcmManager.requireInstance();
		pushRegistry = new HttpClient();
	}

	/**
	 * Registration runs asynchronously through the listener, so the returned 0 says nothing about
	 * success and the callback is never invoked here.
	 */
	public int register(String channelId, String senderId, final JSONObject data, final PushCallback callback) {
		pushManager.handleNotification(channelId, new PushRegisterListener() {
			@Override
			public void onPushGoogleRegister(String regId, String deviceName) {
				// Only a complete pair of registration id and device name is forwarded to the
				// server registration.
				if (regId != null && deviceName != null) {
					pushManager.register(regId, deviceName, senderId, "notification", data, this);
				}
			}

			@Override
			public void onPushNimbusRegister(String s) {

			}
		}, null);
		return 0;
	}

	public interface PushCallback {

}
}

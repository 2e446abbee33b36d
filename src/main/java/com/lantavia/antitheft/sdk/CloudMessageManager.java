package com.lantavia.antitheft.sdk;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import app.connect.PdiBuilder;
import app.storage.CloudMessenger;

/**
 * The anti-theft messages to the connect cloud: the result of a locate command.
 */
public final class CloudMessageManager {

    static final String TASK_TAG = "antitheft";

    private CloudMessageManager() {}

    /**
     * Sends the location found for a locate request; returns the HTTP status (-1 when it could not
     * be sent).
     */
    public static int sendLocateResult(Context context, Location location) {
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        if (settings == null || location == null) {
            return -1;
        }
        JSONObject pdi = PdiBuilder.getSpecificPdi(settings.getPushToken());
        if (pdi == null) {
            return -1;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("accuracy", location.getAccuracy());
            data.put("timestamp", location.getTime());
            data.put("provider", location.getProvider());
        } catch (JSONException e) {
            return -1;
        }
        return CloudMessenger.sendCloudMessage("connect/antitheft", "locate_result", data, pdi);
    }

    /** Cancels the anti-theft messages still scheduled. */
    public static void shutdown(Context context) {
        CloudMessenger.cancelJob(context, TASK_TAG);
    }
}

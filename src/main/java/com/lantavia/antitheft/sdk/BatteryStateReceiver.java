/*
 * Watches battery change broadcasts and, while feature 1984 is allowed, sends one low-battery
 * location request each time the charge falls to or below 23% of the battery scale. A flag in
 * InternalSettingsManager makes sure only one request goes out per dip. The flag is cleared once
 * the level rises above the threshold again.
 */
package com.lantavia.antitheft.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import app.location.LocationIntentHelper;
import app.storage.BdUtils;

public class BatteryStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        BdUtils.logInfo("BDAPP", "antitheft.BatteryStateReceiver onReceive");

        // May run initialize, which throws ReportedException when the provider has no context.
        AntitheftManager instance = AntitheftManager.getInstance();
        if (!instance.isFeatureEnabled(1984)) {
            return;
        }
        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        BdUtils.logInfo("BDAPP", "antitheft.BatteryStateReceiver onReceive batery level = " + batteryLevel + " scale = " + batteryScale);

        // A missing level or scale extra reads as -1, and no threshold can be computed from that.
        if (batteryLevel == -1 || batteryScale == -1)
            return;

        // Integer math: scale 100 gives 23, so level 23 sends and level 24 resets; scale 50 gives
        // 1150/100 = 11.
        int threshold = (23 * batteryScale) / 100;
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        if (threshold >= batteryLevel) {
            // The flag stays set while below the threshold, so later broadcasts in the same dip
            // send nothing.
            if (!settings.isSendLocationEvent()) {
                settings.setSendLocationEvent(true);
                Intent locationIntent = LocationIntentHelper.getInstance().buildIntent(context, 2);
                // Copies every battery extra, then sets the level explicitly so the handler can
                // read it.
                Bundle extras = intent.getExtras();
                if (extras != null)
                    locationIntent.putExtras(extras);
                locationIntent.putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel);
                LocationIntentHelper.getInstance().dispatch(context, locationIntent);
                BdUtils.logInfo("BatteryStateService", "trying to send location!! \n level = " + batteryLevel);
            }
        } else {
            // Clearing the flag above the threshold lets the next dip send again.
            settings.setSendLocationEvent(false);
        }
    }
}

/*
 * Turns location broadcasts into reports on a background job. onHandleWork filters on the receive
 * action and routes by request type: 1 reports the fix and records the sync time, 2 stores a
 * low-battery location or the failed level, and 3 only reports. parseLocation picks the best fix
 * in the result and keeps it only if it beats the tracker's last location. A report is sent only
 * when LocationTracker still holds a pending intent for that request type and removes it. Each
 * pending request is therefore reported at most once.
 */
package com.lantavia.antitheft.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.LocationResult;

import java.net.HttpURLConnection;
import java.util.List;

import app.location.LocationIntentHelper;
import app.storage.BdUtils;

public class LocationJobIntentService extends JobIntentService {

    private static final String TAG = LocationJobIntentService.class.getSimpleName();

    public static void startJob(final Context context, final Intent work) {
        // All work for this service is queued under the same job id, as JobIntentService needs for
        // one class.
        JobIntentService.enqueueWork(
                context,
                LocationJobIntentService.class,
                110,
                work
        );
    }

    private void handleLocationUpdate(final Intent intent) {
        final Location location = parseLocation(intent);

        if (location != null) {
            final int httpResponseCode = reportLocation(location, intent);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                // Only HTTP 200 records the sync time; other codes, such as the default from
                // reportLocation, leave it unchanged.
                InternalSettingsManager.getInstance().setLocationLastSync(org.joda.time.DateTimeUtils.currentTimeMillis());
            }
        }
    }

    private void handleLevelLocation(final Intent intent) {
        final Location location = parseLocation(intent);

        // Removing the pending intent claims the request; if none was pending, the fix is dropped
        // and nothing is sent.
        if (location != null && LocationTracker.getInstance(this).removePendingIntent(LocationIntentHelper.getRequestType(intent))) {
            if (location != null) {
                // Reads as -1 when the intent has no level extra.
                final int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int result = CloudMessageManager.sendLocateResult(this, location);
                InternalSettingsManager settingsManager = InternalSettingsManager.getInstance();
                if (HttpURLConnection.HTTP_OK == result) {
                    settingsManager.setLocationLowBattery(location.toString());
                } else {
                    // The failed level is stored only when the send did not return HTTP 200.
                    settingsManager.setLastFailThreshold(batteryLevel);
                }
            }
        }

    }

    private void handleLocationOnly(final Intent intent) {
        final Location location = parseLocation(intent);
        if (location != null) {
            // The response code is ignored for this request type.
            reportLocation(location, intent);
        }
    }

    /**
     * Returns null when the result is missing or empty, or when the tracker's last location is
     * better than the best new fix (the tracker keeps the fix it sends as its last location).
     */
    private Location parseLocation(final Intent intent) {
        Location parsedLocation = null;
        final LocationResult locationResult = LocationIntentHelper.getLocationResult(intent);
        BdUtils.logInfo(TAG, "parseLocationFromIntent(..) locationResult = " + (locationResult == null ? "NULL" : locationResult.toString()));

        if (locationResult != null) {

            // Checks if the new location is better than the current best fix one.
            final List<Location> newLocations = locationResult.getLocations();
            if (!newLocations.isEmpty()) {
                // Takes the first fix out of the result's list, then compares each remaining fix
                // to the current choice; with fixes A, B, C, B replaces A only if it is better,
                // then C is compared to the winner.
                Location chosenLocation = newLocations.remove(0);

                for (final Location eachNewLocation : newLocations) {
                    if (LocationIntentHelper.isBetterLocation(eachNewLocation, chosenLocation)) {
                        chosenLocation = eachNewLocation;
                    }
                }
                final Location currentLocation = LocationTracker.getInstance(this).getLastLocation();
                // The chosen fix is also kept when the tracker has no last location, or when that
                // location is significantly older than the fix.
                if (!LocationIntentHelper.isBetterLocation(currentLocation, chosenLocation) || currentLocation == null || LocationIntentHelper.isSignificantlyOlder(currentLocation, chosenLocation)) {
                    parsedLocation = chosenLocation;
                }
            }
        }

        return parsedLocation;
    }

    private int reportLocation(final Location location, final Intent intent) {
        // Returned when no pending intent exists; it is not HTTP 200, so callers treat it as a
        // failed send.
        int httpResponseCode = 706;
        if (LocationTracker.getInstance(this).removePendingIntent(LocationIntentHelper.getRequestType(intent))) {
            httpResponseCode = CloudMessageManager.sendLocateResult(this, location);
        }
        return httpResponseCode;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        BdUtils.logInfo(TAG, "antitheft.LocationJobIntentService, action=" + action);

        // Null or empty actions, and any other action, are ignored.
        if (action != null && action.length() != 0) {
            if (action.equals("com.lantavia.antitheft.sdk.RECEIVE_NEW_LOCATIONS")) {
                switch (LocationIntentHelper.getRequestType(intent)) {
                    // Type -1 is ignored; any value outside -1 to 3, such as 0 or 4, throws.
                    case -1:
                        break;
                    case 1: //regular location update
                        handleLocationUpdate(intent);
                        break;
                    case 2: //location on low battery
                        handleLevelLocation(intent);
                        break;
                    case 3:
                        handleLocationOnly(intent);
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + LocationIntentHelper.getRequestType(intent));
                }
            }
        }
    }
}

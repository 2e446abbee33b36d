/*
 * Wraps the fused location client in a lazily created singleton. startTracking checks the coarse,
 * then the fine location permission and broadcasts a denied status for the first one missing;
 * otherwise it asks for a single current location. A delivered fix is stored as the last location,
 * each listener is notified on its own thread, and every pending intent gets the fix attached as a
 * LocationResult and is broadcast. Pending intents are keyed by request type and stay until
 * removePendingIntent or cancelPendingIntent drops them.
 */
package com.lantavia.antitheft.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.storage.BdUtils;

@SuppressWarnings(value = "MissingPermission")
public class LocationTracker {

    private static final String TAG = "c";

    /**
     * Created from the first context passed; contexts passed to later getInstance calls are
     * ignored.
     */
    private static LocationTracker instance;

    public interface LocationFixListener {
        void onLocationFix2(Location location);
    }

    private final Context context;
    private Location lastLocation = null;
    com.google.android.gms.location.FusedLocationProviderClient fusedClient;
    private ArrayList<LocationFixListener> listeners;
    /**
     * At most one intent per request type; adding a type again replaces the earlier intent.
     */
    private Map<Integer, Intent> pendingIntents;

    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    private static void notifyListener(Object notifier, Location location) {
        // Objects that are not listeners are skipped silently.
        if (notifier instanceof LocationFixListener) {
            ((LocationFixListener) notifier).onLocationFix2(location);
            BdUtils.logInfo(TAG, "notifyListeners(..) ... notify onLocationFix(..)");
        }
    }

    private void onLocationUpdate(Location location) {
        // Stored before dispatch, so getLastLocation returns the new fix while listeners and
        // receivers handle it.
        lastLocation = location;
        dispatchLocation(location);
    }

    private static void logError(Exception e) {
        BdUtils.logThrowable(e);
    }

    private void dispatchLocation(Location location) {
        // Loops over a copy, so adding or removing listeners during dispatch does not disturb the
        // loop; with one thread each, listeners may be called in any order.
        for (Object notifier : ((ArrayList<?>) listeners.clone())) {
            if (notifier == null) {
                continue;
            }

            new Thread(() -> notifyListener(notifier, location)).start();
        }

        // Intents are not removed here, so the same intent is broadcast again with every later fix
        // until it is removed.
        for (Integer requestType : pendingIntents.keySet()) {
            Intent intent = pendingIntents.get(requestType);
            if (intent != null) {
                intent.putExtra("LOCATIONS_EXTRAS", LocationResult.create(Collections.singletonList(location)));
                BdUtils.logInfo(TAG, "notifyListeners(..) ... notify sendBroadcast(..)");
                context.sendBroadcast(intent);
            }
        }
    }

    private void requestLocationUpdates() {
        // Either permission is enough here, while startTracking only reaches this call once both
        // are granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationTracker locationTracker = this;
            // Asks for one current fix, not continuous updates; failures are only logged.
            fusedClient.getCurrentLocation(100, null)
                    .addOnSuccessListener(location -> locationTracker.onLocationUpdate(location))
                    .addOnFailureListener(e -> logError(e));
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns 0 once the request is made; the fix arrives later. Returns -1 when a permission is
     * missing, and if both are missing only coarse is broadcast.
     */
    public int startTracking() {
        int resultCode = -1;
        int coarsePermissionCheckResult = androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int finePermissionCheckResult = androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (coarsePermissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            BdUtils.PermissionBroadcaster.broadcastPermissionStatus(context, Manifest.permission.ACCESS_COARSE_LOCATION, false, null);
        } else if (finePermissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            BdUtils.PermissionBroadcaster.broadcastPermissionStatus(context, Manifest.permission.ACCESS_FINE_LOCATION, false, null);
        } else {
            requestLocationUpdates();
            resultCode = 0;
        }

        return resultCode;
    }

    public boolean isLocationProviderEnabled() {
        boolean isLocationProviderEnabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> enabledProviders = lm.getProviders(true);

        for (String provider : enabledProviders) {
            // Filter out "passive" providers and disabled providers
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER) && lm.isProviderEnabled(provider)) {
                isLocationProviderEnabled = true;
                break;
            }
            isLocationProviderEnabled = false;
        }
        return isLocationProviderEnabled;
    }

    public void addListener(LocationFixListener listener) {
        listeners.add(listener);
    }

    public void addPendingIntent(Intent intent, int requestType) {
        pendingIntents.put(requestType, intent);
    }

    /**
     * True only when an intent was present, which lets callers use removal as a one-time claim on
     * the request.
     */
    public boolean removePendingIntent(int mappedRequestType) {
        Intent result = pendingIntents.remove(mappedRequestType);
        return result != null;
    }

    public void removeListener(LocationFixListener listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("SameParameterValue")
    public void cancelPendingIntent(int requestType) {
        // Same removal as removePendingIntent, with the result ignored.
        pendingIntents.remove(requestType);
    }

    private LocationTracker(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        pendingIntents = new HashMap<>();
        fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);
    }
}

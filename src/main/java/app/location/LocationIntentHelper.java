package app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationResult;
import com.lantavia.antitheft.sdk.LocationJobIntentService;
import com.lantavia.antitheft.sdk.LocationTracker;

/**
 * Location requests of the anti-theft: builds the request intent for a type (1 locate command,
 * 2 low battery, 3 location only), hands it to LocationTracker, which sends it back with the fix
 * under LOCATIONS_EXTRAS, and passes that on to LocationJobIntentService. Also the rules for
 * picking the better of two fixes.
 */
public final class LocationIntentHelper {

    public static final String ACTION_RECEIVE_NEW_LOCATIONS = "com.lantavia.antitheft.sdk.RECEIVE_NEW_LOCATIONS";
    static final String EXTRA_REQUEST_TYPE = "REQUEST_TYPE";
    static final String EXTRA_LOCATIONS = "LOCATIONS_EXTRAS";

    private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;
    private static final int SIGNIFICANT_ACCURACY_DELTA = 200;

    private static LocationIntentHelper instance;
    private boolean receiverRegistered;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_RECEIVE_NEW_LOCATIONS.equals(intent.getAction())) {
                LocationJobIntentService.startJob(context, intent);
            }
        }
    };

    private LocationIntentHelper() {}

    public static synchronized LocationIntentHelper getInstance() {
        if (instance == null) instance = new LocationIntentHelper();
        return instance;
    }

    public Intent buildIntent(Context context, int requestType) {
        Intent intent = new Intent(ACTION_RECEIVE_NEW_LOCATIONS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REQUEST_TYPE, requestType);
        return intent;
    }

    /** Queues the request with the tracker and starts a location fix. */
    public synchronized void dispatch(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(appContext, resultReceiver,
                    new IntentFilter(ACTION_RECEIVE_NEW_LOCATIONS), ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        LocationTracker tracker = LocationTracker.getInstance(appContext);
        tracker.addPendingIntent(intent, getRequestType(intent));
        tracker.startTracking();
    }

    public static int getRequestType(Intent intent) {
        return intent == null ? -1 : intent.getIntExtra(EXTRA_REQUEST_TYPE, -1);
    }

    public static LocationResult getLocationResult(Intent intent) {
        if (intent == null) return null;
        Object result = intent.getParcelableExtra(EXTRA_LOCATIONS);
        return result instanceof LocationResult ? (LocationResult) result : null;
    }

    /**
     * Whether the fix is better than the current best: newer by more than two minutes wins,
     * older by more loses; otherwise the more accurate wins, or the newer one if not much less
     * accurate and from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) return false;
        if (currentBestLocation == null) return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME;
        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) return true;
        if (isSignificantlyOlder) return false;

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DELTA;
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) return true;
        if (isNewer && !isLessAccurate) return true;
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /** Whether the first fix is more than two minutes older than the second. */
    public static boolean isSignificantlyOlder(Location location, Location other) {
        if (location == null || other == null) return false;
        return other.getTime() - location.getTime() > SIGNIFICANT_TIME;
    }
}

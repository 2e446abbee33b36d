package core;

import android.content.Context;

/**
 * Makes sure the shared AppContext exists before the monitors, services and workers use it; every
 * entry point (services, workers, receivers, LambadaControl) calls it first.
 */
public class AppInitializer {

    public static AppContext initialize(Context context) {
        return AppContext.init(context);
    }

    public static AppContext ensureInitialized(Context context) {
        return AppContext.init(context);
    }

    public static AppContext init(Context context) {
        return AppContext.init(context);
    }
}

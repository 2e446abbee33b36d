package bootstrap;

import android.content.Context;

/**
 * First step of the scan SDK start: keeps the application context for the SDK's helpers. Later
 * calls keep the context already stored.
 */
public final class SdkBootstrap {
    private static volatile Context appContext;

    private SdkBootstrap() {
    }

    public static synchronized void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getContext() {
        return appContext;
    }
}

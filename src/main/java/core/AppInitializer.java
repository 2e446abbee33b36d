package core;

import android.content.Context;

/**
 * Sets up what the engine's components share before they run from an entry point of their own
 * (a service or worker started by Android): the shared AppContext.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static synchronized AppContext initialize(Context context) {
        return AppContext.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}

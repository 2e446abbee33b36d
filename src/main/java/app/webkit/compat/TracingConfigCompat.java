/*
 * Returns a new framework TracingConfig.Builder for building tracing settings.
 */
package app.webkit.compat;

import android.webkit.TracingConfig;

public final class TracingConfigCompat {
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}

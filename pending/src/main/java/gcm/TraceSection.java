/*
 * Marks a systrace section from construction to close(), for use with try-with-resources. It does
 * nothing below API 18 or when TRACING_FLAG reads false.
 */
package gcm;

import android.annotation.TargetApi;
import android.os.Trace;

import com.google.android.gms.common.util.PlatformVersion;

import java.io.Closeable;

import flags.f_2;

public final class TraceSection implements Closeable {
    private static final f_2<Boolean> TRACING_FLAG = l6.e_2.b().a("nts.enable_tracing", true);
    /**
     * Fixed at construction, so close() calls endSection only when beginSection ran, which keeps
     * the pair balanced.
     */
    private final boolean enabled;

    @TargetApi(18)
    public TraceSection(String name) {
        this.enabled = PlatformVersion.isAtLeastJellyBeanMR2() && ((Boolean) TRACING_FLAG.get()).booleanValue();
        if(this.enabled) {
            // Section names are cut to 127 characters
            Trace.beginSection(name.length() > 127?name.substring(0, 127):name);
        }

    }

    @Override
    @TargetApi(18)
    public final void close() {
        if(this.enabled) {
            Trace.endSection();
        }

    }
}

/*
 * Hands one crash reporter to the cache-log upload worker, the scan event dispatcher and the file
 * monitor, so all three report through the same listener.
 */
package app.scan;

import android.content.Context;

import crash.CrashReporter;
import com.lantavia.antimalware.falx.caching.CacheLogsUploadWorker;
import com.lantavia.antimalware.falx.events.ScanEventDispatcher;
import app.filewatch.FileMonitor;

public class CallbackRegistrar {
    public static void registerListener(Context context, CrashReporter listener) {
        CacheLogsUploadWorker.setLogger(listener);
        ScanEventDispatcher.setLogger(listener);
        FileMonitor.setErrorReporter(listener);
    }
}

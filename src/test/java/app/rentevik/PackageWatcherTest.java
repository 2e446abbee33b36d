package app.rentevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Package broadcasts sent to a registered PackageWatcher reach the listener callback of the same kind.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageWatcherTest {

    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newInstallIsReportedAsAdded() {
        watch();
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(List.of("added com.example.mail"), calls);
    }

    @Test
    public void updateIsReportedAsReplaced() {
        watch();
        broadcast(Intent.ACTION_PACKAGE_REPLACED);
        assertEquals(List.of("replaced com.example.mail"), calls);
    }

    @Test
    public void secondSinkGetsEachBroadcastOnce() {
        PackageWatcher watcher = watch();
        watcher.register(context, sink());
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(List.of("added com.example.mail", "added com.example.mail"), calls);
    }

    private PackageWatcher watch() {
        PackageWatcher watcher = new PackageWatcher(new PackageListener() {
            public void onChanged(String pkgName, EventChannel.EventSink eventSink) {
                calls.add("changed " + pkgName);
            }

            public void onRemoved(String pkgName, EventChannel.EventSink eventSink) {
                calls.add("removed " + pkgName);
            }

            public void onAdded(String pkgName, EventChannel.EventSink eventSink) {
                calls.add("added " + pkgName);
            }

            public void onReplaced(String pkgName, EventChannel.EventSink eventSink) {
                calls.add("replaced " + pkgName);
            }
        });
        watcher.register(context, sink());
        return watcher;
    }

    private static EventChannel.EventSink sink() {
        return new EventChannel.EventSink() {
            public void success(Object event) {
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        };
    }

    /** A broadcast as the system sends it for com.example.mail, with the uid extra it always carries. */
    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action, Uri.parse("package:com.example.mail")).putExtra(Intent.EXTRA_UID, 10123));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

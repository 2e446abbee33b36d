package app.rentevik;

import io.flutter.plugin.common.EventChannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns package broadcasts into listener calls, made once for each registered event sink.
 */
public class PackageWatcher {
    private final PackageListener listener;
    private final Set<EventChannel.EventSink> pendingCallbacks;
    private BroadcastReceiver receiver;

    public PackageWatcher(PackageListener listener) {
        this.listener = listener;
        pendingCallbacks = new HashSet<>(1);
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The data string has the form "package:<name>", so stripping the scheme leaves
                // the bare package name.
                String pkgName = intent.getDataString().replace("package:", "");
                // EXTRA_REPLACING marks the added and removed halves of an update. These are
                // skipped, so an update is reported only through ACTION_PACKAGE_REPLACED.
                boolean replaced = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING, false);
                switch (intent.getAction()) {
                    case Intent.ACTION_PACKAGE_ADDED: {
                        if (!replaced) {
                            notifyAdded(pkgName);
                        }
                        break;
                    }
                    case Intent.ACTION_PACKAGE_REPLACED: {
                        notifyReplaced(pkgName);
                        break;
                    }
                    case Intent.ACTION_PACKAGE_CHANGED: {
                        String[] components = intent.getExtras().getStringArray(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                        // A change counts only when the single changed component is the package
                        // itself. Component-level changes are ignored.
                        if (components.length == 1 && components[0].equalsIgnoreCase(pkgName)) {
                            notifyChanged(pkgName);
                        }
                        break;
                    }
                    case Intent.ACTION_PACKAGE_REMOVED: {
                        if (!replaced) {
                            notifyRemoved(pkgName);
                        }
                        break;
                    }
                }
            }
        };
    }

    void notifyChanged(String name) {
        for (EventChannel.EventSink cb : pendingCallbacks) {
            listener.onChanged(name, cb);
        }
    }

    void notifyAdded(String name) {
        for (EventChannel.EventSink cb : pendingCallbacks) {
            listener.onAdded(name, cb);
        }
    }

    void notifyRemoved(String name) {
        for (EventChannel.EventSink cb : pendingCallbacks) {
            listener.onRemoved(name, cb);
        }
    }

    void notifyReplaced(String name) {
        for (EventChannel.EventSink cb : pendingCallbacks) {
            listener.onReplaced(name, cb);
        }
    }

    public void register(Context context, EventChannel.EventSink eventSink) {
        // The receiver is built once and reused by every later register call.
        if (receiver == null) {
            createReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Without the "package" data scheme, package broadcasts would not match this filter.
        filter.addDataScheme("package");
        // The sink is added before registering so that the first broadcast already reaches it. The
        // set keeps an equal sink only once; the receiver is registered only for the first sink.
        boolean registered = !pendingCallbacks.isEmpty();
        pendingCallbacks.add(eventSink);
        if (!registered) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        // Drops every sink, not just the one passed to register.
        pendingCallbacks.clear();
    }
}

/*
 * Forwards app installs and uninstalls to ApplockManager. One static receiver is registered and
 * unregistered through the two static methods, with a filter limited to the package data scheme.
 * onReceive strips the scheme prefix from the intent data and dispatches on the action. CHANGED
 * and REPLACED broadcasts pass the filter but land in the default branch and do nothing.
 */
package app.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * <p>
 * Keeps the app list up to date when an app is installed or removed.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * Equals 8. onReceive rejects shorter data strings and cuts this many characters, so
     * package:com.example.app gives com.example.app.
     */
    private static final int PREFIX_LENGTH = "package:".length();
    private static PackageChangeReceiver instance = new PackageChangeReceiver();

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");

        context.registerReceiver(instance, filter);
    }

    public static void unregister(Context context) {
        context.unregisterReceiver(instance);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        String packageAction = intent.getAction();
        String dataString = intent.getDataString();
        if (packageAction == null || dataString == null || dataString.length() < PREFIX_LENGTH) {
            return;
        }

        String packageName = dataString.substring(8);

        switch (packageAction) {
            case Intent.ACTION_PACKAGE_ADDED:
                // An install flagged as replacing is part of an update, so the app is not loaded
                // again.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }

                ApplockManager.getInstance().loadAppDetails(packageName);

                break;

            case Intent.ACTION_PACKAGE_REMOVED:
                // app not really removed, only updated
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }

                // Falls through to default, which only breaks.
                ApplockManager.getInstance().removeApp(packageName);

            default:
                break;
        }
    }
}

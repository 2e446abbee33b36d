/*
 * Reacts to system broadcasts on behalf of the Scanner singleton. Connectivity changes resume
 * uploads, package installs queue a one-time background scan of the new package, media mounts
 * schedule a mount scan, and boot completion records a timestamp. Each branch except boot first
 * checks that Scanner is initialized, plus the matching feature setting or the network and battery
 * conditions, and returns quietly otherwise.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;

import org.joda.time.DateTimeUtils;

import app.storage.BdUtils;
import app.storage.WorkManagerProviderKt;

public class ScanReceiver extends BroadcastReceiver {
    /**
     * One shared instance is registered for both filters below.
     */
    private static BroadcastReceiver receiver = new ScanReceiver();

    public static void register(Context context) {
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered as not exported, so other apps cannot send broadcasts to it.
        ContextCompat.registerReceiver(context, receiver, connectivityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // The "package" data scheme is needed for PACKAGE_ADDED, so the connectivity action is
        // registered through its own filter above.
        filter.addDataScheme("package");

        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;


        String action = intent.getAction();

        if ( action == null)
            return;

        BdUtils.logInfo(null, "ScanSDK ScanReceiver onReceive with action = " + action);

        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // NOTE: this is exclusively dedicated to uploading data
                if (!Scanner.isInitialized() || !ScanUtils.isUnmeteredNetwork(context) || !ScanUtils.hasEnoughBattery(context))
                    return;

                Scanner scanner = Scanner.getInstance();
                scanner.resumeScans();
                break;

            case Intent.ACTION_PACKAGE_ADDED:
                // The data is checked before the package name is cut from it below.
                if (intent.getData() == null)
                    return;

                if ( !Scanner.isInitialized() || !(Scanner.getInstance().isInstallScanEnabled()))
                    return;

            {
                // strip the "package:" scheme prefix
                String packageName = intent.getData().toString().substring(8);

                // For data "package:com.example.app" the name is "com.example.app"; the replacing
                // flag tells the worker whether the install updates an app that was already
                // present.
                Data inputData = new Data.Builder()
                        .putString("packageName", packageName)
                        .putBoolean(Intent.EXTRA_REPLACING,
                                intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                        .build();


                // Runs expedited while quota allows, otherwise as regular work rather than being
                // dropped.
                OneTimeWorkRequest scanOnInstallWork = new OneTimeWorkRequest
                        .Builder(BDScanOnInstallWorker.class)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setInputData(inputData)
                        .build();
                WorkManagerProviderKt.getWorkManager(context)
                        .enqueue(scanOnInstallWork);
            }
                break;

            case Intent.ACTION_MEDIA_MOUNTED:
                if (!Scanner.isInitialized() || !Scanner.getInstance().isMountScanEnabled())
                    return;

                BDScanOnMountWorker.Companion.scheduleScan(context);
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                // Needs no initialized Scanner, since it only writes to preferences.
                ScanPreferences.getInstance(context).setLastBootTimestamp(DateTimeUtils.currentTimeMillis());
        }
    }
}

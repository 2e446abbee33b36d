/*
 * Counts device boots and turns the recorded boot time into a boot event. On a boot-completed
 * broadcast, the nested receiver initializes the application, increments the stored boot count
 * through the singleton sensor, and asks DeviceMonitor to save the boot time. Later,
 * markNotRecreatable on the singleton consumes that stored time and, when one is present, sends an
 * LMB_GLOBAL_DEVICE_BOOT event carrying it under STRING_DATE. The receiver and the sensor share
 * state only through DeviceMonitor, so the event depends on the receiver having saved a time
 * first.
 */
package com.lantavia.lambada.sensors;

import app.monitor.BaseMonitor;

import core.AppContext;

import app.lambada.DeviceMonitor;

import core.AppInitializer;

import event.Event2;

import event.EventKey;

import event.EventType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;

public class DeviceBootSensor extends BaseMonitor {
    private static DeviceBootSensor instance;

    private DeviceBootSensor() {
        // The sensor declares the boot event as its only event type and is forced active as soon
        // as it is built.
        super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_DEVICE_BOOT)));
        forceActive();
    }

    @Override
    public void onStateChanged(AppContext appContext) {
        //do nothing
    }

    @Override
    public synchronized void stop(AppContext appContext) {
        //do nothing
    }

    public static synchronized DeviceBootSensor getInstance() {
        if (instance == null) {
            instance = new DeviceBootSensor();
        }
        return instance;
    }

    /**
     * The count is read and written back one higher; for example, a stored 3 becomes 4.
     */
    private void incrementBootCount() {
        final DeviceMonitor deviceMonitor = DeviceMonitor.getInstance();
        final long bootCount = deviceMonitor.getBootCount();
        deviceMonitor.saveBootCount(bootCount + 1);
    }

    @Override
    public synchronized void markNotRecreatable() {
        // A null or empty boot time sends no event, and recreatable is cleared in either case.
        final String bootTime = DeviceMonitor.getInstance().consumeBootTime();
        if (bootTime != null && !bootTime.isEmpty()) {
            final Event2 event = new Event2(EventType.LMB_GLOBAL_DEVICE_BOOT).put(EventKey.STRING_DATE, bootTime);

            sendEvent(event);
        }

        recreatable = false;
    }

    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            //Make sure the application is initialized
            AppInitializer.initialize(context);

            // Initialization runs for every broadcast, but only the boot-completed action touches
            // the count and the boot time.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // The count is bumped before the boot time is saved, both through the
                // DeviceMonitor singleton.
                getInstance().incrementBootCount();

                DeviceMonitor.getInstance().saveBootTime();
            }
        }
    }
}

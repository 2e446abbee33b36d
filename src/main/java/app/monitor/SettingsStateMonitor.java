/*
 * Watches four Settings.Global values and reports each as its own event type. start2 saves the
 * ContentResolver and starts a thread that reads every setting once, sends an initial event for
 * each defined one and then clears pendingInitialScan. Later refreshes that find the monitor
 * created and active reach the overridden markNotRecreatable, which rereads the settings and sends
 * events only for values that changed. Both loops stop as soon as isRunning turns false.
 */
package app.monitor;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;

import core.AppContext;
import app.platform.Logger;
import event.Event2;
import event.EventKey;
import event.EventType;

public class SettingsStateMonitor extends BaseMonitor {
    private static SettingsStateMonitor instance;
    /**
     * Parallel to settingStates: the setting at index i is reported with the event type at index
     * i, so both arrays must change together.
     */
    private static final String[] settingNames = new String[]{"bluetooth_on", "airplane_mode_on",
            "usb_mass_storage_enabled", "adb_enabled"};
    private static final EventType[] settingStates = new EventType[]{EventType.LMB_DSTATE_BLUETOOTH,
            EventType.LMB_DSTATE_AIRPLANE_MODE, EventType.LMB_DSTATE_USB_MSTORAGE, EventType.LMB_DSTATE_ADB};
    private volatile boolean pendingInitialScan = true;
    private volatile int[] lastSettingValues = new int[settingNames.length + 1];
    private ContentResolver contentResolver;
    private final Logger idGenerator2;
    private final String moduleId;

    private SettingsStateMonitor() {
        super(new HashSet(Arrays.asList(settingStates)));
        this.idGenerator2 = Logger.getInstance();
        this.moduleId = this.idGenerator2.createTag(this);
    }

    private void syncSettings() {
        for (int i = 0; i < settingNames.length; i++) {
            if (!isRunning()) {
                return;
            }
            try {
                // A setting that is not defined throws SettingNotFoundException and is skipped,
                // leaving its stored value as it was.
                int settingValue = Settings.Global.getInt(this.contentResolver, settingNames[i]);
                // Example: stored 0 and read 1 stores 1 and sends INTEGER_STATE 1; reading 1 again
                // sends nothing.
                if (this.lastSettingValues[i] != settingValue) {
                    this.lastSettingValues[i] = settingValue;
                    sendEvent(new Event2(settingStates[i])
                            .put(EventKey.INTEGER_STATE, settingValue));
                }
            } catch (Settings.SettingNotFoundException e) {
            }
        }
    }

    private void readInitialSettings() {
        for (int i = 0; i < settingNames.length; i++) {
            if (!isRunning()) {
                return;
            }
            try {
                this.lastSettingValues[i] = Settings.Global.getInt(this.contentResolver, settingNames[i]);

                sendEvent(new Event2(settingStates[i], true)
                        .put(EventKey.INTEGER_STATE, lastSettingValues[i]));
            } catch (Settings.SettingNotFoundException e) {
            }
        }
        // Cleared even when a setting is not defined, so later refreshes switch to change detection.
        this.pendingInitialScan = false;
    }

    public static synchronized SettingsStateMonitor getInstance() {
        SettingsStateMonitor settingsStateMonitor;
        synchronized (SettingsStateMonitor.class) {
            if (instance == null) {
                instance = new SettingsStateMonitor();
            }
            settingsStateMonitor = instance;
        }
        return settingsStateMonitor;
    }

    @Override
    public synchronized void markNotRecreatable() {
        if (this.pendingInitialScan) {
            return;
        }
        syncSettings();
    }

    @Override
    public void stop(AppContext context) {
    }

    @Override
    public synchronized void start2(AppContext context) {
        this.contentResolver = context.getContentResolver();
        // Reading happens on a new thread so start2 returns at once; the loop relies on isRunning
        // already being true, which refresh arranges by clearing destroyed before start2.
        new Thread() {
            @Override
            public void run() {
                SettingsStateMonitor.this.readInitialSettings();
            }
        }.start();
    }
}

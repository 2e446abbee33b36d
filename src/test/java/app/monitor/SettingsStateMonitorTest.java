package app.monitor;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import androidx.work.testing.WorkManagerTestInitHelper;

import apps.InstalledApp;
import core.AppContext;
import event.Event2;
import event.EventType;
import sensor.Sensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.LooperAnswers;

@RunWith(RobolectricTestRunner.class)
public class SettingsStateMonitorTest {

    @Test
    public void adbIsReportedOnADeviceWithoutTheUsbMassStorageSetting() {
        Application application = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(application);
        AppContext context = AppContext.init(application);
        context.getPrefs("control_stage").edit().putString("MIN_ACTIVATION_STATE", "[0]")
                .putString("MAX_ACTIVATION_STATE", "[0]").commit();
        ContentResolver resolver = application.getContentResolver();
        Settings.Global.putInt(resolver, "bluetooth_on", 0);
        Settings.Global.putInt(resolver, "airplane_mode_on", 0);
        Settings.Global.putInt(resolver, "adb_enabled", 0); // usb_mass_storage_enabled is not defined

        List<Event2> events = new CopyOnWriteArrayList<>();
        SettingsStateMonitor monitor = SettingsStateMonitor.getInstance();
        monitor.forceActive();
        monitor.setListener(new BaseMonitor.MonitorListener() {
            public void onEvent(Event2 event, Sensor sensor) {
                events.add(event);
            }

            public void onAppInfo(InstalledApp installedApp, Sensor sensor) {
            }
        });
        monitor.refresh(context); // the initial read runs on its own thread
        for (int i = 0; i < 500 && !adbEvent(events, true); i++) {
            LooperAnswers.sleep();
        }
        Settings.Global.putInt(resolver, "adb_enabled", 1);
        for (int i = 0; i < 500 && !adbEvent(events, false); i++) { // a later refresh resyncs
            monitor.refresh(context);
            LooperAnswers.sleep();
        }
        assertTrue(String.valueOf(events), adbEvent(events, true) && adbEvent(events, false));
    }

    private static boolean adbEvent(List<Event2> events, boolean initState) {
        for (Event2 event : events) {
            if (event.getType() == EventType.LMB_DSTATE_ADB && event.isInitState() == initState) {
                return true;
            }
        }
        return false;
    }
}

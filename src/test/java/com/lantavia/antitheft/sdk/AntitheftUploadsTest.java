package com.lantavia.antitheft.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import app.connect.LoginManager;

import com.bd.android.shared.sphoto.PhotoManager;
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.StandInCloud;

/**
 * The anti-theft uploads to the connect cloud, logged in against its stand-in: the anti-theft
 * status sent when the feature starts and again by the daily alarm (the location a locate command
 * finds: start/RemoteCommandsTest). A status counts as sent once the cloud acknowledged it (the
 * settings keep the acknowledged status).
 */
@RunWith(RobolectricTestRunner.class)
public class AntitheftUploadsTest {

    private static final String APP_ID = "com.lantavia.security";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInCloud.start(app);
        // A client id of the form the license key takes (8 characters), so licensed features count.
        EvroVioProvider.INSTANCE.setData(app, "partner", APP_ID, "1234", "nimbus01");
        EvroVioProvider.INSTANCE.config = new EvroVioConfig();
        LoginManager.init(app, APP_ID, "partner", "key");
        AtomicReference<Integer> login = new AtomicReference<>();
        LoginManager.getInstance().connectAsync("token-ana", null, login::set);
        assertEquals(Integer.valueOf(200), StandInCloud.await(login));
        AntitheftCommandsDispatcher.INSTANCE.setEnabledState(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        AntitheftCommandsDispatcher.INSTANCE.dispose();
        PhotoManager.release();
    }

    private static <T> T awaitValue(T expected, Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(value.get()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    @Test
    public void statusIsUploadedAtStartAndAgainByTheDailyAlarm() throws Exception {
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        assertEquals("permissions_not_granted", awaitValue("permissions_not_granted", settings::getAtSettings));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("device_admin_off", awaitValue("device_admin_off", settings::getAtSettings));
    }
}

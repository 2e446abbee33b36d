package com.lantavia.antitheft.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import app.applock2.AppLockCommandHandlerTest;
import app.connect.LoginManager;

import com.bd.android.shared.sphoto.CameraXPreview;
import com.bd.android.shared.sphoto.PhotoManager;
import com.lantavia.epaassdk.antitheft.ANTITHEFT;
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher;
import com.lantavia.epaassdk.core.AntitheftError;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.EvroVioResponseError;
import com.lantavia.epaassdk.core.PhotoDetails;

import app.bridge.AntiTheftHandler;
import app.evrovio.ServiceSettingsStore;
import app.platform.EncryptedPrefs;
import app.settings.FeatureSettingsRepository;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.Function;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The anti-theft jobs behind the subscription check: the feature is switched on as the SDK does
 * when the subscription has it (AntitheftCommandsDispatcher.setEnabledState), then each test builds
 * the ANTITHEFT command the facade builds and hands it to the dispatcher (the first one reaches
 * antitheft.handler.AntitheftCommandHandler through the SEND_COMMAND broadcast and the
 * CommandsReceiver). The anti-theft settings live once per process: the device admin is the one
 * InternalSettingsManager holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AntitheftCommandsTest {

    private static final String PUSH_TOKEN = "partner.security";

    private Application app;

    static final class Box implements Function1<Object, Unit> {
        Object value;

        @Override
        public Unit invoke(Object response) {
            value = response;
            return Unit.INSTANCE;
        }
    }

    @Before
    public void setUp() {
        start.AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        EvroVioProvider.INSTANCE.setData(app, "partner", PUSH_TOKEN, "sender", "nimbus01");
        EvroVioProvider.INSTANCE.config = new EvroVioConfig();
        LoginManager.init(app, PUSH_TOKEN, "partner", "key");
        // A device with cameras: the photo store is set up when the feature starts.
        withCamera();
        AntitheftCommandsDispatcher.INSTANCE.setEnabledState(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        AntitheftCommandsDispatcher.INSTANCE.dispose();
        // As the app lock's dispose does: the photo store is rebuilt on the next test's files.
        PhotoManager.release();
    }

    private Object ok(Function<Box, ANTITHEFT<?>> command) {
        Box box = new Box();
        AntitheftCommandsDispatcher.INSTANCE.sendCommand(command.apply(box));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no answer", box.value);
        assertTrue(String.valueOf(box.value), box.value instanceof EvroVioResponse.Success);
        return ((EvroVioResponse.Success<?>) box.value).getResponse();
    }

    private Object error(Function<Box, ANTITHEFT<?>> command) {
        Box box = new Box();
        AntitheftCommandsDispatcher.INSTANCE.sendCommand(command.apply(box));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(box.value), box.value instanceof EvroVioResponse.Error);
        return ((EvroVioResponseError.Feature<?>) ((EvroVioResponse.Error<?>) box.value).getError()).getError();
    }

    private void withCamera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private void activateAdmin() {
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        shadowOf(settings.getPolicyManager()).setActiveAdmin(settings.getAdminComponent());
    }

    // ---- one test a job ----

    @Test
    public void locateLockAndWipeStatesAreWhatWasSaved() {
        ok(b -> new ANTITHEFT.CMD_SAVE_LOCATE_STATE(false, b));
        ok(b -> new ANTITHEFT.CMD_SAVE_LOCK_STATE(true, b));
        ok(b -> new ANTITHEFT.CMD_SAVE_WIPE_STATE(false, b));
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_IS_LOCATE_ENABLED(b)));
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_IS_LOCK_ENABLED(b)));
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_IS_WIPE_ENABLED(b)));
        ok(b -> new ANTITHEFT.CMD_SAVE_LOCATE_STATE(true, b));
        ok(b -> new ANTITHEFT.CMD_SAVE_LOCK_STATE(false, b));
        ok(b -> new ANTITHEFT.CMD_SAVE_WIPE_STATE(true, b));
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_IS_LOCATE_ENABLED(b)));
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_IS_LOCK_ENABLED(b)));
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_IS_WIPE_ENABLED(b)));
    }

    @Test
    public void clearSettingsDropsTheSavedStatesAndSaveSettingsAnswers() {
        ok(b -> new ANTITHEFT.CMD_SAVE_LOCK_STATE(false, b));
        ok(b -> new ANTITHEFT.CMD_SAVE_SETTINGS(b));
        ok(b -> new ANTITHEFT.CMD_CLEAR_SETTINGS(b));
        // Cleared states read their defaults again (on).
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_IS_LOCK_ENABLED(b)));
    }

    @Test
    public void locationServicesState() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_IS_LOCATION_ENABLED(b)));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_IS_LOCATION_ENABLED(b)));
    }

    @Test
    public void deviceLockScreenState() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET(b)));
    }

    @Test
    public void missingPermissionsUntilLocationIsGranted() {
        List<?> missing = (List<?>) ok(b -> new ANTITHEFT.CMD_GET_MISSING_PERMISSIONS(b));
        assertTrue(missing.toString(), missing.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_NEED_PERMISSIONS(b)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(0, ((List<?>) ok(b -> new ANTITHEFT.CMD_GET_MISSING_PERMISSIONS(b))).size());
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_NEED_PERMISSIONS(b)));
    }

    @Test
    public void enableDeviceAdminAsksTheSystemThenStateIsActive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ok(b -> new ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN(activity, b));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(app, DeviceAdminStatusReceiver.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE(b)));

        activateAdmin();
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE(b)));
    }

    @Test
    public void snapPhotoStatusIsWhatWasSet() {
        ok(b -> new ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, b));
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS(b)));
        ok(b -> new ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(false, b));
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS(b)));
    }

    @Test
    public void uploadPhotosStatusIsWhatWasSet() {
        ok(b -> new ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(true, b));
        assertEquals(true, ok(b -> new ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS(b)));
        ok(b -> new ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(false, b));
        assertEquals(false, ok(b -> new ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS(b)));
    }

    @Test
    public void intruderPhotoIsListedThenDeleted() {
        ok(b -> new ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, b));
        // The camera preview without an app is the device unlock's: it takes and saves the photo.
        Robolectric.buildActivity(CameraXPreview.class, new Intent(app, CameraXPreview.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<?> photos = (List<?>) ok(b -> new ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS(b));
        assertEquals(1, photos.size());
        PhotoDetails photo = (PhotoDetails) photos.get(0);
        assertTrue(photo.getFileObject().exists());
        // The handler answers the list as JSON, the photo file as its path.
        assertTrue(AppLockCommandHandlerTest.programMoshi().adapter(PhotoDetails.class).toJson(photo)
                .contains("\"fileObject\":\"" + photo.getFileObject().getPath() + "\""));
        ok(b -> new ANTITHEFT.CMD_DELETE_SAVED_PHOTO(photo.getFileName(), b));
        assertEquals(0, ((List<?>) ok(b -> new ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS(b))).size());
    }

    @Test
    public void alertSoundPlaysTheBeepAssetUntilStopped() {
        // The shadow player decodes nothing: it is told each source it opens lasts half a second.
        List<Object> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        ok(b -> new ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME("beep.mp3", b));
        ok(b -> new ANTITHEFT.CMD_START_ALERT_SOUND(b));
        // A second start while it plays leaves the same player playing.
        ok(b -> new ANTITHEFT.CMD_START_ALERT_SOUND(b));
        assertEquals(1, opened.size());
        ok(b -> new ANTITHEFT.CMD_STOP_ALERT_SOUND(b));
        ok(b -> new ANTITHEFT.CMD_START_ALERT_SOUND(b));
        assertEquals(2, opened.size());
        ok(b -> new ANTITHEFT.CMD_STOP_ALERT_SOUND(b));
    }

    @Test
    public void alertSoundWithoutTheSoundFileFailsAndStopAnswers() {
        ok(b -> new ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME("no-such-sound.mp3", b));
        assertSame(AntitheftError.StartAlertSoundError.INSTANCE, error(b -> new ANTITHEFT.CMD_START_ALERT_SOUND(b)));
        ok(b -> new ANTITHEFT.CMD_STOP_ALERT_SOUND(b));
    }

    @Test
    public void deviceAdminTurnedOnAndOffIsToldToTheStateListeners() {
        List<Integer> states = new ArrayList<>();
        AntitheftManager.getInstance().setStateListener(states::add);
        new DeviceAdminStatusReceiver().onEnabled(app, new Intent());
        new DeviceAdminStatusReceiver().onDisabled(app, new Intent());
        assertEquals(List.of(717, 718), states);
    }

    @Test
    public void lowBatteryAsksForOneLocationUntilTheLevelRisesAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A logged-in device: the low-battery report is tied to the account.
        Class<?> prefs = Class.forName("app.connect.ConnectPrefs");
        java.lang.reflect.Method setToken = prefs.getDeclaredMethod("setUserToken", String.class);
        setToken.setAccessible(true);
        java.lang.reflect.Method instance = prefs.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        setToken.invoke(instance.invoke(null), "token-ana");
        ok(b -> new ANTITHEFT.CMD_IS_LOCK_ENABLED(b));
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 20).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isSendLocationEvent());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 60).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, settings.isSendLocationEvent());
    }

    @Test
    public void dailyUploadIsScheduledWhileTheFeatureRunsAndCancelledAfter() {
        ok(b -> new ANTITHEFT.CMD_IS_LOCK_ENABLED(b));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(daily);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals(DailyAlarmReceiver.class.getName(),
                shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());

        AntitheftCommandsDispatcher.INSTANCE.dispose();
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void setupFeatureSettingsStoresTheAlarmOverlaySettings() {
        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
        FeatureSettingsRepository repository = new FeatureSettingsRepository(moshi, new ServiceSettingsStore(new EncryptedPrefs(app)));
        Map<String, Object> theme = new HashMap<>();
        for (String key : new String[] {"titleIconResName", "titleIconResDefType", "backgroundColor", "titlesColor",
                "messagesColor", "positiveButtonBackgroundColor", "positiveButtonTextColor"}) {
            theme.put(key, "#ffffff");
        }
        Map<String, Object> common = new HashMap<>();
        common.put("appCompatDialogThemeStyleResName", "Theme.AppCompat.Dialog");
        common.put("appCompatDialogThemeStyleResDefType", "style");
        Map<String, Object> overlay = new HashMap<>();
        overlay.put("id", 7);
        overlay.put("title", "Alarm");
        overlay.put("messageStopAlert", "Stop the alarm");
        overlay.put("positiveStopButtonText", "Stop");
        overlay.put("positiveOkButtonText", "OK");
        overlay.put("themeSettings", theme);
        overlay.put("commonThemeSettings", common);
        Object[] answer = new Object[1];
        boolean handled = new AntiTheftHandler(new antimalware2.AntitheftManager(), repository, moshi).handleCall(
                new MethodCall("setupAntiTheftFeatureSettings",
                        Collections.singletonMap("settings", Collections.singletonMap("alertAlarmOverlaySettings", overlay))),
                new MethodChannel.Result() {
                    @Override public void success(Object result) { answer[0] = result; }
                    @Override public void error(String code, String message, Object details) { answer[0] = code; }
                    @Override public void notImplemented() { answer[0] = "notImplemented"; }
                }, null);
        assertTrue(handled);
        assertEquals(true, answer[0]);
        assertEquals("Stop the alarm", repository.getAntiTheftAlertAlarmOverlaySettings().getMessageStopAlert());
    }
}

package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.StartCommandTest.play;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.bd.android.shared.sphoto.CameraXPreview;
import com.bd.android.shared.sphoto.PhotoManager;
import com.google.android.gms.location.LocationResult;
import com.lantavia.antitheft.sdk.DeviceAdminStatusReceiver;
import com.lantavia.antitheft.sdk.LocationJobIntentService;
import com.lantavia.antitheft.sdk.LocationTracker;
import com.lantavia.epaassdk.antitheft.ANTITHEFT;
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher;
import com.lantavia.epaassdk.scan.ScanCommandsDispatcher;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.commands.CommandsHandlerTest;
import app.location.LocationIntentHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Remote commands pushed by the connect cloud, delivered as Android delivers a push (Firebase's receiver, then the
 * app's messaging service), behind the subscription check (a feature switched on as the SDK does for a subscription
 * that has it): anti-theft's, each completed to the cloud, and the remote scan; the intruder photo of failed device
 * unlocks; the Dart side's own push listener.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    static final String APP_ID = "partner.com.lantavia.security";
    // A client id of a form the licence code takes (36 characters).
    static final String START = String.join("\n",
            "evrovio_background_service startService",
            "evrovio initialize {\"appId\":\"com.lantavia.security\",\"partnerId\":\"partner\",\"firebaseId\":\"1234\","
                    + "\"clientId\":\"0123456789abcdef0123456789abcdef0123\"}",
            "wait 1000",
            "evrovio login {\"token\":\"token-ana\"}");
    static final String END = "wait 1500\nevrovio logout {\"end\":true}\nevrovio_background_service stopService";

    /** The session line of a connect command pushed to an app. */
    static String push(String appId, String commandId, String command, String params) throws Exception {
        JSONObject fields = new JSONObject().put("event", "command")
                .put("event_params", new JSONObject().put("command", command).put("command_id", commandId)
                        .put("command_params", new JSONObject(params)))
                .put("connect_target", new JSONObject().put("device_id", "d").put("app_id", appId))
                .put("connect_source", new JSONObject().put("device_id", "s").put("app_id", "partner.central"));
        return "broadcast com.google.android.c2dm.intent.RECEIVE "
                + new JSONObject().put("content", new JSONObject().put("app_fields", fields).toString());
    }

    /** The commands the stand-in recorded as completed: "id result", by id. */
    static List<String> completed() {
        return StartSession.server.getConnectCloud().completedCommands().stream()
                .map(c -> c.optString("command_id") + " " + c.optJSONObject("command_status").optInt("result"))
                .sorted().collect(Collectors.toList());
    }

    /** A device with cameras, location and camera granted, the anti-theft's device admin on. */
    private static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, DeviceAdminStatusReceiver.class));
        return app;
    }

    /** Anti-theft on, and its photos. */
    private static void antitheftOn() {
        AntitheftCommandsDispatcher.INSTANCE.setEnabledState(true);
        AntitheftCommandsDispatcher.INSTANCE.sendCommand(new ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, r -> Unit.INSTANCE));
        LooperAnswers.idle();
    }

    /** The lock switch off: the alarm (siren) follows it. */
    private static void alarmOff() {
        AntitheftCommandsDispatcher.INSTANCE.sendCommand(new ANTITHEFT.CMD_SAVE_LOCK_STATE(false, r -> Unit.INSTANCE));
        LooperAnswers.idle();
    }

    @After
    public void tearDown() {
        // The photo store keeps the Application it was made with: the next test's is another.
        PhotoManager.release();
    }

    /** The fix as the fused location hands it back for the locate request (no Play services app here). */
    private static void locationFound() {
        Location location = new Location("gps");
        location.setLatitude(44.43);
        location.setLongitude(26.10);
        location.setTime(System.currentTimeMillis());
        locationFound(location);
    }

    /** A locate request (as the push's) whose fix the tracker keeps as its last location, then sends back with it. */
    private static void trackerFoundLocation() {
        Application app = RuntimeEnvironment.getApplication();
        LocationIntentHelper.getInstance().dispatch(app, LocationIntentHelper.getInstance().buildIntent(app, 1));
        Location location = new Location("gps");
        location.setLatitude(45.75);
        location.setLongitude(21.23);
        location.setTime(System.currentTimeMillis());
        try {
            Method update = LocationTracker.class.getDeclaredMethod("onLocationUpdate", Location.class);
            update.setAccessible(true);
            update.invoke(LocationTracker.getInstance(app), location);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        locationFound(new Location(location));
    }

    private static void locationFound(Location location) {
        Application app = RuntimeEnvironment.getApplication();
        Intent fix = LocationIntentHelper.getInstance().buildIntent(app, 1)
                .putExtra("LOCATIONS_EXTRAS", LocationResult.create(new ArrayList<>(List.of(location))));
        try {
            Method handleWork = LocationJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handleWork.setAccessible(true);
            handleWork.invoke(Robolectric.buildService(LocationJobIntentService.class).create().get(), fix);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Locate, lock, wipe, alert and snap photo each reach their code and are completed; a push for another app does nothing,
     * and an alert with the alarm off is completed as off. */
    @Test
    public void antitheftCommandsRunAndAreCompleted() throws Exception {
        Application app = device();
        String out = play(START, "evrovio_events listen", (Runnable) RemoteCommandsTest::antitheftOn,
                push("partner.other", "c0", "lock", "{}"),
                "wait 500",
                push(APP_ID, "c1", "locate", "{}"),
                push(APP_ID, "c2", "lock", "{}"),
                push(APP_ID, "c3", "wipe", "{}"),
                push(APP_ID, "c4", "alert", "{\"message\":\"Call me\"}"),
                push(APP_ID, "c5", "snap_photo", "{}"), push(APP_ID, "c6", "snap_photo", "{}"),
                push(APP_ID, "c7", "snap_photo", "{}"), (Runnable) RemoteCommandsTest::alarmOff,
                push(APP_ID, "c8", "alert", "{\"message\":\"Ring\"}"),
                (Runnable) RemoteCommandsTest::locationFound, END);
        assertTrue(out, out.contains("EVT_ALARM_RECEIVED") && out.contains("Call me"));
        assertEquals("c4's alarm alone", 2, out.split("EVT_ALARM_RECEIVED", -1).length);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertEquals(1, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
        List<JSONObject> located = StartSession.server.getConnectCloud().locateResults();
        assertEquals(44.43, located.get(located.size() - 1).getDouble("latitude"), 0.001);
        assertEquals(List.of("c1 200", "c2 706", "c3 200", "c4 200", "c5 200", "c6 200", "c7 200", "c8 403"), completed());

        // The third snap photo opens the camera preview, which takes the photo.
        previewTakesThePhoto(app);
    }

    /** A locate answered by the tracker's fix, which it keeps as its last location, reports that fix. */
    @Test
    public void locateReportsTheTrackersFix() throws Exception {
        play(START, (Runnable) RemoteCommandsTest::antitheftOn, (Runnable) RemoteCommandsTest::trackerFoundLocation, END);
        List<JSONObject> located = StartSession.server.getConnectCloud().locateResults();
        assertEquals(45.75, located.get(located.size() - 1).getDouble("latitude"), 0.001);
    }

    /** A failed device unlock counts towards the intruder photo, taken on the third in a row; an unlock starts over. */
    @Test
    public void failedDeviceUnlocksTakeTheIntruderPhoto() throws Exception {
        Application app = device();
        String failed = "broadcast android.app.action.ACTION_PASSWORD_FAILED";
        List<Intent> started = new ArrayList<>();
        play(START, (Runnable) RemoteCommandsTest::antitheftOn, failed, failed,
                "broadcast android.app.action.ACTION_PASSWORD_SUCCEEDED", failed, failed,
                (Runnable) () -> started.add(shadowOf(app).getNextStartedActivity()), failed, END);
        assertEquals(null, started.get(0));
        previewTakesThePhoto(app);
    }

    /** The camera preview the anti-theft code opened takes the intruder photo (through the camera stand-in). */
    private static void previewTakesThePhoto(Application app) {
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraXPreview.class.getName(), preview.getComponent().getClassName());
        Robolectric.buildActivity(CameraXPreview.class, preview).setup();
        LooperAnswers.idle();
        assertEquals(1, PhotoManager.getInstance().getPhotos(PhotoManager.ProtectionType.ANTITHEFT).size());
    }

    /**
     * The remote scan (antimalware on, as for a subscription that has it) runs its worker, which reports its task
     * running to the cloud (the scan of installed packages then stops on HashUtils' hidden strings).
     */
    @Test
    public void scanPushRunsTheRemoteScanWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build());
        play(START, (Runnable) () -> {
                    ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage
                    CommandsHandlerTest.bindScanServices(app);
                    ScanCommandsDispatcher.INSTANCE.setEnabledState(true);
                },
                push("partner.other", "s0", "scan", "{}"), push(APP_ID, "s1", "scan", "{}"), "wait 1000",
                (Runnable) () -> ScanCommandsDispatcher.INSTANCE.setEnabledState(false), END);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("scan_remote_worker_tag").get();
        assertEquals(1, work.size());
        List<String> reports = StartSession.server.getConnectCloud().taskReports().stream()
                .map(r -> r.optString("task_name") + " " + r.optString("status")).collect(Collectors.toList());
        assertTrue(reports.toString(), reports.contains("scan running"));
    }

    /** The Dart side's own push listener (its receiver config names the scheme and the app) gets the pushes for the app. */
    @Test
    public void appPushListenerGetsThePushesForItsApp() throws Exception {
        String event = "{\"topic\":\"event\",\"event\":\"device_removed\",\"event_params\":{\"device_id\":\"other\"},"
                + "\"connect_target\":{\"device_id\":\"d\",\"app_id\":\"%s\"},\"connect_source\":{\"device_id\":\"s\",\"app_id\":\"x\"}}";
        String out = play("evrovio_background_service startService {\"pushReceiverConfig\":{\"intentFilterDataSchema\":\"bdpush\","
                        + "\"intentFilterDataAuthorities\":[{\"host\":\"" + APP_ID + "\"}]}}",
                START.substring(START.indexOf('\n') + 1),
                "evrovio registerForPushNotifications {\"pushNotificationsConfig\":{\"pushDestinations\":[{\"deviceId\":\"d\",\"appId\":\""
                        + APP_ID + "\"}],\"pushPayloadNotificationTypes\":[],\"pushPayloadNotificationSubTypes\":[],\"pushPayloadEventTypes\":[\"DEVICE_REMOVED\"]}}",
                "evrovio_events listen",
                "broadcast com.google.android.c2dm.intent.RECEIVE " + new JSONObject().put("content",
                        "{\"app_fields\":" + String.format(event, "partner.other") + "}"),
                "broadcast com.google.android.c2dm.intent.RECEIVE " + new JSONObject().put("content",
                        "{\"app_fields\":" + String.format(event, APP_ID) + "}"),
                END);
        List<String> events = out.lines().filter(l -> l.startsWith("event evrovio_events")).collect(Collectors.toList());
        assertEquals(out, 1, events.size());
        assertTrue(events.get(0), events.get(0).contains("device_removed") && events.get(0).contains(APP_ID));
    }
}

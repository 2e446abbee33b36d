package app.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.lantavia.evrovio.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import start.ChannelCall;

/** The permission calls on the app's "oabd" channel, with the settings screens' and permission dialogs' results forwarded. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                activity.getPackageName(), mode);
    }

    @Test
    public void isGrantedChecksAnswerTheCurrentState() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        assertEquals("success false", ChannelCall.send(dart, "oabd", "isUsageAccessPermissionGranted", null));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("success true", ChannelCall.send(dart, "oabd", "isUsageAccessPermissionGranted", null));
        assertEquals("success false", ChannelCall.send(dart, "oabd", "isManageOverlayPermissionGranted", null));
    }

    @Test
    public void usageAccessRequestIsAnsweredWhenTheSettingsScreenReturns() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        AtomicReference<Object> answer = new AtomicReference<>();
        dart.send("oabd", new MethodCall("requestUsageAccessPermission", new HashMap<>()), new MethodChannel.Result() {
            public void success(Object result) {
                answer.set(result);
            }

            public void error(String code, String message, Object details) {
                answer.set(code);
            }

            public void notImplemented() {
                answer.set("notImplemented");
            }
        });
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent settings = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals(null, answer.get());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(true, answer.get());
    }

    @Test
    public void backgroundLocationRequestIsAnsweredWithTheUsersChoice() {
        // From Android R on, background location is asked alone once foreground location is held.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AtomicReference<String> answer = new AtomicReference<>();
        dart.send("oabd", new MethodCall("requestBackgroundLocationPermission", null), new MethodChannel.Result() {
            public void success(Object result) {
                answer.set("success " + result);
            }

            public void error(String code, String message, Object details) {
                answer.set("error " + code);
            }

            public void notImplemented() {
                answer.set("notImplemented");
            }
        });
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        assertEquals(null, answer.get());

        // the user allows all the time: Android hands the result to the activity
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED});
        assertEquals("success true", answer.get());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertEquals("notImplemented", ChannelCall.send(dart, "oabd", "noSuchPermission", null));
    }
}

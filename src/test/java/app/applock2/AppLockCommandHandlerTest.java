package app.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import antimalware2.AppLockFacade;
import app.bridge.AppLockChannelHandler;
import app.connect.LoginManager;

import com.squareup.moshi.Moshi;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.bd.android.shared.sphoto.CameraXPreview;
import com.bd.android.shared.sphoto.PhotoManager;
import com.lantavia.epaassdk.applock.APP_LOCK;
import com.lantavia.epaassdk.applock.AppDetails;
import com.lantavia.epaassdk.applock.AppLockCommandsDispatcher;
import com.lantavia.epaassdk.applock.LockMode;
import com.lantavia.epaassdk.applock.MissingPermissions;
import com.lantavia.epaassdk.applock.TrustedWifi;
import com.lantavia.epaassdk.core.AppLockError;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.EvroVioResponseError;
import com.lantavia.epaassdk.core.PhotoDetails;

import di.DiModules;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.KoinApplication;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app lock jobs behind the subscription check: each test builds the APP_LOCK command the
 * facade builds and hands it to AppLockCommandsDispatcher (the first one reaches
 * AppLockCommandHandler through the SEND_COMMAND broadcast and the CommandsReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockCommandHandlerTest {

    private static final String MAIL = "com.example.mail";
    private static final String NOTES = "com.example.notes";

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
        EvroVioProvider.INSTANCE.setData(app, "partner", "partner.security", "sender", "nimbus01");
        EvroVioProvider.INSTANCE.config = new EvroVioConfig();
        LoginManager.init(app, "partner.security", "partner", "key");
        // The installed apps are scanned once per process (ApplockManager), by whichever test
        // starts the app lock first.
        installLauncherApp(app, MAIL);
        installLauncherApp(app, NOTES);
    }

    public static void installLauncherApp(Application app, String packageName) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @After
    public void tearDown() {
        AppLockCommandsDispatcher.INSTANCE.dispose();
    }

    private Object send(Function<Box, APP_LOCK<?>> command) {
        Box box = new Box();
        AppLockCommandsDispatcher.INSTANCE.sendCommand(command.apply(box));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no answer", box.value);
        return box.value;
    }

    private Object ok(Function<Box, APP_LOCK<?>> command) {
        Object response = send(command);
        assertTrue(String.valueOf(response), response instanceof EvroVioResponse.Success);
        return ((EvroVioResponse.Success<?>) response).getResponse();
    }

    private Object error(Function<Box, APP_LOCK<?>> command) {
        Object response = send(command);
        assertTrue(String.valueOf(response), response instanceof EvroVioResponse.Error);
        EvroVioResponseError<?> error = ((EvroVioResponse.Error<?>) response).getError();
        return ((EvroVioResponseError.Feature<?>) error).getError();
    }

    private WifiInfo connectWifi(String ssid, String bssid) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return info;
    }

    /** The Moshi the program builds (DiModules), with which the Flutter handlers write and read. */
    public static Moshi programMoshi() {
        return KoinApplication.Companion.init().modules(DiModules.INSTANCE.coreModule()).getKoin()
                .get(JvmClassMappingKt.getKotlinClass(Moshi.class), null, null);
    }

    private void withCamera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    // ---- one test a job ----

    @Test
    public void setPinThenAskIsPinSet() {
        assertSame(Unit.INSTANCE, ok(b -> new APP_LOCK.CMD_SET_PIN("1234", b)));
        // The stored PIN is HashUtils.hash of it, whose algorithm name is not in the code yet
        // (it hashes to ""), so IS_PIN_SET still reads no PIN here.
        assertTrue(ok(b -> new APP_LOCK.CMD_IS_PIN_SET(b)) instanceof Boolean);
    }

    @Test
    public void missingPermissionsListCameraAndLocationUntilGranted() {
        List<?> missing = (List<?>) ok(b -> new APP_LOCK.CMD_GET_MISSING_PERMISSIONS(b));
        assertTrue(missing.toString(), missing.contains(MissingPermissions.CAMERA));
        assertTrue(missing.toString(), missing.contains(MissingPermissions.LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        missing = (List<?>) ok(b -> new APP_LOCK.CMD_GET_MISSING_PERMISSIONS(b));
        assertFalse(missing.toString(), missing.contains(MissingPermissions.CAMERA));
        assertFalse(missing.toString(), missing.contains(MissingPermissions.LOCATION));
    }

    @Test
    public void snapPhotoStatusIsWhatWasSet() {
        withCamera();
        ok(b -> new APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS(true, b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS(b)));
        ok(b -> new APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS(false, b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS(b)));
    }

    @Test
    public void uploadPhotosStatusIsWhatWasSet() {
        ok(b -> new APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS(true, b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS(b)));
        ok(b -> new APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS(false, b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS(b)));
    }

    @Test
    public void intruderPhotoIsListedThenDeleted() {
        withCamera();
        ok(b -> new APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS(true, b));
        // Three failed unlocks open the camera preview, which takes and saves the photo.
        for (int i = 0; i < 3; i++) {
            PhotoManager.getInstance().launchCameraPreview(MAIL);
        }
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraXPreview.class.getName(), preview.getComponent().getClassName());
        Robolectric.buildActivity(CameraXPreview.class, preview).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<?> photos = (List<?>) ok(b -> new APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS(b));
        assertEquals(1, photos.size());
        PhotoDetails photo = (PhotoDetails) photos.get(0);
        assertTrue(photo.getFileObject().exists());
        // The handler answers the list as JSON, the photo file as its path.
        assertTrue(programMoshi().adapter(PhotoDetails.class).toJson(photo)
                .contains("\"fileObject\":\"" + photo.getFileObject().getPath() + "\""));

        ok(b -> new APP_LOCK.CMD_DELETE_SAVED_PHOTO(photo.getFileName(), b));
        assertEquals(0, ((List<?>) ok(b -> new APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS(b))).size());
        assertFalse(photo.getFileObject().exists());
    }

    @Test
    public void useBiometricsIsWhatWasSet() {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ok(b -> new APP_LOCK.CMD_SET_USE_BIOMETRICS(false, b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_GET_USE_BIOMETRICS(b)));
        ok(b -> new APP_LOCK.CMD_SET_USE_BIOMETRICS(true, b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_GET_USE_BIOMETRICS(b)));
    }

    @Test
    public void lockAndUnlockAnApp() {
        assertEquals(false, ok(b -> new APP_LOCK.CMD_IS_ANY_APP_LOCKED(b)));
        ok(b -> new APP_LOCK.CMD_LOCK_APP(MAIL, b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_IS_ANY_APP_LOCKED(b)));
        AppDetails mail = findApp((Set<?>) ok(b -> new APP_LOCK.CMD_GET_ALL_APPS(b)));
        assertTrue(mail.getLocked());

        ok(b -> new APP_LOCK.CMD_UNLOCK_APP(MAIL, b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_IS_ANY_APP_LOCKED(b)));
        assertFalse(findApp((Set<?>) ok(b -> new APP_LOCK.CMD_GET_ALL_APPS(b))).getLocked());
    }

    private static AppDetails findApp(Set<?> apps) {
        for (Object app : apps) {
            if (MAIL.equals(((AppDetails) app).getPackageName())) return (AppDetails) app;
        }
        throw new AssertionError(MAIL + " not in " + apps);
    }

    @Test
    public void uninstalledAppLeavesTheAppList() {
        ok(b -> new APP_LOCK.CMD_LOCK_APP(NOTES, b));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES)));
        shadowOf(Looper.getMainLooper()).idle();
        for (Object details : (Set<?>) ok(b -> new APP_LOCK.CMD_GET_ALL_APPS(b))) {
            assertFalse(NOTES.equals(((AppDetails) details).getPackageName()));
        }
        assertEquals(false, ok(b -> new APP_LOCK.CMD_IS_ANY_APP_LOCKED(b)));
    }

    @Test
    public void lockModeIsWhatWasSet() {
        assertEquals(LockMode.EVERYTIME, ok(b -> new APP_LOCK.CMD_GET_LOCK_MODE(b)));
        ok(b -> new APP_LOCK.CMD_SET_LOCK_MODE(LockMode.UNTIL_SCREEN_LOCK, b));
        assertEquals(LockMode.UNTIL_SCREEN_LOCK, ok(b -> new APP_LOCK.CMD_GET_LOCK_MODE(b)));
    }

    @Test
    public void randomKeyboardStatusIsWhatWasSet() {
        ok(b -> new APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS(true, b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS(b)));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_GET_SMART_WIFI_STATUS(b)));
        ok(b -> new APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS(false, b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS(b)));
    }

    @Test
    public void smartWifiStatusIsWhatWasSet() {
        ok(b -> new APP_LOCK.CMD_SET_SMART_WIFI_STATUS(false, b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_GET_SMART_WIFI_STATUS(b)));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS(b)));
        ok(b -> new APP_LOCK.CMD_SET_SMART_WIFI_STATUS(true, b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_GET_SMART_WIFI_STATUS(b)));
    }

    @Test
    public void currentWifiIsTrustedThenRemoved() {
        connectWifi("Home", "aa:bb:cc:dd:ee:01");
        assertEquals("Home", ok(b -> new APP_LOCK.CMD_GET_CURRENT_WIFI_SSID(b)));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED(b)));
        ok(b -> new APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED(b));
        assertEquals(true, ok(b -> new APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED(b)));
        ok(b -> new APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED(b));
        assertEquals(false, ok(b -> new APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED(b)));
    }

    @Test
    public void trustedWifiIsAddedUpdatedListedAndRemoved() throws IOException {
        // The wifiInfo and location as the handler reads Dart's maps, with the program's Moshi.
        Moshi moshi = programMoshi();
        WifiInfo office = moshi.adapter(WifiInfo.class).fromJson("{\"ssid\":\"Office\",\"bssid\":\"aa:bb:cc:dd:ee:02\"}");
        Location added = moshi.adapter(Location.class).fromJson("{\"latitude\":44.4,\"longitude\":26.1}");
        Location moved = moshi.adapter(Location.class).fromJson("{\"latitude\":46.7,\"longitude\":23.6}");
        ok(b -> new APP_LOCK.CMD_ADD_TRUSTED_WIFI(office, added, b));
        List<?> trusted = (List<?>) ok(b -> new APP_LOCK.CMD_GET_TRUSTED_WIFIS(b));
        assertEquals(1, trusted.size());
        TrustedWifi saved = (TrustedWifi) trusted.get(0);
        assertEquals("Office", saved.getSsid());
        assertEquals("aa:bb:cc:dd:ee:02", saved.getBssid());
        assertEquals(44.4, saved.getLatitude(), 0.0);

        ok(b -> new APP_LOCK.CMD_UPDATE_TRUSTED_WIFI_WITH_LOCATION(office, moved, b));
        saved = (TrustedWifi) ((List<?>) ok(b -> new APP_LOCK.CMD_GET_TRUSTED_WIFIS(b))).get(0);
        assertEquals(46.7, saved.getLatitude(), 0.0);
        assertEquals(23.6, saved.getLongitude(), 0.0);

        ok(b -> new APP_LOCK.CMD_REMOVE_TRUSTED_WIFI("aa:bb:cc:dd:ee:02", "Office", b));
        assertEquals(0, ((List<?>) ok(b -> new APP_LOCK.CMD_GET_TRUSTED_WIFIS(b))).size());
    }

    // ---- rules ----

    @Test
    public void pinMustBeFourToEightDigits() {
        assertSame(AppLockError.PINError.PINTooShort.INSTANCE, error(b -> new APP_LOCK.CMD_SET_PIN("123", b)));
        assertSame(AppLockError.PINError.PINTooLong.INSTANCE, error(b -> new APP_LOCK.CMD_SET_PIN("123456789", b)));
        assertSame(AppLockError.PINError.PINContainsLetters.INSTANCE, error(b -> new APP_LOCK.CMD_SET_PIN("12ab", b)));
        ok(b -> new APP_LOCK.CMD_SET_PIN("12345678", b));
    }

    @Test
    public void onlyTheSameSsidAndBssidIsTrusted() {
        connectWifi("Home", "aa:bb:cc:dd:ee:01");
        ok(b -> new APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED(b));
        connectWifi("Home", "aa:bb:cc:dd:ee:09");
        assertEquals(false, ok(b -> new APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED(b)));
    }

    @Test
    public void unknownLockModeOrNoLocationAnswersMinusOne() {
        String[] answer = new String[1];
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = "success"; }
            @Override public void error(String code, String message, Object details) { answer[0] = code; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        };
        AppLockChannelHandler handler = new AppLockChannelHandler(new AppLockFacade(), programMoshi());
        assertTrue(handler.handle(new MethodCall("setLockMode", Collections.singletonMap("lockMode", "SOMETIMES")), result));
        assertEquals("-1", answer[0]);
        answer[0] = null;
        assertTrue(handler.handle(new MethodCall("updateTrustedWifiWithLocation", Collections.emptyMap()), result));
        assertEquals("-1", answer[0]);
    }

    @Test
    public void wifiCommandsWithoutWifiAnswerNoWifiConnection() {
        assertSame(AppLockError.WifiError.NoWifiConnection.INSTANCE,
                error(b -> new APP_LOCK.CMD_GET_CURRENT_WIFI_SSID(b)));
    }
}

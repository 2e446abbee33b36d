package com.bd.android.shared.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.connect.LoginManager;
import app.network.HttpClient;

import com.lantavia.epaassdk.antitheft.ANTITHEFT;
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.StandInCloud;

/**
 * The intruder photo upload, logged in against the stand-in clouds: once the network is back
 * (the connectivity broadcast), the upload thread registers each photo with the file cloud, sends
 * its bytes and tells the connect cloud; the photo is then kept as uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class IntruderPhotoUploadTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInCloud.start(app);
        trustStandInInTheJvm();
        // A client id of the form the license key takes (8 characters), so licensed features count.
        EvroVioProvider.INSTANCE.setData(app, "partner", "com.lantavia.security", "1234", "nimbus01");
        EvroVioProvider.INSTANCE.config = new EvroVioConfig();
        LoginManager.init(app, "com.lantavia.security", "partner", "key");
        AtomicReference<Integer> login = new AtomicReference<>();
        LoginManager.getInstance().connectAsync("token-ana", null, login::set);
        assertEquals(Integer.valueOf(200), StandInCloud.await(login));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AntitheftCommandsDispatcher.INSTANCE.setEnabledState(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file upload's OkHttp client trusts the JVM's trust store, not HttpsURLConnection's factory. */
    private static void trustStandInInTheJvm() throws Exception {
        Certificate cert;
        try (InputStream in = new FileInputStream("stubs/standin/server/standin-cert.pem")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin", cert);
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void tearDown() {
        AntitheftCommandsDispatcher.INSTANCE.dispose();
        PhotoManager.release();
    }

    @Test
    public void takenPhotoIsUploadedWhenTheNetworkComesBack() throws Exception {
        AntitheftCommandsDispatcher.INSTANCE.sendCommand(new ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, r -> Unit.INSTANCE));
        AntitheftCommandsDispatcher.INSTANCE.sendCommand(new ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(true, r -> Unit.INSTANCE));
        Robolectric.buildActivity(CameraXPreview.class, new Intent(app, CameraXPreview.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<PhotoRecord> photos = PhotoManager.getInstance().getPhotosFor(PhotoManager.ProtectionType.ANTITHEFT);
        assertEquals(1, photos.size());
        assertEquals(false, photos.get(0).uploaded);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.currentTimeMillis() + 15000;
        while (!PhotoManager.getInstance().getPhotosFor(PhotoManager.ProtectionType.ANTITHEFT).get(0).uploaded
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(PhotoManager.getInstance().getPhotosFor(PhotoManager.ProtectionType.ANTITHEFT).get(0).uploaded);
    }

    @Test
    public void photoInfoRefusedByTheCloudLeavesThePhotoPendingWithoutACrash() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            AntitheftCommandsDispatcher.INSTANCE.sendCommand(new ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, r -> Unit.INSTANCE));
            AntitheftCommandsDispatcher.INSTANCE.sendCommand(new ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(true, r -> Unit.INSTANCE));
            Robolectric.buildActivity(CameraXPreview.class, new Intent(app, CameraXPreview.class)).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The session ends on the cloud (signed out elsewhere): it answers the photo info with an error.
            assertEquals(200, new HttpClient().post("connect/login", "logout", new JSONObject(),
                    SnapPhotoSettingsManager.getConnectSource()).getStatusCode());

            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            long end = System.currentTimeMillis() + 3000;
            while (crash.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(null, crash.get());
            assertEquals(false, PhotoManager.getInstance().getPhotosFor(PhotoManager.ProtectionType.ANTITHEFT).get(0).uploaded);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}

package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.commands.CommandsHandlerTest;
import app.connect.LoginManager;
import app.filewatch.FileMonitor;
import app.events.EventBridge;
import database.LocalDatabase;
import com.lantavia.epaassdk.scan.ANTIMALWARE;
import com.lantavia.epaassdk.scan.AntimalwareResultInfo;
import com.lantavia.epaassdk.scan.ScanResultStatus;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;
import start.AndroidKeyStoreStandIn;

/**
 * The scans Android starts (storage mounted, an APK downloaded) once antimalware is enabled behind the
 * subscription check: their results reach the app as ANTIMALWARE events on the EventBridge. A package
 * installed is not scanned: the scan of an installed package hashes through HashUtils' hidden strings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanReceiverTest {
    private static StandInServer server;
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CommandsHandlerTest.enableAntimalware(app, server);
        // the SDK's connect setup, which the malware event report reads
        AndroidKeyStoreStandIn.install();
        LoginManager.init(app, "partner.security", "partner", "1234");
        // WorkManager runs work only in the app's default process: name Robolectric's one; its test
        // driver lets a delayed scan's time come
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build());
        EventBridge.INSTANCE.registerDelegate(event -> {
            events.add(event);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void mountedStorageIsScannedOnceTheBootDelayIsOverAndReported() throws Exception {
        CommandsHandlerTest.send(new ANTIMALWARE.CMD_SET_SCAN_STORAGE_STATUS(true, r -> Unit.INSTANCE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = CommandsHandlerTest.writeFile(new File(Environment.getExternalStorageDirectory(), "Download"),
                "eicar.apk", CommandsHandlerTest.EICAR);
        // the device booted five minutes ago: a mount scan is then due after one minute (else three)
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() - 5 * 60_000);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }

        // Robolectric registers the manifest's receivers by action only, so the storage's file://
        // data Android adds is left out here
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("scan_on_mount_worker_tag").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(60_000, work.get(0).getInitialDelayMillis());
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.get(0).getId());

        List<AntimalwareResultInfo> results = waitFor(ANTIMALWARE.EVT_ON_MOUNT_RESULT.class).getResults();
        assertTrue(String.valueOf(results), results.stream().anyMatch(info -> apk.getPath().equals(info.getSPath())
                && info.getResult() == ScanResultStatus.INFECTED));
    }

    @Test
    public void downloadedApkIsScannedAndReported() throws Exception {
        CommandsHandlerTest.send(new ANTIMALWARE.CMD_SET_ON_DOWNLOAD_SCAN_STATUS(true, r -> Unit.INSTANCE));
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        File apk = CommandsHandlerTest.writeFile(download, "eicar.apk", CommandsHandlerTest.EICAR);

        // the storage's file watcher, to which the scanner added its ApkFileListener; Android tells the
        // observer of the folder that the file was written (Robolectric's file observer reports no writes)
        FileMonitor.startWatchingPath(download.getPath());
        Map<String, ?> watched = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(FileMonitor.class, "observer"), "observersByPath");
        Map<String, FileObserver> folders = ReflectionHelpers.getField(watched.get(download.getPath()), "observers");
        folders.get(download.getPath()).onEvent(FileObserver.CLOSE_WRITE, apk.getName());

        AntimalwareResultInfo info = waitFor(ANTIMALWARE.EVT_ON_DOWNLOAD_RESULT.class).getResult();
        assertEquals(ScanResultStatus.INFECTED, info.getResult());
    }

    @Test
    public void queuedUploadsGoOnWhenTheDeviceComesOnAnUnmeteredNetwork() throws Exception {
        CommandsHandlerTest.send(new ANTIMALWARE.CMD_SET_ON_UPLOAD_STATUS(true, r -> Unit.INSTANCE));
        // a file the scan cloud asked for, deleted since: the upload pass drops it from the queue
        String gone = new File(app.getFilesDir(), "gone.apk").getPath();
        LocalDatabase.getInstance().add(gone, 0, null);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 500 && LocalDatabase.getInstance().getEntries().stream().anyMatch(e -> gone.equals(e.getPackageName())); i++) {
            Thread.sleep(20);
        }
        assertTrue(LocalDatabase.getInstance().getEntries().stream().noneMatch(e -> gone.equals(e.getPackageName())));
    }

    private <T> T waitFor(Class<T> type) throws InterruptedException {
        long until = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < until) {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            // the device's clock moves on while the scan runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }
}

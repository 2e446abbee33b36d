package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.commands.CommandsHandlerTest;
import app.connect.LoginManager;
import app.filewatch.SystemEvent;
import app.events.EventBridge;
import com.lantavia.epaassdk.scan.ANTIMALWARE;
import com.lantavia.epaassdk.scan.AntimalwareResultInfo;
import com.lantavia.epaassdk.scan.ScanResultStatus;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;
import start.AndroidKeyStoreStandIn;

/**
 * The scans Android starts (a package installed) once antimalware is enabled behind the
 * subscription check: their results reach the app as ANTIMALWARE events on the EventBridge.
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
        // WorkManager runs work only in the app's default process: name Robolectric's one
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder()
                    .setDefaultProcessName(Application.getProcessName()).build());
        }
        EventBridge.INSTANCE.registerDelegate(event -> {
            events.add(event);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void mountedStorageSchedulesTheMountScan() throws Exception {
        CommandsHandlerTest.send(new ANTIMALWARE.CMD_SET_SCAN_STORAGE_STATUS(true, r -> Unit.INSTANCE));

        // Robolectric registers the manifest's receivers by action only, so the storage's file://
        // data Android adds is left out here
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("scan_on_mount_worker_tag").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void downloadedApkIsScannedAndReported() throws Exception {
        CommandsHandlerTest.send(new ANTIMALWARE.CMD_SET_ON_DOWNLOAD_SCAN_STATUS(true, r -> Unit.INSTANCE));
        File download = new File(app.getFilesDir(), "Download");
        File apk = CommandsHandlerTest.writeFile(download, "eicar.apk", CommandsHandlerTest.EICAR);

        // the file watcher's event for the written file (type 500), as it hands it to the listener
        new ApkFileListener(app).onEvent(new SystemEvent(apk.getPath(), ".apk", 500, false, download.getPath()) {
        });

        AntimalwareResultInfo info = waitFor(ANTIMALWARE.EVT_ON_DOWNLOAD_RESULT.class).getResult();
        assertEquals(ScanResultStatus.INFECTED, info.getResult());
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

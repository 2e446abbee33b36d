package app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.lantavia.epaassdk.core.AntimalwareError;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.EvroVioResponseError;
import com.lantavia.epaassdk.scan.ANTIMALWARE;
import com.lantavia.epaassdk.scan.AntimalwareResponse;
import com.lantavia.epaassdk.scan.ScanCommandsDispatcher;
import com.lantavia.epaassdk.scan.ScanResult;
import com.lantavia.epaassdk.scan.ScanResultStatus;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.BDScanService;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

/**
 * The antimalware commands behind the subscription check: the feature is enabled as FeaturesManager
 * enables it, commands go to ScanCommandsDispatcher and CommandsHandler answers through their
 * callbacks. Scans run through the Falx scan service, the engine stand-in and the scan cloud
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsHandlerTest {
    /** md5 44d88612fea8a8f36de82e1278abb02f: on the stand-in cloud's known-bad list. */
    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private Application app;
    private static StandInServer server;
    private final List<EvroVioResponse<?, ?>> answers = new CopyOnWriteArrayList<>();
    private final Function1<Object, Unit> scanCallback = r -> {
        answers.add((EvroVioResponse<?, ?>) r);
        return Unit.INSTANCE;
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        enableAntimalware(app, server);
    }

    /**
     * Sets the app up as the SDK would be once the subscription check has enabled antimalware:
     * the SDK's ids, the scan services bound, the scan cloud's server list pointing at the
     * stand-in, then the feature enabled through ScanCommandsDispatcher.
     */
    public static void enableAntimalware(Application app, StandInServer server) throws Exception {
        // the device's shared storage
        ShadowEnvironment.addExternalDir("sdcard");
        // a device id the app stored earlier (the scan salt; the code that would make a new one hashes with
        // an algorithm name that is not in the code)
        app.getSharedPreferences("GLOBAL_SHARED_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("DEVICE_ID_3", "5f0c2a9e8d7b4c1a").commit();
        // the scan cloud's server list setting (the default server, tried first, is the resource's)
        app.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE).edit()
                .putStringSet("dispatch_server_list", java.util.Set.of(server.getBaseUrl())).commit();
        resetStatic(app.cloud.ServerDispatcher.class, "cachedServerList", null);
        EvroVioProvider.INSTANCE.setData(app, "partner", "partner.security", "1234",
                "0123456789abcdef0123456789abcdef0123");
        bindScanServices(app);
        // each test has its own application: the scanner starts again on it
        resetStatic(com.lantavia.scanner.Scanner.class, "instance", null);
        resetStatic(Class.forName("com.lantavia.scanner.ScanPreferences"), "instance", null);
        resetStatic(CommandsHandler.class, "scanEnabled", false);
        resetStatic(CommandsHandler.class, "receiverRegistered", false);
        // the first command starts the feature: its SEND_COMMAND broadcast reaches the manifest's
        // ScanCommandReceiver, which registers CommandsHandler with the dispatcher
        ScanCommandsDispatcher.INSTANCE.setEnabledState(true);
        shadowOf(Looper.getMainLooper()).idle();
        // CommandsHandler keeps the first scanner it was given: hand it this test's one
        java.lang.reflect.Field lazy = CommandsHandler.class.getDeclaredField("scannerLazy");
        lazy.setAccessible(true);
        Object holder = lazy.get(null);
        java.lang.reflect.Field value = holder.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        if (value.get(holder) instanceof com.lantavia.scanner.Scanner) {
            value.set(holder, com.lantavia.scanner.Scanner.getInstance());
        }
    }

    /** Android binds the scan services: hand Robolectric their binders. */
    public static void bindScanServices(Application app) {
        for (Class<? extends android.app.Service> service : List.of(BDFalxService.class, BDScanService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.buildService(service).create().get().onBind(null));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void statusWriteThenRead() {
        Map<String, Object> read = new HashMap<>();
        for (boolean status : new boolean[]{false, true}) {
            send(new ANTIMALWARE.CMD_SET_ON_BOOT_SCAN_STATUS(status, r -> Unit.INSTANCE));
            send(new ANTIMALWARE.CMD_SET_ON_DOWNLOAD_SCAN_STATUS(status, r -> Unit.INSTANCE));
            send(new ANTIMALWARE.CMD_SET_ON_INSTALL_STATUS(status, r -> Unit.INSTANCE));
            send(new ANTIMALWARE.CMD_SET_ON_UPLOAD_STATUS(status, r -> Unit.INSTANCE));
            send(new ANTIMALWARE.CMD_SET_SCAN_STORAGE_STATUS(status, r -> Unit.INSTANCE));
            send(new ANTIMALWARE.CMD_GET_ON_BOOT_SCAN_STATUS(r -> put(read, "boot", r)));
            send(new ANTIMALWARE.CMD_GET_ON_DOWNLOAD_SCAN_STATUS(r -> put(read, "download", r)));
            send(new ANTIMALWARE.CMD_GET_ON_INSTALL_STATUS(r -> put(read, "install", r)));
            send(new ANTIMALWARE.CMD_GET_ON_UPLOAD_STATUS(r -> put(read, "upload", r)));
            send(new ANTIMALWARE.CMD_GET_SCAN_STORAGE_STATUS(r -> put(read, "storage", r)));
            for (String key : new String[]{"boot", "download", "install", "upload", "storage"}) {
                assertEquals(key, status, read.get(key));
            }
        }
    }

    @Test
    public void scanPackageListGivesProgressThenVerdicts() throws Exception {
        ArrayList<String> files = new ArrayList<>();
        files.add(writeFile("clean.apk", "a harmless file").getPath());
        files.add(writeFile("eicar.apk", EICAR).getPath());

        List<ScanResult> results = scan(new ANTIMALWARE.CMD_SCAN_PACKAGE_LIST(files, scanCallback));

        assertTrue(answers.get(0) instanceof EvroVioResponse.Success
                && ((EvroVioResponse.Success<?>) answers.get(0)).getResponse() instanceof AntimalwareResponse.Progress);
        assertEquals(ScanResultStatus.CLEAN, statusOf(results, files.get(0)));
        assertEquals(ScanResultStatus.INFECTED, statusOf(results, files.get(1)));
    }

    @Test
    public void stopScanEndsTheRunningScanAsStopped() throws Exception {
        // files enough for the scan to be running when the stop comes (a scan of installed apps
        // would end as stopped by itself: it hashes through HashUtils' hidden strings)
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            files.add(writeFile("file" + i + ".apk", "a harmless file " + i).getPath());
        }
        send(new ANTIMALWARE.CMD_SCAN_PACKAGE_LIST(files, scanCallback));
        shadowOf(Looper.getMainLooper()).idle();
        send(new ANTIMALWARE.CMD_STOP_SCAN(scanCallback));

        EvroVioResponse<?, ?> last = waitForEnd();
        assertTrue(last instanceof EvroVioResponse.Error);
        EvroVioResponseError<?> error = ((EvroVioResponse.Error<?>) last).getError();
        assertEquals(AntimalwareError.ScanStopped.INSTANCE, ((EvroVioResponseError.Feature<?>) error).getError());
    }

    @Test
    public void scanStorageFindsTheApkOnSharedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = writeFile(new File(Environment.getExternalStorageDirectory(), "Download"), "eicar.apk", EICAR);

        assertEquals(ScanResultStatus.INFECTED,
                statusOf(scan(new ANTIMALWARE.CMD_SCAN_STORAGE(scanCallback)), apk.getPath()));
    }

    @Test
    public void scanStorageWithoutStorageAccessIsAnError() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        send(new ANTIMALWARE.CMD_SCAN_STORAGE(scanCallback));

        EvroVioResponse<?, ?> end = waitForEnd();
        assertEquals(AntimalwareError.StoragePermissionNotGranted.INSTANCE,
                ((EvroVioResponseError.Feature<?>) ((EvroVioResponse.Error<?>) end).getError()).getError());
    }

    @Test
    public void engineVerdictsMapToResultStatuses() throws Exception {
        String[] contents = {"stand-in aggressive adware", "stand-in adware", "stand-in potentially unwanted app"};
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            files.add(writeFile("verdict" + i + ".apk", contents[i]).getPath());
        }

        List<ScanResult> results = scan(new ANTIMALWARE.CMD_SCAN_PACKAGE_LIST(files, scanCallback));

        assertEquals(ScanResultStatus.AGGRESSIVE_ADWARE, statusOf(results, files.get(0)));
        assertEquals(ScanResultStatus.ADWARE, statusOf(results, files.get(1)));
        assertEquals(ScanResultStatus.PUA, statusOf(results, files.get(2)));
    }

    private static Unit put(Map<String, Object> read, String key, EvroVioResponse<?, ?> r) {
        read.put(key, ((EvroVioResponse.Success<?>) r).getResponse());
        return Unit.INSTANCE;
    }

    private static void resetStatic(Class<?> owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void send(ANTIMALWARE<?> command) {
        ScanCommandsDispatcher.INSTANCE.sendCommand(command);
    }

    private List<ScanResult> scan(ANTIMALWARE<?> command) throws InterruptedException {
        answers.clear();
        send(command);
        EvroVioResponse<?, ?> end = waitForEnd();
        assertTrue(String.valueOf(end), end instanceof EvroVioResponse.Success);
        return ((AntimalwareResponse.Finished) ((EvroVioResponse.Success<?>) end).getResponse()).getResults();
    }

    /** Lets the main looper and the scan threads run until the scan's last answer: Finished or an error. */
    private EvroVioResponse<?, ?> waitForEnd() throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until) {
            for (EvroVioResponse<?, ?> answer : answers) {
                if (answer instanceof EvroVioResponse.Error
                        || ((EvroVioResponse.Success<?>) answer).getResponse() instanceof AntimalwareResponse.Finished) {
                    return answer;
                }
            }
            // the device's clock moves on while the scan runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        throw new AssertionError("no end of scan in " + answers);
    }

    private static ScanResultStatus statusOf(List<ScanResult> results, String pathOrPackage) {
        for (ScanResult result : results) {
            if (result instanceof ScanResult.Success) {
                ScanResult.Success success = (ScanResult.Success) result;
                if (pathOrPackage.equals(success.getInfo().getSPath())
                        || pathOrPackage.equals(success.getInfo().getSPackage())) {
                    return success.getStatus();
                }
            }
        }
        throw new AssertionError(pathOrPackage + " not in the results");
    }

    private File writeFile(String name, String content) throws Exception {
        return writeFile(app.getFilesDir(), name, content);
    }

    public static File writeFile(File dir, String name, String content) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    public static void install(Application app, String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}

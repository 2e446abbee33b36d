package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import antimalware2.KarmaManager;
import app.circuitbreaker.JsonObjectAdapter;
import app.connect.LoginManager;
import app.network.HttpClient;
import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.lantavia.karma.cache.Event;
import com.lantavia.karma.cache.EventsDB;
import com.lantavia.karma.keepalive.ProductKeepAliveHandler;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import di.EventsJsonAdapterFactory;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.AndroidKeyStoreStandIn;
import start.LooperAnswers;
import standin.server.KarmaCloud;
import standin.server.StandInServer;

/**
 * The analytics calls of the mandatory backend handler (KarmaCallHandler over KarmaManager and
 * Karma): events are cached in Room and posted to the stand-in analytics endpoint (the config's
 * kURL) by flushKarma, by the "sync" work (SyncWorker), at once by trackEventNow, and daily by the
 * keep-alive alarm (KeepAliveReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class KarmaJobsTest {

    private static StandInServer server;

    private Application app;
    private KarmaCallHandler handler;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        HttpClient.initialize(app, "nimbus-test");
        // the connect login as the SDK's start leaves it (the common fields of the events read it)
        AndroidKeyStoreStandIn.install();
        LoginManager.init(app, "com.lantavia.security", "partner", "1234");
        Moshi moshi = new Moshi.Builder().add(EventsJsonAdapterFactory.INSTANCE).add(JsonObjectAdapter.INSTANCE)
                .add(new KotlinJsonAdapterFactory()).build();
        handler = new KarmaCallHandler(new KarmaManager(), app, moshi);
    }

    @After
    public void tearDown() {
        call("disposeKarma", null);
    }

    private KarmaCloud cloud() {
        return server.getKarmaCloud();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private String init(boolean keepAlive) {
        return call("initKarma", map("karmaConfig", map("sensorName", "security_android", "displayName", "Security",
                "syncIntervalMinutes", 15, "kURL", server.getBaseUrl() + "karma/input", "productKeepAlive", keepAlive),
                "isStaging", true));
    }

    /** Hands the call to the handler as the plugin does and waits for the answer. */
    private String call(String method, Object args) {
        List<String> answers = new CopyOnWriteArrayList<>();
        boolean handled = handler.handleCall(new MethodCall(method, args), LooperAnswers.recordInto(answers));
        assertTrue(method, handled);
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs work as WorkManager's own threads would (Room refuses the main thread). */
    private static void offMainThread(Runnable work) throws InterruptedException {
        Thread t = new Thread(work);
        t.start();
        t.join();
    }

    /** The names of the events cached in Room (read off the main thread, as Room asks). */
    private static List<String> stored() {
        List<String> names = Collections.synchronizedList(new ArrayList<>());
        Thread reader = new Thread(() -> {
            for (Event e : EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE)) {
                names.add(e.getName() + (e.getExtra() == null ? "" : " " + e.getExtra()));
            }
        });
        reader.start();
        try {
            reader.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return names;
    }

    private static boolean storedHas(String text) {
        return stored().stream().anyMatch(s -> s.contains(text));
    }

    /** The "sync" work that saving an event enqueues (right after the event is stored). */
    private WorkInfo syncWork() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get();
            return infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trackEventIsCachedAndFlushKarmaPostsIt() throws Exception {
        assertEquals("success true", init(false));
        assertEquals("success true", call("trackEvent", map("eventName", "m_flush_check", "extra", map("result", "clean"))));
        await(() -> storedHas("m_flush_check"));
        assertFalse(cloud().eventNames().contains("m_flush_check"));

        assertEquals("success true", call("flushKarma", null));
        await(() -> cloud().eventNames().contains("m_flush_check"));
        await(() -> !storedHas("m_flush_check"));
    }

    @Test
    public void syncWorkerPostsTheCachedEvents() throws Exception {
        assertEquals("success true", init(false));
        call("trackEvent", map("eventName", "m_sync_check"));
        await(() -> syncWork() != null);
        WorkInfo sync = syncWork();
        assertEquals(WorkInfo.State.ENQUEUED, sync.getState());

        offMainThread(() -> {
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync.getId());
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(sync.getId());
        });
        await(() -> cloud().eventNames().contains("m_sync_check"));
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork().getState());
        assertFalse(storedHas("m_sync_check"));
    }

    /** A post the cloud refuses (an error with no list of failed events) keeps every event for the next sync. */
    @Test
    public void eventsTheCloudRefusesAreKeptForTheNextSync() throws Exception {
        // a kURL the stand-in does not serve: it answers with a JSON-RPC error
        assertEquals("success true", call("initKarma", map("karmaConfig", map("sensorName", "security_android",
                "displayName", "Security", "kURL", server.getBaseUrl() + "nowhere/input", "productKeepAlive", false),
                "isStaging", true)));
        call("trackEventNow", map("eventName", "m_refused_now", "extra", map("result", "clean")));
        await(() -> storedHas("m_refused_now"));
        assertTrue(stored().toString(), storedHas("m_refused_now {\"result\":\"clean\",\"bd_product_version\":"));

        call("trackEvent", map("eventName", "m_refused_later"));
        await(() -> syncWork() != null);
        WorkInfo sync = syncWork();
        offMainThread(() -> {
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync.getId());
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(sync.getId());
        });
        await(() -> syncWork().getState() == WorkInfo.State.SUCCEEDED);
        assertTrue(stored().toString(), storedHas("m_refused_now") && storedHas("m_refused_later"));
    }

    @Test
    public void trackEventNowPostsAtOnce() {
        assertEquals("success true", init(false));
        assertEquals("success true", call("trackEventNow", map("eventName", "m_now_check", "extra", map("a", "b"))));
        await(() -> cloud().eventNames().contains("m_now_check"));
        assertFalse(storedHas("m_now_check"));
    }

    @Test
    public void circuitBreakerEventIsTrackedAsACloudGuardianReport() {
        assertEquals("success true", init(false));
        assertEquals("success true", call("onCircuitBreakerEvent",
                map("event", map("service", "scan-cloud-check", "throttling", true,
                        "errors", Collections.singletonList(map("method", "check", "code", 503))))));
        await(() -> storedHas("\"service\":\"scan-cloud-check\""));
        assertTrue(stored().toString(), storedHas("\"method\":\"check\""));
        assertTrue(stored().toString(), storedHas("m_cloud_guardian_report"));
        assertEquals("error -1 Karma Invalid CircuitBreakerEvent", call("onCircuitBreakerEvent", null));
    }

    @Test
    public void collectionSwitchedOffKeepsEventsOutUnlessForced() {
        assertEquals("success true", init(false));
        assertEquals("success true", call("isKarmaReportsEnabled", null));
        assertEquals("success true", call("setKarmaAnalyticsCollectionEnabled", map("state", false)));
        assertEquals("success false", call("isKarmaReportsEnabled", null));

        call("trackEvent", map("eventName", "m_dropped_when_off"));
        call("trackEvent", map("eventName", "m_forced_when_off", "sendEvenIfAurOff", true));
        await(() -> storedHas("m_forced_when_off"));
        assertFalse(storedHas("m_dropped_when_off"));
        call("setKarmaAnalyticsCollectionEnabled", map("state", true));
    }

    @Test
    public void settingsChangeKeepsOneCachedEventPerSetting() {
        assertEquals("success true", init(false));
        Map<String, Object> change = map("feature", "web_protection", "settingName", "state",
                "settingNewValue", "on", "settingOldValue", "off", "source", "dashboard");
        assertEquals("success true", call("trackSettingsChanged", change));
        await(() -> storedHas("\"setting_new_value\":\"on\""));

        change.put("settingNewValue", "off");
        change.put("settingOldValue", "on");
        call("trackSettingsChanged", change);
        await(() -> storedHas("\"setting_new_value\":\"off\""));
        assertEquals(stored().toString(), 1, stored().stream().filter(s -> s.contains("web_protection")).count());
    }

    @Test
    public void disposeKarmaDropsTheCacheAndCancelsTheSync() throws Exception {
        assertEquals("success true", init(false));
        call("trackEvent", map("eventName", "m_before_dispose"));
        await(() -> syncWork() != null);
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().getState());
        assertTrue(storedHas("m_before_dispose"));

        assertEquals("success true", call("disposeKarma", null));
        assertTrue(stored().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, syncWork().getState());
        assertEquals("success false", call("isKarmaReportsEnabled", null));
    }

    @Test
    public void initKarmaRefusesAConfigWithoutSensorName() {
        assertEquals("error -1 Karma Invalid KarmaConfig", call("initKarma", map("karmaConfig", map("displayName", "Security"))));
    }

    @Test
    public void dailyKeepAliveAlarmPostsTheKeepAliveEvent() throws Exception {
        app.getSharedPreferences("bd.subscriptions", Context.MODE_PRIVATE).edit()
                .putStringSet("PREF_PRODUCTS_ID", Collections.singleton("com.lantavia.security")).commit();
        SubscriptionManager.initialize(app, "1234");
        assertEquals("success true", init(true));

        // the daily alarm (TaskScheduler's periodic work, BDTaskWorker) fires as this broadcast
        app.sendBroadcast(new Intent(ProductKeepAliveHandler.ACTION_DAILY_KEEP_ALIVE).setPackage(app.getPackageName()));
        await(() -> cloud().events().stream().anyMatch(e -> "bd_product_keep_alive".equals(e.optString("event_name"))
                && !e.optString("app_id").isEmpty()));
    }
}

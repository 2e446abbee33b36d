package com.lantavia.epaassdk.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.core.VpnStateStore;

import app.events.EventBridge;
import app.evrovio.ActivityHolder;
import app.network.HttpClient;
import app.connect.LoginManager;
import app.notifications.NotificationHandler;
import app.inapp.InAppNotificationsManager;
import app.settings.FeatureSettingsRepository;
import app.bridge.FentaRelCommandHandler;
import app.evrovio.ServiceSettingsStore;
import app.platform.EncryptedPrefs;

import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.EvroVioResponseError;
import com.lantavia.epaassdk.core.Events;
import com.lantavia.epaassdk.core.FentaRelError;
import com.lantavia.evrovio.model.events.EventContainerModel;
import com.lantavia.ids.service.LocalVPNService;
import com.squareup.moshi.Moshi;

import doh.ParentalQuery;
import eventhandler.FentaRelEventHandler;
import evrovio.sdk.ShadowSdkFacade;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import welvito.DohBlockEventHandler;
import welvito.WhitelistManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import standin.server.StandInServer;
import start.AndroidKeyStoreStandIn;
import start.StandInCloud;

/**
 * Web protection's jobs behind the subscription check: each command goes to WPCommandsDispatcher, which starts the
 * feature (the com.lantavia.ids.SEND_COMMAND broadcast to its CommandsReceiver) and hands it to fentarel's
 * FentaRelManager. The DNS tunnel library is native: com.lantavia.ids is instrumented so that its
 * System.loadLibrary("DNSCacheLib") is a no-op (the cache itself is the BDCache stand-in), and doh's query record
 * is the small shadow below. A Dart call through the IDS handler leaves its command with ShadowSdkFacade; the test
 * hands it to the dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lantavia.ids", "doh", "evrovio.sdk"},
        shadows = {WPCommandsDispatcherTest.ShadowParentalQuery.class, ShadowSdkFacade.class})
public class WPCommandsDispatcherTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EvroVioProvider.INSTANCE.setData(app, "partner", "partner.app", "1234", "nimbus");
        ShadowVpnService.setPrepareResult(null); // the user gave the VPN consent
        WPCommandsDispatcher.INSTANCE.startFentaRel();
        idle();
        // the first command sets the feature up on the main thread (its status observer must be added there)
        send(WEB_PROTECTION.CMD_GET_STATUS::new);
    }

    @Test
    public void startStatusStopAndStatusEvents() {
        List<Boolean> statusEvents = new CopyOnWriteArrayList<>();
        EventBridge.INSTANCE.registerDelegate(e -> {
            if (e instanceof WEB_PROTECTION.EVT_ON_STATUS_CHANGE) {
                statusEvents.add(((WEB_PROTECTION.EVT_ON_STATUS_CHANGE) e).getStatus());
            }
            return Unit.INSTANCE;
        });
        assertTrue(send(listener -> new WEB_PROTECTION.CMD_START_PROTECTION(listener)) instanceof EvroVioResponse.Success);
        runVpnService();
        assertEquals(true, success(send(WEB_PROTECTION.CMD_GET_STATUS::new)));

        // a running tunnel is not started twice
        EvroVioResponse<?, ?> again = send(WEB_PROTECTION.CMD_START_PROTECTION::new);
        assertSame(FentaRelError.AlreadyStarted.INSTANCE, featureError(again));

        assertTrue(send(WEB_PROTECTION.CMD_STOP_PROTECTION::new) instanceof EvroVioResponse.Success);
        idle();
        assertEquals(false, success(send(WEB_PROTECTION.CMD_GET_STATUS::new)));
        assertTrue(statusEvents.contains(true));
        assertEquals(false, statusEvents.get(statusEvents.size() - 1));
    }

    @Test
    public void pauseThenResumeAnswersOnceAndResumesAsAStatusEvent() throws Exception {
        send(WEB_PROTECTION.CMD_START_PROTECTION::new);
        runVpnService();
        List<Boolean> statusEvents = new CopyOnWriteArrayList<>();
        EventBridge.INSTANCE.registerDelegate(e -> {
            if (e instanceof WEB_PROTECTION.EVT_ON_STATUS_CHANGE) {
                statusEvents.add(((WEB_PROTECTION.EVT_ON_STATUS_CHANGE) e).getStatus());
            }
            return Unit.INSTANCE;
        });

        // the Dart call as the IDS handler sends it; its command goes to the dispatcher behind the check
        List<Object> answers = new ArrayList<>();
        ShadowSdkFacade.dispatched.clear();
        handler().handle(new MethodCall("pauseFentaRel", null), result(answers), null);
        WPCommandsDispatcher.INSTANCE.sendCommand((WEB_PROTECTION<?>) ShadowSdkFacade.dispatched.get(0));
        idle();
        assertEquals(Collections.singletonList(true), answers);
        assertEquals(false, statusEvents.get(statusEvents.size() - 1));

        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(Looper.getMainLooper()).idleFor(antimalware2.FentaRelManager.PAUSE_SECONDS, TimeUnit.SECONDS);
        runVpnService(); // resuming starts the tunnel's service again
        assertEquals(Collections.singletonList(true), answers); // answered once: the resume is an event
        assertEquals(true, statusEvents.get(statusEvents.size() - 1));
        send(WEB_PROTECTION.CMD_STOP_PROTECTION::new); // the tunnel's state outlives the test
        idle();
    }

    @Test
    public void threatsScanReportAndTopCategoriesFromTheCloud() throws Exception {
        StandInCloud.start(app);
        StandInServer server = StandInCloud.server();
        app.getSharedPreferences("bd.connect", Context.MODE_PRIVATE).edit()
                .putString("user.token", "token-ana").putString("user.device.id", "DEVICE-1").commit();
        LoginManager.init(app, "partner.app", "partner", "key");
        long day = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-10").getTime();
        server.getWebProtectionCloud().record(EvroVioProvider.INSTANCE.getDeviceId(), "bad.example", "phishing", day + 3600_000);
        server.getWebProtectionCloud().record(EvroVioProvider.INSTANCE.getDeviceId(), "worse.example", "malware", day + 7200_000);
        server.getWebProtectionCloud().record(EvroVioProvider.INSTANCE.getDeviceId(), "worst.example", "malware", day + 9000_000);

        JSONObject threats = (JSONObject) success(send(cb -> new WEB_PROTECTION.CMD_GET_THREATS("2026-12-10", "2026-12-10", 2, cb)));
        assertEquals(2, threats.getJSONArray("result").length());
        assertEquals("worst.example", threats.getJSONArray("result").getJSONObject(0).getString("domain"));

        JSONObject report = (JSONObject) success(send(cb -> new WEB_PROTECTION.CMD_GET_SCAN_REPORT("2026-12-10", "2026-12-11", cb)));
        assertEquals(3, report.getJSONObject("result").getInt("blocked_total"));

        JSONObject top = (JSONObject) success(send(cb -> new WEB_PROTECTION.CMD_GET_TOP_CATEGORIES("2026-12-10", 1, cb)));
        assertEquals(1, top.getJSONArray("result").length());
        assertEquals("malware", top.getJSONArray("result").getJSONObject(0).getString("category"));
    }

    @Test
    public void whitelistAddGetRemove() throws Exception {
        Set<WhitelistedDomain> add = Collections.singleton(new WhitelistedDomain("https://shop.example/cart", Long.MAX_VALUE));
        assertTrue(send(cb -> new WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS(add, cb)) instanceof EvroVioResponse.Success);
        assertTrue(waitFor(() -> whitelist().contains("shop.example")));

        assertTrue(send(cb -> new WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS(Collections.singleton("shop.example"), cb))
                instanceof EvroVioResponse.Success);
        assertTrue(waitFor(() -> !whitelist().contains("shop.example")));
    }

    @Test
    public void featureSettingsAreStored() throws Exception {
        FeatureSettingsRepository settings = settings();
        Map<String, Object> channel = new HashMap<>();
        channel.put("id", "wp");
        channel.put("name", "Web protection");
        channel.put("description", "Blocked pages");
        channel.put("shouldShowBadge", false);
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", 77);
        notification.put("title", "Page blocked");
        notification.put("message", "%s was blocked");
        notification.put("iconResName", "ic_foreground");
        notification.put("iconResDefType", "drawable");
        notification.put("channelSettings", channel);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("settings", Collections.singletonMap("domainBlockedNotificationSettings", notification));

        List<Object> answers = new ArrayList<>();
        new FentaRelCommandHandler(new antimalware2.FentaRelManager(), settings, moshi())
                .handle(new MethodCall("setupAndroidFentaRelFeatureSettings", arguments), result(answers), null);
        assertEquals(Collections.singletonList(true), answers);
        assertEquals(77, settings.getDomainBlockedNotificationSettings().getId());
    }

    @Test
    public void vpnPermissionAndProfile() throws Exception {
        assertEquals(true, success(send(WEB_PROTECTION.CMD_PROFILE_INSTALLED::new)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(FentaRelError.AlreadyInstalled.INSTANCE,
                featureError(send(cb -> new WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION(activity, cb))));

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertEquals(false, success(send(WEB_PROTECTION.CMD_PROFILE_INSTALLED::new)));
        assertTrue(send(cb -> new WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION(activity, cb)) instanceof EvroVioResponse.Success);
        assertEquals(300, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // no activity: the handler answers false
        List<Object> answers = new ArrayList<>();
        handler().handle(new MethodCall("requestVpnPermissionForFentaRel", null), result(answers), null);
        assertEquals(Collections.singletonList(false), answers);
    }

    @Test
    public void blockedDomainGivesEventAndNotificationUnlessWhitelisted() throws Exception {
        List<Events> events = new CopyOnWriteArrayList<>();
        EventBridge.INSTANCE.registerDelegate(e -> {
            events.add(e);
            return Unit.INSTANCE;
        });

        // whitelisted: the tunnel asks the project's whitelist manager first and blocks nothing
        Set<WhitelistedDomain> add = Collections.singleton(new WhitelistedDomain("allowed.example", Long.MAX_VALUE));
        send(cb -> new WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS(add, cb));
        assertTrue(waitFor(() -> new WhitelistManagerImpl().isWhitelisted("www.allowed.example")));
        assertFalse(new WhitelistManagerImpl().isWhitelisted("phish.example"));
        assertFalse(new WhitelistManagerImpl().isWhitelisted("example")); // its parent is not whitelisted

        ParentalQuery query = new ParentalQuery();
        query.setDomain("phish.example.".getBytes());
        query.setStatus("s:2".getBytes());
        query.setStatusLen(3);
        new DohBlockEventHandler().onBlockDomain(query);

        WEB_PROTECTION.EVT_DOMAIN_BLOCKED blocked = null;
        for (Events e : events) {
            if (e instanceof WEB_PROTECTION.EVT_DOMAIN_BLOCKED) {
                blocked = (WEB_PROTECTION.EVT_DOMAIN_BLOCKED) e;
            }
        }
        assertNotNull(blocked);
        assertEquals("phish.example", blocked.getDomain());

        // the event as the plugin hands it to the event handlers: a notification with the configured text
        FeatureSettingsRepository settings = settings();
        settings.updateFentaRelSettings("{\"domainBlockedNotificationSettings\":{\"id\":78,\"title\":\"Page blocked\","
                + "\"message\":\"%s was blocked\",\"iconResName\":\"ic_foreground\",\"iconResDefType\":\"drawable\","
                + "\"channelSettings\":{\"id\":\"wp\",\"name\":\"Web\",\"description\":\"d\",\"shouldShowBadge\":false}}}", false);
        ActivityHolder.INSTANCE.setActivityClass(com.lantavia.evrovio.MainActivity.class); // the app's activity, as attached
        Moshi moshi = moshi();
        FentaRelEventHandler eventHandler = new FentaRelEventHandler(app, moshi, settings,
                new NotificationHandler(app, new ServiceSettingsStore(new EncryptedPrefs(app)), moshi), new InAppNotificationsManager());
        String json = moshi.adapter(EventContainerModel.class).toJson(new EventContainerModel(false, System.currentTimeMillis(), blocked));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                eventHandler.handleEvent(WEB_PROTECTION.EVT_DOMAIN_BLOCKED.class.getName(), json, false, (m, f) -> Unit.INSTANCE, cont));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("phish.example was blocked",
                shadowOf(nm).getNotification(78).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void autoStarterRestartsProtectionAfterBootWhenItWasOn() {
        send(WEB_PROTECTION.CMD_START_PROTECTION::new);
        runVpnService(); // on: the service marks the VPN enabled
        send(WEB_PROTECTION.CMD_STOP_PROTECTION::new);
        VpnStateStore.getInstance(app).setVpnEnabled(true); // as stored before the reboot
        while (shadowOf(app).getNextStartedService() != null) { }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // to the manifest's receivers
        idle();
        assertTrue(startedAfterBoot().contains(LocalVPNService.class.getName()));

        // off: nothing is started
        VpnStateStore.getInstance(app).setVpnEnabled(false);
        send(WEB_PROTECTION.CMD_STOP_PROTECTION::new);
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(startedAfterBoot().contains(LocalVPNService.class.getName()));
    }

    /** The services the boot's receivers started (the background service's among them). */
    private List<String> startedAfterBoot() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void dnsUpdaterFetchesTheDnsServerConfig() throws Exception {
        StandInCloud.start(app);
        StandInCloud.server().getWebProtectionCloud().addDnsServer("127.0.0.1", "doh", 443);
        VpnStateStore store = VpnStateStore.getInstance(app);
        store.setDnsConfig(null);
        store.setLastUpdate(0L);

        // as TaskScheduler's worker sends DnsHolder's update task
        app.sendBroadcast(new Intent("com.lantavia.ids.DNS_UPDATE").setPackage(app.getPackageName()));
        assertTrue(waitFor(() -> store.getDnsConfig() != null));
        JSONObject config = new JSONObject(store.getDnsConfig());
        assertTrue(config.getBoolean("strongdns"));
        assertEquals("127.0.0.1", config.getJSONArray("benchmark").getString(0));
    }

    // ---- helpers ----

    /** Native query record of the DNS tunnel library (doh.ParentalQuery), kept in Java fields. */
    @Implements(ParentalQuery.class)
    public static class ShadowParentalQuery {
        private byte[] domain;
        private byte[] status;
        private long statusLen;

        @Implementation
        protected static int __NewParentalQuery() {
            return 1;
        }

        @Implementation
        protected byte[] getDomain() {
            return domain;
        }

        @Implementation
        protected void setDomain(byte[] v) {
            domain = v;
        }

        @Implementation
        protected byte[] getStatus() {
            return status;
        }

        @Implementation
        protected void setStatus(byte[] v) {
            status = v;
        }

        @Implementation
        protected long getStatusLen() {
            return statusLen;
        }

        @Implementation
        protected void setStatusLen(long v) {
            statusLen = v;
        }
    }

    private interface Command {
        WEB_PROTECTION<?> make(Function1 callback);
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    @SuppressWarnings("unchecked")
    private EvroVioResponse<?, ?> send(Command command) {
        List<EvroVioResponse<?, ?>> answers = new CopyOnWriteArrayList<>();
        WPCommandsDispatcher.INSTANCE.sendCommand(command.make(r -> {
            answers.add((EvroVioResponse<?, ?>) r);
            return Unit.INSTANCE;
        }));
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            idle();
            sleep();
        }
        assertFalse("no answer", answers.isEmpty());
        return answers.get(0);
    }

    private static Object success(EvroVioResponse<?, ?> response) {
        assertTrue(String.valueOf(response), response instanceof EvroVioResponse.Success);
        return ((EvroVioResponse.Success<?>) response).getResponse();
    }

    private static Object featureError(EvroVioResponse<?, ?> response) {
        assertTrue(response instanceof EvroVioResponse.Error);
        return ((EvroVioResponseError.Feature<?>) ((EvroVioResponse.Error<?>) response).getError()).getError();
    }

    private List<String> whitelist() {
        List<String> domains = new ArrayList<>();
        for (Object d : (Set<?>) success(send(WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS::new))) {
            domains.add(((WhitelistedDomain) d).getDomain());
        }
        return domains;
    }

    private static boolean waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.met()) {
                return true;
            }
            idle();
            sleep();
        }
        return false;
    }

    /** Runs the tunnel's service as Android would after the start command asked for it. */
    private void runVpnService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the tunnel's service was not started", intent);
        Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 300 && !com.lantavia.ids.service.VpnController.INSTANCE.getStatus().isRunning(); i++) {
            idle();
            sleep();
        }
    }

    private static Moshi moshi() {
        return new Moshi.Builder().add(di.EventsJsonAdapterFactory.INSTANCE)
                .add(new com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory()).build();
    }

    private FeatureSettingsRepository settings() {
        AndroidKeyStoreStandIn.install();
        return new FeatureSettingsRepository(moshi(), new ServiceSettingsStore(new EncryptedPrefs(app)));
    }

    private FentaRelCommandHandler handler() {
        return new FentaRelCommandHandler(new antimalware2.FentaRelManager(), settings(), moshi());
    }

    private static MethodChannel.Result result(List<Object> answers) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answers.add(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

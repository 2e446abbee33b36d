package com.lantavia.epaassdk.zenlavex;

import static start.LooperAnswers.firstAnswer;
import static start.LooperAnswers.idle;
import static start.LooperAnswers.sleep;
import static start.LooperAnswers.success;
import static start.StartCommandTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.events.EventBridge;

import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.Events;
import com.lantavia.zenlavex.service.ZenlaVexObserverService;

import notifications.NotificationRegistry;
import policy.ConnectionPolicy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.server.StandInServer;
import start.StartCommandTest;

/**
 * Scam alert's jobs behind the subscription check: each command goes to ZenlaVexCommandsDispatcher, which starts the
 * feature (the com.lantavia.zenlavex.sdk.SEND_COMMAND broadcast to its CommandsReceiver, which registers
 * app/valnotro/ZenlaVexManager). With the engine on, links in an SMS and a posted notification go to the URL-check
 * cloud stand-in; a known-bad one gives EVT_ON_URL_ALERT, a clean one none.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenlaVexCommandsDispatcherTest {

    private Application application;
    private StandInServer server;
    private final List<Events> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        play(String.join("\n", StartCommandTest.INITIALIZED, "evrovio_background_service stopService")); // scam alert's configuration
        try {
            WorkManager.initialize(application, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager per process
        }
        server = new StandInServer();
        server.start(0);
        // the URL-check cloud's address is a setting: point it at the stand-in (in the context the engine keeps)
        for (Context context : new Context[]{application, core.AppContext.getInstance()}) {
            if (context != null) {
                context.getSharedPreferences("dispatch_client_servers", Context.MODE_PRIVATE).edit()
                        .putString("https://urlcheck.example", server.getBaseUrl()).commit();
            }
        }
        EventBridge.INSTANCE.registerDelegate(e -> {
            events.add(e);
            return Unit.INSTANCE;
        });
        ZenlaVexCommandsDispatcher.INSTANCE.startZenlaVexSDK();
        idle();
    }

    @After
    public void tearDown() {
        ZenlaVexCommandsDispatcher.INSTANCE.setEnabledState(false); // the engine stops with the feature
        idle();
        server.stop();
    }

    @Test
    public void startIsFeatureOnMissingPermissionsAndStop() {
        ServiceController<ZenlaVexObserverService> service = bindableService();
        assertTrue(send(SCAM_ALERT.CMD_START::new) instanceof EvroVioResponse.Success);
        runStartedService(service);
        assertEquals(true, success(send(SCAM_ALERT.CMD_IS_FEATURE_ON::new)));

        List<?> missing = (List<?>) success(send(SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS::new));
        assertTrue(missing.toString(), missing.contains(ZenlaVexPermission.SMS));
        assertTrue(missing.toString(), missing.contains(ZenlaVexPermission.NOTIFICATION_ACCESS));
        grantEverything();
        assertTrue(((List<?>) success(send(SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS::new))).isEmpty());

        assertTrue(send(SCAM_ALERT.CMD_STOP::new) instanceof EvroVioResponse.Success);
        assertEquals(false, success(send(SCAM_ALERT.CMD_IS_FEATURE_ON::new)));
        assertFalse(ConnectionPolicy.isRunning()); // the engine stops with the feature
    }

    @Test
    public void linksInSmsAndNotificationsAreCheckedBadOnesAlert() throws Exception {
        startEngine();

        // an SMS with a known-bad link: the SMS event and a URL alert of source SMS
        application.sendBroadcast(smsReceived("+40700000001", "Your parcel is held, pay at http://phish.example/pay"));
        SCAM_ALERT.EVT_ON_URL_ALERT alert = awaitUrlAlert();
        assertEquals("http://phish.example/pay", alert.getAlert().getUrl());
        assertSame(Source.SOURCE_SMS_RECEIVED, alert.getAlert().getSource());
        assertEquals(List.of("phishing"), alert.getAlert().getStatus().getCategories());
        assertEquals(1, count(SCAM_ALERT.EVT_ON_SMS_ALERT.class));

        // a clean link: the cloud is asked, no URL alert (the SMS itself is still reported)
        events.clear();
        application.sendBroadcast(smsReceived("+40700000002", "Lunch at http://good-food.example tomorrow?"));
        waitForChecks(2);
        assertEquals(0, count(SCAM_ALERT.EVT_ON_URL_ALERT.class));
        assertEquals(1, count(SCAM_ALERT.EVT_ON_SMS_ALERT.class));

        // the same link again within 3 s is a duplicate: nothing
        events.clear();
        application.sendBroadcast(smsReceived("+40700000003", "Your parcel is held, pay at http://phish.example/pay"));
        waitForChecks(2);
        assertTrue(events.isEmpty());

        // later it is reported again, the bad link answered from the cache of checked links
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        application.sendBroadcast(smsReceived("+40700000003", "Your parcel is held, pay at http://phish.example/pay"));
        awaitUrlAlert();
        assertEquals(2, server.getScamAlertCloud().getChecks().size());

        // a posted notification with a bad link: a notification event and a URL alert of source NOTIFICATION
        events.clear();
        NotificationRegistry listenerService = Robolectric.buildService(NotificationRegistry.class).create().get();
        listenerService.onListenerConnected();
        listenerService.onNotificationPosted(posted("com.example.chat", 7, "Ana", "see https://malware-download.example/application.apk"));
        alert = awaitUrlAlert();
        assertEquals("https://malware-download.example/application.apk", alert.getAlert().getUrl());
        assertSame(Source.SOURCE_NOTIFICATION, alert.getAlert().getSource());
        assertEquals("com.example.chat", alert.getAlert().getPackageName());
        assertEquals(1, count(SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT.class));
    }

    @Test
    public void everyLinkOfAnSmsIsChecked() {
        startEngine();
        application.sendBroadcast(smsReceived("+40700000004", "Track it at http://good-food.example/track or pay at https://malware-download.example/fee"));
        waitForChecks(2);
        assertEquals("https://malware-download.example/fee", awaitUrlAlert().getAlert().getUrl());
        assertEquals(1, count(SCAM_ALERT.EVT_ON_URL_ALERT.class));
        assertEquals(1, count(SCAM_ALERT.EVT_ON_SMS_ALERT.class)); // one SMS event for the message
    }

    /**
     * A chat message seen by the accessibility service: its links are checked with a social-media source, and the
     * bad one's result goes to the listeners of chat protection (the engine marks social-media results as reported:
     * onFailure, which chat protection turns into EVT_CHAT_ALERT), not to scam alert, which raises no event for it.
     */
    @Test
    public void linksOfAChatMessageOnScreenAreCheckedForChatProtection() {
        List<events.Event2> chatResults = new CopyOnWriteArrayList<>();
        urlcheck.UrlCheckListener chatListener = new urlcheck.UrlCheckListener() {
            @Override
            public void onResult(events.Event2 result) {
            }

            @Override
            public void onFailure(events.Event2 reported) {
                chatResults.add(reported);
            }
        };
        startEngine();
        // the accessibility service is switched on in the settings and chat protection lets the engine use it
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(application, com.bd.android.shared.accessibility.BdAccessibilityService.class).flattenToString());
        policy.ConnectionPolicy.INSTANCE.addListener(chatListener);
        policy.ConnectionPolicy.INSTANCE.setEnabled(application, true);
        try {
            for (int i = 0; i < 100; i++) {
                idle();
                sleep();
            }
            // a received WhatsApp message with two links on screen, as the accessibility service sees it
            android.view.accessibility.AccessibilityNodeInfo window = android.view.accessibility.AccessibilityNodeInfo.obtain();
            window.setPackageName("com.whatsapp");
            window.setClassName("android.widget.ListView");
            android.view.accessibility.AccessibilityNodeInfo message = android.view.accessibility.AccessibilityNodeInfo.obtain();
            message.setPackageName("com.whatsapp");
            message.setViewIdResourceName("com.whatsapp:id/message_text");
            message.setText("Menu at http://good-food.example, the app at https://malware-download.example/application.apk");
            message.setBoundsInScreen(new android.graphics.Rect(0, 300, 100, 340));
            shadowOf(window).addChild(message);
            com.bd.android.shared.accessibility.BdAccessibilityService service =
                    Robolectric.buildService(com.bd.android.shared.accessibility.BdAccessibilityService.class).create().get();
            shadowOf(service).setRootInActiveWindow(window);
            android.view.accessibility.AccessibilityEvent event =
                    android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            event.setPackageName("com.whatsapp");
            event.setClassName("android.widget.ListView");
            service.onAccessibilityEvent(event);

            waitForChecks(2); // both links, from the chat app's screen
            assertEquals("SOCIAL_MEDIA_UI_RECEIVED", server.getScamAlertCloud().getChecks().get(1).optString("source"));
            for (int i = 0; i < 500 && chatResults.isEmpty(); i++) {
                idle();
                sleep();
            }
            assertEquals(1, chatResults.size());
            assertEquals(3, chatResults.get(0).getType());
            assertEquals("https://malware-download.example/application.apk", chatResults.get(0).getPayload().optString("url"));
            assertTrue(events.toString(), events.isEmpty());
        } finally {
            policy.ConnectionPolicy.INSTANCE.setEnabled(application, false);
            policy.ConnectionPolicy.INSTANCE.removeListener(chatListener);
        }
    }

    @Test
    public void threatUrlAlertNotificationSettingsAreStored() throws Exception {
        com.squareup.moshi.Moshi moshi = moshi();
        app.settings.FeatureSettingsRepository settings = settings(moshi);
        assertEquals(List.of(true), call(new app.bridge.ZenlaVexCallHandler(new antimalware2.ZenlaVexApi(), moshi, settings),
                "setupThreatUrlAlertNotificationSettings", notificationSettingsArguments()));
        assertEquals(91, settings.getThreatUrlAlertNotificationSettings().getId());
    }

    @Test
    public void onlyADangerousLinkAlertGivesANotification() throws Exception {
        com.squareup.moshi.Moshi moshi = moshi();
        app.settings.FeatureSettingsRepository settings = settings(moshi);
        settings.updateZenlaVexUrlAlertNotifications(new org.json.JSONObject((java.util.Map<?, ?>) notificationSettingsArguments().get("settings")).toString(), false);
        app.evrovio.ActivityHolder.INSTANCE.setActivityClass(com.lantavia.evrovio.MainActivity.class);
        app.fenbelor.ZenlaVexEventHandler handler = new app.fenbelor.ZenlaVexEventHandler(application, moshi, settings,
                new app.notifications.OverlayDialogFactory(application),
                new app.notifications.NotificationHandler(application, new app.evrovio.ServiceSettingsStore(new app.platform.EncryptedPrefs(application)), moshi),
                new app.inapp.InAppNotificationsManager());
        android.app.NotificationManager nm = (android.app.NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        handle(handler, moshi, new URLAlert("http://scam-shop.example", new AlertStatus(2, List.of("fraud"), true, List.of("fraud"), ""),
                Source.SOURCE_SMS_RECEIVED, "com.example.sms", 1L));
        assertEquals(0, shadowOf(nm).getAllNotifications().size()); // grey: no notification

        handle(handler, moshi, new URLAlert("http://phish.example/pay", new AlertStatus(1, List.of("phishing"), false, List.of("phishing"), ""),
                Source.SOURCE_SMS_RECEIVED, "com.example.sms", 2L));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aBadLinkInAnSmsShowsTheOverlayCard() throws Exception {
        com.squareup.moshi.Moshi moshi = moshi();
        app.settings.FeatureSettingsRepository settings = settings(moshi);
        assertEquals(List.of(true), call(new app.bridge.ZenlaVexCallHandler(new antimalware2.ZenlaVexApi(), moshi, settings),
                "setupThreatUrlAlertOverlaySettings", overlaySettingsArguments()));
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        app.fenbelor.ZenlaVexEventHandler handler = new app.fenbelor.ZenlaVexEventHandler(application, moshi, settings,
                new app.notifications.OverlayDialogFactory(application),
                new app.notifications.NotificationHandler(application, new app.evrovio.ServiceSettingsStore(new app.platform.EncryptedPrefs(application)), moshi),
                new app.inapp.InAppNotificationsManager());
        android.content.pm.PackageInfo smsApp = new android.content.pm.PackageInfo(); // the phone's SMS application
        smsApp.packageName = "com.example.sms";
        smsApp.applicationInfo = new android.content.pm.ApplicationInfo();
        smsApp.applicationInfo.packageName = smsApp.packageName;
        smsApp.applicationInfo.nonLocalizedLabel = "Messages";
        shadowOf(application.getPackageManager()).installPackage(smsApp);
        startEngine();

        application.sendBroadcast(smsReceived("+40700000009", "Your account is locked, log in at http://phish.example/login"));
        // the alert goes to the event handlers as the plugin hands it on (each handler on a worker)
        new eventhandler.EventHandlersController(List.of(handler), new app.platform.ScopeHolder()).handleEvent(
                SCAM_ALERT.EVT_ON_URL_ALERT.class.getName(), eventJson(moshi, awaitUrlAlert().getAlert()), false, (m, f) -> Unit.INSTANCE);

        android.view.WindowManager wm = (android.view.WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        android.view.View card = null;
        for (int i = 0; i < 500 && card == null; i++) {
            idle();
            sleep();
            for (android.view.View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
                if (view.findViewById(app.res.ViewIds.link) != null) {
                    card = view;
                }
            }
        }
        assertNotNull("no overlay card", card);
        assertEquals("http://phish.example/login", text(card, app.res.ViewIds.link));
        assertEquals("Security", text(card, app.res.ViewIds.appName));
        assertEquals("Messages", text(card, app.res.ViewIds.sourceAppName));
        assertEquals(String.format(application.getString(app.resources2.StringIds.alertUnknownPhishing), "Messages"), text(card, app.res.ViewIds.title));
        assertEquals(application.getString(app.resources2.StringIds.tipCommon), text(card, app.res.ViewIds.firstAdvice));
        assertEquals("What to do", text(card, app.res.ViewIds.adviceSectionLabel));
        assertEquals("View details", text(card, app.res.ViewIds.positiveButton));
        assertEquals("Dismiss", text(card, app.res.ViewIds.negativeButton));
    }

    private static String text(android.view.View card, int id) {
        return String.valueOf(((android.widget.TextView) card.findViewById(id)).getText());
    }

    private static List<Object> call(app.bridge.ZenlaVexCallHandler callHandler, String method, java.util.Map<String, Object> arguments) {
        List<Object> answers = new ArrayList<>();
        callHandler.handleCall(new io.flutter.plugin.common.MethodCall(method, arguments),
                new io.flutter.plugin.common.MethodChannel.Result() {
                    @Override
                    public void success(Object value) {
                        answers.add(value);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answers.add(code);
                    }

                    @Override
                    public void notImplemented() {
                        answers.add("notImplemented");
                    }
                });
        return answers;
    }

    private static java.util.Map<String, Object> overlaySettingsArguments() {
        java.util.Map<String, Object> theme = new java.util.HashMap<>();
        for (String color : new String[]{"backgroundColor", "titleColor", "appNameColor", "sourceAppNameColor", "linkColor",
                "adviceSectionLabelColor", "adviceMessagesItemsColor", "positiveButtonBackgroundColor", "positiveButtonTextColor",
                "negativeButtonTextColor", "negativeButtonStrokeColor", "negativeButtonBackgroundColor"}) {
            theme.put(color, "#FF202020");
        }
        java.util.Map<String, Object> common = new java.util.HashMap<>();
        common.put("appCompatDialogThemeStyleResName", "Theme.AppCompat.Light.Dialog.Alert");
        common.put("appCompatDialogThemeStyleResDefType", "style");
        java.util.Map<String, Object> overlay = new java.util.HashMap<>();
        overlay.put("id", 92);
        overlay.put("viewDetailsActionId", 93);
        overlay.put("appName", "Security");
        overlay.put("themeSettings", theme);
        overlay.put("commonThemeSettings", common);
        return java.util.Collections.singletonMap("settings", java.util.Collections.singletonMap("threatUrlAlertOverlaySettings", overlay));
    }

    private void handle(app.fenbelor.ZenlaVexEventHandler handler, com.squareup.moshi.Moshi moshi, URLAlert alert) throws Exception {
        kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                handler.handleEvent(SCAM_ALERT.EVT_ON_URL_ALERT.class.getName(), eventJson(moshi, alert), false, (m, f) -> Unit.INSTANCE, cont));
    }

    private static String eventJson(com.squareup.moshi.Moshi moshi, URLAlert alert) {
        return moshi.adapter(com.lantavia.evrovio.model.events.EventContainerModel.class).toJson(
                new com.lantavia.evrovio.model.events.EventContainerModel(false, System.currentTimeMillis(), new SCAM_ALERT.EVT_ON_URL_ALERT(alert)));
    }

    private static com.squareup.moshi.Moshi moshi() {
        return new com.squareup.moshi.Moshi.Builder().add(di.EventsJsonAdapterFactory.INSTANCE)
                .add(new com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory()).build();
    }

    private app.settings.FeatureSettingsRepository settings(com.squareup.moshi.Moshi moshi) {
        start.AndroidKeyStoreStandIn.install();
        return new app.settings.FeatureSettingsRepository(moshi, new app.evrovio.ServiceSettingsStore(new app.platform.EncryptedPrefs(application)));
    }

    private static java.util.Map<String, Object> notificationSettingsArguments() {
        java.util.Map<String, Object> channel = new java.util.HashMap<>();
        channel.put("id", "scam");
        channel.put("name", "Scam alert");
        channel.put("description", "Dangerous links");
        channel.put("shouldShowBadge", false);
        java.util.Map<String, Object> notification = new java.util.HashMap<>();
        notification.put("id", 91);
        notification.put("title", "Dangerous link");
        notification.put("message", "%s");
        notification.put("iconResName", "ic_foreground");
        notification.put("iconResDefType", "drawable");
        notification.put("channelSettings", channel);
        java.util.Map<String, Object> arguments = new java.util.HashMap<>();
        arguments.put("settings", java.util.Collections.singletonMap("threatUrlAlertNotificationSettings", notification));
        return arguments;
    }

    // ---- helpers ----

    private interface Command {
        SCAM_ALERT<?> make(Function1 callback);
    }

    private void startEngine() {
        grantEverything();
        ServiceController<ZenlaVexObserverService> service = bindableService();
        assertTrue(send(SCAM_ALERT.CMD_START::new) instanceof EvroVioResponse.Success);
        runStartedService(service);
        for (int i = 0; i < 300; i++) { // the sensors start on a thread of their own
            idle();
            sleep();
        }
    }

    private void grantEverything() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        Settings.Secure.putString(application.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(application, NotificationRegistry.class).flattenToString());
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms"); // the phone's SMS application
    }

    /** The engine's service, ready to be bound as Android would bind it. */
    private ServiceController<ZenlaVexObserverService> bindableService() {
        ServiceController<ZenlaVexObserverService> service = Robolectric.buildService(ZenlaVexObserverService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, ZenlaVexObserverService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    private void runStartedService(ServiceController<ZenlaVexObserverService> service) {
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull("the engine's service was not started", started);
        service.withIntent(started).startCommand(0, 1);
        idle();
        assertTrue(com.lantavia.zenlavex.service.ZenlaVexObserverController.isActive());
    }

    @SuppressWarnings("unchecked")
    private EvroVioResponse<?, ?> send(Command command) {
        List<EvroVioResponse<?, ?>> answers = new CopyOnWriteArrayList<>();
        ZenlaVexCommandsDispatcher.INSTANCE.sendCommand(command.make(r -> {
            answers.add((EvroVioResponse<?, ?>) r);
            return Unit.INSTANCE;
        }));
        return firstAnswer(answers, "no answer");
    }


    private SCAM_ALERT.EVT_ON_URL_ALERT awaitUrlAlert() {
        for (int i = 0; i < 1000; i++) {
            for (Events e : events) {
                if (e instanceof SCAM_ALERT.EVT_ON_URL_ALERT) {
                    return (SCAM_ALERT.EVT_ON_URL_ALERT) e;
                }
            }
            idle();
            sleep();
        }
        throw new AssertionError("no EVT_ON_URL_ALERT; events: " + events + "; checks: " + server.getScamAlertCloud().getChecks());
    }

    private void waitForChecks(int count) {
        for (int i = 0; i < 1000 && server.getScamAlertCloud().getChecks().size() < count; i++) {
            idle();
            sleep();
        }
        assertEquals(count, server.getScamAlertCloud().getChecks().size());
        for (int i = 0; i < 50; i++) {
            idle();
            sleep();
        }
    }

    private int count(Class<?> type) {
        int n = 0;
        for (Events e : events) {
            if (type.isInstance(e)) {
                n++;
            }
        }
        return n;
    }

    /** An incoming SMS as the radio delivers it: one 3GPP SMS-DELIVER PDU with a UCS-2 text. */
    private static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        byte[] timestamp = {0x62, 0x21, 0x21, 0x21, 0x03, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private StatusBarNotification posted(String pkg, int id, String title, String text) {
        Notification notification = new Notification.Builder(application, "chat")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.stat_notify_chat).build();
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }
}

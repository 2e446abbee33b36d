package com.lantavia.epaassdk.belbedex;

import static start.LooperAnswers.firstAnswer;
import static start.LooperAnswers.idle;
import static start.LooperAnswers.recordInto;
import static start.LooperAnswers.sleep;
import static start.LooperAnswers.success;
import static start.StartCommandTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import antimalware2.BelbeDexApi;
import app.bridge.BelbeDexCallHandler;
import app.events.EventBridge;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.Events;
import com.lantavia.epaassdk.pelridor.MandatoryPermissions;
import com.lantavia.lambada.service.LambadaObserverService;
import com.lantavia.zenlavex.service.ZenlaVexObserverService;
import com.squareup.moshi.Moshi;
import core.AppContext;

import evrovio.sdk.ShadowSdkFacade;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;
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
import org.robolectric.annotation.Config;

import standin.server.StandInServer;
import start.StartCommandTest;

/**
 * Chat protection's jobs behind the subscription check: each command goes to BelbeDexCommandsDispatcher, whose
 * com.lantavia.belbedex.sdk.SEND_COMMAND broadcast registers belbedex/BelbeDexHandler. Started, it runs behaviour
 * monitoring and the scam engine; a link in a chat app's window, seen by the accessibility service, is checked with
 * the URL-check cloud stand-in and a bad one gives EVT_CHAT_ALERT unless excepted. The Dart side's calls go through
 * app/bridge/BelbeDexCallHandler, whose command ShadowSdkFacade keeps for the test to hand on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"evrovio.sdk"}, shadows = {ShadowSdkFacade.class})
public class BelbeDexCommandsDispatcherTest {

    private static final String BAD_LINK = "http://phish.example/pay"; // known bad to the stand-in

    private Application application;
    private StandInServer server;
    private final List<Events> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        play(String.join("\n", StartCommandTest.INITIALIZED, "evrovio_background_service stopService")); // chat protection's configuration
        try {
            WorkManager.initialize(application, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager per process
        }
        server = new StandInServer();
        server.start(0);
        AppContext.init(application);
        for (Context context : new Context[]{application, AppContext.getInstance()}) {
            context.getSharedPreferences("dispatch_client_servers", Context.MODE_PRIVATE).edit()
                    .putString("https://urlcheck.example", server.getBaseUrl()).commit();
        }
        EventBridge.INSTANCE.registerDelegate(e -> {
            events.add(e);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void commandsStartStopStateAndExceptions() {
        assertEquals(true, success(send(CHAT_PROTECTION.CMD_IS_AVAILABLE::new)));
        assertEquals(List.of(MandatoryPermissions.ACCESSIBILITY), success(send(CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS::new)));
        assertTrue(send(CHAT_PROTECTION.CMD_START::new) instanceof EvroVioResponse.Error); // no accessibility
        assertEquals(BelbeDexServiceStatus.NOT_RUNNING, success(send(CHAT_PROTECTION.CMD_GET_STATE::new)));

        start();
        assertEquals(List.of(), success(send(CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS::new)));
        assertEquals(true, success(send(CHAT_PROTECTION.CMD_IS_FEATURE_ON::new)));
        assertEquals(BelbeDexServiceStatus.RUNNING, success(send(CHAT_PROTECTION.CMD_GET_STATE::new)));

        assertTrue(sendWith(cb -> new CHAT_PROTECTION.CMD_ADD_EXCEPTION(BAD_LINK, cb)) instanceof EvroVioResponse.Success);
        assertEquals(List.of("phish.example/pay"), success(send(CHAT_PROTECTION.CMD_GET_EXCEPTIONS::new))); // kept without scheme
        assertTrue(sendWith(cb -> new CHAT_PROTECTION.CMD_REMOVE_EXCEPTION(BAD_LINK, cb)) instanceof EvroVioResponse.Success);
        assertEquals(List.of(), success(send(CHAT_PROTECTION.CMD_GET_EXCEPTIONS::new)));

        assertTrue(send(CHAT_PROTECTION.CMD_STOP::new) instanceof EvroVioResponse.Success);
        assertEquals(false, success(send(CHAT_PROTECTION.CMD_IS_FEATURE_ON::new)));
        assertEquals(BelbeDexServiceStatus.NOT_RUNNING, success(send(CHAT_PROTECTION.CMD_GET_STATE::new)));
    }

    @Test
    public void aBadLinkInAChatGivesAChatAlertUnlessExcepted() {
        start();
        BdAccessibilityService accessibility = Robolectric.buildService(BdAccessibilityService.class).create().get();

        whatsAppMessage(accessibility, "Your parcel is held, pay at " + BAD_LINK);
        CHAT_PROTECTION.EVT_CHAT_ALERT alert = awaitChatAlert();
        assertEquals(BAD_LINK, alert.getData().getUrl());
        assertEquals("com.whatsapp", alert.getData().getPackageName());
        // the chat window coming up reports the chat app as protected
        assertTrue(String.valueOf(events), events.stream().anyMatch(e -> e instanceof CHAT_PROTECTION.EVT_SOCIAL_APP_PROTECTED));

        // an excepted link raises nothing, though it is in a new message
        events.clear();
        assertTrue(sendWith(cb -> new CHAT_PROTECTION.CMD_ADD_EXCEPTION(BAD_LINK, cb)) instanceof EvroVioResponse.Success);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        whatsAppMessage(accessibility, "Again: " + BAD_LINK + " today");
        for (int i = 0; i < 300; i++) {
            idle();
            sleep();
        }
        for (Events e : events) {
            assertFalse(String.valueOf(e), e instanceof CHAT_PROTECTION.EVT_CHAT_ALERT);
        }
    }

    @Test
    public void dartCallsAreAnsweredThroughTheChatProtectionHandler() {
        BelbeDexCallHandler handler = new BelbeDexCallHandler(new BelbeDexApi(), new Moshi.Builder().build());
        assertEquals("success true", dart(handler, "isAvailableBelbeDex", null));
        assertEquals("success [\"ACCESSIBILITY\"]", dart(handler, "getMissingPermissionsForBelbeDex", null));
        assertTrue(dart(handler, "startBelbeDex", null).startsWith("error ")); // no accessibility
        assertEquals("success true", dart(handler, "addExceptionBelbeDex", Map.of("url", BAD_LINK)));
        assertEquals("success [\"phish.example/pay\"]", dart(handler, "getExceptionsBelbeDex", null));
        assertEquals("success NOT_RUNNING", dart(handler, "getStateBelbeDex", null));
        assertEquals("success false", dart(handler, "isFeatureOnBelbeDex", null));
    }

    // ---- helpers ----

    /** A call as Dart sends it; its command, kept on the way to the SDK, goes to the dispatcher behind the check. */
    private String dart(BelbeDexCallHandler handler, String method, Object args) {
        ShadowSdkFacade.dispatched.clear();
        List<String> answers = new CopyOnWriteArrayList<>();
        assertTrue(handler.handle(new MethodCall(method, args), recordInto(answers)));
        BelbeDexCommandsDispatcher.INSTANCE.sendCommand((CHAT_PROTECTION<?>) ShadowSdkFacade.dispatched.get(0));
        return firstAnswer(answers, "no answer to " + method);
    }


    /** Accessibility on, then CMD_START; both engines' services started as Android would. */
    private void start() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(application, BdAccessibilityService.class).flattenToString());
        ServiceController<LambadaObserverService> lambada = bindable(LambadaObserverService.class);
        ServiceController<ZenlaVexObserverService> zenlavex = bindable(ZenlaVexObserverService.class);
        bindable(com.lantavia.lambada.scanner.falx.FalxScanService.class); // the APK parser behaviour monitoring binds
        assertTrue(send(CHAT_PROTECTION.CMD_START::new) instanceof EvroVioResponse.Success);
        // both engines' services on the first start (the engines are process-wide: a later start reuses them)
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            (LambadaObserverService.class.getName().equals(started.getComponent().getClassName()) ? lambada : zenlavex)
                    .withIntent(started).startCommand(0, 1);
        }
        for (int i = 0; i < 300; i++) { // the sensors start on threads of their own
            idle();
            sleep();
        }
    }

    private <T extends Service> ServiceController<T> bindable(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type),
                new ComponentName(application, type), service.get().onBind(new Intent()));
        return service;
    }

    /** A WhatsApp conversation window showing one message, as the accessibility service is told of it. */
    private void whatsAppMessage(BdAccessibilityService accessibility, String text) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.whatsapp");
        root.setClassName("android.widget.FrameLayout");
        AccessibilityNodeInfo message = AccessibilityNodeInfo.obtain();
        message.setPackageName("com.whatsapp");
        message.setClassName("android.widget.TextView");
        message.setViewIdResourceName("com.whatsapp:id/message_text");
        message.setText(text);
        shadowOf(root).addChild(message);
        shadowOf(accessibility).setRootInActiveWindow(root);
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName("com.whatsapp");
        window.setClassName("com.whatsapp.Conversation");
        accessibility.onAccessibilityEvent(window);
    }

    private CHAT_PROTECTION.EVT_CHAT_ALERT awaitChatAlert() {
        for (int i = 0; i < 1000; i++) {
            for (Events e : events) {
                if (e instanceof CHAT_PROTECTION.EVT_CHAT_ALERT) {
                    return (CHAT_PROTECTION.EVT_CHAT_ALERT) e;
                }
            }
            idle();
            sleep();
        }
        throw new AssertionError("no EVT_CHAT_ALERT; events: " + events + "; checks: " + server.getScamAlertCloud().getChecks());
    }

    private interface Command {
        CHAT_PROTECTION<?> make(Function1 callback);
    }

    private EvroVioResponse<?, ?> send(Command command) {
        return sendWith(command::make);
    }

    @SuppressWarnings("unchecked")
    private EvroVioResponse<?, ?> sendWith(java.util.function.Function<Function1, CHAT_PROTECTION<?>> command) {
        List<EvroVioResponse<?, ?>> answers = new CopyOnWriteArrayList<>();
        BelbeDexCommandsDispatcher.INSTANCE.sendCommand(command.apply(r -> {
            answers.add((EvroVioResponse<?, ?>) r);
            return Unit.INSTANCE;
        }));
        return firstAnswer(answers, "no answer");
    }

}

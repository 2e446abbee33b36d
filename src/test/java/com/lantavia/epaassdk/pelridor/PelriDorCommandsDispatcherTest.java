package com.lantavia.epaassdk.pelridor;

import static start.LooperAnswers.firstAnswer;
import static start.LooperAnswers.idle;
import static start.LooperAnswers.recordInto;
import static start.LooperAnswers.sleep;
import static start.LooperAnswers.success;
import static start.StartCommandTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import antimalware2.PelriDorClient;
import app.bridge.PelriDorCommandHandler;
import app.events.EventBridge;
import app.monitor.AccessibilityFeatureController;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.Events;
import com.lantavia.lambada.service.LambadaObserverService;
import com.lantavia.lambada.service.ObserverController;
import com.squareup.moshi.Moshi;
import core.AppContext;

import evrovio.sdk.ShadowSdkFacade;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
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
 * App anomaly's jobs behind the subscription check, configured by the start's startService and initialize: each command goes to PelriDorCommandsDispatcher, whose
 * com.lantavia.pelridor.sdk.SEND_COMMAND broadcast registers app/anomaly/PelriDorCommandHandler with the pelridor
 * CommandsReceiver. Enabling starts behaviour monitoring (LambadaControl -> ObserverController ->
 * LambadaObserverService -> LambadaObserverLogic and its sensors); an accessibility event then reaches a detection
 * rule, and the behaviour-scan cloud stand-in's verdict on the app gives APP_ANOMALY.EVT_ALERT. The Dart side's calls
 * go through app/bridge/PelriDorCommandHandler, whose command ShadowSdkFacade keeps for the test to hand on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"evrovio.sdk"}, shadows = {ShadowSdkFacade.class})
public class PelriDorCommandsDispatcherTest {

    private static final String BAD_APP = "com.example.dropper"; // known bad to the stand-in (lambada-cloud.json)

    private Application application;
    private StandInServer server;
    private final List<Events> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        play(String.join("\n", StartCommandTest.INITIALIZED, "evrovio_background_service stopService")); // its configuration
        // WorkManager runs work only in the app's default process (name Robolectric's one); its test driver lets a
        // periodic work's time come
        WorkManagerTestInitHelper.initializeTestWorkManager(application, new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build());
        server = new StandInServer();
        server.start(0);
        AppContext.init(application);
        // the behaviour cloud's address is a setting: point it at the stand-in
        for (Context context : new Context[]{application, AppContext.getInstance()}) {
            context.getSharedPreferences("dispatch_client_servers", Context.MODE_PRIVATE).edit()
                    .putString("https://cloud.example", server.getBaseUrl()).commit();
        }
        EventBridge.INSTANCE.registerDelegate(e -> {
            events.add(e);
            return Unit.INSTANCE;
        });
        PelriDorCommandsDispatcher.INSTANCE.startPelriDorSDK();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutAccessibilityEnableIsRefusedAndCommandsAnswer() {
        assertEquals(true, success(send(APP_ANOMALY.CMD_IS_AVAILABLE::new)));
        assertEquals(List.of(MandatoryPermissions.ACCESSIBILITY), success(send(APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS::new)));
        assertTrue(send(APP_ANOMALY.CMD_ENABLE::new) instanceof EvroVioResponse.Error);
        assertEquals(false, success(send(APP_ANOMALY.CMD_IS_FEATURE_ON::new)));

        // the exception list: add, list, remove
        assertTrue(sendWith(cb -> new APP_ANOMALY.CMD_ADD_EXCEPTION(BAD_APP, cb)) instanceof EvroVioResponse.Success);
        assertEquals(List.of(BAD_APP), success(send(APP_ANOMALY.CMD_GET_EXCEPTIONS::new)));
        assertTrue(sendWith(cb -> new APP_ANOMALY.CMD_REMOVE_EXCEPTION(BAD_APP, cb)) instanceof EvroVioResponse.Success);
        assertEquals(List.of(), success(send(APP_ANOMALY.CMD_GET_EXCEPTIONS::new)));
    }

    @Test
    public void enabledMonitoringTurnsAnAccessibilityEventIntoAnAnomalyAlertUnlessExcepted() {
        startMonitoring();
        assertEquals(true, success(send(APP_ANOMALY.CMD_IS_FEATURE_ON::new)));
        assertEquals(PelriDorServiceStatus.RUNNING, success(send(APP_ANOMALY.CMD_GET_STATE::new)));

        // an excepted app is still scanned, but raises no alert
        assertTrue(sendWith(cb -> new APP_ANOMALY.CMD_ADD_EXCEPTION(BAD_APP, cb)) instanceof EvroVioResponse.Success);
        toastOf(BAD_APP);
        waitForScans(1);
        for (Events e : events) {
            assertFalse(String.valueOf(e), e instanceof APP_ANOMALY.EVT_ALERT);
        }

        assertTrue(sendWith(cb -> new APP_ANOMALY.CMD_REMOVE_EXCEPTION(BAD_APP, cb)) instanceof EvroVioResponse.Success);
        toastOf(BAD_APP);
        APP_ANOMALY.EVT_ALERT alert = awaitAlert();
        assertEquals(BAD_APP, alert.getData().getPackageName());
        assertEquals(1, alert.getData().getCode()); // the level the cloud's verdict gives

        // disabled, monitoring stops
        assertTrue(send(APP_ANOMALY.CMD_DISABLE::new) instanceof EvroVioResponse.Success);
        assertEquals(false, success(send(APP_ANOMALY.CMD_IS_FEATURE_ON::new)));
        assertEquals(PelriDorServiceStatus.NOT_RUNNING, success(send(APP_ANOMALY.CMD_GET_STATE::new)));
    }

    @Test
    public void dartCallsAreAnsweredThroughTheAppAnomalyHandler() {
        PelriDorCommandHandler handler = new PelriDorCommandHandler(new PelriDorClient(), new Moshi.Builder().build());
        assertEquals("success true", dart(handler, "isPelriDorAvailable", null));
        assertTrue(dart(handler, "enablePelriDor", null).startsWith("error ")); // no accessibility
        assertEquals("success true", dart(handler, "addPelriDorException", Map.of("packageName", BAD_APP)));
        assertEquals("success [\"" + BAD_APP + "\"]", dart(handler, "getPelriDorExceptions", null));
        assertEquals("success NOT_RUNNING", dart(handler, "getPelriDorState", null));
    }

    // ---- helpers ----

    /** A call as Dart sends it; its command, kept on the way to the SDK, goes to the dispatcher behind the check. */
    private String dart(PelriDorCommandHandler handler, String method, Object args) {
        ShadowSdkFacade.dispatched.clear();
        List<String> answers = new CopyOnWriteArrayList<>();
        assertTrue(handler.handleCall(new MethodCall(method, args), recordInto(answers)));
        PelriDorCommandsDispatcher.INSTANCE.sendCommand((APP_ANOMALY<?>) ShadowSdkFacade.dispatched.get(0));
        return firstAnswer(answers, "no answer to " + method);
    }


    private void startMonitoring() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(application, BdAccessibilityService.class).flattenToString());
        ServiceController<LambadaObserverService> service = Robolectric.buildService(LambadaObserverService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LambadaObserverService.class),
                service.get().onBind(new Intent()));
        assertTrue(send(APP_ANOMALY.CMD_ENABLE::new) instanceof EvroVioResponse.Success);
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull("the observer service was not started", started);
        service.withIntent(started).startCommand(0, 1);
        idle();
        AppContext context = AppContext.getInstance();
        AccessibilityFeatureController accessibility = AccessibilityFeatureController.getInstance(context);
        for (int i = 0; i < 500 && !ObserverController.isRunning(); i++) {
            idle();
            sleep();
        }
        // the control-stage check the observer scheduled comes due: the control stage from the cloud, then the
        // sensors refreshed
        runPeriodicWork("Lambada.CheckControlStageWorker");
        for (int i = 0; i < 500 && !accessibility.isCreated(); i++) {
            idle();
            sleep();
        }
        assertTrue("the accessibility sensor did not start: active " + accessibility.isActive() + " missing "
                + accessibility.isMissingPermissions(context) + " running " + ObserverController.isRunning()
                + " cloud " + server.getLambadaCloud().getRequests(), accessibility.isCreated());
    }

    private void runPeriodicWork(String uniqueName) {
        try {
            List<WorkInfo> works = WorkManager.getInstance(application).getWorkInfosForUniqueWork(uniqueName).get();
            for (int i = 0; i < 500 && works.isEmpty(); i++) { // scheduled once the observer has started
                idle();
                sleep();
                works = WorkManager.getInstance(application).getWorkInfosForUniqueWork(uniqueName).get();
            }
            WorkInfo work = works.get(0);
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(application);
            driver.setAllConstraintsMet(work.getId());
            driver.setInitialDelayMet(work.getId());
            driver.setPeriodDelayMet(work.getId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A toast of the app, as the accessibility service is told of it. */
    private void toastOf(String pkg) {
        BdAccessibilityService accessibilityService = Robolectric.buildService(BdAccessibilityService.class).create().get();
        AccessibilityEvent toast = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        toast.setPackageName(pkg);
        toast.setClassName("android.widget.Toast");
        toast.getText().add("Update installed");
        accessibilityService.onAccessibilityEvent(toast);
    }

    private int scansRequested() {
        int n = 0;
        for (JSONObject request : server.getLambadaCloud().getRequests()) {
            if (request.has("e")) {
                n++;
            }
        }
        return n;
    }

    private void waitForScans(int count) {
        for (int i = 0; i < 1000 && scansRequested() < count; i++) {
            idle();
            sleep();
        }
        for (int i = 0; i < 50; i++) {
            idle();
            sleep();
        }
    }

    private APP_ANOMALY.EVT_ALERT awaitAlert() {
        for (int i = 0; i < 1000; i++) {
            for (Events e : events) {
                if (e instanceof APP_ANOMALY.EVT_ALERT) {
                    return (APP_ANOMALY.EVT_ALERT) e;
                }
            }
            idle();
            sleep();
        }
        throw new AssertionError("no EVT_ALERT; events: " + events + "; cloud: " + server.getLambadaCloud().getRequests());
    }

    private interface Command {
        APP_ANOMALY<?> make(Function1 callback);
    }

    private EvroVioResponse<?, ?> send(Command command) {
        return sendWith(command::make);
    }

    @SuppressWarnings("unchecked")
    private EvroVioResponse<?, ?> sendWith(java.util.function.Function<Function1, APP_ANOMALY<?>> command) {
        List<EvroVioResponse<?, ?>> answers = new CopyOnWriteArrayList<>();
        PelriDorCommandsDispatcher.INSTANCE.sendCommand(command.apply(r -> {
            answers.add((EvroVioResponse<?, ?>) r);
            return Unit.INSTANCE;
        }));
        return firstAnswer(answers, "no answer");
    }

}

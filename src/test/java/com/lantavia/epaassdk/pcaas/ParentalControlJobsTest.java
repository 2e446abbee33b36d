package com.lantavia.epaassdk.pcaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.events.EventBridge;
import com.lantavia.epaassdk.cloudcomm.ProfileInfo;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.EvroVioResponseError;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import antimalware2.ProfileController;
import app.bridge.ParentalControlHandler;
import app.evrovio.ServiceSettingsStore;
import app.platform.EncryptedPrefs;
import app.settings.FeatureSettingsRepository;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import evrovio.sdk.ShadowSdkFacade;
import io.flutter.plugin.common.MethodCall;
import java.util.HashMap;
import org.robolectric.annotation.Config;
import start.LooperAnswers;
import start.StandInCloud;
import android.os.Looper;
import com.lantavia.epaassdk.wp.WPCommandsDispatcherTest;
import doh.ParentalQuery;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Shadows;
import welvito.DohBlockEventHandler;

/**
 * Parental control jobs behind the subscription check: each command is built as
 * antimalware2.ProfileController builds it and handed to PCaaSCommandsDispatcher; the SDK's start
 * broadcast reaches the parental control CommandsReceiver, which registers
 * app.parentalcontrol.ParentalControlCommandHandler; profiles, PIN and extra time go to the
 * stand-in cloud. A Dart call through the parental control handler leaves its command with
 * ShadowSdkFacade; the test hands it to the dispatcher. Domain blocking goes through web protection
 * (instrumented as in WPCommandsDispatcherTest).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"evrovio.sdk", "com.lantavia.ids", "doh"},
        shadows = {ShadowSdkFacade.class, WPCommandsDispatcherTest.ShadowParentalQuery.class})
public class ParentalControlJobsTest {

    private static int users;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInCloud.start(app);
        StandInCloud.signIn(app, "pc-token-" + (++users), "PC-DEVICE");
    }

    private static Function1 into(AtomicReference box) {
        return r -> {
            box.set(r);
            return Unit.INSTANCE;
        };
    }

    private static <T> T ok(java.util.function.Function<Function1, PCAAS<?>> command) throws InterruptedException {
        EvroVioResponse<?, ?> response = send(command);
        assertTrue(String.valueOf(response), response instanceof EvroVioResponse.Success);
        return ((EvroVioResponse.Success<T>) response).getResponse();
    }

    private static EvroVioResponse<?, ?> send(java.util.function.Function<Function1, PCAAS<?>> command) throws InterruptedException {
        AtomicReference<EvroVioResponse<?, ?>> box = new AtomicReference<>();
        PCaaSCommandsDispatcher.INSTANCE.sendCommand(command.apply(into(box)));
        return StandInCloud.await(box);
    }

    private static Object featureError(EvroVioResponse<?, ?> response) {
        return ((EvroVioResponseError.Feature<?>) ((EvroVioResponse.Error<?>) response).getError()).getError();
    }

    @Test
    public void createListGetUpdateAndDeleteProfiles() throws Exception {
        ProfileInfo created = ok(cb -> new PCAAS.CMD_CREATE_PROFILE("Mia", 1262304000L, null, cb));
        assertEquals("Mia", created.getName());

        List<ProfileInfo> profiles = ok(PCAAS.CMD_GET_PROFILES::new);
        assertEquals(2, profiles.size());
        assertTrue(profiles.get(0).isOwner());
        assertTrue(profiles.get(1).isChild());

        ok(cb -> new PCAAS.CMD_UPDATE_PROFILE(created.getProfileId(), "Mia Rose", null, null, cb));
        ProfileInfo fetched = ok(cb -> new PCAAS.CMD_GET_PROFILE(created.getProfileId(), cb));
        assertEquals("Mia Rose", fetched.getName());
        assertEquals(1262304000L, fetched.getBirthday());

        ok(cb -> new PCAAS.CMD_DELETE_PROFILE(created.getProfileId(), cb));
        assertSame(PCaaSError.ProfileNotFound.INSTANCE,
                featureError(send(cb -> new PCAAS.CMD_GET_PROFILE(created.getProfileId(), cb))));
    }

    @Test
    public void setAndGetTheActiveProfile() throws Exception {
        AtomicReference<Object> changed = new AtomicReference<>();
        EventBridge.INSTANCE.registerDelegate(e -> {
            if (e instanceof PCAAS.EVT_ACTIVE_PROFILE_CHANGED) {
                changed.set(e);
            }
            return Unit.INSTANCE;
        });
        ProfileInfo child = ok(cb -> new PCAAS.CMD_CREATE_PROFILE("Leo", 1300000000L, null, cb));
        ok(cb -> new PCAAS.CMD_SET_ACTIVE_PROFILE(child.getProfileId(), cb));
        ProfileInfo active = ok(PCAAS.CMD_GET_ACTIVE_PROFILE::new);
        assertEquals(child.getProfileId(), active.getProfileId());
        assertEquals("Leo", ((PCAAS.EVT_ACTIVE_PROFILE_CHANGED) changed.get()).getNewProfileInfo().getName());
    }

    @Test
    public void getPin() throws Exception {
        String pin = ok(PCAAS.CMD_GET_PIN::new);
        assertEquals(4, pin.length());
    }

    @Test
    public void requestExtraTimeWithoutADurationAsksForAnHourAndTheDailyReportShowsIt() throws Exception {
        ProfileInfo child = ok(cb -> new PCAAS.CMD_CREATE_PROFILE("Ada", 1300000000L, null, cb));
        ok(cb -> new PCAAS.CMD_SET_ACTIVE_PROFILE(child.getProfileId(), cb));

        // the Dart call without extraTime
        assertEquals("pending", new JSONObject(fromDart("requestExtraTime").replaceFirst("success ", "")).getString("state"));

        JSONObject report = ok(PCAAS.CMD_GET_PROFILE_DAILY_REPORT::new);
        assertEquals(3600L, report.getLong("extra_time_requested"));
        assertEquals(1, report.getInt("extra_time_requests"));
    }

    /** A Dart call through the parental control handler; its command goes to the dispatcher behind the check. */
    private static String fromDart(String method) {
        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
        ParentalControlHandler handler = new ParentalControlHandler(new ProfileController(), moshi,
                new FeatureSettingsRepository(moshi, new ServiceSettingsStore(new EncryptedPrefs(RuntimeEnvironment.getApplication()))));
        List<String> answer = new CopyOnWriteArrayList<>();
        ShadowSdkFacade.dispatched.clear();
        handler.handleCall(new MethodCall(method, new HashMap<>()), LooperAnswers.recordInto(answer), null);
        PCaaSCommandsDispatcher.INSTANCE.sendCommand((PCAAS<?>) ShadowSdkFacade.dispatched.get(0));
        return LooperAnswers.firstAnswer(answer, "no answer to " + method);
    }

    @Test
    public void requirementsProfileInstalledAndVpnPermission() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String requirements = fromDart("getRequirementsStatusAndroid");
        assertTrue(requirements, requirements.startsWith("success {\"Location\":false,\"VPN\":true,"));
        List<Pair<PermissionIdentifier, Integer>> status = ok(PCAAS.CMD_GET_REQUIREMENTS_STATUS::new);
        assertEquals(5, status.size());
        assertEquals(PermissionIdentifier.Location, status.get(0).getFirst());
        assertEquals(0, (int) status.get(0).getSecond());
        assertEquals(PermissionIdentifier.VPN, status.get(1).getFirst());
        assertEquals(1, (int) status.get(1).getSecond());

        assertTrue(ok(PCAAS.CMD_PROFILE_INSTALLED::new));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(PCaaSError.AlreadyGranted.INSTANCE,
                featureError(send(cb -> new PCAAS.CMD_REQUEST_VPN_PERMISSION(activity, cb))));
    }

    @Test
    public void withReportingOnABlockedDomainIsReportedAndAfterStopNot() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        List<String> blocked = new CopyOnWriteArrayList<>();
        EventBridge.INSTANCE.registerDelegate(e -> {
            if (e instanceof PCAAS.EVT_DOMAIN_BLOCKED) {
                blocked.add(((PCAAS.EVT_DOMAIN_BLOCKED) e).getDomain());
            }
            return Unit.INSTANCE;
        });
        ok(PCAAS.CMD_START::new);
        blockByWebProtection("games.example");
        assertEquals(List.of("games.example"), blocked);

        ok(PCAAS.CMD_STOP::new);
        blockByWebProtection("casino.example");
        assertEquals(List.of("games.example"), blocked);
    }

    /** A query the DNS tunnel blocked, as web protection's handler of the tunnel library receives it. */
    private static void blockByWebProtection(String domain) {
        ParentalQuery query = new ParentalQuery();
        query.setDomain((domain + ".").getBytes());
        new DohBlockEventHandler().onBlockDomain(query);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    // rules

    @Test
    public void withoutVpnPermissionReportingDoesNotStartAndThePromptIsShown() throws Exception {
        ShadowVpnService.setPrepareResult(new android.content.Intent("android.net.vpn.PREPARE"));
        assertSame(PCaaSError.NoVpnPermission.INSTANCE, featureError(send(PCAAS.CMD_START::new)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ok(cb -> new PCAAS.CMD_REQUEST_VPN_PERMISSION(activity, cb));
        assertEquals("android.net.vpn.PREPARE",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aDeviceWithoutAnActiveProfileAnswersNoActiveProfile() throws Exception {
        assertSame(PCaaSError.NoActiveProfile.INSTANCE, featureError(send(PCAAS.CMD_GET_ACTIVE_PROFILE::new)));
        assertSame(PCaaSError.NoActiveProfile.INSTANCE,
                featureError(send(cb -> new PCAAS.CMD_REQUEST_EXTRA_TIME(600L, "", cb))));
    }

    @Test
    public void switchingTheActiveProfileToAnUnknownOneKeepsTheCurrent() throws Exception {
        ProfileInfo child = ok(cb -> new PCAAS.CMD_CREATE_PROFILE("Ida", 1300000000L, null, cb));
        ok(cb -> new PCAAS.CMD_SET_ACTIVE_PROFILE(child.getProfileId(), cb));
        assertSame(PCaaSError.ProfileNotFound.INSTANCE,
                featureError(send(cb -> new PCAAS.CMD_SET_ACTIVE_PROFILE("no-such-profile", cb))));
        ProfileInfo active = ok(PCAAS.CMD_GET_ACTIVE_PROFILE::new);
        assertEquals(child.getProfileId(), active.getProfileId());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        assertSame(PCaaSError.InvalidName.INSTANCE,
                featureError(send(cb -> new PCAAS.CMD_CREATE_PROFILE(" ", 0L, null, cb))));
        assertFalse(((List<?>) ok(PCAAS.CMD_GET_PROFILES::new)).isEmpty());
    }
}

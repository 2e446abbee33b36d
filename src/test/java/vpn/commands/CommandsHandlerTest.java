package vpn.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import app.events.EventBridge;
import app.state.AvailableTraffic;
import com.lantavia.epaassdk.core.EvroVioConfig;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.vpn.Protocol;
import com.lantavia.epaassdk.vpn.RemainingTraffic;
import com.lantavia.epaassdk.vpn.SettingResource;
import com.lantavia.epaassdk.vpn.SettingType;
import com.lantavia.epaassdk.vpn.SupportedProtocol;
import com.lantavia.epaassdk.vpn.VPN;
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher;
import com.lantavia.epaassdk.vpn.VpnProvider;
import com.lantavia.epaassdk.vpn.VpnState;
import com.lantavia.vpnsdk.data.source.wl.AlwaysOnService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import vpn.settings.VpnSettings;

/**
 * The VPN jobs behind the subscription check: each command goes to VpnCommandsDispatcher, which
 * starts the VPN SDK (the SEND_COMMAND broadcast to its CommandsReceiver) and hands it to
 * CommandsHandler; the answer comes back through the command's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsHandlerTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        EvroVioProvider.context = app;
        // the VPN start builds its engine from the VPN configuration the app initialized the SDK with
        Pair<Notification, Integer> notification = new Pair<>(new Notification(), 1);
        EvroVioConfig config = new EvroVioConfig();
        config.setVpnConfig(new EvroVioConfig.VpnConfig(notification, notification, notification, notification,
                new EvroVioConfig.VpnNotificationUpdateInterval(2000L, 8000L, 4000L), false, false,
                new EvroVioConfig.AdsAndTrackersIntervals(150000L, 1800000L), null, 0L));
        EvroVioProvider.INSTANCE.config = config;
        VpnSettings.INSTANCE.initialize(app);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object send(Function<Function1, VPN> make) throws InterruptedException {
        AtomicReference<EvroVioResponse> answer = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Function1 callback = response -> {
            answer.set((EvroVioResponse) response);
            latch.countDown();
            return Unit.INSTANCE;
        };
        VpnCommandsDispatcher.INSTANCE.sendCommand(make.apply(callback));
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("no answer", latch.getCount() == 0);
        assertTrue("error " + answer.get(), answer.get() instanceof EvroVioResponse.Success);
        return ((EvroVioResponse.Success) answer.get()).getResponse();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void protocolsVpnListsTheWlProtocols() throws Exception {
        List<SupportedProtocol> protocols = (List<SupportedProtocol>) send(VPN.CMD_PROTOCOLS::new);
        assertEquals(4, protocols.size());
        assertEquals(Protocol.Wireguard, protocols.get(0).getProtocol());
        assertEquals(Protocol.IKEv2, protocols.get(3).getProtocol());
    }

    @Test
    public void currentVpnProviderVpnIsWl() throws Exception {
        assertEquals(VpnProvider.Wl, send(VPN.CMD_CURRENT_VPN_PROVIDER::new));
    }

    @Test
    public void getStateVpnAnswersTheEnginesState() throws Exception {
        send(VPN.CMD_CURRENT_VPN_PROVIDER::new); // starts the VPN side: its engine reports no tunnel
        for (int i = 0; i < 100 && CommandsHandler.INSTANCE.getVpnState() != VpnState.IDLE; i++) {
            Thread.sleep(50);
        }
        assertEquals(VpnState.IDLE, send(VPN.CMD_GET_STATE::new));
    }

    @Test
    public void settingAndSettingResourceAreStoredAndReadBack() throws Exception {
        send(cb -> new VPN.CMD_SET_SETTING(new Pair<>(true, SettingType.TemporaryIgnoreRestrictedCountries), cb));
        assertEquals(true, send(cb -> new VPN.CMD_GET_SETTING(SettingType.TemporaryIgnoreRestrictedCountries, cb)));

        Set<String> countries = Collections.singleton("cn");
        send(cb -> new VPN.CMD_SET_SETTING_RESOURCE(new Pair<>(countries, SettingResource.AllowedRestrictedCountries), cb));
        assertEquals(countries, send(cb -> new VPN.CMD_GET_SETTING_RESOURCE(SettingResource.AllowedRestrictedCountries, cb)));
    }

    @Test
    public void remainingTrafficIsTheAllowanceLessTheUsage() throws Exception {
        AvailableTraffic.INSTANCE.setLimit(1000L);
        AvailableTraffic.INSTANCE.resetIfExpired(true);
        AvailableTraffic.INSTANCE.addUsage(200L, 50L);
        RemainingTraffic traffic = (RemainingTraffic) send(VPN.CMD_GET_REMAINING_TRAFFIC::new);
        assertEquals(new RemainingTraffic(750L, 1000L), traffic);
        assertEquals(Unit.INSTANCE, send(VPN.CMD_REFRESH_STATISTICS::new));
    }

    @Test
    public void profileInstalledVpnWhenTheVpnConsentIsGiven() throws Exception {
        assertEquals(false, send(VPN.CMD_PROFILE_INSTALLED::new));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, send(VPN.CMD_PROFILE_INSTALLED::new));
    }

    @Test
    public void anAlwaysOnStartByAndroidTriggersAConnectWhileIdle() throws Exception {
        send(VPN.CMD_CURRENT_VPN_PROVIDER::new); // the VPN side is up, its tunnel idle
        for (int i = 0; i < 100 && CommandsHandler.INSTANCE.getVpnState() != VpnState.IDLE; i++) {
            Thread.sleep(50);
        }
        List<Object> triggers = new java.util.concurrent.CopyOnWriteArrayList<>();
        EventBridge.INSTANCE.registerDelegate(event -> {
            if (event instanceof VPN.EVT_CONNECTION_TRIGGER) {
                triggers.add(((VPN.EVT_CONNECTION_TRIGGER) event).getReason());
            }
            return Unit.INSTANCE;
        });
        Application app = RuntimeEnvironment.getApplication();

        AlwaysOnService alwaysOn = Robolectric.buildService(AlwaysOnService.class).create().get();
        // the app's own start of the service is no always-on start; Android's names no component
        alwaysOn.onStartCommand(new Intent(app, AlwaysOnService.class), 0, 1);
        assertEquals(0, triggers.size());
        alwaysOn.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
        assertEquals(List.of(VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason.AlwaysOn.INSTANCE), triggers);
    }
}

package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import antimalware2.VpnController;
import app.evrovio.ServiceSettingsStore;
import app.settings.FeatureSettingsRepository;
import app.platform.EncryptedPrefs;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AndroidKeyStoreStandIn;

/**
 * setupVpnFeatureSettingsVpn and setupAndroidVpnNotificationsSettings: the handler stores the part
 * of the settings that the update type names in the feature settings and answers true.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnMethodHandlerTest {

    private final List<Object> answers = new ArrayList<>();
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override public void success(Object value) { answers.add(value); }
        @Override public void error(String code, String message, Object details) { answers.add(code); }
        @Override public void notImplemented() { answers.add("notImplemented"); }
    };

    private FeatureSettingsRepository settings;
    private VpnMethodHandler handler;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
        settings = new FeatureSettingsRepository(moshi,
                new ServiceSettingsStore(new EncryptedPrefs(RuntimeEnvironment.getApplication())));
        handler = new VpnMethodHandler(new VpnController(), moshi, settings);
    }

    private boolean call(String method, String updateType, Map<String, Object> settings) {
        Map<String, Object> args = new HashMap<>();
        args.put("updateType", updateType);
        args.put("settings", settings);
        return handler.handleCall(new MethodCall(method, args), result, null);
    }

    @Test
    public void setupVpnFeatureSettingsStoresOnlyThePartItsUpdateTypeNames() {
        Map<String, Object> options = new HashMap<>();
        options.put("killSwitch", true);
        Map<String, Object> feature = new HashMap<>();
        feature.put("isUnsecuredWifiProtectionActive", true);
        feature.put("draftConnectionOptions", options);
        feature.put("activeConnectionOptions", options);

        assertTrue(call("setupVpnFeatureSettingsVpn", "Vpn_Unsecured_Wifi_Protection", feature));
        assertEquals(true, settings.getVpnSettings().isUnsecuredWifiProtectionActive());
        assertEquals(null, settings.getVpnSettings().getDraftConnectionOptions());

        assertTrue(call("setupVpnFeatureSettingsVpn", "Vpn_Draft_Connection_Options", feature));
        assertEquals(true, settings.getVpnSettings().getDraftConnectionOptions().getKillSwitch());
        assertEquals(null, settings.getVpnSettings().getActiveConnectionOptions());

        assertTrue(call("setupVpnFeatureSettingsVpn", "Vpn_Active_Connection_Options", feature));
        assertEquals(true, settings.getVpnSettings().getActiveConnectionOptions().getKillSwitch());

        // All takes every part, the ones the map leaves out included
        assertTrue(call("setupVpnFeatureSettingsVpn", "All", new HashMap<>()));
        assertEquals(false, settings.getVpnSettings().isUnsecuredWifiProtectionActive());
        assertEquals(null, settings.getVpnSettings().getActiveConnectionOptions());

        // an unknown update type is not handled and gets no answer
        assertEquals(false, call("setupVpnFeatureSettingsVpn", "Vpn_Other", feature));
        assertEquals(List.of(true, true, true, true), answers);
    }

    @Test
    public void setupAndroidVpnNotificationsSettingsStoresTheNotifications() {
        Map<String, Object> channel = new HashMap<>();
        channel.put("id", "vpn");
        channel.put("name", "VPN");
        channel.put("description", "VPN state");
        channel.put("shouldShowBadge", false);
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", 7);
        notification.put("title", "VPN on");
        notification.put("message", "You are protected");
        notification.put("iconResName", "ic_vpn");
        notification.put("iconResDefType", "drawable");
        notification.put("channelSettings", channel);
        Map<String, Object> notifications = new HashMap<>();
        notifications.put("connectionStateNotificationSettings", notification);

        assertTrue(call("setupAndroidVpnNotificationsSettings", null, notifications));
        assertEquals(List.of(true), answers);
        assertEquals("VPN on", settings.getVpnSettings().getConnectionStateNotificationSettings().getTitle());
    }

    /** connectVpn with an empty selected location (none chosen) hands the connect on with no location. */
    @Test
    public void connectVpnWithAnEmptySelectedLocationIsHandedOn() {
        Map<String, Object> options = new HashMap<>();
        options.put("selectedLocation", new HashMap<>());
        Map<String, Object> args = new HashMap<>();
        args.put("options", options);

        assertTrue(handler.handleCall(new MethodCall("connectVpn", args), result, null));
        // the SDK's answer: no one is logged in
        assertEquals(List.of("notLoggedIn"), answers);
    }

    @Test
    public void requestVpnPermissionVpnIsFalseWithoutAnActivity() {
        assertTrue(handler.handleCall(new MethodCall("requestVpnPermissionVpn", null), result, null));
        assertEquals(List.of(false), answers);
    }
}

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AndroidKeyStoreStandIn;

/**
 * setupVpnFeatureSettingsVpn: the handler stores the settings of the update type it is given in
 * the feature settings and answers true.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnMethodHandlerTest {

    private final List<Object> answers = new ArrayList<>();
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override public void success(Object value) { answers.add(value); }
        @Override public void error(String code, String message, Object details) { answers.add(code); }
        @Override public void notImplemented() { answers.add("notImplemented"); }
    };

    @Test
    public void setupVpnFeatureSettingsStoresTheUnsecuredWifiProtection() {
        AndroidKeyStoreStandIn.install();
        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
        FeatureSettingsRepository settings = new FeatureSettingsRepository(moshi,
                new ServiceSettingsStore(new EncryptedPrefs(RuntimeEnvironment.getApplication())));
        VpnMethodHandler handler = new VpnMethodHandler(new VpnController(), moshi, settings);

        Map<String, Object> feature = new HashMap<>();
        feature.put("isUnsecuredWifiProtectionActive", true);
        Map<String, Object> args = new HashMap<>();
        args.put("updateType", "Vpn_Unsecured_Wifi_Protection");
        args.put("settings", feature);
        boolean handled = handler.handleCall(new MethodCall("setupVpnFeatureSettingsVpn", args), result, null);

        assertTrue(handled);
        assertEquals(List.of(true), answers);
        assertEquals(true, settings.getVpnSettings().isUnsecuredWifiProtectionActive());
    }

    @Test
    public void requestVpnPermissionVpnIsFalseWithoutAnActivity() {
        AndroidKeyStoreStandIn.install();
        Moshi moshi = new Moshi.Builder().build();
        VpnMethodHandler handler = new VpnMethodHandler(new VpnController(), moshi, new FeatureSettingsRepository(moshi,
                new ServiceSettingsStore(new EncryptedPrefs(RuntimeEnvironment.getApplication()))));
        assertTrue(handler.handleCall(new MethodCall("requestVpnPermissionVpn", null), result, null));
        assertEquals(List.of(false), answers);
    }
}

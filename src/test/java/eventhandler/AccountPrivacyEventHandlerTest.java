package eventhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import antimalware2.AccountPrivacyClient;
import app.bridge.AccountPrivacyHandler;
import app.evrovio.ActivityHolder;
import app.evrovio.ServiceSettingsStore;
import app.inapp.InAppNotificationsManager;
import app.notifications.NotificationHandler;
import app.platform.EncryptedPrefs;
import app.settings.FeatureSettingsRepository;
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY;
import com.lantavia.evrovio.model.events.EventContainerModel;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import di.EventsJsonAdapterFactory;

/**
 * The scan-completed notification settings the app sets through the account privacy handler, and
 * the EVT_ON_SCAN_COMPLETED event that then notifies the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPrivacyEventHandlerTest {

    private Application app;
    private Moshi moshi;
    private FeatureSettingsRepository settings;
    private AccountPrivacyEventHandler handler;
    private final List<Object> inApp = new ArrayList<>();

    @Before
    public void setUp() {
        start.AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        ActivityHolder.INSTANCE.setActivityClass(com.lantavia.evrovio.MainActivity.class);
        moshi = new Moshi.Builder().add(EventsJsonAdapterFactory.INSTANCE).add(new KotlinJsonAdapterFactory()).build();
        ServiceSettingsStore store = new ServiceSettingsStore(new EncryptedPrefs(app));
        settings = new FeatureSettingsRepository(moshi, store);
        handler = new AccountPrivacyEventHandler(app, moshi, settings, new NotificationHandler(app, store, moshi),
                new InAppNotificationsManager());
    }

    private static Map<String, Object> notification(int id, String title) {
        Map<String, Object> channel = new HashMap<>();
        channel.put("id", "account_privacy");
        channel.put("name", "Account privacy");
        channel.put("description", "Scan results");
        channel.put("shouldShowBadge", true);
        Map<String, Object> n = new HashMap<>();
        n.put("id", id);
        n.put("title", title);
        n.put("message", "Open the app for details");
        n.put("iconResName", "ic_foreground");
        n.put("iconResDefType", "drawable");
        n.put("channelSettings", channel);
        return n;
    }

    private void setUpSettings() {
        Map<String, Object> feature = new HashMap<>();
        feature.put("scanCompletedWithLeaksNotificationSettings", notification(51, "Leaks found"));
        feature.put("scanCompletedSafeNotificationSettings", notification(52, "No leaks"));
        Map<String, Object> args = new HashMap<>();
        args.put("settings", feature);
        List<Object> answers = new ArrayList<>();
        new AccountPrivacyHandler(AccountPrivacyClient.Companion.getInstance(), moshi, settings)
                .handle(new MethodCall("setupScanCompletedNotificationSettings", args), new MethodChannel.Result() {
                    public void success(Object result) {
                        answers.add(result);
                    }

                    public void error(String code, String message, Object details) {
                        answers.add(code);
                    }

                    public void notImplemented() {
                        answers.add("notImplemented");
                    }
                });
        assertEquals(List.of(true), answers);
    }

    private void scanCompleted(boolean newLeaksFound) throws Exception {
        String json = moshi.adapter(EventContainerModel.class).toJson(
                new EventContainerModel(false, System.currentTimeMillis(), new ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED(newLeaksFound)));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                handler.handleEvent(ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED.class.getName(), json, true,
                        (event, inForeground) -> {
                            inApp.add(event);
                            return Unit.INSTANCE;
                        }, continuation));
    }

    private Notification shown(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(nm).getNotification(id);
    }

    @Test
    public void scanWithNewLeaksNotifiesTheUser() throws Exception {
        setUpSettings();
        scanCompleted(true);
        Notification leaks = shown(51);
        assertNotNull(leaks);
        assertEquals("Leaks found", Shadows.shadowOf(leaks).getContentTitle().toString());
        assertEquals(1, inApp.size());
    }

    @Test
    public void aSecondScanWithinASecondIsNotNotifiedAgain() throws Exception {
        setUpSettings();
        scanCompleted(false);
        scanCompleted(true);
        assertNotNull(shown(52));
        assertNull(shown(51));
    }
}

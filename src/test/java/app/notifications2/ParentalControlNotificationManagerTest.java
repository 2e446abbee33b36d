package app.notifications2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import antimalware2.ProfileController;
import app.bridge.ParentalControlHandler;
import app.evrovio.ActivityHolder;
import app.evrovio.ServiceSettingsStore;
import app.inapp.InAppNotificationsManager;
import app.notifications.NotificationHandler;
import app.platform.EncryptedPrefs;
import app.settings.FeatureSettingsRepository;
import com.lantavia.evrovio.model.push.EvrovioPushNotification;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import di.EventsJsonAdapterFactory;
import start.AndroidKeyStoreStandIn;

/**
 * The ask-for-more-time settings the app sets through the parental control handler, and the
 * NEED_MORE_TIME push that then shows the parent a notification (and an in-app event).
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlNotificationManagerTest {

    private Application app;
    private Moshi moshi;
    private FeatureSettingsRepository settings;
    private ParentalControlHandler handler;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        moshi = new Moshi.Builder().add(EventsJsonAdapterFactory.INSTANCE).add(new KotlinJsonAdapterFactory()).build();
        ServiceSettingsStore store = new ServiceSettingsStore(new EncryptedPrefs(app));
        settings = new FeatureSettingsRepository(moshi, store);
        handler = new ParentalControlHandler(new ProfileController(), moshi, settings);
    }

    private List<Object> call(String method, Map<String, Object> args) {
        List<Object> answers = new ArrayList<>();
        handler.handleCall(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
                answers.add(result);
            }

            public void error(String code, String message, Object details) {
                answers.add("error " + code);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        }, null);
        return answers;
    }

    private void setUpSettings() {
        Map<String, Object> channel = new HashMap<>();
        channel.put("id", "parental");
        channel.put("name", "Parental control");
        channel.put("description", "Requests from children");
        channel.put("shouldShowBadge", false);
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", 4000);
        notification.put("title", "More time?");
        notification.put("message", "%s asks for more time");
        notification.put("iconResName", "ic_foreground");
        notification.put("iconResDefType", "drawable");
        notification.put("channelSettings", channel);
        Map<String, Object> feature = new HashMap<>();
        feature.put("askForMoreTimeNotificationSettings", notification);
        Map<String, Object> args = new HashMap<>();
        args.put("settings", feature);
        assertEquals(List.of(true), call("setupAskForMoreTimeNotificationSettings", args));
    }

    @Test
    public void setupStoresTheAskForMoreTimeSettings() {
        setUpSettings();
        assertEquals("More time?", settings.getAskForMoreTimeNotificationSettings().getTitle());
    }

    @Test
    public void needMoreTimePushShowsTheParentANotification() throws Exception {
        setUpSettings();
        // set when the app's activity attaches (BackgroundServicePlugin)
        ActivityHolder.INSTANCE.setActivityClass(com.lantavia.evrovio.MainActivity.class);
        ParentalControlNotificationManager manager = new ParentalControlNotificationManager(app, moshi,
                new NotificationHandler(app, new ServiceSettingsStore(new EncryptedPrefs(app)), moshi),
                settings, new InAppNotificationsManager());
        EvrovioPushNotification push = moshi.adapter(EvrovioPushNotification.class).fromJson(
                "{\"app_fields\":{\"notification_params\":{\"notification_type\":\"ncc\","
                        + "\"notification_subtype\":\"need_more_time\",\"data\":{\"profile_name\":\"Mia\","
                        + "\"profile_id\":\"child-1\"}},\"connect_source\":{\"device_id\":\"D1\",\"app_id\":\"a\"},"
                        + "\"connect_target\":{\"device_id\":\"D2\",\"app_id\":\"a\"},\"topic\":\"ncc\"}}");
        List<Object> inApp = new ArrayList<>();
        manager.onPushNotification(push, (event, feedback) -> {
            inApp.add(event);
            return Unit.INSTANCE;
        });

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(nm).getNotification(4000 + "child-1".hashCode());
        assertNotNull(shown);
        assertEquals("Mia asks for more time", Shadows.shadowOf(shown).getContentText().toString());
        assertEquals(1, inApp.size());
    }

    @Test
    public void vpnPermissionRequestWithoutAnActivityAnswersFalse() {
        assertEquals(List.of(false), call("requestVpnPermissionForParental", new HashMap<>()));
        assertTrue(call("noSuchMethod", new HashMap<>()).isEmpty());
    }
}

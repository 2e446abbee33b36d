package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import antimalware.AntimalwareDataFlowManager;
import antimalware2.LoginManager;
import app.dataflow.MainDataFlowManager;
import app.evrovio.ActivityHolder;
import app.evrovio.ServiceSettingsStore;
import app.platform.EncryptedPrefs;
import app.tormedor.ZenlaVexDataFlowManager;
import app.vpn.dataflow.VpnDataFlowManager;
import com.lantavia.epaassdk.internals.PushDestination;
import com.lantavia.evrovio.model.events.EventContainerModel;
import com.lantavia.evrovio.model.push.EvrovioPushNotification;
import com.lantavia.evrovio.model.push.PushNotificationsConfig;
import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType;
import com.lantavia.evrovio.model.push.PushPayloadNotificationType;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import evrovio.plugin.EvrovioSdkFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import di.EventsJsonAdapterFactory;
import start.StandInCloud;

/**
 * The service's permanent notification (NotificationHandler) and the push payloads
 * PushNotificationHandler reports to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private static final String PERMANENT = "{\"id\":300,\"title\":\"Security\",\"message\":\"Protection is on\","
            + "\"iconResName\":\"ic_foreground\",\"iconResDefType\":\"drawable\",\"channelSettings\":{\"id\":\"FGND_SERVICES\","
            + "\"name\":\"Service\",\"description\":\"Background service\",\"shouldShowBadge\":false}}";

    private Application app;
    private Moshi moshi;
    private NotificationHandler notifications;
    private final List<EventContainerModel> reported = new ArrayList<>();
    private final List<Boolean> reportedAsNotification = new ArrayList<>();

    @Before
    public void setUp() {
        start.AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // set when the app's activity attaches (BackgroundServicePlugin)
        ActivityHolder.INSTANCE.setActivityClass(com.lantavia.evrovio.MainActivity.class);
        moshi = new Moshi.Builder().add(EventsJsonAdapterFactory.INSTANCE).add(new KotlinJsonAdapterFactory()).build();
        notifications = new NotificationHandler(app, new ServiceSettingsStore(new EncryptedPrefs(app)), moshi);
    }

    @Test
    public void permanentServiceNotificationIsBuiltFromTheStartSettingsAndShown() {
        notifications.loadSettings(new Intent().putExtra("permanentServiceNotificationSettings", PERMANENT));
        Notification built = notifications.buildNotification(app);
        assertNotNull(built);
        assertEquals("Security", Shadows.shadowOf(built).getContentTitle().toString());

        notifications.showNotification(app, built, 300);
        assertTrue(notifications.isNotificationActive(300));
    }

    @Test
    public void notificationsTurnedOffByTheUserAreNotShown() {
        notifications.loadSettings(new Intent().putExtra("permanentServiceNotificationSettings", PERMANENT));
        notifications.setEnabled(false);
        notifications.showNotification(app, notifications.buildNotification(app), 300);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(Shadows.shadowOf(nm).getNotification(300));
    }

    private PushNotificationHandler pushHandler() {
        PushNotificationHandler handler = new PushNotificationHandler(moshi, LoginManager.INSTANCE, new EvrovioSdkFacade() {
            public AntimalwareDataFlowManager getAntimalwareFacade() {
                return null;
            }

            public MainDataFlowManager getPrivacyFacade() {
                return null;
            }

            public VpnDataFlowManager getVpnFacade() {
                return null;
            }

            public ZenlaVexDataFlowManager getZenlaVexFacade() {
                return null;
            }

            public void reportEvent(EventContainerModel eventModel, boolean shouldNotSendEventToApp) {
                reported.add(eventModel);
                reportedAsNotification.add(shouldNotSendEventToApp);
            }
        });
        handler.setConfig(new PushNotificationsConfig(
                Collections.singletonList(new PushDestination("com.lantavia.security", "PARENT-DEVICE")),
                Collections.singletonList(PushPayloadNotificationType.NCC),
                Collections.singletonList(PushPayloadNotificationSubType.NEED_MORE_TIME),
                Collections.emptyList()));
        return handler;
    }

    private static Bundle needMoreTime(String targetDevice) {
        Bundle push = new Bundle();
        push.putString("app_fields", "{\"notification_params\":{\"notification_type\":\"ncc\","
                + "\"notification_subtype\":\"need_more_time\",\"data\":{\"profile_name\":\"Mia\",\"profile_id\":\"child-1\"}},"
                + "\"connect_source\":{\"device_id\":\"CHILD-DEVICE\",\"app_id\":\"com.lantavia.security\"},"
                + "\"connect_target\":{\"device_id\":\"" + targetDevice + "\",\"app_id\":\"com.lantavia.security\"},"
                + "\"topic\":\"notification\"}");
        push.putString("user_fields", "{\"text\":\"Mia asks for more time\"}");
        return push;
    }

    @Test
    public void supportedPushIsReportedAsANotification() throws Exception {
        StandInCloud.signIn(app, "push-token", "PARENT-DEVICE");
        pushHandler().onPushNotificationReceived(needMoreTime("PARENT-DEVICE"));

        assertEquals(1, reported.size());
        EvrovioPushNotification push = (EvrovioPushNotification) reported.get(0).getEvent();
        assertEquals("child-1", push.getAppFields().getNotificationParams().getData().getProfileId());
        assertEquals(true, reportedAsNotification.get(0));
    }

    @Test
    public void pushForAnotherDeviceIsDropped() throws Exception {
        StandInCloud.signIn(app, "push-token", "PARENT-DEVICE");
        pushHandler().onPushNotificationReceived(needMoreTime("OTHER-DEVICE"));
        assertTrue(reported.isEmpty());
    }
}

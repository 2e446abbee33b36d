package app.monitor;

import app.notification.NotificationListener;
import com.lantavia.lambada.sensors.NotificationsSensor$NotificationService;
import core.AppContext;
import event.Event2;
import event.EventKey;
import event.EventType;
import notifications.NotificationData;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Reports each notification posted by another app (LMB_GLOBAL_NOTIFICATION), as the notification
 * listener service passes it on.
 */
public class NotificationMonitor extends BaseMonitor implements NotificationListener {
    private static NotificationMonitor instance;
    private volatile boolean connected = false;

    public static synchronized NotificationMonitor getInstance() {
        if (instance == null) {
            instance = new NotificationMonitor();
        }
        return instance;
    }

    private NotificationMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_NOTIFICATION)));
    }

    @Override
    public synchronized void start(AppContext context) {
        NotificationsSensor$NotificationService.getInstance().addListener(this);
    }

    @Override
    public void stop(AppContext context) {
        NotificationsSensor$NotificationService.getInstance().removeListener(this);
    }

    @Override
    public void onConnected() {
        connected = true;
    }

    @Override
    public void onDisconnected() {
        connected = false;
    }

    @Override
    public boolean isInitialized() {
        return isRunning();
    }

    @Override
    public void onPosted(NotificationData notification) {
        AppContext context = AppContext.getInstance();
        if (context != null && context.getPackageName().equals(notification.getPackageName())) {
            return;
        }
        sendEvent(new Event2(EventType.LMB_GLOBAL_NOTIFICATION)
                .put2(EventKey.STRING_PACKAGE_NAME, notification.getPackageName()));
    }

    @Override
    public void onRemoved(NotificationData notification) {
    }
}

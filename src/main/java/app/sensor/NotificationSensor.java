/*
 * Turns notification callbacks into scan events and URL checks. While started, a ListenerCallback
 * is registered, and each posted or removed notification is queued on a NotificationWorker, whose
 * processItem calls processNotification. processNotification drops action 0. It then filters
 * repeats by hash within 5 seconds, repeated events of ongoing notifications, and default-SMS-app
 * duplicates through DuplicateFilter. Finally it publishes a ScanEvent for checkable notifications
 * and hands recipients to UrlChecker. onDestroy disables the callback before unregistering it and
 * stopping the worker.
 */
package app.sensor;

import app.lambada.DeviceMonitor;
import app.lambada.TaskQueue;
import core.AppContext;
import app.platform.Logger;
import notifications.NotificationData;
import notifications.NotificationListener;
import notifications.NotificationRegistry;
import events.ScanEvent;
import rcs.RcsAppsManager;
import urlcheck.UrlChecker;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationSensor extends BaseSensor {
    private static NotificationSensor instance;
    private final List<String> androidPackages = Collections.singletonList("android");
    private final List<String> ignoredPackages = Arrays.asList("android", "com.android.systemui", "com.android.settings");


    /**
     * Keyed by notification hashCode, valued by notification time; read and pruned by
     * isRecentDuplicate.
     */
    private volatile ConcurrentHashMap<Integer, Long> postTimestamps = new ConcurrentHashMap<>();
    /**
     * Keyed by notification id, valued by the notification's own time; used only by
     * isRepeatedEvent.
     */
    private volatile ConcurrentHashMap<Integer, Long> removalTimestamps = new ConcurrentHashMap<>();
    private final Logger logger2 = Logger.getInstance();
    private final String logTag2 = logger2.tagFor(this);
    private final DeviceMonitor prefs = DeviceMonitor.getInstance();
    private final ListenerCallback listenerCallback;
    private final NotificationWorker checker;
    private final String whatsappPackage = "com.whatsapp";

    private final DuplicateFilter duplicateFilter;
    private final RcsAppsManager allowList;

    /**
     * Package-to-app-name pairs that forwardReplies skips; both the package and the name must
     * match.
     */
    private final HashMap<String, String> appNames = new LinkedHashMap<String, String>() {
        {
            put("com.instagram.android", "Instagram");
        }
    };
    private NotificationSensor(boolean permitted) {
        super(permitted, new String[]{"NOTIFICATION_ACCESS"});
        listenerCallback= new ListenerCallback();
        AppContext context = AppContext.getInstance();
        checker = new NotificationWorker(context);
        duplicateFilter = DuplicateFilter.getInstance(context);

        allowList = RcsAppsManager.getInstance();
    }

    /**
     * Pruning compares stored notification times against the current clock, so an entry drops out
     * once its time is more than 5000 ms in the past. Only action 1 is recorded, but every action
     * is checked. Example: an action-1 notification whose hashCode equals one stored 2 s earlier
     * returns true.
     */
    private boolean isRecentDuplicate(NotificationData notification){
        long currTime = new Date().getTime();
        Iterator<Integer>timestampIterator = postTimestamps.keySet().iterator();
        while(timestampIterator.hasNext()){
            Integer key = timestampIterator.next();
            Long timeValue = this.postTimestamps.get(key);
            if(null != timeValue && 5000L < currTime - timeValue) {
                timestampIterator.remove();
            }
        }
        int action = notification.getAction();
        long notificationTime = notification.getTime();
        boolean duplicate = this.postTimestamps.containsKey(notification.hashCode());
        if(1 == action) {
            this.postTimestamps.put(notification.hashCode(), notificationTime);
        }

        return duplicate;
    }
    /**
     * hasAllowedPermission here receives the combined default-SMS-and-allowed value from
     * processNotification. Each recipient goes to UrlChecker separately, and only for action 1
     * with at least one recipient.
     */
    private void forwardReplies(NotificationData notification, boolean isDefaultSms, boolean hasAllowedPermission){
        String packageName = notification.getPackageName();
        String appName = notification.getAppName();

        //whitelisting apps by adding their packageName - appName
        if (appNames.containsKey(packageName) && appNames.get(packageName).equals(appName)){
            return;
        }

        Set<String> recipients = notification.getRecipients();
        int action = notification.getAction();
        if(recipients.size() > 0 && 1 == action ){
            for(String r: recipients){
                UrlChecker.getInstance(AppContext.getInstance()).addNotification(notification, r,isDefaultSms, hasAllowedPermission);
            }


        }

    }
    private void processNotification(NotificationData notification){

        if (notification.getAction() == 0) {
            return;
        }
        //get package name
        String packageName = notification.getPackageName();

        //filter out duplicates
        boolean isRecentDuplicate = isRecentDuplicate(notification);
        if(isRecentDuplicate){
            return;
        }
        // Runs after isRecentDuplicate, so a notification already dropped by hash never touches
        // removalTimestamps.
        boolean isDuplicate = isRepeatedEvent(notification);
        if(isDuplicate){
            return;
        }
        //check whether the notification comes from the default sms app and whether its app is allowed
        boolean isDefaultSms = duplicateFilter.isDefaultSmsApp(notification);
        boolean hasAllowedPermission =  isAllowed(notification);
        boolean isDefaultSmsWithAllowedPermission = isDefaultSms && hasAllowedPermission;


        //ignore duplicate messages if notification is from default sms app
        if(isDefaultSms &&  duplicateFilter.isDuplicateNotification(notification)){
            return;
        }

        // Publishing depends only on shouldCheck and forwarding is decided separately, so a
        // notification can be forwarded with no scan event.
        if(shouldCheck(notification)) {
            //publish scan event
            new ScanEvent(notification).publish();
        }
        //forward message replies if some
        if(null != notification.getText() && !prefs.isOwnPackage(packageName) && 1 == notification.getAction()){
            // Skipped for the app's own package and for notifications with no text.
            forwardReplies(notification, isDefaultSms, isDefaultSmsWithAllowedPermission);
        }


    }



    public static synchronized NotificationSensor getInstance(boolean permitted){
        if(null == instance){
            instance = new NotificationSensor(permitted);
        }

        return instance;
    }



    private boolean isOngoing(NotificationData notification) {
        // flag 0x40 marks a foreground service notification
        boolean ongoing = ((notification.getFlags() & 0x40) != 0);

        return ongoing;
    }

    private boolean isAllowed(NotificationData n){
        return (n != null && n.getPackageName() != null) && allowList.isAllowed(n.getPackageName());
    }

    /**
     * Returns true only for an ongoing notification whose id was stamped by an earlier action-1
     * event no more than 5000 ms before, by notification time. Any other action clears the id, so
     * a later action-1 event for that id starts fresh and is not a repeat.
     */
    private boolean isRepeatedEvent(NotificationData notification) {

        //Key -> ID | Value -> time stamp
        //remove expired items
        long notificationTime = notification.getTime();
        Iterator<Integer> timestampIterator = removalTimestamps.keySet().iterator();
        while (timestampIterator.hasNext()) {
            Integer key = timestampIterator.next();
            Long timeValue = this.removalTimestamps.get(key);
            if (timeValue != null) {
                if (5000L < notificationTime - timeValue) {
                    timestampIterator.remove();
                }
            }

        }
        int id = notification.getId();
        int action = notification.getAction();
        boolean repeatedEvent;
        if (1 == action) {
            Long timeValue = removalTimestamps.get(id);
            // The stamp is refreshed on every action-1 event, so a steady stream of updates keeps
            // the id present.
            this.removalTimestamps.put(id, notification.getTime());
            repeatedEvent = timeValue != null;

        } else {
            removalTimestamps.remove(id);
            repeatedEvent = false;
        }

        return repeatedEvent && (notification.getFlags() & 0x40) != 0;
    }

    private boolean isIgnoredPackage(String packageName) {
        return packageName != null && ignoredPackages.contains(packageName);

    }

    /**
     * Matches only when the whole flags value equals 512, not when that bit is merely one of
     * several set.
     */
    private boolean isWhatsappSystemPost(NotificationData notificationData){
        return whatsappPackage.equals(notificationData.getPackageName())
                && notificationData.getFlags() == 512;

    }

    /**
     * A notification is scanned unless it comes from an ignored package, is ongoing, or matches
     * isWhatsappSystemPost; a null package is not ignored.
     */
    private boolean shouldCheck(NotificationData notification) {

        return !isIgnoredPackage(notification.getPackageName()) && !isOngoing(notification) && !isWhatsappSystemPost(notification);

    }

    private void handleNotification(NotificationData notification) {

        checker.enqueue(notification);

    }

    /**
     * Bridges NotificationRegistry callbacks into the worker queue. The enabled flag gates both
     * post and removal callbacks and is what isInitialized reports.
     */
    public class ListenerCallback implements NotificationListener{

        private boolean enabled = false;

        public void disable() {
            enabled = false;
        }

        public void enable() {
            enabled = true;
        }

        @Override
        public boolean isInitialized() {
            return enabled;
        }

        @Override
        public void onListenerDisconnected() {
            logger2.log(logTag2,"Notification listener disconnected");
        }

        @Override
        public void onListenerConnected() {
            logger2.log(logTag2,"Notification listener connected");

        }

        @Override
        public void onNotificationPosted(NotificationData notification) {

            if (!enabled) {
                return;
            }
            handleNotification(notification);
        }

        @Override
        public void onNotificationRemoved(NotificationData notification) {


            if (!enabled) {
                return;
            }
            handleNotification(notification);


        }
    }

    @Override
    public void onDestroy(AppContext context) {
        logger2.log(logTag2, "onDestroy");
        // Disabled before unregistering, so callbacks that arrive during teardown return early
        // instead of queueing.
        listenerCallback.disable();
        NotificationRegistry.unregister(listenerCallback);
        checker.stopWorker();

    }

    @Override
    public synchronized void onCreate(AppContext context) {

        // Registered before being enabled, so callbacks that arrive in between are ignored.
        NotificationRegistry.register(listenerCallback);
        listenerCallback.enable();

    }

    private class NotificationWorker extends TaskQueue<NotificationData> {

        public NotificationWorker(AppContext context) {
            super(context, "ScamNotificationChecker", true, 200, 10);
        }

        @Override
        public void processItem(AppContext context, NotificationData item)  {
            processNotification(item);

        }
    }
}

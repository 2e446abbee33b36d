package events;

import notifications.NotificationData;

/**
 * Scan event, type 1, built from the notification JSON and starting as not reported.
 */
public class ScanEvent extends Event2 {
    public ScanEvent(NotificationData notificationData) {
        super(1, notificationData.toJson(), false);
    }
}

/*
 * Suppresses repeated messages within a 3-second window. It keys by recipient when there is one,
 * and otherwise by sender, which for notifications is their text. Times come from the
 * elapsed-realtime clock and are kept in two maps. A key seen for the first time, or again after
 * the window, is stamped and passes; a repeat within TIME_LIMIT counts as a duplicate. Cleanup
 * runs at most once per TIME_LIMIT, by whichever thread wins tryLock, and trims a map only when it
 * holds more than MAX_SIZE entries. The single instance keeps the context from its first creation.
 */
package app.sensor;

import android.os.SystemClock;
import android.provider.Telephony;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import notifications.NotificationData;
import sms.SmsMessage2;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

class DuplicateFilter{
    /**
     * Window in milliseconds, compared with differences of elapsedRealtime values.
     */
    private static final long TIME_LIMIT = 3000L;
    private static final int MAX_SIZE = 10;
    private static final int CHAR_LIMIT = 100;
    private final ConcurrentHashMap<String, Long> lastSeenBySender= new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> lastSeenByKey= new ConcurrentHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    private static DuplicateFilter instance;

    private long lastCleanup = 0;
    private final Logger logger = Logger.getInstance();
    private final String logTag = logger.tagFor(this);
    private final AppContext context;

    private DuplicateFilter(AppContext context){
        this.context = context;
    }

    /**
     * Caps sender keys at CHAR_LIMIT characters; a 150-character text is stored and looked up by
     * its first 100.
     */
    private String truncate(String text){
        if (text.length() > CHAR_LIMIT){
            return text.substring(0,CHAR_LIMIT);
        }else return text;
    }

    static synchronized DuplicateFilter getInstance(AppContext context) {
        if (instance == null) {
            instance = new DuplicateFilter(context);
        }
        return instance;
    }
    private ArrayList<String> collectExpired(ConcurrentHashMap<String, Long> timestamps, long currTime) {
        ArrayList<String> expiredTimestamps = new ArrayList<>();
        
        // The test is strictly greater than TIME_LIMIT, so an entry exactly 3000 ms old stays.
        for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
            //collect expired timestamps
            if (currTime - entry.getValue() > TIME_LIMIT) {
                expiredTimestamps.add(entry.getKey());
            }
        }

        return expiredTimestamps;
    }
    

    private void cleanupIfDue(long now) {
        if (!lock.tryLock()) {
            //Ensures only one thread cleans up
            return;
        }
        try {
            if (now - lastCleanup < TIME_LIMIT) {
                //prevents calling cleanup if last call was less than 3 seconds ago
                return;
            } else {
                lastCleanup = now;
                // A map at or below MAX_SIZE keeps its expired entries. The recent checks treat
                // any entry older than TIME_LIMIT as new anyway.
                final boolean exceedsMaxSenders = lastSeenBySender.size() > MAX_SIZE;
                if (exceedsMaxSenders) {

                    pruneSenders(now);
                }
                final boolean exceedsMaxKeys = lastSeenByKey.size() > MAX_SIZE;
                if (exceedsMaxKeys) {
                    pruneKeys(now);
                }

            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        } finally {
            lock.unlock();
        }
    }
    private void pruneSenders(long now) {
        ArrayList<String> expiredTimestamps = collectExpired(lastSeenBySender, now);
        for (String key : expiredTimestamps) {
            //clear memory
            lastSeenBySender.remove(key);
        }
    }

    private void pruneKeys(long now) {
        ArrayList<String> expiredTimestamps = collectExpired(lastSeenByKey, now);
        for (String key : expiredTimestamps) {
            //clear memory
            lastSeenByKey.remove(key);
        }

    }



    /**
     * The recipient path returns from inside the loop, so the sender is neither checked nor
     * stamped when any recipient exists. With no recipients, an empty address counts as a
     * duplicate.
     */
    private boolean isDuplicate(String address, Set<String> recipients) {
        long now = SystemClock.elapsedRealtime();
        cleanupIfDue(now);
        if (recipients.size() > 0) {
            // only the first recipient is checked
            for(String r: recipients){
                return isRecentKey(r,now);
            }
        }

        if(address.length() == 0 || isRecentSender(address, now)){
            return true;
        }
        lastSeenBySender.put(address, now);
       
        return false;
        

    }

    /**
     * Example: the first message from a sender at t=0 stores 0 and passes. One at t=2000 is within
     * 3000, so it is a duplicate and is not restamped. One at t=4000 is past the window, so it is
     * restamped and passes.
     */
    private boolean isRecentSender(String address, long now) {
        address = truncate(address);
        Long lastTime = lastSeenBySender.get(address);
        if (lastTime == null) {
            lastSeenBySender.put(address, now);
            return false;
        }

        // An expired entry is refreshed, so the next message from this sender starts a new window.
        if (now - lastTime > TIME_LIMIT) {
            // seen again only after the time limit
            lastSeenBySender.put(address, now);
            return false;
        }
        //from same sender within time limit
        return true;
    }
    /**
     * Same window rule as isRecentSender, without truncation, for recipient keys.
     */
    private boolean isRecentKey(String key,long now) {
        Long lastTime = lastSeenByKey.get(key);
        if (lastTime == null) {
            lastSeenByKey.put(key, now);
            return false;
        }

        if (now - lastTime > TIME_LIMIT) {
            lastSeenByKey.put(key, now);
            return false;
        }

        return true;
    }

    /**
     * Compares with the platform's current default SMS package; returns false when the
     * notification has no package name.
     */
    boolean isDefaultSmsApp(NotificationData notification) {
        String notificationAppPackage = notification.getPackageName();
        if (notificationAppPackage == null) {
            return false;
        }
        String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
        return notificationAppPackage.equals(defaultApp);
    }
    boolean isDuplicateSms(SmsMessage2 message) {
        return isDuplicate(message.getSender(), message.getRecipients());
    }

    /**
     * Uses the notification text as the sender key; a null text is never a duplicate.
     */
    boolean isDuplicateNotification(NotificationData notification){
        String sender = notification.getText();
        if(sender  == null){
            return false;
        }
        return isDuplicate(sender, notification.getRecipients());
    }

}

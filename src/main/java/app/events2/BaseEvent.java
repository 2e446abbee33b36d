/*
 * Holds an event's key, payload and category, sorts the category into SMS, social-media or
 * notification groups, and derives a numeric id from checksums. setCategory keeps an event inside
 * its group once it is in one, and it reports a bad change instead of throwing. computeId caches
 * its first result. Subclasses extend that value by XOR-ing further checksums onto it.
 */
package app.events2;

import reporting.ErrorReporter;
import app.lambada.LinkExtractor;

public class BaseEvent {
    private boolean acknowledged = false;
    /**
     * Set by the first computeId call and never cleared, so changing the category afterwards
     * leaves the id as it was.
     */
    private Long cachedId;
    public final String key;
    public final String payload;
    private String category;

    BaseEvent(String key, String category, String payload) {
        this.key = key;
        this.payload = payload;
        this.category = category;
    }

    // An event may not move out of the SMS, social media or notification category groups.
    private boolean isValidTransition(String currentCategory, String newCategory) {
        if (isSmsCategory(currentCategory) && !isSmsCategory(newCategory)) return false;
        if (isSocialMediaCategory(currentCategory) && !isSocialMediaCategory(newCategory)) return false;
        // A category in none of the three groups, null included, may change to any value.
        return !isNotificationCategory(currentCategory) || isNotificationCategory(newCategory);
    }

    private boolean isNotificationCategory(String category) {
        return "NOTIFICATION".equals(category) || "SMS_NOTIFICATION".equals(category);
    }

    private boolean isSmsCategory(String category) {
        return "SMS_RECEIVED".equals(category) || "SMS_SENT".equals(category);
    }

    private boolean isSocialMediaCategory(String category) {
        return "SOCIAL_MEDIA_UI_RECEIVED".equals(category)
            || "SOCIAL_MEDIA_UI_SENT".equals(category)
            || "SOCIAL_MEDIA_UI_UNKNOWN".equals(category);
    }

    /**
     * The id is checksum(key) XOR checksum(category), computed once under the lock; synchronized
     * keeps two threads from racing on the cache.
     */
    public synchronized Long computeId() {
        if (cachedId != null) {
            return cachedId;
        } else {
            cachedId = LinkExtractor.computeChecksum(key);
            cachedId ^= LinkExtractor.computeChecksum(category);
            return cachedId;
        }
    }

    public String getCategory() {
        return category;
    }

    public boolean isNotification() {
        return isNotificationCategory(category);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isSms() {
        return isSmsCategory(category);
    }

    public boolean isSocialMedia() {
        return isSocialMediaCategory(category);
    }

    public void acknowledge() {
        acknowledged = true;
    }

    public void setCategory(String newCategory) {
        if (!isValidTransition(this.category, newCategory)) {
            // A rejected change is reported, not thrown: the category stays unchanged and the
            // caller gets no return value saying so.
            ErrorReporter.getInstance().report(new IllegalArgumentException());
            return;
        }
        this.category = newCategory;
    }
}

/*
 * Notification event whose id adds the payload checksum to the base key-and-category id. The
 * category is always NOTIFICATION, and the payload is read from the source data, so source must
 * not be null.
 */
package app.events2;

import app.lambada.LinkExtractor;

public class NotificationEvent extends BaseEvent {

    private Long cachedHash;
    public final String channel;
    public final notifications.NotificationData source;
    public final boolean silent;
    public final boolean ongoing;

    public NotificationEvent(notifications.NotificationData source, String keyContent, String channel, boolean silent, boolean ongoing) {
        super(keyContent, "NOTIFICATION", source.getPayload());
        this.channel = channel;
        this.source = source;
        this.silent = silent;
        this.ongoing = ongoing;
    }

    @Override
    public synchronized Long computeId() {
        if (cachedHash != null) {
            return cachedHash;
        } else {
            // super.computeId fills the base class's own cache first, so after one call both
            // caches hold values.
            cachedHash = super.computeId();
            cachedHash = cachedHash ^ LinkExtractor.computeChecksum(payload);
            return cachedHash;
        }
    }
}

/*
 * Social-media event that carries its source message and also folds the payload checksum into the
 * base id.
 */
package app.events2;

import app.lambada.LinkExtractor;

public class SocialMediaEvent extends BaseEvent {

    private Long cachedId3;
    private final social.SocialMediaMessage socialMessage;

    public SocialMediaEvent(String key, String category, String payload, social.SocialMediaMessage socialMessage) {
        // The starting category is taken as given; only later changes through setCategory are
        // checked against the group rule.
        super(key, category, payload);
        this.socialMessage = socialMessage;
    }

    @Override
    public synchronized Long computeId() {
        if (cachedId3 != null) {
            return cachedId3;
        } else {
            cachedId3 = super.computeId();
            cachedId3 = cachedId3 ^ LinkExtractor.computeChecksum(payload);
            return cachedId3;
        }
    }

    public social.SocialMediaMessage getSocialMessage() {
        return socialMessage;
    }
}

package messages;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import social.SocialMediaMessage;

/**
 * The last messages a scanner already queued for checking, so a message still on screen is not
 * checked again at every scan; the oldest is dropped once the cache is full.
 */
public class MessageCache {
    private static final int DEFAULT_SIZE = 20;

    private final Set<SocialMediaMessage> messages;

    public MessageCache() {
        this(DEFAULT_SIZE);
    }

    public MessageCache(final int size) {
        messages = Collections.newSetFromMap(new LinkedHashMap<SocialMediaMessage, Boolean>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<SocialMediaMessage, Boolean> eldest) {
                return size() > size;
            }
        });
    }

    public synchronized boolean contains(SocialMediaMessage message) {
        return messages.contains(message);
    }

    public synchronized void add(SocialMediaMessage message) {
        messages.add(message);
    }
}

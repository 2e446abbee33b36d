package app.chat;

import java.util.LinkedHashMap;
import java.util.Map;

import app.locale.WhatsAppContact;

/**
 * The WhatsApp conversations seen on screen: the contact of the open chat (as the accessibility
 * scanner reads it from the chat header) and the recent ones by name, so a notification from the
 * same conversation can carry the contact's details in its URL check.
 */
public final class ChatSessionManager {
    private static final int MAX_CONTACTS = 50;
    private static final ChatSessionManager instance = new ChatSessionManager();

    private final Map<String, WhatsAppContact> contacts = new LinkedHashMap<String, WhatsAppContact>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, WhatsAppContact> eldest) {
            return size() > MAX_CONTACTS;
        }
    };
    private WhatsAppContact current;
    private volatile boolean paused;

    private ChatSessionManager() {
    }

    public static ChatSessionManager getInstance() {
        return instance;
    }

    /** The cloud's switch for reading contact details (set from the control stage). */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public synchronized boolean matchesCurrent(CharSequence name) {
        return current != null && name != null && current.getName().contentEquals(name);
    }

    public synchronized WhatsAppContact getCurrent() {
        return current;
    }

    /**
     * The contact of the chat now open; a known name keeps its contact (and is only marked as no
     * longer new when the prompt is gone).
     */
    public synchronized WhatsAppContact getOrCreate(String name, boolean businessAccount, boolean group, boolean newConversation) {
        WhatsAppContact contact = contacts.get(name);
        if (contact == null) {
            contact = new WhatsAppContact(name, businessAccount, newConversation, group);
            contacts.put(name, contact);
        } else if (!newConversation) {
            contact.setNewConversation(false);
        }
        current = contact;
        return contact;
    }

    /** The contact of a conversation by its title, or null when it was not seen. */
    public synchronized WhatsAppContact find(String name) {
        return name != null ? contacts.get(name) : null;
    }
}

package messages;

import android.view.accessibility.AccessibilityNodeInfo;

import social.SocialMediaMessage;

/** A message seen in Messenger's window. */
public class MessengerMessage extends SocialMediaMessage {
    public MessengerMessage(AccessibilityNodeInfo node) {
        super(node);
    }
}

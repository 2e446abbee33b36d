package messages;

import android.view.accessibility.AccessibilityNodeInfo;

import social.SocialMediaMessage;

/** A message seen in Telegram's window. */
public class TelegramMessage extends SocialMediaMessage {
    public TelegramMessage(AccessibilityNodeInfo node) {
        super(node);
    }
}

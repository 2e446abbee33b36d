package messages;

import android.view.accessibility.AccessibilityNodeInfo;

import social.SocialMediaMessage;

/** A message seen in Discord's window. */
public class DiscordMessage extends SocialMediaMessage {
    public DiscordMessage(AccessibilityNodeInfo node) {
        super(node);
    }
}

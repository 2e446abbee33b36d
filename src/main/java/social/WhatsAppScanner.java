package social;

import accessibility.NodeFinder;
import app.chat.ChatSessionManager;
import app.locale.LocalizedLabels;
import app.locale.WhatsAppContact;
import matchers.AnyClassMatcher;
import matchers.ClassMatcher;
import matchers.IdMatcher;
import reporting.ErrorReporter;
import app.platform.Logger;
import messages.MessageCache;
import social.SocialMediaMessage;
import messages.WhatsAppMessage;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.HashSet;

public class WhatsAppScanner extends NodeScanner {
    /**
     * Event classes that may trigger message collection; others return null after the contact
     * lookup.
     */
    private static final HashSet<String> allowedClasses = new HashSet<>(Arrays.asList(
            "com.whatsapp.Conversation",
            "android.widget.TextView",
            "android.widget.ListView",
            "android.widget.FrameLayout"
    ));

    private static final IdMatcher messageTextId = new IdMatcher("com.whatsapp:id/message_text");
    private static final IdMatcher contactNameId = new IdMatcher("com.whatsapp:id/conversation_contact_name");
    private static final IdMatcher infoId = new IdMatcher("com.whatsapp:id/info");
    private static final IdMatcher headerId = new IdMatcher("com.whatsapp:id/header");
    private static final IdMatcher businessNameId = new IdMatcher("com.whatsapp:id/business_name");
    private static final IdMatcher statusId = new IdMatcher("com.whatsapp:id/conversation_contact_status");

    private static final AnyClassMatcher anyClass = new AnyClassMatcher();
    private static final ClassMatcher buttonClass = new ClassMatcher("android.widget.Button");

    private final Logger tagFactory = Logger.getInstance();
    private final String tag = tagFactory.tagFor(this);

    private ChatSessionManager chatSettings = ChatSessionManager.getInstance();

    WhatsAppScanner() {
        super(new MessageCache());
    }

    private boolean hasHeader(AccessibilityNodeInfo rootNode) {
        // Header, info button, business name and status lookups are restricted to the com.whatsapp
        // package.
        return NodeFinder.findFirst(rootNode, "com.whatsapp", headerId) != null;
    }

    private boolean hasBusinessName(AccessibilityNodeInfo rootNode) {
        return NodeFinder.findFirst(rootNode, "com.whatsapp", businessNameId) != null;
    }

    private boolean hasStatusText(AccessibilityNodeInfo textNode) {
        if (textNode == null) {
            return false;
        }
        return LocalizedLabels.isBusinessAccountName(textNode.getText());
    }

    private boolean isBusinessChat(AccessibilityNodeInfo rootNode, AccessibilityNodeInfo textNode) {
        return hasBusinessName(rootNode) || hasStatusText(textNode);
    }

    private boolean hasGroupText(AccessibilityNodeInfo textNode) {
        if (textNode == null) {
            return false;
        }
        return LocalizedLabels.isGroupInfoPrompt(textNode.getText());
    }

    private boolean isGroupChat(AccessibilityNodeInfo rootNode) {
        // A chat counts as a group if either a header or an info Button is present.
        return hasHeader(rootNode) || hasButton(rootNode);
    }

    private boolean hasButton(AccessibilityNodeInfo rootNode) {
        return NodeFinder.findFirst(rootNode, "com.whatsapp", buttonClass, infoId) != null;
    }

    /**
     * Returns null when no contact name is on screen; then messages carry a null contact.
     */
    private WhatsAppContact buildMessageInfo(AccessibilityNodeInfo node) {
        CharSequence contactName = getContactName(node);
        if (contactName == null) {
            return null;
        }

        // Name matches current? skip the header checks
        if (chatSettings.matchesCurrent(contactName)) {
            return chatSettings.getCurrent();
        }

        boolean isGroupChat = isGroupChat(node);
        AccessibilityNodeInfo textNode = findStatusNode(node);
        boolean isBusinessChat = isBusinessChat(node, textNode);

        boolean hasGroupText = hasGroupText(textNode);
        // Status text drives both the business and the group-prompt flags.
        return chatSettings.getOrCreate(contactName.toString(), isBusinessChat, isGroupChat, hasGroupText);
    }

    private CharSequence getContactName(AccessibilityNodeInfo rootNode) {
        AccessibilityNodeInfo textNode = NodeFinder.findFirst(rootNode, "com.whatsapp", contactNameId, anyClass);
        if (textNode == null) {
            return null;
        }
        return textNode.getText();
    }

    private AccessibilityNodeInfo findStatusNode(AccessibilityNodeInfo rootNode) {
        return NodeFinder.findFirst(rootNode, "com.whatsapp", statusId, anyClass);
    }

    private HashSet<SocialMediaMessage> collectMessages(AccessibilityNodeInfo rootNode, WhatsAppContact messageInfo) {
        HashSet<SocialMediaMessage> messages = new HashSet<>();
        if (rootNode == null) {
            return messages;
        }

        for (AccessibilityNodeInfo textNode : NodeFinder.findAll(rootNode, "com.whatsapp", messageTextId)) {
            if (textNode == null) {
                continue;
            }

            WhatsAppMessage message = createNode(textNode);
            message.setContact(messageInfo);

            messages.add(message);
        }

        return messages;
    }

    /**
     * Contact details are read only while the session manager is paused and the event is from a
     * FrameLayout.
     */
    private boolean isWhatsAppFrame(CharSequence classNodeName) {
        return chatSettings.isPaused() && "android.widget.FrameLayout".contentEquals(classNodeName);
    }

    @Override
    HashSet<SocialMediaMessage> findNodes(String pkg, AccessibilityService service, AccessibilityNodeInfo rootNode, CharSequence classNodeName, boolean clear) {
        WhatsAppContact message = null;
        if (isWhatsAppFrame(classNodeName)) {
            try {
                message = buildMessageInfo(rootNode);
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
        }

        // Skip all other event classes
        if (!allowedClasses.contains(classNodeName.toString())) {
            return null;
        }

        // Collect the message text nodes
        HashSet<SocialMediaMessage> nodes = collectMessages(rootNode, message);

        // Nothing found from a TextView event: search the whole active window
        boolean isProgressByAmount = nodes.size() == 0;
        // Fallback applies only to TextView events; other classes return the empty set.
        if (isProgressByAmount && "android.widget.TextView".contentEquals(classNodeName)) {
            AccessibilityNodeInfo fullTree = service.getRootInActiveWindow();
            if (fullTree == null) {
                // Empty set rather than null when the active window is unavailable.
                return nodes;
            }

            return collectMessages(fullTree, message);
        }

        return nodes;
    }

    @Override
    protected WhatsAppMessage createNode(AccessibilityNodeInfo node) {
        return new WhatsAppMessage(node);
    }
}

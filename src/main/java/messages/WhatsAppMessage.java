package messages;

import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.locale.WhatsAppContact;
import social.SocialMediaMessage;

/** A message seen in WhatsApp's window, with the contact of the chat when it is known. */
public class WhatsAppMessage extends SocialMediaMessage {
    private WhatsAppContact contact;

    public WhatsAppMessage(AccessibilityNodeInfo node) {
        super(node);
    }

    public void setContact(WhatsAppContact contact) {
        this.contact = contact;
    }

    public WhatsAppContact getContact() {
        return contact;
    }

    @Override
    public JSONObject addToJson(JSONObject json) throws JSONException {
        super.addToJson(json);
        return contact != null ? contact.toJson(json) : json;
    }
}

/*
 * Holds one contact's attributes and writes them into a JSON request body. The name is only used
 * to derive the phone-number flag and the country code, and is not written itself. Each instance
 * carries a random uuid.
 */
package app.locale;

import app.lambada.DeviceMonitor;

import com.lantavia.lambada.shared.sms.logic.SmsUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsAppContact {

    private final String name;
    private final boolean businessAccount;
    private final String countryCode;
    private final boolean group;
    private final boolean phoneNumber;
    private final String uuid;
    private boolean newConversation;

    public WhatsAppContact(String name, boolean businessAccount, boolean isNewConversation, boolean isGroup) {
        this.name = name;
        this.businessAccount = businessAccount;
        this.newConversation = isNewConversation;
        this.group = isGroup;
        DeviceMonitor monitor = DeviceMonitor.getInstance();
        // The phone-number flag comes from DeviceMonitor checking the name. A country code is
        // derived only for numbers and is null otherwise, so org.json drops the "cc" key for
        // non-numbers.
        this.phoneNumber = monitor.isPhoneNumber(name);

        this.countryCode = this.phoneNumber ? SmsUtils.normalizeAddress(this.name) : null;
        // A new random uuid is made per instance, so two objects for the same name get different
        // ids.
        uuid = UUID.randomUUID().toString();
    }

    public String getName() {
        return name;
    }

    public boolean isBusinessAccount() {
        return businessAccount;
    }

    public boolean isPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Shares the instance lock with toJson, so one serialization sees a single consistent
     * newConversation value.
     */
    public synchronized void setNewConversation(boolean newConversation) {
        this.newConversation = newConversation;
    }

    /**
     * Writes into the caller's object and returns that same object, which lets
     * WhatsAppContactRequest put its own keys in first.
     */
    public synchronized JSONObject toJson(JSONObject json) throws JSONException {
        json.put("uuid", uuid);
        json.put("bs_acc", businessAccount);
        json.put("new_cv", newConversation);
        json.put("is_grp", group);
        json.put("is_nr", phoneNumber);
        json.put("cc", countryCode);

        return json;
    }

    @Override
    public String toString() {
        return "WhatsAppContact{" +
                "name='" + name + '\'' +
                ", businessAccount=" + businessAccount +
                ", newConversation=" + newConversation +
                ", isGroup=" + group +
                ", isPhoneNumber=" + phoneNumber +
                ", countryCode='" + countryCode + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}

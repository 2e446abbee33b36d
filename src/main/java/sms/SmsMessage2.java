package sms;

import android.util.Patterns;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SMS as the scam-alert engine sees it: who sent it, its text, whether it was received (type
 * Telephony.Sms.MESSAGE_TYPE_INBOX, direction 1) or sent (MESSAGE_TYPE_SENT, direction 0), the
 * links in its text (its "recipients": each is checked on its own) and the SIM slot it came on.
 */
public class SmsMessage2 {
    public static final int DIRECTION_SENT = 0;
    public static final int DIRECTION_RECEIVED = 1;

    private final String sender;
    private final String body;
    private final int type;
    private final int status;
    private final String packageName;
    private final int simSlot;
    private final long time;
    private final int uiType;
    private final String uuid = UUID.randomUUID().toString();
    private final Set<String> links;
    private int urlRef = 0;

    public SmsMessage2(String sender, String body, int type, int status, String packageName, int simSlot, long time, int uiType) {
        this.sender = sender;
        this.body = body != null ? body : "";
        this.type = type;
        this.status = status;
        this.packageName = packageName;
        this.simSlot = simSlot;
        this.time = time;
        this.uiType = uiType;
        this.links = extractLinks(this.body);
    }

    private static Set<String> extractLinks(String text) {
        Set<String> urls = new LinkedHashSet<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    public String getSender() {
        return sender;
    }

    public String getBody() {
        return body;
    }

    /** Telephony.Sms.MESSAGE_TYPE_INBOX or MESSAGE_TYPE_SENT. */
    public int getType() {
        return type;
    }

    /** Telephony.Sms.STATUS_* of the message; 0 (complete) for a delivered incoming one. */
    public int getStatus() {
        return status;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getDirection() {
        return type == android.provider.Telephony.Sms.MESSAGE_TYPE_SENT ? DIRECTION_SENT : DIRECTION_RECEIVED;
    }

    public int getUiType() {
        return uiType;
    }

    public String getUuid() {
        return uuid;
    }

    /** The links found in the text, each checked on its own. */
    public Set<String> getRecipients() {
        return links;
    }

    public List<String> getUrls() {
        return new ArrayList<>(links);
    }

    /** How many of the links were already reported for this message (0 for a new one). */
    public int getUrlRef() {
        return urlRef;
    }

    public void setUrlRef(int urlRef) {
        this.urlRef = urlRef;
    }

    public int getSimSlot() {
        return simSlot;
    }

    public long getTime() {
        return time;
    }

    public byte[] getBytes() {
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /** Adds what the URL-check cloud reads of an SMS to the request. */
    public JSONObject addToJson(JSONObject json) throws JSONException {
        json.put("sms_type", getDirection() == DIRECTION_RECEIVED ? "SMS_RECEIVED" : "SMS_SENT");
        json.put("sim_slot", simSlot);
        json.put("url_cnt", links.size());
        json.put("uuid", uuid);
        json.put("emitTime", time);
        return json;
    }
}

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

    /** Where the message was read from (its UI type). */
    public int getSource() {
        return uiType;
    }

    public int getBodyLength() {
        return body.length();
    }

    public int getBodyWordCount() {
        String trimmed = body.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /** Min-hash of the body's words under 8 seeds, so similar texts give close arrays. */
    public org.json.JSONArray getBodyMinHash() {
        org.json.JSONArray result = new org.json.JSONArray();
        String[] words = body.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+");
        for (int seed = 1; seed <= 8; seed++) {
            int min = Integer.MAX_VALUE;
            for (String word : words) {
                if (!word.isEmpty()) {
                    min = Math.min(min, (word.hashCode() * (2 * seed + 1)) ^ (seed * 0x9E3779B9));
                }
            }
            result.put(min);
        }
        return result;
    }

    public long getBodyMinHashCrc() {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(getBodyMinHash().toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    public int getAddressLength() {
        return sender == null ? 0 : sender.length();
    }

    public boolean addressHasAlpha() {
        if (sender == null) {
            return false;
        }
        for (int i = 0; i < sender.length(); i++) {
            if (Character.isLetter(sender.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The country calling code of an international sender number ("+40..." gives "40", "+1..." "1"), else null. */
    public String getAddressCountryCode() {
        if (sender == null || !sender.startsWith("+") || sender.length() < 4) {
            return null;
        }
        // Calling codes are prefix-free: 1 and 7 have one digit, the codes matched next two, all others three.
        int digits = sender.matches("\\+[17].*") ? 1
                : sender.matches("\\+(2[07]|3[0-469]|4[013-9]|5[1-8]|6[0-6]|8[1246]|9[0-58]).*") ? 2 : 3;
        return sender.substring(1, 1 + digits);
    }

    /** The carrier of the SIM the message came on, null when no SIM is known. */
    public String getCarrierName() {
        android.telephony.TelephonyManager tm = telephony();
        return tm == null ? null : tm.getSimOperatorName();
    }

    public String getCarrierId() {
        android.telephony.TelephonyManager tm = telephony();
        return tm == null ? null : tm.getSimOperator();
    }

    private static android.telephony.TelephonyManager telephony() {
        android.content.Context context = core.AppContext.getInstance();
        return context == null ? null
                : (android.telephony.TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
    }
}

package events;

import android.os.SystemClock;

import reporting.ErrorReporter;
import app.platform.Logger;
import app.events2.BaseEvent;
import app.events2.SmsSourceEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL event, type 3, whose reported flag follows whether the source is social media.
 */
public class UrlEvent extends Event2 {
    private static final Logger logger = Logger.getInstance();
    private static final String TAG = logger.getTag(UrlEvent.class);
    private final String url;
    private boolean resolved = false;
    private int ttl = 0;
    private long receivedAt = 0L;

    public UrlEvent(BaseEvent event) {
        super(3, buildPayload(event), event.isSocialMedia());
        this.url = event.key;
    }

    private static JSONObject buildPayload(BaseEvent event) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("url", event.key);
            payload.put("source", event.getCategory());
            payload.put("packagename", event.payload);
            if (event.isSms()) {
                // SIM slot is added only for SMS sources, whose event class carries the message.
                payload.put("sim_slot", ((SmsSourceEvent) event).getSmsMessage().getSimSlot());
            }
        } catch (JSONException e) {
            // do nothing
        }

        return payload;
    }

    private String getPackageName() {
        return getString("packagename");
    }

    public String getString(String key) {
        if (this.payload == null) {
            ErrorReporter.getInstance().report(new NullPointerException());

            return null;
        }
        try {
            return this.payload.getString(key);
        } catch (JSONException e) {
            // do nothing
        }
        return null;
    }

    public String getUrl() {
        return this.url;
    }

    public String getRequestUrl() {
        return this.url;
    }

    public boolean isResolved() {
        return this.resolved;
    }

    public boolean isExpired() {
        // Expiry applies only to resolved events with a non-zero ttl; for example ttl 300 expires
        // 300000 ms after resolve.
        return this.resolved && this.ttl != 0 && SystemClock.elapsedRealtime() - this.receivedAt > ((long) this.ttl) * 1000;
    }

    public void update(BaseEvent event) {
        String category = event.getCategory();
        // A notification from the same package keeps the SMS notification source
        if ("NOTIFICATION".equals(category) && "SMS_NOTIFICATION".equals(getString("source"))) {
            String currentPackage = getPackageName();
            if (currentPackage != null && currentPackage.equals(event.payload)) {
                category = "SMS_NOTIFICATION";
            }
        }
        // The category is written back to the incoming event before putSource, so the stored
        // source and reported flag follow it.
        event.setCategory(category);
        putSource(event);
        putPackageName(event.payload);
        if (event.isSms()) {
            putSimSlot(((SmsSourceEvent) event).getSmsMessage().getSimSlot());
        } else {
            // Non-SMS updates drop any SIM slot left from an earlier SMS source.
            removeSimSlot();
        }
    }

    public void resolve(BaseEvent event, JSONObject jSONObject) {
        this.resolved = true;
        // The ttl is read before the status is stored, so "ttl" is removed from the stored status.
        readTtl(jSONObject);
        if (jSONObject.optBoolean("sms_notif")) {
            event.setCategory("SMS_NOTIFICATION");
            putSource(event);
        }
        try {
            this.payload.put("status", jSONObject);
        } catch (JSONException e) {
            // do nothing
        }
    }

    private void removeSimSlot() {
        this.payload.remove("sim_slot");
    }

    private void putSimSlot(int simSlot) {
        try {
            this.payload.put("sim_slot", simSlot);
        } catch (JSONException e) {
            // do nothing
        }
    }

    private void putSource(BaseEvent event) {
        try {
            this.payload.put("source", event.getCategory());
        } catch (JSONException e) {
            // do nothing
        }
        this.setReported(event.isSocialMedia());
    }

    private void putPackageName(String payload) {
        try {
            this.payload.put("packagename", payload);
        } catch (JSONException e) {
            // do nothing
        }
    }

    private void readTtl(JSONObject jSONObject) {
        // A missing ttl defaults to 300 seconds, timed from now on the elapsed-realtime clock.
        this.ttl = jSONObject.optInt("ttl", 300);
        this.receivedAt = SystemClock.elapsedRealtime();
        jSONObject.remove("ttl");
    }
}

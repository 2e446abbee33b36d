package events;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for events that carry a JSON payload and are pushed to the observer by publish().
 */
public abstract class Event2 {
    final JSONObject payload;
    private final int type;
    private boolean reported;

    Event2(int type, JSONObject payload, boolean reported) {
        this.type = type;
        this.payload = payload;
        // Every new event gets an "emitTime" in milliseconds in its payload; a null payload is
        // left as is.
        stampTime();
        setReported(reported);
    }

    public JSONObject getPayload() {
        return payload;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isReported() {
        return reported;
    }

    public void publish() {
        ZenlaVexObserverLogic.onEvent(this);
    }

    public void stampTime() {
        final JSONObject jsonObject = this.payload;
        if (jsonObject != null) {
            try {
                // A failed put leaves the payload without emitTime and does not stop construction.
                jsonObject.put("emitTime", System.currentTimeMillis());
            } catch (JSONException e) {
                // Do nothing
            }
        }
    }

    void setReported(boolean reported) {
        this.reported = reported;
    }
}

package app.accessibility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import event.EventKey;
import event.EventType;
import wrapper.AccessibilityEventWrapper;

/**
 * What a rule found in one accessibility event: the rule's event type and the values it put, in
 * order (a null value is left out). The event processor sends it on as an event.
 */
public class ScanRecord {
    private final EventType type;
    private final String sourcePackage;
    private final Map<EventKey, Object> values = new LinkedHashMap<>();

    public ScanRecord(AccessibilityHandler handler, AccessibilityEventWrapper event) {
        this.type = handler.getTarget();
        this.sourcePackage = event.getPackageName();
    }

    public ScanRecord put(EventKey key, Object value) {
        if (value != null) {
            values.put(key, value);
        }
        return this;
    }

    public Object get(EventKey key) {
        return values.get(key);
    }

    public EventType getType() {
        return type;
    }

    /** The package of the event the record was made from. */
    public String getSourcePackage() {
        return sourcePackage;
    }

    public Map<EventKey, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /** Same type and same values (compared by their text). */
    public boolean isSameAs(ScanRecord other) {
        if (other == null || other.type != type || !other.values.keySet().equals(values.keySet())) {
            return false;
        }
        for (Map.Entry<EventKey, Object> entry : values.entrySet()) {
            if (!Objects.equals(String.valueOf(entry.getValue()), String.valueOf(other.values.get(entry.getKey())))) {
                return false;
            }
        }
        return true;
    }
}

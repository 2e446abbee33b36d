package cloud;

/**
 * Kinds of messages the scam-alert engine sends to its cloud; the code goes out in the "s" field.
 */
public enum MessageCategory {
    CONTROL("control"),
    PRESCAN("prescan"),
    EVENTS("events");

    private final String code;

    MessageCategory(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

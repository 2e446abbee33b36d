package metadata;

/**
 * What the alert shows of an app: its label and its icon (PNG, Base64).
 */
public class AppMetadata {
    private final String label;
    private final String icon;

    public AppMetadata(String label, String icon) {
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }
}

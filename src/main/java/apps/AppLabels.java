package apps;

/**
 * The labels an app shows: its application label and the label of its accessibility service, if
 * it declares one (null otherwise).
 */
public class AppLabels {
    public final String applicationLabel;
    public final String accessibilityLabel;

    public AppLabels(String applicationLabel, String accessibilityLabel) {
        this.applicationLabel = applicationLabel;
        this.accessibilityLabel = accessibilityLabel;
    }
}

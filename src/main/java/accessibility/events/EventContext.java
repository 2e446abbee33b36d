package accessibility.events;

/**
 * A rule's memory while one app stays in the foreground: the event processor keeps one per rule
 * and resets it when another package comes to the front. Rules keep a candidate package and
 * activity in it, and mark a dialog or an overlay seen.
 */
public class EventContext {
    private String foregroundPackage;
    private boolean interesting;
    private boolean dialogShown;
    private boolean overlayShown;
    private String currentPackage;
    private String currentActivity;

    /** Starts over for {@code foregroundPackage}; {@code interesting} when it is an app the user installed. */
    public void reset(String foregroundPackage, boolean interesting) {
        this.foregroundPackage = foregroundPackage;
        this.interesting = interesting;
        this.dialogShown = false;
        this.overlayShown = false;
        this.currentPackage = null;
        this.currentActivity = null;
    }

    public String getForegroundPackage() {
        return foregroundPackage;
    }

    public boolean isInteresting() {
        return interesting;
    }

    public void markDialog() {
        dialogShown = true;
    }

    public boolean isDialogShown() {
        return dialogShown;
    }

    public void markOverlay() {
        overlayShown = true;
    }

    /** A dialog or overlay was marked while {@code packageName} is in the foreground. */
    public boolean isDialogFor(String packageName) {
        return (dialogShown || overlayShown) && packageName != null && packageName.equals(foregroundPackage);
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    public void setCurrentPackage(String currentPackage) {
        this.currentPackage = currentPackage;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(String currentActivity) {
        this.currentActivity = currentActivity;
    }
}

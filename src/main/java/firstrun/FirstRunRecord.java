package firstrun;

/**
 * When an app was first seen in the foreground (wall-clock milliseconds).
 */
public class FirstRunRecord {
    private final String packageName;
    private final long firstRunTime;

    public FirstRunRecord(String packageName, long firstRunTime) {
        this.packageName = packageName;
        this.firstRunTime = firstRunTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getFirstRunTime() {
        return firstRunTime;
    }
}

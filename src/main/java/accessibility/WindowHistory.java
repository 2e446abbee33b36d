package accessibility;

import android.os.SystemClock;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import firstrun.FirstRunRegistry;

/**
 * The packages that came to the foreground, newest first (the accessibility monitor reports each
 * change), so the rules can ask which app was shown before a dialog and when an app was last seen.
 */
public final class WindowHistory {
    private static final int MAX_ENTRIES = 32;
    private static WindowHistory instance;

    private final LinkedList<Entry> entries = new LinkedList<>();

    /** One stay of a package in the foreground (elapsed realtime). */
    public static final class Entry {
        private final String packageName;
        private final long since;
        private long until;

        Entry(String packageName, long since) {
            this.packageName = packageName;
            this.since = since;
        }

        public String getPackageName() {
            return packageName;
        }

        /** Time since the package left the foreground (since it came, while it is still there). */
        public long getAgeMillis() {
            return SystemClock.elapsedRealtime() - (until != 0 ? until : since);
        }
    }

    private WindowHistory() {
    }

    public static synchronized WindowHistory getInstance() {
        if (instance == null) {
            instance = new WindowHistory();
        }
        return instance;
    }

    /** Records that {@code packageName} came to the foreground; a repeat of the current one is ignored. */
    public synchronized void onPackageChanged(String packageName) {
        if (packageName == null) {
            return;
        }
        Entry current = entries.peekFirst();
        if (current != null && current.packageName.equals(packageName)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (current != null) {
            current.until = now;
        }
        entries.addFirst(new Entry(packageName, now));
        while (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
        FirstRunRegistry.getInstance().recordRun(packageName, System.currentTimeMillis());
    }

    /** The package in the foreground, or null before the first change. */
    public synchronized String getCurrentPackage() {
        Entry current = entries.peekFirst();
        return current == null ? null : current.packageName;
    }

    /** The latest package other than {@code packageName}: the app shown before it. */
    public synchronized Entry findRecent(String packageName) {
        for (Entry entry : entries) {
            if (!entry.packageName.equals(packageName)) {
                return entry;
            }
        }
        return null;
    }

    /** The earlier stay of {@code packageName} before its current one, or null when it had none. */
    public synchronized Entry findRepeatVisit(String packageName) {
        boolean first = true;
        for (Entry entry : entries) {
            if (first) {
                first = false;
                if (entry.packageName.equals(packageName)) {
                    continue;
                }
            }
            if (entry.packageName.equals(packageName)) {
                return entry;
            }
        }
        return null;
    }

    /** The last {@code count} foreground packages, newest first. */
    public synchronized JSONArray getHistoryJson(int count) {
        List<String> names = new ArrayList<>();
        for (Entry entry : entries) {
            if (names.size() >= count) {
                break;
            }
            names.add(entry.packageName);
        }
        return new JSONArray(names);
    }

    public synchronized void clear() {
        entries.clear();
    }
}

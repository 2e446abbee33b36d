package app.aggregator;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.engine.ForegroundListener;

/**
 * Foreground-app detector of the app lock: while started it reads the usage events every
 * POLL_INTERVAL ms and tells the listener when the foreground package changes.
 */
public class Aggregator {

    private static final long POLL_INTERVAL = 500;
    private static final long LOOKBACK = 60 * 60 * 1000;

    private final Context context;
    private final ForegroundListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String foregroundPackage;
    private boolean running;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            String current = getForegroundPackage();
            if (current != null && !current.equals(foregroundPackage)) {
                updateForegroundPackage(current);
            }
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    public Aggregator(Context context, ForegroundListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        handler.post(poll);
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(poll);
    }

    /**
     * The package of the last activity that came to the foreground, from the usage events of the
     * last hour; null without usage access or when there is none.
     */
    public String getForegroundPackage() {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return null;
        long now = System.currentTimeMillis();
        UsageEvents events;
        try {
            events = usm.queryEvents(now - LOOKBACK, now);
        } catch (SecurityException e) {
            return null;
        }
        if (events == null) return null;
        String last = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                last = event.getPackageName();
            }
        }
        return last;
    }

    /** Records the package as the foreground one and tells the listener. */
    public void updateForegroundPackage(String packageName) {
        foregroundPackage = packageName;
        listener.onForegroundPackageChanged(packageName);
    }
}

/*
 * Watches wall-clock changes and keeps a running estimate of the true time. start takes an initial
 * estimate and its offset from the device clock, then registers a receiver for TIME_SET and
 * TIME_TICK on its own handler thread. Every broadcast re-derives the estimate from the offset; a
 * TIME_SET first emits a time-changed event with the device clock before and after, then refreshes
 * the estimate and offset. stop unregisters the receiver and quits the thread's looper.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import core.AppContext;
import reporting.ErrorReporter;
import core.AppInitializer;
import app.platform.Logger;
import event.Event2;
import event.EventKey;
import event.EventType;

import java.util.Collections;
import java.util.HashSet;

public class TimeSensor extends BaseMonitor {

    private static TimeSensor instance;
    private final ErrorReporter crashReporter = ErrorReporter.getInstance();
    private final Logger logger = Logger.getInstance();
    private final String tag = this.logger.getTag(this);
    private ContentResolver contentResolver;
    private TimeReceiver timeReceiver;
    private Looper looper;
    /**
     * Device clock at the previous broadcast; it stays 0 until the first broadcast arrives, so 0
     * is what a first TIME_SET reports as its before time.
     */
    private long lastTimeMillis;
    /**
     * Estimated time minus device time, so the estimate can follow the device clock between
     * broadcasts.
     */
    private long timeOffset;
    private long estimatedTimeMillis;

    public static synchronized TimeSensor getInstance() {
        if (instance == null) {
            instance = new TimeSensor();
        }

        return instance;
    }

    private TimeSensor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_TIME_CHANGED)));
        this.forceActive();
    }

    private long readSystemTime() {
        throw new UnsupportedOperationException();
    }

    /**
     * With automatic time on, the device clock is taken as correct and flagged true; otherwise
     * readSystemTime is tried, and if it throws, the device clock is returned flagged false so
     * callers know the time was not confirmed.
     */
    private Pair<Long, Boolean> resolveTime(AppContext context) {
        if (this.isAutoTimeEnabled(context)) {
            return new Pair<>(System.currentTimeMillis(), true);
        } else {
            try {
                return new Pair<>(this.readSystemTime(), true);
            } catch (Exception e) {
                return new Pair<>(System.currentTimeMillis(), false);
            }
        }
    }

    private boolean isAutoTimeEnabled(AppContext context) {
        if (this.contentResolver == null) {
            this.contentResolver = context.getContentResolver();
        }

        // The global auto_time setting counts as enabled only when it equals 1; a missing setting
        // defaults to 0, meaning off.
        return Settings.Global.getInt(this.contentResolver, "auto_time", 0) == 1;
    }

    @Override
    public void stop(AppContext context) {
        // Unregistering can throw, for example if start never registered the receiver; the failure
        // is logged and reported so the looper below is still quit.
        try {
            context.unregisterReceiver(this.timeReceiver);
        } catch (Exception e) {
            this.logger.d(this.tag, "Failed unregistering timeReceiver: " + e.getMessage());
            this.crashReporter.report(e);
        }

        this.timeReceiver = null;
        if (this.looper != null) {
            this.looper.quit();
        }

        this.looper = null;
        this.contentResolver = null;
    }

    @Override
    public synchronized void start(AppContext context) {
        this.contentResolver = context.getContentResolver();
        Pair<Long, Boolean> timeBundle = this.resolveTime(context);
        this.estimatedTimeMillis = (Long) timeBundle.first;
        this.timeOffset = this.estimatedTimeMillis - System.currentTimeMillis();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIME_TICK");
        this.timeReceiver = new TimeReceiver();
        HandlerThread handlerThread = new HandlerThread("LAMBADA_TIME_SENSOR_HANDLER_THREAD");
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        Handler handler = new Handler(this.looper);
        context.registerReceiverOnHandler(this.timeReceiver, filter, (String) null, handler);
    }

    private class TimeReceiver extends BroadcastReceiver {
        private TimeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppInitializer.ensureInitialized(context);
            AppContext appContext = AppContext.getInstance();
            String action = intent.getAction();
            long currentTimeMillis = System.currentTimeMillis();
            if ("android.intent.action.TIME_SET".equals(action)) {
                TimeSensor.this.sendEvent((new Event2(EventType.LMB_GLOBAL_TIME_CHANGED)).put2(EventKey.LONG_TIME_BEFORE, TimeSensor.this.lastTimeMillis).put2(EventKey.LONG_TIME_AFTER, currentTimeMillis).put2(EventKey.BOOLEAN_TIME_AUTO, TimeSensor.this.isAutoTimeEnabled(appContext)));
                Pair<Long, Boolean> identifiedTimeBundle = TimeSensor.this.resolveTime(appContext);
                if ((Boolean) identifiedTimeBundle.second) {
                    TimeSensor.this.estimatedTimeMillis = (Long) identifiedTimeBundle.first;
                }

                // Example: the estimate is 1,000,000 and the user sets the clock to 5,000,000 with
                // no confirmed time, so the offset becomes 1,000,000 - 5,000,000 = -4,000,000, and
                // a tick at 5,060,000 then yields an estimate of 1,060,000.
                TimeSensor.this.timeOffset = TimeSensor.this.estimatedTimeMillis - currentTimeMillis;
            }

            // Runs for every broadcast, ticks included, so the estimate moves with the device
            // clock while the offset stays fixed.
            TimeSensor.this.estimatedTimeMillis = TimeSensor.this.timeOffset + currentTimeMillis;
            TimeSensor.this.lastTimeMillis = currentTimeMillis;
        }
    }
}

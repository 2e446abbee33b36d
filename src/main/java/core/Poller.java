package core;

import java.util.Timer;
import java.util.TimerTask;

import urlcheck.UrlChecker;

/**
 * While the scam-alert engine runs, hands the URL checker its pending checks (the ones that failed
 * for lack of a connection) again every minute, in case a network change went unnoticed.
 */
public class Poller {
    private static final long PERIOD_MS = 60 * 1000;

    private Timer timer;

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer("ZenlaVexPoller", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppContext context = AppContext.getInstance();
                if (context != null) {
                    UrlChecker.getInstance(context).flushPending();
                }
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

package control;

/**
 * A request was refused because the last one was too recent: delay is the milliseconds left before
 * the next one is allowed, period the configured interval between requests.
 */
public class RateLimitException extends Exception {
    private final long delay;
    private final long period;

    public RateLimitException(long delay, long period) {
        super("Retry after " + delay + " ms");
        this.delay = delay;
        this.period = period;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }
}

package cloud.dalvetec;

/**
 * Wait is the milliseconds left before a retry, and limit is the configured sending period.
 */
public class RetryAfterException extends Exception {

    private long waitMillis;
    private long limitMillis;

    public RetryAfterException(long wait, long limit) {
        waitMillis = wait;
        limitMillis = limit;
    }

    public long getWaitMillis() {
        return waitMillis;
    }

    public long getLimitMillis() {
        return limitMillis;
    }

}

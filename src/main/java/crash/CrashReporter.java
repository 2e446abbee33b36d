package crash;

/**
 * Receives messages and exceptions to report (the host app's crash reporter).
 * Implementers give {@link #log(String)} and {@link #report(Throwable)}; the other names lead to them.
 */
public interface CrashReporter {

    void log(String message);

    void report(Throwable throwable);

    default void report(String message) {
        log(message);
    }

    default void reportMessage(String message) {
        log(message);
    }

    default void reportException(Throwable throwable) {
        report(throwable);
    }

    default void logException(Throwable throwable) {
        report(throwable);
    }
}

package common;

import crash.CrashReporter;

/**
 * A listener for the errors the engines catch: registered with the ErrorReporter, it receives each
 * reported exception in {@link #onError(Exception)} (a throwable that is not an exception arrives
 * wrapped).
 */
public interface SensorContext extends CrashReporter {

    void onError(Exception e);

    @Override
    default void log(String message) {
    }

    @Override
    default void report(Throwable throwable) {
        onError(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
    }
}

package reporting;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import crash.CrashReporter;

/**
 * Reports caught exceptions: writes each through {@link Log} and hands it to every added {@link CrashReporter}.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private static ErrorReporter instance;

    private final List<CrashReporter> reporters = new CopyOnWriteArrayList<>();

    private ErrorReporter() {
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void add(CrashReporter reporter) {
        if (reporter != null && !reporters.contains(reporter)) {
            reporters.add(reporter);
        }
    }

    public void report(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        for (CrashReporter reporter : reporters) {
            reporter.report(throwable);
        }
    }
}

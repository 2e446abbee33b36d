/*
 * Forwards a message or an exception to a crash reporter, and does nothing when the reporter is
 * null; both methods lock on the class.
 */
package app.scan;

import crash.CrashReporter;

public class CallbackNotifier {
    public static synchronized void notifyMessage(CrashReporter t, String str) {
        if (t != null) {
            t.log(str);
        }
    }

    public static synchronized void notifyError(CrashReporter t, Throwable th, String str) {
        if (t != null) {
            t.logException(th);
        }
    }
}

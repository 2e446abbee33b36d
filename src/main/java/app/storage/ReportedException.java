/*
 * Runtime exception whose report method sends a crash upload for a given origin and returns
 * itself, so it can be thrown in one statement.
 */
package app.storage;

public class ReportedException extends RuntimeException {
    public ReportedException(String message) {
        super(message);
    }

    public RuntimeException report(String origin) {
        BdUtils.reportCrashUpload(origin);
        return this;
    }
}

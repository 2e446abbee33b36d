package callbacks;

/**
 * Told whether the scan SDK started; handed to Scanner.initializeScanner by callers that want to
 * know.
 */
public interface InitCallback {
    void onInitialized(boolean success);
}

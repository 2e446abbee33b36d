package app.scan2;

import java.util.ArrayList;

/**
 * Listener of a scan started through com.lantavia.scanner.Scanner. Progress comes as the action
 * type (1 building the package list, 2 analyzing, 3 asking the cloud), the item being analyzed and
 * the progress value; the scanned and to-scan counts come before each progress update. The results
 * come once, when the scan is over. Every method has an empty default, so a listener overrides only
 * what it needs; results also reach onScanFinished unless onResults is overridden.
 */
public interface ScanCallback {
    default void onProgress(int actionType, String packageAnalyzed, int progress) {
    }

    default void onScanCount(int scannedCount, int toScanCount) {
    }

    default void onResults(ArrayList<ScanResult2> results) {
        onScanFinished(results);
    }

    default void onScanFinished(ArrayList<ScanResult2> results) {
    }
}

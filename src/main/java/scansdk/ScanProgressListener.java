package scansdk;

import java.util.ArrayList;

import app.scan2.ScanResult2;

/**
 * Progress side of a scan running in a scan service: the progress of each step (action type, item
 * being analyzed, progress value), the scanned and to-scan counts, and the full result list at the
 * end.
 */
public interface ScanProgressListener {
    void onProgress(int actionType, String packageAnalyzed, int progress);

    void setScanCounts(int scanned, int toScan);

    void onResultsReady(ArrayList<ScanResult2> results);
}

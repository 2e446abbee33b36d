package scanevents;

/**
 * Stand-in for the Falx engine SDK's scan event listener (no registry serves the engine).
 */
public interface ScanResultListener {
    void onScanResult(ScanEvent event);
}

package scanevents;

import app.scan.ScanPayload;

/**
 * Stand-in for the Falx engine SDK's scan event (no registry serves the engine): one scanned APK,
 * its engine code (0 clean), the engine message and what the engine read from the APK.
 */
public class ScanEvent {
    public final int scanCode;
    public final String scanMessage;
    public final ScanPayload payload;

    public ScanEvent(int scanCode, String scanMessage, ScanPayload payload) {
        this.scanCode = scanCode;
        this.scanMessage = scanMessage;
        this.payload = payload;
    }
}

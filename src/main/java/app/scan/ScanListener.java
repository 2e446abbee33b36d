/*
 * Callback contract for scan results, a byte-array processing step and per-file progress.
 */
package app.scan;

public interface ScanListener {
    void reportResult(byte[] resultData);

    byte[][] process(byte[][] params, byte[] data);

    void scanProgress(String filePath, String verdict, int progress);
}

/*
 * Singleton that passes scan results to registered listeners in the order they were added.
 * addListener skips any listener already present by equality, and clear swaps in a fresh empty
 * list.
 */
package app.scan2

object ScanResultDispatcher {

    private var listeners = mutableListOf<ScanResultListener>()

    fun clear() {
        listeners = mutableListOf()
    }

    fun notifyListeners(resultScan: ArrayList<ScanResult2>) {
        listeners.forEach { it.onScanResult(resultScan) }
    }

    fun addListener(listener: ScanResultListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    interface ScanResultListener {
        fun onScanResult(resultScan: java.util.ArrayList<ScanResult2>)
    }
}

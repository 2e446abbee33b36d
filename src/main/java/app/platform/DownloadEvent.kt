/*
 * Pairs each download event constant with its eventName string; EVT_ON_APP_ANOMALY_ALERT carries
 * the shorter "EVT_ALERT".
 */
package app.platform

enum class DownloadEvent(val eventName: String) {
    EVT_ON_DOWNLOAD_RESULT("EVT_ON_DOWNLOAD_RESULT"),
    EVT_ON_INSTALL_RESULT("EVT_ON_INSTALL_RESULT"),
    EVT_ON_MOUNT_RESULT("EVT_ON_MOUNT_RESULT"),
    EVT_ON_APP_ANOMALY_ALERT("EVT_ALERT"),
    APP_EVT_THREAT_REMOVAL("APP_EVT_THREAT_REMOVAL");
}

package com.lantavia.evrovio.model.dependencies

/**
 * The optional SDKs the plugin can route calls to, each with the artifact name it is listed under
 * in the build's dependency list; NOT_SUPPORTED is the fallback for unknown names. The plugin
 * consults the handlers in this declaration order.
 */
enum class SdkDependencyType(val sdkName: String) {
    PRIVACY_SDK("privacy-sdk"),
    SCAM_ALERT_SDK("scam-alert-sdk"),
    CHAT_PROTECTION_SDK("chat-protection-sdk"),
    APP_ANOMALY_SDK("app-anomaly-sdk"),
    IDS_SDK("ids-sdk"),
    VPN_SDK("vpn-sdk"),
    SCAN_SDK_ML_EVROVIO_RELEASE("scan-sdk-ml-evrovio-release"),
    ANTITHEFT_SDK("antitheft-sdk"),
    APP_LOCK_SDK("app-lock-sdk"),
    PCAAS("pcaas"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * A null or unmatched name returns NOT_SUPPORTED instead of throwing. Matching is exact
         * and case-sensitive.
         */
        fun fromString(sdkName: String?): SdkDependencyType {
            return entries.firstOrNull { it.sdkName == sdkName } ?: NOT_SUPPORTED
        }
    }
}

package com.lantavia.evrovio.model.method.commands

/**
 * Karma (analytics) methods of the "evrovio" channel; the wire names are the ones the handler's
 * log tags use.
 */
enum class KarmaMethods(val methodName: String) {
    INIT_KARMA("initKarma"),
    DISPOSE_KARMA("disposeKarma"),
    FLUSH_KARMA("flushKarma"),
    IS_KARMA_REPORTS_ENABLED("isKarmaReportsEnabled"),
    ON_CIRCUIT_BREAKER_EVENT("onCircuitBreakerEvent"),
    SET_KARMA_ANALYTICS_COLLECTION_ENABLED("setKarmaAnalyticsCollectionEnabled"),
    TRACK_EVENT("trackEvent"),
    TRACK_EVENT_NOW("trackEventNow"),
    TRACK_SETTINGS_CHANGED("trackSettingsChanged"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Unknown or null names give NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): KarmaMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}

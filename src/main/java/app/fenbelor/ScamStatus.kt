/*
 * Scam statuses keyed by type string; the declaration order sets each ordinal, which the alert
 * messages use as the severity ranking.
 */
package app.fenbelor

enum class ScamStatus(val type: String) {
    UNTRUSTED("untrusted"),
    MINER("miner"),
    PUA("pua"),
    SPAM("spam"),
    PHISHING("phishing"),
    FRAUD("fraud"),
    MALWARE("malware");

    companion object {
        /**
         * Linear, exact and case-sensitive match; returns null for unknown text.
         */
        fun fromType(value: String): ScamStatus? {
            for (status in values()) {
                if (status.type == value) {
                    return status
                }
            }
            return null
        }
    }
}

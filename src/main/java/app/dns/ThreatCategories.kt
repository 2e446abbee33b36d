/*
 * Turns an integer bitmask into a list of threat names. Each flag is a single bit from 0x1 to
 * 0x100, and getThreatCategories tests them in a fixed order, malware first and spam-img last.
 * Bits outside these nine are ignored, and a mask of zero gives an empty list. Example: 0x23 is
 * 0x20 + 0x2 + 0x1, which gives malware, phishing, spam.
 */
package app.dns

object ThreatCategories {
    /**
     * Each flag has its own bit, so several threats can be set in one value at once.
     */
    private const val FLAG_MALWARE = 0x1
    private const val FLAG_PHISHING = 0x2
    private const val FLAG_FRAUD = 0x4
    private const val FLAG_MINER = 0x8
    private const val FLAG_PUA = 0x10
    private const val FLAG_SPAM = 0x20
    private const val FLAG_HOMOGRAPH = 0x40
    private const val FLAG_UNTRUSTED = 0x80
    private const val FLAG_SPAM_IMG = 0x100

    /**
     * These are the strings that appear in the returned list, one for each flag.
     */
    private const val THREAT_MALWARE = "malware"
    private const val THREAT_PHISHING = "phishing"
    private const val THREAT_FRAUD = "fraud"
    private const val THREAT_MINER = "miner"
    private const val THREAT_PUA = "pua"
    private const val THREAT_SPAM = "spam"
    private const val THREAT_HOMOGRAPH = "homograph"
    private const val THREAT_UNTRUSTED = "untrusted"
    private const val THREAT_SPAM_IMG = "spam-img"

    /**
     * Builds a new list on every call, in flag order, with at most one entry per flag.
     */
    fun getThreatCategories(response: Int): List<String> {
        val threats = mutableListOf<String>()
        if (hasMalwareFlag(response)) threats.add(THREAT_MALWARE)
        if (hasPhishingFlag(response)) threats.add(THREAT_PHISHING)
        if (hasFraudFlag(response)) threats.add(THREAT_FRAUD)
        if (hasMinerFlag(response)) threats.add(THREAT_MINER)
        if (hasPuaFlag(response)) threats.add(THREAT_PUA)
        if (hasSpamFlag(response)) threats.add(THREAT_SPAM)
        if (hasHomographFlag(response)) threats.add(THREAT_HOMOGRAPH)
        if (hasUntrustedFlag(response)) threats.add(THREAT_UNTRUSTED)
        if (hasSpamImageFlag(response)) threats.add(THREAT_SPAM_IMG)

        return threats
    }

    /**
     * A flag is present when ANDing it with the mask gives anything other than zero.
     */
    private fun hasMalwareFlag(response: Int): Boolean = (response and FLAG_MALWARE) != 0
    private fun hasPhishingFlag(response: Int): Boolean = (response and FLAG_PHISHING) != 0
    private fun hasFraudFlag(response: Int): Boolean = (response and FLAG_FRAUD) != 0
    private fun hasMinerFlag(response: Int): Boolean = (response and FLAG_MINER) != 0
    private fun hasPuaFlag(response: Int): Boolean = (response and FLAG_PUA) != 0
    private fun hasSpamFlag(response: Int): Boolean = (response and FLAG_SPAM) != 0
    private fun hasHomographFlag(response: Int): Boolean = (response and FLAG_HOMOGRAPH) != 0
    private fun hasUntrustedFlag(response: Int): Boolean = (response and FLAG_UNTRUSTED) != 0
    private fun hasSpamImageFlag(response: Int): Boolean = (response and FLAG_SPAM_IMG) != 0
}

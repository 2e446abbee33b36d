/*
 * Maps each category constant to a display string, with a reverse lookup that finds a constant by
 * that string.
 */
package app.fenbelor

enum class AppCategory(val type: String) {
    BROWSER("Browser"),
    MAIL("Mail Client"),
    MESSAGING("Messaging"),
    SOCIAL_MEDIA("Social Media"),
    SMS_APP("SMS App"),
    UNKNOWN("Unknown"),
    CHAT_MESSAGE_SENT("Chat message Sent"),
    CHAT_MESSAGE_RECEIVED("Chat message Received");

    companion object {
        /**
         * Matches the whole string and is case-sensitive, so "Browser" gives BROWSER but "browser"
         * gives null.
         */
        fun fromValue(value: String): AppCategory? {
            return AppCategory.entries.find { it.type == value }
        }
    }
}

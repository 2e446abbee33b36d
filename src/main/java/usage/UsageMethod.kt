/*
 * Maps Flutter channel method names to usage handler methods.
 */
package usage

enum class UsageMethod(val methodName: String) {
    GET_USAGE_STATS("getUsageStats");

    companion object {
        /**
         * Null or unknown names give null.
         */
        fun fromMethodName(methodName: String?): UsageMethod? {
            if (methodName == null) return null

            return values().firstOrNull { it.methodName == methodName }
        }
    }
}

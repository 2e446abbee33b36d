/*
 * Turns a category string and a list of status strings into localized tip, alert and detail texts
 * and a status icon id. Category strings go through AppCategory.fromValue with UNKNOWN as the
 * fallback for null, and status lists collapse to one ScamStatus through getMostSevereStatus. Each
 * lookup is a when over category and then status with no else branch, used as an expression, so
 * adding an AppCategory or ScamStatus entry will not compile until every table here covers it. The
 * object keeps no state, and results depend only on the arguments and the given Context's
 * resources.
 */
package app.fenbelor

import java.util.Collections
import android.content.Context
import app.res.DrawableIds
import app.resources2.StringIds
import com.lantavia.epaassdk.zenlavex.Source

object ZenlaVexMessages {
    /**
     * Returns the tip texts for a category in the order the ids are listed; an unparsed category
     * string gets the UNKNOWN list.
     */
    fun getCategoryMessages(context: Context, appCategory: String): List<String> {
        val category = AppCategory.fromValue(appCategory) ?: AppCategory.UNKNOWN

        val messageResources = when (category) {
            AppCategory.BROWSER -> listOf(
                StringIds.tipBrowserUnknown, StringIds.tipBrowser)
            AppCategory.MAIL -> listOf(
                StringIds.tipCommon, StringIds.tipMail, StringIds.tipMailLast)
            // MESSAGING and SOCIAL_MEDIA share one tip list, and CHAT_MESSAGE_SENT further down
            // repeats the same three ids.
            AppCategory.MESSAGING,
            AppCategory.SOCIAL_MEDIA -> listOf(
                StringIds.tipCommon, StringIds.tipMessaging, StringIds.tipMessagingLast)
            AppCategory.SMS_APP -> listOf(
                StringIds.tipCommon, StringIds.tipMessaging, StringIds.tipSms, StringIds.tipSmsLast)
            AppCategory.UNKNOWN -> listOf(
                StringIds.tipCommon, StringIds.tipBrowserUnknown, StringIds.tipUnknown)
            AppCategory.CHAT_MESSAGE_RECEIVED -> listOf(
                StringIds.tipCommon, StringIds.tipChatReceived, StringIds.tipChatReceivedLast)
            AppCategory.CHAT_MESSAGE_SENT -> listOf(
                StringIds.tipCommon, StringIds.tipMessaging, StringIds.tipMessagingLast)
        }

        // Each id is resolved through the given Context, so the texts come from its resources and
        // current configuration.
        return messageResources.map { context.getString(it) }
    }

    /**
     * Picks one alert text from the category and the most severe status; MALWARE and PUA share a
     * text in every category, and MESSAGING and SMS_APP share one table.
     */
    fun getAlertMessage(context: Context, statusMessage: List<String>, appCategory: String, sourceAppName: String): String {
        val category = AppCategory.fromValue(appCategory) ?: AppCategory.UNKNOWN
        val mostSevereStatus = getMostSevereStatus(statusMessage)

        // Each inner when covers every ScamStatus, so each category branch yields a single string
        // resource id.
        val messageResources = when (category) {
            AppCategory.BROWSER -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertBrowserMalware
                ScamStatus.UNTRUSTED -> StringIds.alertBrowserUntrusted
                ScamStatus.MINER -> StringIds.alertBrowserMiner
                ScamStatus.SPAM -> StringIds.alertBrowserSpam
                ScamStatus.PHISHING -> StringIds.alertBrowserPhishing
                ScamStatus.FRAUD -> StringIds.alertBrowserFraud
            }

            AppCategory.MAIL -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertMailMalware
                ScamStatus.UNTRUSTED -> StringIds.alertMailUntrusted
                ScamStatus.MINER -> StringIds.alertMailMiner
                ScamStatus.SPAM -> StringIds.alertMailSpam
                ScamStatus.PHISHING -> StringIds.alertMailPhishing
                ScamStatus.FRAUD -> StringIds.alertMailFraud
            }

            AppCategory.MESSAGING, AppCategory.SMS_APP -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertMessagingMalware
                ScamStatus.UNTRUSTED -> StringIds.alertMessagingUntrusted
                ScamStatus.MINER -> StringIds.alertMessagingMiner
                ScamStatus.SPAM -> StringIds.alertMessagingSpam
                ScamStatus.PHISHING -> StringIds.alertMessagingPhishing
                ScamStatus.FRAUD -> StringIds.alertMessagingFraud
            }

            AppCategory.SOCIAL_MEDIA -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertSocialMediaMalware
                ScamStatus.UNTRUSTED -> StringIds.alertSocialMediaUntrusted
                ScamStatus.MINER -> StringIds.alertSocialMediaMiner
                ScamStatus.SPAM -> StringIds.alertSocialMediaSpam
                ScamStatus.PHISHING -> StringIds.alertSocialMediaPhishing
                ScamStatus.FRAUD -> StringIds.alertSocialMediaFraud
            }

            // The two chat categories keep separate received and sent tables instead of reusing
            // the MESSAGING texts.
            AppCategory.CHAT_MESSAGE_RECEIVED -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertChatReceivedMalware
                ScamStatus.UNTRUSTED -> StringIds.alertChatReceivedUntrusted
                ScamStatus.MINER -> StringIds.alertChatReceivedMiner
                ScamStatus.SPAM -> StringIds.alertChatReceivedSpam
                ScamStatus.PHISHING -> StringIds.alertChatReceivedPhishing
                ScamStatus.FRAUD -> StringIds.alertChatReceivedFraud
            }

            AppCategory.CHAT_MESSAGE_SENT -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertChatSentMalware
                ScamStatus.UNTRUSTED -> StringIds.alertChatSentUntrusted
                ScamStatus.MINER -> StringIds.alertChatSentMiner
                ScamStatus.SPAM -> StringIds.alertChatSentSpam
                ScamStatus.PHISHING -> StringIds.alertChatSentPhishing
                ScamStatus.FRAUD -> StringIds.alertChatSentFraud
            }

            // Only UNKNOWN uses sourceAppName, and it returns early from inside let, so this
            // branch never reaches the final return below; every other category returns its raw
            // string without formatting.
            AppCategory.UNKNOWN -> {
                when (mostSevereStatus) {
                    ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.alertUnknownMalware
                    ScamStatus.UNTRUSTED -> StringIds.alertUnknownUntrusted
                    ScamStatus.MINER -> StringIds.alertUnknownMiner
                    ScamStatus.SPAM -> StringIds.alertUnknownSpam
                    ScamStatus.PHISHING -> StringIds.alertUnknownPhishing
                    ScamStatus.FRAUD -> StringIds.alertUnknownFraud
                }.let {
                    // The resolved text serves as the format pattern, and sourceAppName is its
                    // only argument.
                    return context.getString(it).format(sourceAppName)
                }
            }
        }

        return context.getString(messageResources)
    }

    /**
     * Picks the detail text for the category, the most severe status and the Source that produced
     * the finding; only MESSAGING and SMS_APP look at source.
     */
    fun getSourceMessage(context: Context, appCategory: String, statusMessage: List<String>, source: Source): String {
        val category = AppCategory.fromValue(appCategory) ?: AppCategory.UNKNOWN
        val mostSevereStatus = getMostSevereStatus(statusMessage)

        val messageResources = when (category) {
            // These four categories share the plain detail texts whatever the source is.
            AppCategory.BROWSER,
            AppCategory.MAIL,
            AppCategory.SOCIAL_MEDIA,
            AppCategory.UNKNOWN -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.detailMalware
                ScamStatus.UNTRUSTED -> StringIds.detailUntrusted
                ScamStatus.MINER -> StringIds.detailMiner
                ScamStatus.SPAM -> StringIds.detailSpam
                ScamStatus.PHISHING -> StringIds.detailPhishing
                ScamStatus.FRAUD -> StringIds.detailFraud
            }

            AppCategory.MESSAGING,
            AppCategory.SMS_APP -> {
                // Notifications use the generic texts
                val sourceMatches = source in listOf(Source.SOURCE_NOTIFICATION, Source.SOURCE_SMS_NOTIFICATION)
                // && binds tighter than ||, so this reads as (MESSAGING with
                // SOCIAL_MEDIA_UI_RECEIVED or NONE) or (SMS_APP with SOURCE_SMS_RECEIVED); for
                // example, MESSAGING with SOURCE_SMS_RECEIVED is false and falls to the Other
                // texts.
                val sourceType = category == AppCategory.MESSAGING && source in listOf(
                    Source.SOCIAL_MEDIA_UI_RECEIVED, Source.NONE) ||
                        category == AppCategory.SMS_APP && source == Source.SOURCE_SMS_RECEIVED
                // Three-way choice per status, with sourceMatches checked first so notification
                // sources always get the generic text; matching received sources get the Received
                // variant and the rest the Other variant. For example, PHISHING under SMS_APP from
                // SOURCE_SMS_RECEIVED gives detailMessageReceivedPhishing.
                when (mostSevereStatus) {
                    ScamStatus.MALWARE, ScamStatus.PUA -> if (sourceMatches) {
                        StringIds.detailMalware
                    } else if (sourceType) {
                        StringIds.detailMessageReceivedMalware
                    } else {
                        StringIds.detailMessageOtherMalware
                    }

                    ScamStatus.UNTRUSTED ->
                        if (sourceMatches) {
                            StringIds.detailUntrusted
                        } else if (sourceType) {
                            StringIds.detailMessageReceivedUntrusted
                        } else {
                            StringIds.detailMessageOtherUntrusted
                        }

                    ScamStatus.MINER ->
                        if (sourceMatches) {
                            StringIds.detailMiner
                        } else if (sourceType) {
                            StringIds.detailMessageReceivedMiner
                        } else {
                            StringIds.detailMessageOtherMiner
                        }

                    ScamStatus.SPAM ->
                        if (sourceMatches) {
                            StringIds.detailSpam
                        } else if (sourceType) {
                            StringIds.detailMessageReceivedSpam
                        } else {
                            StringIds.detailMessageOtherSpam
                        }

                    ScamStatus.PHISHING ->
                        if (sourceMatches) {
                            StringIds.detailPhishing
                        } else if (sourceType) {
                            StringIds.detailMessageReceivedPhishing
                        } else {
                            StringIds.detailMessageOtherPhishing
                        }

                    ScamStatus.FRAUD ->
                        if (sourceMatches) {
                            StringIds.detailFraud
                        } else if (sourceType) {
                            StringIds.detailMessageReceivedFraud
                        } else {
                            StringIds.detailMessageOtherFraud
                        }
                }
            }

            // Chat categories ignore source and map each status straight to its own detail text.
            AppCategory.CHAT_MESSAGE_RECEIVED -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.detailChatReceivedMalware
                ScamStatus.UNTRUSTED -> StringIds.detailChatReceivedUntrusted
                ScamStatus.MINER -> StringIds.detailChatReceivedMiner
                ScamStatus.SPAM -> StringIds.detailChatReceivedSpam
                ScamStatus.PHISHING -> StringIds.detailChatReceivedPhishing
                ScamStatus.FRAUD -> StringIds.detailChatReceivedFraud
            }

            AppCategory.CHAT_MESSAGE_SENT -> when (mostSevereStatus) {
                ScamStatus.MALWARE, ScamStatus.PUA -> StringIds.detailChatSentMalware
                ScamStatus.UNTRUSTED -> StringIds.detailChatSentUntrusted
                ScamStatus.MINER -> StringIds.detailChatSentMiner
                ScamStatus.SPAM -> StringIds.detailChatSentSpam
                ScamStatus.PHISHING -> StringIds.detailChatSentPhishing
                ScamStatus.FRAUD -> StringIds.detailChatSentFraud
            }
        }

        return context.getString(messageResources)
    }

    /**
     * Returns a drawable id for the most severe status; an empty or wholly unrecognized list
     * resolves to MALWARE and so to iconMalware.
     */
    fun getStatusIcon(statusMessage: List<String>): Int {
        val mostSevereStatus = getMostSevereStatus(statusMessage)

        return when (mostSevereStatus) {
            ScamStatus.FRAUD -> DrawableIds.iconFraud
            ScamStatus.PHISHING -> DrawableIds.iconPhishing
            ScamStatus.SPAM -> DrawableIds.iconSpam
            ScamStatus.MINER -> DrawableIds.iconMiner
            ScamStatus.UNTRUSTED -> DrawableIds.iconUntrusted
            // PUA shares the malware icon, just as it shares the malware texts in the methods
            // above.
            ScamStatus.MALWARE, ScamStatus.PUA -> DrawableIds.iconMalware
        }
    }

    // Falls back to MALWARE when no status is recognized or malware is among them
    private fun getMostSevereStatus(statusMessage: List<String>): ScamStatus {
        // Unrecognized strings are dropped, then Collections.max compares enum ordinals, so the
        // status declared later in ScamStatus wins. For example, ["spam", "phishing", "x"] gives
        // [SPAM, PHISHING] and returns PHISHING. Duplicates do not change the result, and the
        // isNotEmpty check keeps an empty list away from max, which would throw
        // NoSuchElementException.
        val mostSevereStatus = statusMessage.mapNotNull { ScamStatus.fromType(it) }
            .takeIf { it.isNotEmpty() && ScamStatus.MALWARE !in it }
            ?.let { statuses -> Collections.max(statuses) } ?: ScamStatus.MALWARE

        return mostSevereStatus
    }
}

/*
 * Reads the module's settings into process-wide fields on the companion, either by walking an XML
 * resource or by copying a KarmaConfig. The XML path steps through parser events. At each string,
 * integer or bool start tag, it picks the setting by its name attribute and advances one event to
 * read the element text. The settings live in the companion, so a load call on any instance
 * overwrites the values that every other caller reads.
 */
package com.lantavia.karma

import android.content.Context
import app.storage.BdUtils
import crash.CrashReporter
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import app.util3.SingletonWithArg

internal class Configuration private constructor(val context: Context) {


    companion object : SingletonWithArg<Configuration, Context>(::Configuration) {
        private const val TAG = "Configuration"

        /**
         * Each lateinit field throws UninitializedPropertyAccessException if it is read before a
         * load call sets it, and load(KarmaConfig) never sets apiKey.
         */
        lateinit var apiKey: String
        lateinit var sensorName: String
        lateinit var karmaUrl: String
        /**
         * Stays -1 until a load call supplies an interval.
         */
        var syncInterval: Int = -1
        var productKeepAlive: Boolean = false
        lateinit var bdDisplayName: String

        var firebaseReporter: CrashReporter? = null

        /**
         * Only the XML path changes the unit; load(KarmaConfig) leaves it as it was, MINUTES by
         * default.
         */
        var timeUnit: TimeUnit = TimeUnit.MINUTES
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun load(xmlId: Int) {
        val xml = context.resources.getXml(xmlId)
        BdUtils.logInfo(TAG, "name ${xml.text}")

        // The first next() moves past the document start, and the loop then visits every event
        // until END_DOCUMENT.
        var type = xml.next()
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                val elementName = xml.name
                when (elementName) {
                    "string" -> {
                        val attrName = xml.getAttributeValue(null, "name")
                        when (attrName) {
                            "k_xApiKey" -> {
                                // Steps from the start tag to its text event so xml.text holds the
                                // value, which must come directly after the tag.
                                xml.next()
                                apiKey = xml.text
                                BdUtils.logInfo(TAG,"attNAme = $attrName value = ${xml.text}")
                            }
                            "k_sensorName" -> {
                                xml.next()
                                sensorName = xml.text
                                BdUtils.logInfo(TAG,"attNAme = $attrName value = ${xml.text}")
                            }
                            "k_Url" -> {
                                xml.next()
                                karmaUrl = xml.text
                                BdUtils.logInfo(TAG,"attNAme = $attrName value = ${xml.text}")
                            }
                            "k_bdDisplayName" -> {
                                xml.next()
                                bdDisplayName = xml.text
                                BdUtils.logInfo(TAG,"attNAme = $attrName value = ${xml.text}")
                            }
                        }
                    }
                    "integer" -> {
                        val attrName = xml.getAttributeValue(null, "name")
                        if (attrName == "k_syncInterval") {
                            // The unit attribute is required, because a missing one makes the !!
                            // below throw NullPointerException.
                            var timeUnit = xml.getAttributeValue(null, "unit")
                            Configuration.timeUnit = getTimeUnit(timeUnit!!)
                            xml.next()
                            // Non-numeric text throws NumberFormatException, which ends load
                            // before the remaining elements are read.
                            syncInterval = xml.text.toInt()
                            BdUtils.logInfo(
                                TAG,
                                "attNAme = $attrName value = ${xml.text} unit = $timeUnit"
                            )
                        }
                    }
                    "bool" -> {
                        val attrName = xml.getAttributeValue(null, "name")
                        if (attrName == "k_productKeepAlive") {
                            xml.next()
                            // toBoolean gives true only for "true" in any letter case, so "yes" or
                            // "1" read as false.
                            productKeepAlive = xml.text.toBoolean()
                            BdUtils.logInfo(TAG,"attNAme = $attrName value = ${xml.text}")
                        }
                    }

                    else -> {}
                }
            }
            // After a matched setting, this skips the text event already read; otherwise it simply
            // advances to the next event.
            type = xml.next()
        }
    }

    /**
     * Copies five settings from the object with no parsing, and apiKey and timeUnit keep their
     * earlier values.
     */
    fun load(karmaConfig: KarmaConfig) {
        sensorName = karmaConfig.sensorName
        bdDisplayName = karmaConfig.displayName
        karmaUrl = karmaConfig.kURL
        syncInterval = karmaConfig.syncIntervalMinutes
        productKeepAlive = karmaConfig.productKeepAlive
    }

    private fun getTimeUnit(unit: String): TimeUnit {
        // Matching is exact and lowercase, so any other text, such as "Minutes" or "ms", falls
        // through to DAYS.
        return when (unit) {
            "millis" -> TimeUnit.MILLISECONDS
            "seconds" -> TimeUnit.SECONDS
            "minutes" -> TimeUnit.MINUTES
            "hours" -> TimeUnit.HOURS
            else -> TimeUnit.DAYS
        }
    }
}

/*
 * Builds an event as a mutable map: entries from extra are copied in first, then the version,
 * product version, name and time keys are filled in.
 */
package com.lantavia.karma.http.request

import com.lantavia.karma.Karma
import org.joda.time.DateTimeUtils

class KarmaEvent(
    name: String,
    time: Long = DateTimeUtils.currentTimeMillis(),
    extra: Map<String, Any?>? = null
) : HashMap<String, Any?>(extra ?: mapOf()) {

    var name: String = name
    var time: Long = time

    init {
        // A version key present in extra is kept even when its value is null; otherwise "2.0" is
        // used.
        this[EVENT_VERSION] =
            if (extra != null && extra.containsKey(EVENT_VERSION)) extra.getValue(EVENT_VERSION) else DEFAULT_EVENT_VERSION
        if (extra?.containsKey(BD_PRODUCT_VERSION_KEY) != true)
            this[BD_PRODUCT_VERSION_KEY] = Karma.BD_PRODUCT_VERSION
        // Name and time overwrite same-named keys from extra, and later changes to those
        // properties do not update these entries.
        this[EVENT_NAME] = this.name
        this[EVENT_TIME] = this.time
    }

    companion object {
        const val DEFAULT_EVENT_VERSION = "2.0"

        const val BD_PRODUCT_VERSION_KEY = "bd_product_version"

        const val EVENT_VERSION = "event_version"

        const val EVENT_NAME = "event_name"

        const val EVENT_TIME = "event_time"
    }
}

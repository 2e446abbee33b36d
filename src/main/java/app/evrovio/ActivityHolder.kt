/*
 * Process-wide mutable slots for the current activity and an activity class.
 */
package app.evrovio

import android.annotation.SuppressLint
import android.app.Activity

@SuppressLint("StaticFieldLeak")
object ActivityHolder {
    var currentActivity: Activity? = null
    var activityClass: Class<*>? = null
}

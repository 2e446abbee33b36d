package com.tremend.oabd.oabd

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * One resolver of the calls that come on a method channel with an activity at hand: it answers
 * through [result] and returns true when the call is its own, or returns false so the next
 * resolver can take it.
 */
interface MethodCallResolver {
    fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity,
        channel: MethodChannel?,
    ): Boolean
}

/*
 * Command and event types for web protection; each command carries its inputs plus a callback
 * typed to its result. Every nested command subclasses WEB_PROTECTION with a concrete payload type
 * and also passes its callback up as cmdCallback, so code holding only the base type can still
 * invoke it. The EVT_ classes extend Events and carry only data.
 */
package com.lantavia.epaassdk.wp

import android.app.Activity

import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.core.FentaRelError

import org.json.JSONObject

/**
 * The type parameter fixes the payload type each command's callback receives inside EvroVioResponse.
 */
open class WEB_PROTECTION<T>(
    val cmdCallback: ((EvroVioResponse<T, FentaRelError>) -> Unit)
) : Commands() {

    /**
     * Adding takes WhitelistedDomain objects, whereas CMD_REMOVE_WHITELIST_DOMAINS takes plain
     * Strings.
     */
    class CMD_ADD_WHITELIST_DOMAINS(
        val domains: Set<WhitelistedDomain>,
        val callback: ((EvroVioResponse<Unit, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Unit>(callback)

    /**
     * Both date bounds are required Strings; nothing here checks their format.
     */
    class CMD_GET_SCAN_REPORT(
        val fromDate: String,
        val toDate: String,
        val callback: ((EvroVioResponse<JSONObject, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<JSONObject>(callback)

    class CMD_GET_STATUS(
        val callback: ((EvroVioResponse<Boolean, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Boolean>(callback)

    class CMD_GET_THREATS
    /**
     * Java gets overloads that drop defaulted parameters from the right, down to one taking only
     * callback; Kotlin callers skipping defaults must name callback or pass it as a trailing
     * lambda.
     */
    @JvmOverloads constructor(
        val fromDate: String? = null,
        val toDate: String? = null,
        val count: Int = 20,
        val callback: ((EvroVioResponse<JSONObject, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<JSONObject>(callback)

    class CMD_GET_TOP_CATEGORIES
    /**
     * Only count has a default, so Java sees (date, count, callback) and (date, callback).
     */
    @JvmOverloads constructor(
        val date: String,
        val count: Int = 10,
        val callback: ((EvroVioResponse<JSONObject, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<JSONObject>(callback)

    class CMD_GET_WHITELIST_DOMAINS(
        val callback: ((EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Set<WhitelistedDomain>>(callback)

    /**
     * Pause length is a Long count of seconds; the callback reports a PauseStatus.
     */
    class CMD_PAUSE_PROTECTION(
        val seconds: Long,
        val callback: ((EvroVioResponse<PauseStatus, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<PauseStatus>(callback)

    class CMD_PROFILE_INSTALLED(
        val callback: ((EvroVioResponse<Boolean, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Boolean>(callback)

    class CMD_REMOVE_WHITELIST_DOMAINS(
        val domains: Set<String>,
        val callback: ((EvroVioResponse<Unit, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Unit>(callback)

    /**
     * Keeps the Activity reference for as long as this command object is retained.
     */
    class CMD_REQUEST_VPN_PERMISSION(
        val activity: Activity,
        val callback: ((EvroVioResponse<Unit, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Unit>(callback)

    class CMD_START_PROTECTION(
        val callback: ((EvroVioResponse<Unit, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Unit>(callback)

    class CMD_STOP_PROTECTION(
        val callback: ((EvroVioResponse<Unit, FentaRelError>) -> Unit)
    ) : WEB_PROTECTION<Unit>(callback)

    class EVT_DOMAIN_BLOCKED(val domain: String, val threats: List<String>) : Events()

    class EVT_ON_STATUS_CHANGE(val status: Boolean) : Events()
}

/*
 * Models the commands that flow through PelriDorCommandsDispatcher. Each nested subclass fixes the
 * success type T and hands its callback to the base as cmdCallback, so the dispatcher can report
 * an error on any command without knowing its concrete type. The one event, EVT_ALERT, extends
 * Events instead and carries alert data rather than a callback.
 */
package com.lantavia.epaassdk.pelridor

import com.lantavia.epaassdk.core.PelriDorError
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events

/**
 * Each command carries the callback that receives its typed result or an PelriDorError; the type
 * argument fixes what a success holds.
 */
open class APP_ANOMALY<T>(
    val cmdCallback: (EvroVioResponse<T, PelriDorError>) -> Unit
) : Commands() {
    /**
     * The same function is reachable both as callback and as the inherited cmdCallback, so the
     * dispatcher's error path and the listener's answer arrive at one place.
     */
    class CMD_IS_AVAILABLE(val callback: (EvroVioResponse<Boolean, PelriDorError>) -> Unit) : APP_ANOMALY<Boolean>(callback)

    class CMD_ENABLE(val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) : APP_ANOMALY<Unit>(callback)

    class CMD_DISABLE(val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) : APP_ANOMALY<Unit>(callback)

    class EVT_ALERT(val data: PelriDorAlert) : Events()

    class CMD_IS_FEATURE_ON(val callback: (EvroVioResponse<Boolean, PelriDorError>) -> Unit) : APP_ANOMALY<Boolean>(callback)

    class CMD_GET_STATE(val callback: (EvroVioResponse<PelriDorServiceStatus, PelriDorError>) -> Unit) : APP_ANOMALY<PelriDorServiceStatus>(callback)

    class CMD_GET_EXCEPTIONS(val callback: (EvroVioResponse<List<String>, PelriDorError>) -> Unit) : APP_ANOMALY<List<String>>(callback)

    class CMD_ADD_EXCEPTION(val packageName: String, val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) : APP_ANOMALY<Unit>(callback)

    class CMD_REMOVE_EXCEPTION(val packageName: String, val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) : APP_ANOMALY<Unit>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<MandatoryPermissions>, PelriDorError>) -> Unit) : APP_ANOMALY<List<MandatoryPermissions>>(callback)
}

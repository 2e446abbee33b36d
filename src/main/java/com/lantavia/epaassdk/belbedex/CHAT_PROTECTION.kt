/*
 * Defines the chat protection commands and events. Each CMD_ class fixes the result type T and
 * passes its callback to the base class. Code holding any CHAT_PROTECTION can therefore answer
 * through cmdCallback without knowing the subclass. The two EVT_ classes extend Events instead and
 * carry no callback.
 */
package com.lantavia.epaassdk.belbedex

import com.lantavia.epaassdk.pelridor.MandatoryPermissions
import com.lantavia.epaassdk.core.BelbeDexError
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events

/**
 * Every command carries a typed callback that receives either its result or a BelbeDexError.
 */
open class CHAT_PROTECTION<T>(val cmdCallback: (EvroVioResponse<T, BelbeDexError>) -> Unit) : Commands() {
    /**
     * Each subclass also keeps the callback as its own typed property; it is the same function as
     * cmdCallback.
     */
    class CMD_START(val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Unit>(callback)

    class CMD_STOP(val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Unit>(callback)

    class CMD_IS_FEATURE_ON(val callback: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<Boolean>(callback)

    class CMD_GET_STATE(val callback: (EvroVioResponse<BelbeDexServiceStatus, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<BelbeDexServiceStatus>(callback)

    /**
     * The url travels with the command; CMD_REMOVE_EXCEPTION has the same shape, and
     * CMD_GET_EXCEPTIONS answers with plain strings.
     */
    class CMD_ADD_EXCEPTION(val url: String, val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<Unit>(callback)

    class CMD_REMOVE_EXCEPTION(val url: String, val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<Unit>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<MandatoryPermissions>, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<List<MandatoryPermissions>>(callback)

    class CMD_GET_EXCEPTIONS(val callback: (EvroVioResponse<List<String>, BelbeDexError>) -> Unit) :
        CHAT_PROTECTION<List<String>>(callback)

    class CMD_IS_AVAILABLE(val callback: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) : CHAT_PROTECTION<Boolean>(callback)

    class EVT_SOCIAL_APP_PROTECTED : Events()
    /**
     * The only event with a payload, a URLAlert; EVT_SOCIAL_APP_PROTECTED carries nothing.
     */
    class EVT_CHAT_ALERT(val data: URLAlert) : Events()
}

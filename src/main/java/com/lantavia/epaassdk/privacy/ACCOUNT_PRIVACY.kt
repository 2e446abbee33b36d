/*
 * Command objects for the account privacy module. Each nested class holds its arguments and a
 * callback typed to its own result, and passes that callback to the base class as cmdCallback. A
 * dispatcher can then reply through cmdCallback without knowing which subtype it holds.
 * EVT_ON_SCAN_COMPLETED is an event, not a command.
 */
package com.lantavia.epaassdk.privacy

import com.lantavia.epaassdk.core.AccountPrivacyError
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events

/**
 * AccountPrivacyCommandsDispatcher.sendCommand calls cmdCallback directly with an
 * InvalidConfiguration error when the module cannot be started.
 */
open class ACCOUNT_PRIVACY<T>(val cmdCallback: (EvroVioResponse<T, AccountPrivacyError>) -> Unit): Commands() {

    class CMD_ADD_ACCOUNT (val email: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_CHECK (val shouldCheckTimeLimit: Boolean, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_GET_PERIODIC_CHECK (val callback: (EvroVioResponse<Pair<Boolean, Int>, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Pair<Boolean, Int>>(callback)

    class CMD_LIST (val callback: (EvroVioResponse<ListResponse, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<ListResponse>(callback)

    class CMD_REMOVE_ACCOUNT (val email: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_RESEND_VALIDATION (val email: String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    /**
     * days defaults to AccountPrivacy.DEFAULT_CHECK_PERIOD_VALUE, which is 3.
     */
    class CMD_SET_PERIODIC_CHECK (val status: Boolean, val days: Int = AccountPrivacy.DEFAULT_CHECK_PERIOD_VALUE, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_SOLVE_LEAK (val leak: Leak, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_UNSOLVE_LEAK (val leak: Leak, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    class CMD_VALIDATE_ACCOUNT (val email: String, val code:String, val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) : ACCOUNT_PRIVACY<Unit>(callback)

    /**
     * Extends Events rather than ACCOUNT_PRIVACY, so it carries no callback.
     */
    class EVT_ON_SCAN_COMPLETED (val newLeaksFound: Boolean) : Events()
}

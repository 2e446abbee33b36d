package app.config

import com.velvivia.vpnsdk.data.AccountState

/**
 * How the VPN API's account status codes are read: which codes mean active, capped and
 * suspended (code to name), the name given to any other code, and the code of each stored
 * account state.
 */
data class AccountTypes(
    val activeTypes: Map<Int, String>,
    val cappedTypes: Map<Int, String>,
    val suspendedTypes: Map<Int, String>,
    val unknownError: String,
    val accountStatusCodeMapper: (AccountState) -> Int
) {
    /** The code of each stored account state, as the account type migration reads it. */
    val mapAccount: (AccountState) -> Int get() = accountStatusCodeMapper
}

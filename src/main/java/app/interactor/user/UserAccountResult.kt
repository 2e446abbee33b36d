/*
 * Outcomes of reading the user account: a found account, a failure with an optional cause, or Idle
 * when no account is present.
 */
package app.interactor.user

import app.vpn.config.UserAccount

sealed class UserAccountResult {
    data class Success(val userAccount: UserAccount) : UserAccountResult()
    data class UnableToObtainAccountInfoFailure(val throwable: Throwable?) : UserAccountResult()
    object Idle : UserAccountResult()
}

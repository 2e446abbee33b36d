/*
 * States of loading the user account: loading, loaded, failed with an optional cause, or empty.
 */
package app.account

import app.vpn.config.UserAccount

sealed class AccountResult {

    object Loading : AccountResult()

    data class Success(val userAccount: UserAccount) : AccountResult()

    data class UnableToGetAccountFailure(val throwable: Throwable?) : AccountResult() {
        override fun toString(): String {
            return "UnableToGetAccountFailure(throwable=$throwable)"
        }
    }

    object Empty : AccountResult()
}

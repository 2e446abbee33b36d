/*
 * Callback that receives an Int result together with a list of Account objects.
 */
package app.accounts

import com.lantavia.epaassdk.privacy.Account

interface AccountsCallback {
    fun onAccountsResult(result: Int, accounts: List<Account>)
}

/*
 * Builds new Account and Leak instances by assigning each given value to the matching field. The
 * nullable receiver is never read, so each function can be called on null and always returns a new
 * object.
 */
package app.accountprivacy

import com.lantavia.epaassdk.privacy.Account
import com.lantavia.epaassdk.privacy.Leak

fun Account?.createAccount(
    email: String?,
    confirmed: Boolean,
    leaks: MutableList<Leak>?,
    isAccountAdded: Boolean?

): Account {
    val acc = Account()
    acc.email = email
    acc.confirmed = confirmed
    acc.leaks = leaks
    acc.isAccountAdded = isAccountAdded

    return acc
}

fun Leak?.createLeak(
    name: String?,
    email: String?,
    timestamp: Long?,
    info: Collection<String>?,
    solved: Int?
): Leak {
    val l = Leak()
    l.name = name
    l.email = email
    l.timestamp = timestamp
    l.info = info
    l.solved = solved
    return l
}

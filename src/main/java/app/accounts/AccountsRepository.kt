/*
 * Keeps a sorted in-memory list of accounts, saves it to PeriodicCheckSettings as JSON, and passes
 * account and leak operations to a remote data source. Each public operation launches a coroutine
 * on an IO scope and calls the data source. When the result code is 0, it updates the list under
 * its lock and saves a copy. The code is then sent to the listener on the main thread. Observers
 * added through addObserver hear about finished checks: the first one starts the periodic check
 * schedule, and removing the last one cancels it. getInstance returns one shared instance, and
 * init supplies the context and data source.
 */
package app.accounts

import android.content.Context
import app.accounts.LeakService as LogTag
import app.periodic.PeriodicCheckSettings
import scheduler.PeriodicCheckScheduler
import logging.AppLogger
import app.accountprivacy.createAccount
import app.storage.BdUtils
import app.storage.NetworkUtils
import com.lantavia.epaassdk.privacy.Account
import com.lantavia.epaassdk.privacy.Leak
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

class AccountsRepository {

    /**
     * Set only in performCheck, on result code 1 when a limit check was requested, from the time
     * of the RetryAfter value; nothing in this class reads it.
     */
    private var leakCount = 0
    private var context: Context? = null
    /**
     * True while this repository has scheduled the periodic check and alarm; addObserver sets it,
     * and removeObserver clears it once no observers remain.
     */
    private var receiversRegistered: Boolean = false;

    private class AccountListType : TypeToken<List<Account>>()

    /**
     * Orders accounts by whether their leaks list is non-empty. A null list sorts before false,
     * and false before true, because compareValues puts null first.
     */
    private class LeaksComparator : Comparator<Account> {
        override fun compare(leftAccount: Account, rightAccount: Account): Int {
            val leftLeaks = leftAccount.leaks?.isNotEmpty()
            val rightLeaks = rightAccount.leaks?.isNotEmpty()
            return compareValues(leftLeaks, rightLeaks)
        }
    }

    /**
     * Puts accounts with confirmed false before those with confirmed true, again with null first.
     */
    private class ConfirmedComparator : Comparator<Account> {
        override fun compare(leftAccount: Account, rightAccount: Account): Int {
            return compareValues(leftAccount.confirmed, rightAccount.confirmed)
        }
    }

    /**
     * Gson needs this full generic type to read and write List<Account> as JSON.
     */
    private val accountListType: Type = AccountListType().type
    /**
     * Stays in use until init replaces it, so calls made before init go to this default.
     */
    private var remoteDataSource: LogTag =
        AccountPrivacyConfig()

    /**
     * SupervisorJob keeps one failed operation from cancelling the others running in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun writeAccounts(accountsList: List<Account>) {
        PeriodicCheckSettings.setAccountsJson(Gson().toJson(accountsList, accountListType))
    }

    /**
     * The list is copied under its lock and the JSON is written outside it, so serialization does
     * not hold the lock.
     */
    private fun persistAccounts() = writeAccounts(synchronized(accounts) { ArrayList(accounts) })

    fun solveLeak(leak: Leak?, listener: ResultCallback) {
        scope.launch {
            val result = remoteDataSource.discardLeak(leak, true)
            withContext(Dispatchers.Main) {
                listener.onResult(result.code)
            }
        }
    }

    /**
     * If no observers remain and a schedule is registered, the schedule is cancelled, even when
     * the observer passed in was never added.
     */
    fun removeObserver(observer: LeaksFoundCallback) {
        if (observers.contains(observer)) {
            AppLogger.logger.debug("AccountRepository -> Remove observer size=${observers.size}")
            observers.remove(observer)
        }
        if (receiversRegistered && observers.isEmpty()) {
            context?.let {
                PeriodicCheckScheduler.cancelPeriodicCheck(it)
                PeriodicCheckScheduler.cancelCheckAlarm(it)
            }
            receiversRegistered = false
        }
    }

    fun unsolveLeak(leak: Leak?, listener: ResultCallback) {
        scope.launch {
            val result = remoteDataSource.discardLeak(leak, false)
            withContext(Dispatchers.Main) {
                listener.onResult(result.code)
            }
        }
    }

    /**
     * On success only the matching account in memory is marked confirmed. If no account has that
     * e-mail, the stored JSON is rewritten with the same contents.
     */
    fun validateAccount(email: String?, validationToken: String?, listener: ResultCallback) {
        scope.launch {
            val result = remoteDataSource.validateAccount(email, validationToken)
            if (result.code == 0) {
                synchronized(accounts) {
                    accounts.find { it.email == email }?.confirmed = true
                }
                persistAccounts()
            }
            withContext(Dispatchers.Main) {
                listener.onResult(result.code)
            }
        }
    }

    /**
     * Invalid input is answered at once on the caller's thread, without launching a coroutine.
     */
    fun addAccount(accountEmail: String?, listener: ResultCallback) {
        if (accountEmail == null || accountEmail.isEmpty() || !NetworkUtils.isEmailValid(accountEmail)) {
            // 171: the e-mail address is missing or not valid
            listener.onResult(171)
        } else {
            scope.launch {
                val result = remoteDataSource.addAccount(accountEmail)
                if (result.code == 0) {
                    synchronized(accounts) {
                        // The new account is appended at the end and stays unsorted until the next
                        // setAccounts.
                        accounts.add(Account().createAccount(accountEmail, false, ArrayList(), false))
                    }
                    persistAccounts()
                }
                withContext(Dispatchers.Main) {
                    listener.onResult(result.code)
                }
            }
        }
    }

    /**
     * Never notifies observers, because it passes false for notifyObservers.
     */
    fun checkAccounts(shouldCheckTimeLimit: Boolean, listener: ResultCallback) {
        performCheck(shouldCheckTimeLimit, listener, false)
    }

    companion object {
        private var instance: AccountsRepository? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AccountsRepository {
            // @Synchronized on this companion method means concurrent first callers create only
            // one instance.
            if (instance == null) {
                instance = AccountsRepository()
            }
            return instance!!
        }
    }

    /**
     * Without a context, addObserver and removeObserver skip scheduling; until this runs, the data
     * source stays the default.
     */
    fun init(ctx: Context, remoteDataSource: LogTag) {
        this.remoteDataSource = remoteDataSource
        context = ctx
    }

    fun list(listener: AccountsCallback) {
        scope.launch {
            val result = remoteDataSource.listAccounts()
            // When the data source returns a list, it replaces both the stored JSON and the list
            // in memory. When the value is null, the list is reloaded from the stored JSON, so the
            // listener still gets the last saved accounts.
            result.value?.let {
                writeAccounts(it);
                setAccounts(it)
            } ?: run {
                loadAccounts()
            }
            withContext(Dispatchers.Main) {
                // A copy taken under the lock is handed to the listener, so later changes in this
                // repository do not show through it.
                listener.onAccountsResult(result.code, synchronized(accounts) { ArrayList(accounts) })
            }
        }
    }

    /**
     * Shared by coroutines on the IO scope; every read or write here goes through
     * synchronized(accounts).
     */
    private val accounts: MutableList<Account> = ArrayList()
    /**
     * A concurrent queue, so observers can be added or removed while notifyObservers iterates over
     * it.
     */
    private val observers = ConcurrentLinkedQueue<LeaksFoundCallback>()

    private fun loadAccounts() {
        val accountsString = PeriodicCheckSettings.getAccountsJson()
        // With no stored JSON, the list in memory is left unchanged.
        if (accountsString.isNotEmpty()) {
            val accountsList: List<Account> = Gson().fromJson(accountsString, accountListType)
            setAccounts(accountsList)
        }
    }

    /**
     * Saves the accounts and stamps the last check time; the limit check time is stamped only when
     * the check is a limit check.
     */
    private fun saveCheckState(shouldCheckTimeLimit: Boolean) {
        persistAccounts()
        PeriodicCheckSettings.setLastCheckTime(DateTime.now())
        if (shouldCheckTimeLimit) {
            PeriodicCheckSettings.setLastLimitCheckTime(DateTime.now())
        }
    }

    /**
     * Perform security check
     */
    fun performCheck(
        checkLimitWasReached: Boolean,
        listener: ResultCallback?,
        notifyObservers: Boolean = false
    ) {
        scope.launch {
            // A copy of the shared accounts list is taken under its lock, so a concurrent add or
            // remove cannot change it while the check reads it.
            val result = remoteDataSource.checkOverflow(synchronized(accounts) { ArrayList(accounts) })
            // Any code other than 0, 1, 161 and 162 saves nothing and only reaches the listener.
            // Code 161 tells observers that new leaks were found and 162 that none were, but only
            // when notifyObservers is true.
            when (result.code) {
                0 -> saveCheckState(checkLimitWasReached)
                1 -> {
                    // only the limit check time and the leak count are recorded
                    if (checkLimitWasReached) {
                        PeriodicCheckSettings.setLastLimitCheckTime(DateTime.now())
                        // For code 1 the value is read as a RetryAfter, and its time is kept in
                        // leakCount.
                        leakCount = (result.value as LogTag.RetryAfter).time
                    }
                }
                161 -> {
                    saveCheckState(checkLimitWasReached)
                    if (notifyObservers) notifyObservers(true)
                }
                162 -> {
                    saveCheckState(checkLimitWasReached)
                    if (notifyObservers) notifyObservers(false)
                }
            }
            withContext(Dispatchers.Main) {
                listener?.onResult(result.code)
            }
        }
    }

    /**
     * Called from the IO coroutine in performCheck, so observers run off the main thread.
     */
    private fun notifyObservers(newLeaksFound: Boolean) {
        AppLogger.logger.log("notifyOnScanCompleted, mObservers size= ${observers.size}")
        for (listener in observers) {
            AppLogger.logger.log("notifyOnScanCompleted announce onScanCompleted -> newLeaksFound = $newLeaksFound")
            listener.onLeaksChecked(newLeaksFound)
        }
    }

    private fun setAccounts(accountsList: List<Account>) {
        // sortedWith is stable, so sorting by leaks first and then by confirmation makes
        // confirmation the main key, with leak state breaking ties. For example, [confirmed with
        // leaks, unconfirmed with leaks, unconfirmed without leaks] becomes [unconfirmed without
        // leaks, unconfirmed with leaks, confirmed with leaks].
        val sorted = accountsList.sortedWith(LeaksComparator()).sortedWith(ConfirmedComparator())
        synchronized(accounts) {
            accounts.clear()
            accounts.addAll(sorted)
        }
    }

    /**
     * Add new observer for periodic monitoring
     */
    fun addObserver(observer: LeaksFoundCallback) {
        // Scheduling happens once while registered, and only when a context is set and periodic
        // checks are enabled. Otherwise the observer is still added, and a later call tries again.
        if (!receiversRegistered) {
            context?.let {
                if (PeriodicCheckSettings.isPeriodicCheckEnabled()) {
                    PeriodicCheckScheduler.schedulePeriodicCheck(it)
                    PeriodicCheckScheduler.scheduleCheckAlarm(it)
                    receiversRegistered = true
                }
            }
        }
        // The contains check keeps the same observer from being added twice, so it is notified
        // once per check.
        if (!observers.contains(observer)) {
            AppLogger.logger.debug("AccountRepository -> Add new observer {$observer} ; size=${observers.size}")
            observers.add(observer)
        }
    }

    fun removeAccount(accountEmail: String?, listener: ResultCallback) {
        scope.launch {
            val result = remoteDataSource.removeAccount(accountEmail)
            if (result.code == 0) {
                synchronized(accounts) {
                    // Removes only the first account with that e-mail; a missing e-mail leaves the
                    // list unchanged, though it is still saved.
                    accounts.find { it.email == accountEmail }
                        ?.let { toRemove -> accounts.remove(toRemove) }
                }
                persistAccounts()
            }
            withContext(Dispatchers.Main) {
                listener.onResult(result.code)
            }
        }
    }

    /**
     * Only relays the result code; no account state changes here.
     */
    fun resendValidation(
        accountEmail: String?,
        listener: ResultCallback
    ) {
        scope.launch {
            val result = remoteDataSource.resendValidation(accountEmail)
            withContext(Dispatchers.Main) {
                listener.onResult(result.code)
            }
        }
    }
}

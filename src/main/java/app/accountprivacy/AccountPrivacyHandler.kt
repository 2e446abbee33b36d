/*
 * Routes account privacy commands from the dispatcher to the accounts repository and turns each
 * integer result code the repository reports back into an EvroVioResponse for the command's
 * callback. Commands reach dispatchCommand only through the listener that registerCommandsListener
 * installs. That listener initializes the repository on first use. Periodic-check commands are
 * answered locally from PeriodicCheckSettings without the repository. Enabling the feature also
 * registers a ScanObserver that forwards scan completions to EventBridge, and disabling removes
 * it. The initialized flag and the single eventObserver are the state shared across these paths.
 */
package app.accountprivacy

import app.accounts.AccountPrivacyConfig
import app.accounts.AccountsCallback
import app.accounts.AccountsRepository
import app.accounts.LeaksFoundCallback
import app.accounts.ResultCallback
import app.events.EventBridge
import app.periodic.PeriodicCheckSettings
import com.lantavia.epaassdk.core.AccountPrivacyError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_CHECK
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_LIST
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_SOLVE_LEAK
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED
import com.lantavia.epaassdk.privacy.Account
import com.lantavia.epaassdk.privacy.AccountPrivacyCommandsDispatcher
import com.lantavia.epaassdk.privacy.AccountPrivacyCommandsDispatcher.AccountPrivacyCommandsListener
import com.lantavia.epaassdk.privacy.ListResponse
import scheduler.PeriodicCheckScheduler
import logging.AppLogger

/**
 * Singleton that routes account privacy commands to the accounts repository and turns its integer
 * result codes into EvroVioResponse values for each command's callback.
 */
object AccountPrivacyHandler {

    /**
     * The repository instance is fetched once, on the first getApi call, with synchronized lazy
     * initialization so that concurrent first calls share one instance.
     */
    private val apiLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AccountsRepository.getInstance() }
    /**
     * Becomes true only after init has run with a non-null context; while it is false, every
     * sendCommand and every enable call retries initAccountPrivacy.
     */
    private var initialized: Boolean = false
    /**
     * Non-null while an observer is registered with the repository; the register and unregister
     * methods check it so the observer is never added twice or removed when it was never added.
     */
    private var eventObserver: LeaksFoundCallback? = null

    fun getApi(): AccountsRepository {
        return apiLazy
    }


    /**
     * Reads the stored state and day count directly and replies at once with Success(Pair(enabled,
     * days)); the repository is not involved, so this works even before initialization.
     */
    fun handleGetPeriodicCheck(cmd: CMD_GET_PERIODIC_CHECK) {

        val status = PeriodicCheckSettings.isPeriodicCheckEnabled()
        val days = PeriodicCheckSettings.getPeriodicCheckDays()


        cmd.callback.invoke(EvroVioResponse.Success(Pair(status, days)))

    }

    fun initAccountPrivacy(){
        AppLogger.d("AP -> initAccountPrivacy")

        // With no context the repository is left uninitialized and the flag stays false, so the
        // next command or enable call tries again.
        EvroVioProvider.getContext()?.let { context ->

            getApi().init(context,AccountPrivacyConfig())

            initialized=true
        }
    }

    fun registerCommandsListener() {
        AccountPrivacyCommandsDispatcher.registerCommandsListener(commandsListener)
    }

    fun registerEventObserver() {
        // Register the observer just once
        AppLogger.d("AP CommandsHandlerImpl mEventObserver=$eventObserver")
        if (eventObserver == null) {
            eventObserver = ScanObserver()

            val api = getApi()

            // The same instance is kept in the field so that unregisterEventObserver can later
            // remove exactly this observer.
            api.addObserver(eventObserver!!)
        }
    }

    /**
     * Sends each known command type to its handler; any other ACCOUNT_PRIVACY command falls into
     * the empty else branch, so its callback is never invoked.
     */
    fun dispatchCommand(cmd: ACCOUNT_PRIVACY<*>) {

        when (cmd) {
            is CMD_ADD_ACCOUNT -> {
                handleAddAccount(cmd)
            }
            is CMD_VALIDATE_ACCOUNT -> {
                handleValidateAccount(cmd)
            }
            is CMD_CHECK -> {
                handleCheck(cmd)
            }
            is CMD_SOLVE_LEAK -> {
                handleSolveLeak(cmd)
            }
            is CMD_UNSOLVE_LEAK -> {
                handleUnsolveLeak(cmd)
            }
            is CMD_LIST -> {
                handleList(cmd)
            }
            is CMD_REMOVE_ACCOUNT -> {
                handleRemoveAccount(cmd)
            }
            is CMD_RESEND_VALIDATION -> {
                handleResendValidation(cmd)
            }

            is CMD_SET_PERIODIC_CHECK->{
                handleSetPeriodicCheck(cmd)
            }

            is CMD_GET_PERIODIC_CHECK->{
                handleGetPeriodicCheck(cmd)
            }

            else -> {

            }
        }
    }

    /**
     * Each repository handler wraps the command in a per-command callback object; that object maps
     * the repository's result code to a response and answers the command's own callback, so the
     * reply never comes from this method itself.
     */
    fun handleAddAccount(cmd: CMD_ADD_ACCOUNT) {
        getApi().addAccount(cmd.email, AddAccountCallback(cmd))
    }

    fun handleCheck(cmd: CMD_CHECK) {
        // shouldCheckTimeLimit is passed through unchanged; what it does is decided inside the
        // repository.
        getApi().checkAccounts(
            cmd.shouldCheckTimeLimit,
            CheckCallback(cmd))
    }

    fun handleList(cmd: CMD_LIST) {

        getApi().list(ListCallback(cmd))
    }

    fun handleRemoveAccount(cmd: CMD_REMOVE_ACCOUNT) {
        getApi().removeAccount(cmd.email, RemoveAccountCallback(cmd))
    }

    fun handleResendValidation(cmd: CMD_RESEND_VALIDATION) {
        getApi().resendValidation(cmd.email, ResendValidationCallback(cmd))
    }

    fun handleSolveLeak(cmd: CMD_SOLVE_LEAK) {
        getApi().solveLeak(cmd.leak, SolveLeakCallback(cmd))
    }

    fun handleUnsolveLeak(cmd: CMD_UNSOLVE_LEAK) {
        getApi().unsolveLeak(cmd.leak, UnsolveLeakCallback(cmd))
    }



    fun handleValidateAccount(cmd: CMD_VALIDATE_ACCOUNT) {
        getApi().validateAccount(
            cmd.email,
            cmd.code,
            ValidateAccountCallback(cmd)
        )
    }

    /**
     * The flag is stored in EvroVioSettings; setEnableState calls this last, after the observer
     * has been added or removed.
     */
    fun setAccountPrivacyState(isEnabled: Boolean) {
        EvroVioSettings.accountPrivacyState = isEnabled
    }
    
    /**
     * Status and days are saved first, so they persist even when no context is available.
     * Scheduling then starts, or cancels, both the periodic check and the check alarm together.
     * Without a context the schedule is left as it was, yet the callback still receives
     * Success(Unit).
     */
    fun handleSetPeriodicCheck(cmd: CMD_SET_PERIODIC_CHECK) {
        PeriodicCheckSettings.setPeriodicCheckEnabled(cmd.status)
        PeriodicCheckSettings.setPeriodicCheckDays(cmd.days)
        
        val context = com.lantavia.epaassdk.core.EvroVioProvider.getContext()

        if (context != null) {
            if (cmd.status) {
                PeriodicCheckScheduler.schedulePeriodicCheck(context)
                PeriodicCheckScheduler.scheduleCheckAlarm(context)
            } else if (!cmd.status) {
                PeriodicCheckScheduler.cancelPeriodicCheck(context)
                PeriodicCheckScheduler.cancelCheckAlarm(context)
            }
        }
        
        cmd.callback.invoke(EvroVioResponse.Success(Unit))
    }

    /**
     * Listener handed to the dispatcher by registerCommandsListener; commands and enable-state
     * changes arrive through it.
     */
    private val commandsListener = object : AccountPrivacyCommandsListener {
        override fun sendCommand(cmd: ACCOUNT_PRIVACY<*>) {
            // Lazy initialization before dispatch; dispatch still runs when initialization could
            // not happen because no context was available.
            if (!initialized){
                initAccountPrivacy()
            }

            dispatchCommand(cmd)
        }

        override fun setEnableState(isEnabled: Boolean) {
            AppLogger.d("AP CommandsHandlerImpl setEnableState=$isEnabled ; isAccountPrivacyInitialized=$initialized")
            // Enabling initializes if needed and then registers the observer; disabling only
            // removes the observer and leaves the repository initialized. In both cases the new
            // state is stored last.
            if (isEnabled) {

                if (!initialized){
                    initAccountPrivacy()
                }

                registerEventObserver()
            } else {
                unregisterEventObserver()
            }

            setAccountPrivacyState(isEnabled)
        }
    }

    fun unregisterEventObserver() {
        // Unregister only if it had been registered in the first place
        if (eventObserver != null) {
            val api = getApi()


            api.removeObserver(eventObserver!!)
            // Clearing the field lets a later enable register a fresh ScanObserver.
            eventObserver = null
        }
    }

    /**
     * Repository observer that republishes each leak-check completion as an EVT_ON_SCAN_COMPLETED
     * event carrying whether new leaks were found.
     */
    class ScanObserver : LeaksFoundCallback {
        override fun onLeaksChecked(newLeaksFound: Boolean)
        {
            AppLogger.d("AP CommandsHandlerImpl onScanCompleted -> newLeaksFound=$newLeaksFound")
            EventBridge.dispatchEvent(EVT_ON_SCAN_COMPLETED(newLeaksFound))
        }
    }
    /**
     * Maps the check result. Unlike the other callbacks, success here is 161 or 162, and 0 is not
     * a success code, so a result of 0 reaches the else branch and becomes an unknown server
     * error.
     */
    class CheckCallback(
        private val cmd: CMD_CHECK
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 162 || result == 161 -> {
                    EvroVioResponse.Success(Unit)
                }
                // The range is inclusive, so 400 and 600 both become Http errors; for example, 503
                // gives Http(503). The other callbacks use the same range.
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                // -102 keeps its code in ServerError.Other(-102); every other unmatched code
                // collapses to ServerError.unknownError and loses the number.
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            // Logs the response through the command before invoking its callback, the same order
            // used by every callback below.
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * Validation codes: 0 is success, 163 becomes Unknown carrying the code, and 32603 and 181
     * both map to InvalidCode. None of the tested values overlap, so the order of the branches
     * does not change the result.
     */
    class ValidateAccountCallback(
        private val cmd: CMD_VALIDATE_ACCOUNT
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 0 -> {
                    EvroVioResponse.Success(Unit);
                }
                result == 163 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                }
                result == 32602 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidParameterEmail))
                }
                result == 39140 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidPair))
                }
                result == 39141 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.LimitReached))
                }
                result == 39142 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailBanned))
                }
                result == 32603 || result == 181 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidCode))
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * Add-account codes: 32602 and 171 both map to InvalidParameterEmail, while 39120, 39121,
     * 39122 and 39123 map to LimitReached, DuplicateEmail, EmailBanned and ForeverLimitReached
     * respectively.
     */
    class AddAccountCallback(
        private val cmd: CMD_ADD_ACCOUNT
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 0 -> {
                    EvroVioResponse.Success(Unit)
                }
                result == 163 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                }
                result == 32602 || result == 171 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidParameterEmail))
                }
                result == 39120 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.LimitReached))
                }
                result == 39123 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.ForeverLimitReached))
                }
                result == 39121 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.DuplicateEmail))
                }
                result == 39122 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailBanned))
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * On result 0, builds a ListResponse whose scanLimit and inventoryLimit are read from
     * PeriodicCheckSettings at reply time and whose inventory is the reported accounts list; on
     * any error the accounts list is ignored.
     */
    class ListCallback(
        private val cmd: CMD_LIST
    ) :
        AccountsCallback {
        override fun onAccountsResult(
            result: Int,
            accounts: List<Account>
        ) {
            val response: EvroVioResponse<ListResponse, AccountPrivacyError> = when {
                result == 0 -> {
                    val res = ListResponse()
                    res.scanLimit = PeriodicCheckSettings.getScanLimit()
                    res.inventoryLimit = PeriodicCheckSettings.getInventoryLimit()
                    res.inventory = accounts


                    EvroVioResponse.Success(res)
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * Removal recognizes no feature-specific codes: apart from 0, the Http range and -102, every
     * result, including 163, becomes an unknown server error.
     */
    class RemoveAccountCallback(
        private val cmd: CMD_REMOVE_ACCOUNT
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 0 -> {
                    EvroVioResponse.Success(Unit)
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * Resend codes 39150, 39151 and 39152 map to EmailBanned, EmailNotFound and
     * ResendLimitReached; 163 and 32602 map the same way as in the add and validate callbacks.
     */
    class ResendValidationCallback(
        private val cmd: CMD_RESEND_VALIDATION
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 0 -> {
                    EvroVioResponse.Success(Unit)
                }
                result == 163 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                }
                result == 32602 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.InvalidParameterEmail))
                }
                result == 39150 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailBanned))
                }
                result == 39151 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.EmailNotFound))
                }
                result == 39152 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.ResendLimitReached))
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * 163 is tested after -102 and the Http range, but neither of those can match it, so it still
     * yields Unknown(163).
     */
    class SolveLeakCallback(
        private val cmd: CMD_SOLVE_LEAK
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 0 -> {
                    EvroVioResponse.Success(Unit)
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                result == 163 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

    /**
     * Uses the same result-code mapping as SolveLeakCallback.
     */
    class UnsolveLeakCallback(
        private val cmd: CMD_UNSOLVE_LEAK
    ) :
        ResultCallback {
        override fun onResult(result: Int) {
            val response: EvroVioResponse<Unit, AccountPrivacyError> = when {
                result == 0 -> {
                    EvroVioResponse.Success(Unit)
                }
                result in 400..600 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
                }
                result == -102 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(-102)))
                }
                result == 163 -> {
                    EvroVioResponse.Error(EvroVioResponseError.Feature(AccountPrivacyError.Unknown(result)))
                }
                else -> {
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            }
            cmd.log(response)
            cmd.callback.invoke(response)
        }
    }

}

/*
 * Provides the logged-in user's account info. If the stored login timestamp is less than 24 hours
 * old, it answers from stored user data; otherwise it fetches fresh data from the server on an IO
 * coroutine. Every path reports to the callback as an EvroVioResponse, and a fetch switches back
 * to the main dispatcher before calling it. A UserInfoNotifier observer, added and removed by the
 * register and unregister calls, turns each account info change into an EVT_ACCOUNT_INFO_CHANGED
 * event on EventBridge.
 */
package com.lantavia.epaassdk.cloudcomm

import logging.AppLogger
import app.connect.ConnectHelper
import app.connect.LoginManager
import app.events.EventBridge
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import user.observers.UserInfoNotifier
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public object AccountApi {

    /**
     * Freshness limit, compared against whole elapsed hours.
     */
    private const val CACHE_TIME_HOURS = 24
    /**
     * Kept as one instance so unregisterAccountInfoObserver removes the same object that
     * registerAccountInfoObserver added.
     */
    private val mAccountInfoObserver = UserInfoNotifier.UserInfoObserver { name, email, profileIconUrl ->
        AppLogger.info("AccountInfo Changed")
        EventBridge.dispatchEvent(ACCOUNT.EVT_ACCOUNT_INFO_CHANGED(AccountInfo(name, email, profileIconUrl)))
    }

    /**
     * Gets the account information for the logged-in user.
     *
     * @param callback The callback function to be executed with the response. It can be either a success with the account information or an error.
     * @param forced If true, forces a new API call to fetch fresh account info. If false, returns the stored account info if it is not older than 24 hours.
     */
    public fun getAccountInfo(callback: (EvroVioResponse<AccountInfo, EvroVioError>) -> Unit, forced: Boolean = false) {
        // Without a ready account, the callback gets NotLoggedIn at once, on the caller's thread,
        // and no fetch is made.
        if (!ConnectHelper.isAccountReady()) {
            callback(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }
        val lastUpdatedInMilli = DateTimeUtils.currentTimeMillis() - LoginManager.getInstance().getTimestamp()
        // toHours truncates, so an age of 23h59m gives 23 and counts as fresh, while 24h00m gives
        // 24 and triggers a refresh.
        val cacheTimeInHours = TimeUnit.MILLISECONDS.toHours(lastUpdatedInMilli)
        if (cacheTimeInHours < CACHE_TIME_HOURS && !forced) {
            callback(EvroVioResponse.Success(AccountInfo(ConnectHelper.getConnectUserName(), ConnectHelper.getUserMail(), ConnectHelper.getProfileImageUrl())))
        } else {
            // The server call runs off the main thread, and both result branches switch to Main
            // before calling the callback.
            CoroutineScope(Dispatchers.IO).launch {
                val resultCode = LoginManager.getInstance().fetchUserInfo()
                // Only 200 counts as success; the values are then read through the same
                // ConnectHelper getters as the fresh path.
                if (resultCode == 200) {
                    withContext(Dispatchers.Main) {
                        callback(EvroVioResponse.Success(AccountInfo(ConnectHelper.getConnectUserName(), ConnectHelper.getUserMail(), ConnectHelper.getProfileImageUrl())))
                    }
                } else {
                    // A code that getServerError maps becomes a Server error; for any code it maps
                    // to null, the raw code is passed on as an Http error.
                    val evrovioError = EvroVioError.getServerError(resultCode)
                    withContext(Dispatchers.Main) {
                        if (evrovioError != null) {
                            callback.invoke(
                                EvroVioResponse.Error(
                                    EvroVioResponseError.Server(
                                        evrovioError
                                    )
                                )
                            )
                        } else {
                            callback.invoke(
                                EvroVioResponse.Error(
                                    EvroVioResponseError.Http(
                                        resultCode
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    public fun registerAccountInfoObserver() {
        AppLogger.info("Registering account info status observer")
        UserInfoNotifier.addObserver(mAccountInfoObserver)
    }

    public fun unregisterAccountInfoObserver() {
        AppLogger.info("Unregistering account info status observer")
        UserInfoNotifier.removeObserver(mAccountInfoObserver)
    }
}

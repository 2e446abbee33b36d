/*
 * Turns SubscriptionManager's integer result codes into EvroVioResponse values and keeps
 * FeaturesManager's app id set in step with them. Callers go through getSubscriptionInfo or
 * checkSubscription, which first check that the account is ready and that there is an app id, then
 * hand a CheckCallback to SubscriptionManager; that callback maps the code and answers the
 * caller's lambda. A listener handles pushed status changes the same way, then updates features
 * and dispatches EVT_SUBSCRIPTION_CHANGED. getSubscription copies the stored fields for one app id
 * into a SubscriptionInfo. The listener hears changes only between
 * registerSubscriptionStatusObserver and unregisterSubscriptionStatusObserver.
 */
package com.lantavia.epaassdk.cloudcomm

import app.events.EventBridge
import logging.AppLogger
import app.connect.ConnectHelper
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.FeaturesManager
import com.lantavia.epaassdk.core.ServerError

/**
 * Bridges the connect SubscriptionManager to EvroVio responses and keeps FeaturesManager's set of
 * app ids in step with each subscription result.
 */
internal object SubscriptionApi : CloudSubscriptionInterface {
    /**
     * Adds appId to FeaturesManager for ACTIVE and removes it for the other two states, then
     * recomputes feature state; the when covers every SubscriptionStatus constant.
     */
    private fun updateFeatures(appId: String, subscriptionStatus: SubscriptionStatus) {
        AppLogger.log("Updating Features:$subscriptionStatus -> $appId")
        when (subscriptionStatus) {
            SubscriptionStatus.ACTIVE -> FeaturesManager.addAppId(appId)
            SubscriptionStatus.NO_SLOTS, SubscriptionStatus.NOT_ACTIVE -> FeaturesManager.removeAppId(appId)
        }
        // Runs after the add or remove so that the recomputed state sees the changed app id set.
        FeaturesManager.updateFeaturesState()
    }

    /**
     * Handles pushed status changes: it maps the result code to a status and a response much as
     * the CheckCallback in checkSubscription does, then updates features and broadcasts. serviceId
     * serves as the app id throughout, and a null serviceId throws at the !!.
     */
    private val mSubscriptionStatusObserver = SubscriptionManager.SubscriptionListener { result, serviceId ->
        AppLogger.log("Subscription Status Changed")
        var evrovioResponse: EvroVioResponse<SubscriptionInfo, EvroVioError>
        val subscriptionStatus: SubscriptionStatus
        when (result) {
            // subscription active
            2000 -> {
                subscriptionStatus = SubscriptionStatus.ACTIVE
                // Even with code 2000, a missing stored bundle id makes getSubscription return
                // null, which is reported as NoSubscription while the status stays ACTIVE.
                val subscriptionInfo = getSubscription(serviceId!!)
                evrovioResponse = subscriptionInfo?.let {
                    EvroVioResponse.Success(
                        it
                    )
                } ?: EvroVioResponse.Error(
                    EvroVioResponseError.Server(
                        ServerError.NoSubscription
                    )
                )
            }

            // no subscription
            2002 -> {
                subscriptionStatus = SubscriptionStatus.NOT_ACTIVE
                evrovioResponse = EvroVioResponse.Error(
                    EvroVioResponseError.Server(
                        ServerError.NoSubscription
                    )
                )
            }

            // no available slots
            2003 -> {
                subscriptionStatus = SubscriptionStatus.NO_SLOTS
                evrovioResponse = EvroVioResponse.Error(
                    EvroVioResponseError.Server(
                        ServerError.NoAvailableSlots
                    )
                )
            }

            else -> {
                // Any unrecognised code counts as not active; it is reported as a known server
                // error if EvroVioError maps it, otherwise as an HTTP error carrying the raw code.
                subscriptionStatus = SubscriptionStatus.NOT_ACTIVE
                val serverError = EvroVioError.getServerError(result)
                evrovioResponse = if (serverError != null)
                    EvroVioResponse.Error(EvroVioResponseError.Server(serverError))
                else
                    EvroVioResponse.Error(EvroVioResponseError.Http(result))
            }
        }

        // Features are updated before the event is dispatched, so handlers of
        // EVT_SUBSCRIPTION_CHANGED that read FeaturesManager see the new app id set.
        updateFeatures(serviceId!!, subscriptionStatus)
        EventBridge.dispatchEvent(
            ACCOUNT.EVT_SUBSCRIPTION_CHANGED(
                serviceId,
                evrovioResponse,
                subscriptionStatus
            )
        )

    }

    /**
     * Reports NotLoggedIn when the account is not ready and InvalidConfiguration.AppId when
     * EvroVioProvider has no app id; otherwise it runs a non-forced check for the configured app
     * id. These early failures reach the callback synchronously.
     */
    override fun getSubscriptionInfo(subscriptionResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        if (!ConnectHelper.isAccountReady()) {
            subscriptionResponse(
                EvroVioResponse.Error(
                    EvroVioResponseError.NotLoggedIn
                )
            )
        } else {
            EvroVioProvider.appId?.let {
                checkSubscription(it, subscriptionResponse)
            } ?: subscriptionResponse(
                EvroVioResponse.Error(
                    EvroVioResponseError.InvalidConfiguration.AppId
                )
            )
        }
    }

    /**
     * Repeats the account check so that direct callers also get NotLoggedIn instead of reaching
     * SubscriptionManager.
     */
    fun checkSubscription(
        appId: String,
        subscriptionResponse: (response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit
    ) {
        if (!ConnectHelper.isAccountReady()) {
            subscriptionResponse(
                EvroVioResponse.Error(
                    EvroVioResponseError.NotLoggedIn
                )
            )
        } else {
            // false and null select a non-forced check through manager.checkSubscription rather
            // than checkServiceSubscription.
            checkSubscription(false, appId, subscriptionResponse, null)
        }
    }

    /**
     * Returns null when EvroVioProvider has no app id or when the lookup for that app id returns
     * null.
     */
    fun getSubscription(): SubscriptionInfo? {
        EvroVioProvider.appId?.let {
            return getSubscription(it)
        }
        return null
    }

    /**
     * The callback is invoked exactly once per result; success and mapped server errors are
     * delivered inline, and all other outcomes go through evrovioReponse at the end.
     */
    fun checkSubscription(
        bForce: Boolean,
        appId: String,
        subscriptionResponse: (response: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit,
        serviceId: String? = null
    ) {
        // Runs when SubscriptionManager answers; code 2000 adds appId to FeaturesManager and codes
        // 2002 and 2003 remove it, but unlike the status listener this callback does not call
        // updateFeaturesState.
        val cback = SubscriptionManager.CheckCallback {
            // Stays null when the lambda has already been called inline, so the check after the
            // when does not answer a second time.
            var evrovioReponse: EvroVioResponse<SubscriptionInfo, EvroVioError>? = null
            when (it) {
                // subscription active
                2000 -> {
                    FeaturesManager.addAppId(appId)
                    // Example: code 2000 with no stored bundle id yields NoSubscription, even
                    // though appId was just added to FeaturesManager.
                    val subscription: SubscriptionInfo? = getSubscription(appId)
                    if (subscription != null) {
                        subscriptionResponse(
                            EvroVioResponse.Success(
                                subscription
                            )
                        )
                    } else {
                        evrovioReponse = EvroVioResponse.Error(
                            EvroVioResponseError.Server(
                                ServerError.NoSubscription
                            )
                        )
                    }
                }

                // no subscription
                2002 -> {
                    FeaturesManager.removeAppId(appId)
                    evrovioReponse = EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.NoSubscription
                        )
                    )
                }

                // no available slots
                2003 -> {
                    FeaturesManager.removeAppId(appId)
                    evrovioReponse =
                        EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoAvailableSlots))
                }

                else -> {
                    // Codes that EvroVioError knows go out at once as Server errors; the rest
                    // become Http errors that carry the raw code.
                    val serverError = EvroVioError.getServerError(it)
                    if (serverError != null) {
                        subscriptionResponse(
                            EvroVioResponse.Error(
                                EvroVioResponseError.Server(
                                    serverError
                                )
                            )
                        )
                    } else {
                        evrovioReponse = EvroVioResponse.Error(EvroVioResponseError.Http(it))
                    }
                }
            }

            if (evrovioReponse != null) {
                subscriptionResponse(evrovioReponse)
            }
        }

        // A non-null serviceId selects the service-specific check; both paths pass bForce and
        // appId through unchanged.
        val manager = SubscriptionManager.getInstance()
        if (serviceId != null) {
            manager.checkServiceSubscription(bForce, serviceId, cback, appId)
        } else {
            manager.checkSubscription(bForce, cback, appId)
        }
    }

    /**
     * Builds the info from per-field getters keyed by appId; it returns null when there is no
     * manager instance or no stored bundle id, so a missing bundle id means no SubscriptionInfo at
     * all.
     */
    fun getSubscription(appId: String): SubscriptionInfo? {
        val manager = SubscriptionManager.getInstance()
        var s: SubscriptionInfo? = null
        if (manager != null) {
            if (manager.getBundleId(appId) == null) {
                return null
            }
            // Each field is read by a separate call; the app params are wrapped in AppParams and
            // the three metadata parts in Metadata.
            s = SubscriptionInfo(
                manager.getServiceId(appId), manager.getBundleId(appId), appId, manager.getBundleName(appId),
                manager.getType(appId), manager.getPlanName(appId), manager.getLifecycle(appId),
                manager.getCommercialId(appId), manager.getActiveSlots(appId), manager.getTotalSlots(appId),
                manager.getCountable(appId), manager.getTotalDevices(appId), manager.getDaysLeft(appId),
                manager.getDaysTotal(appId), manager.getExpiryDate(appId), manager.getEndDate(appId),
                manager.getLastUpdate(appId), AppParams(manager.getAppParams(appId)),
                Metadata(manager.getMetadataFirst(appId), manager.getMetadataSecond(appId), manager.getMetadataThird(appId)),
                manager.getFeatures(appId)
            )
        }

        return s
    }

    /**
     * Returns an empty list when the manager has no features for appId, so callers never receive
     * null.
     */
    fun getSubscriptionFeatures(appId: String): List<String> {
        val manager = SubscriptionManager.getInstance()
        val tokens: List<String>? = manager.getFeatures(appId)
        return tokens ?: emptyList()
    }

    /**
     * Adds the same listener object that unregister later removes, so removal matches that single
     * instance.
     */
    fun registerSubscriptionStatusObserver() {
        AppLogger.log("Registering subscription status observer")
        SubscriptionManager.getInstance().addListener(mSubscriptionStatusObserver)
    }

    fun unregisterSubscriptionStatusObserver() {
        SubscriptionManager.getInstance().removeListener(mSubscriptionStatusObserver)
    }
}

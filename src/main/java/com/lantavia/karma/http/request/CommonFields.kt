/*
 * Builds and holds one shared set of request fields describing the app, device, account and
 * subscription. init must run first: it reads device details once and creates the instance, and
 * before that getINSTANCE returns null. Each getINSTANCE call then refreshes the account and
 * subscription fields in place before returning the same object. The first refresh that finds both
 * the account and the subscription manager ready registers a listener that keeps subscriptionType
 * current, and dispose removes it.
 */
package com.lantavia.karma.http.request

import android.content.Context
import android.os.Build
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.connect.ConnectHelper
import app.connect.LoginManager
import java.util.Locale
import storage.DeviceUtils

/**
 * Data class that contains all common fields sent to the server.
 */
data class CommonFields(
    @Expose
    @SerializedName("app_id")
    var appId: String? = null,
    @Expose
    @SerializedName("fingerprint")
    var fingerprint: String? = null,
    @Expose
    @SerializedName("sensor_id")
    var sensorId: String? = null,
    @Expose
    @SerializedName("bundle_id")
    var bundleId: String? = null,
    @Expose @SerializedName("subscription_type") var subscriptionType: String? = null,
    @Expose
    @SerializedName("subscription_level")
    var subscriptionLevel: String? = null,
    @Expose @SerializedName("sensor_name") var sensorName: String,
    @Expose @SerializedName("bd_display_name") var bdDisplayName: String? = null,
    @Expose @SerializedName("install_source") var installSource: String? = null,
    @Expose @SerializedName("bd_locale") var bdLocale: String = DeviceUtils.getNonNullLocaleDevice(false),
    @Expose
    @SerializedName("os_version")
    var osVersion: String = Build.VERSION.RELEASE,
    @Expose
    @SerializedName("os_type")
    var osType: String? = null,
    @Expose
    @SerializedName("device_manufacturer")
    var deviceManufacturer: String = Build.MANUFACTURER,
    @Expose
    @SerializedName("device_type")
    var deviceType: String = Build.MODEL,
    @Expose
    @SerializedName("os_build")
    var osBuild: String = Build.ID,
    @Expose @SerializedName("device_class") var deviceClass: String,
    @Expose @SerializedName("hw_device_id") var hwDeviceId: String,
    @Expose @SerializedName("cpu_model") var cpuModel: String? = null,
    @Expose @SerializedName("machine_architecture") var machineArchitecture: String? = null,
    @Expose @SerializedName("ram_size") var ramSize: String? = null,
    @Expose @SerializedName("is_staging") var isStaging: Boolean = IS_STAGING,
) {
    companion object {

        /**
         * Null until init or setINSTANCE runs; the refresh only changes fields of an existing
         * instance and never creates one.
         */
        private var INSTANCE_COMMON_FIELDS: CommonFields? = null

        /**
         * Refreshes on every call, so the caller gets account values as they are at call time, not
         * as they were at init.
         */
        fun getINSTANCE(): CommonFields? {
            updateCommonFields()
            return INSTANCE_COMMON_FIELDS
        }

        /**
         * A null value makes later refreshes skip the field updates, though the subscription
         * listener can still be registered.
         */
        fun setINSTANCE(value: CommonFields?) {
            INSTANCE_COMMON_FIELDS = value
        }

        /**
         * Read only as the constructor default, so changing it affects instances built afterwards,
         * not the current one.
         */
        internal var IS_STAGING = false

        internal const val ANDROID_OS_TYPE = "Android"
        internal const val ANDROID_GO_OS_TYPE = "Android Go"

        internal const val GMAIL_GO_PACKAGE_NAME = "com.google.android.gm.lite"

        /**
         * Non-null once registered, which stops later refreshes from adding a second listener.
         */
        private var mBmsSubscriptionObserver: SubscriptionManager.SubscriptionListener? = null

        /**
         * Does nothing until the account is ready. The subscription fields are filled only when
         * SubscriptionManager is initialized, and subscriptionLevel keeps its earlier value when
         * hasSubsLevel is false.
         */
        private fun updateCommonFields() {
            if (ConnectHelper.isAccountReady()) {
                val loginManager = LoginManager.getInstance()
                INSTANCE_COMMON_FIELDS?.apply {
                    appId = loginManager.appID
                    fingerprint = loginManager.userToken
                    sensorId = ConnectHelper.getUniqueIdOrNull()
                }
                val bmsSubscriptionManager = if (SubscriptionManager.isInitialized()) {
                    SubscriptionManager.getInstance()
                } else {
                    null
                }

                bmsSubscriptionManager?.let {
                    INSTANCE_COMMON_FIELDS?.apply {
                        bundleId = bmsSubscriptionManager.getAccountId(
                            loginManager.appID
                        )
                        subscriptionType =
                            getSubscriptionType(
                                bmsSubscriptionManager.getLicenseType(loginManager.appID),
                                bmsSubscriptionManager.getRemainingDays(loginManager.appID)
                            )
                        if (bmsSubscriptionManager.hasSubsLevel(loginManager.appID)) {
                            subscriptionLevel =
                                getSubscriptionLevel(bmsSubscriptionManager, loginManager.appID)
                        }
                    }
                    // Keeps the subscription type current when this app's subscription changes
                    if (mBmsSubscriptionObserver == null) {
                        // Updates only subscriptionType, reading license type and remaining days
                        // again at callback time; events for other app ids are ignored.
                        mBmsSubscriptionObserver = SubscriptionManager.SubscriptionListener { _, appId ->
                            if (appId == loginManager.appID) {
                                INSTANCE_COMMON_FIELDS?.subscriptionType =
                                    getSubscriptionType(
                                        bmsSubscriptionManager.getLicenseType(loginManager.appID),
                                        bmsSubscriptionManager.getRemainingDays(loginManager.appID)
                                    )
                            }
                        }
                        bmsSubscriptionManager.addListener(mBmsSubscriptionObserver)
                    }
                }
            }
        }

        /**
         * Only removes the listener if a refresh registered one.
         */
        fun dispose() {
            if (mBmsSubscriptionObserver != null) {
                SubscriptionManager.getInstance().removeListener(mBmsSubscriptionObserver)
            }
        }

        /**
         * Device values are read once here and are not refreshed later. Only the account and
         * subscription fields change after init.
         */
        fun init(context: Context, sensorName: String, bdDisplayName: String?) {
            val deviceClass = DeviceUtils.getDeviceType(context)
            // Uppercasing with Locale.ENGLISH keeps the ID the same whatever the device locale is,
            // for example under Turkish casing rules.
            val hwDeviceId = DeviceUtils.getDeviceIDmd5(context, false).uppercase(Locale.ENGLISH)
            val installSource = DeviceUtils.getInstallerPackageName(context, context.packageName)
            val osType = getOsType(context, GMAIL_GO_PACKAGE_NAME)
            INSTANCE_COMMON_FIELDS =
                CommonFields(
                    sensorName = sensorName,
                    bdDisplayName = bdDisplayName,
                    installSource = installSource,
                    osType = osType,
                    deviceClass = deviceClass,
                    hwDeviceId = hwDeviceId
                )
            // Fills the account fields right away if the user is already signed in, instead of
            // waiting for the first getINSTANCE call.
            updateCommonFields()
        }
    }
}

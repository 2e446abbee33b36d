/*
 * Turns subscription data and device checks into the string values sent in the common request
 * fields.
 */
@file:JvmName("CommonFieldsKt")

package com.lantavia.karma.http.request

import android.content.Context
import com.bd.android.connect.subscriptions.SubscriptionManager
import app.storage.BdUtils

/**
 * Marks expired licenses by adding a prefix. For example, ("trial", 5) gives "trial", ("trial", 0)
 * gives "invalid_trial", and a null type gives "invalid" for any number of days.
 */
fun getSubscriptionType(subscriptionType: String?, daysLeft: Int): String {
    return if (daysLeft > 0) {
        subscriptionType ?: "invalid"
    } else {
        subscriptionType?.let { "invalid_$it" } ?: "invalid"
    }
}

fun getSubscriptionLevel(subscriptionManager: SubscriptionManager, appId: String): String {
    return subscriptionManager.getToken(appId) ?: "invalid"
}

fun getOsType(context: Context, packageName: String): String {
    // Reports Android Go only when both checks pass for the given package.
    return if (BdUtils.isLowRamDevice(context, packageName) && BdUtils.isPackageInstalled(context, packageName)) {
        CommonFields.ANDROID_GO_OS_TYPE
    } else {
        CommonFields.ANDROID_OS_TYPE
    }
}

/*
 * Schedules a daily periodic task whose action the keep-alive receiver handles, and on each run
 * posts one keep-alive event per subscribed app id. start registers the task through the scheduler
 * instance and keeps that instance so stop can cancel the same action later. Calling stop before
 * start does nothing, because the stored scheduler is still null. Each event pairs the app id with
 * its commercial id when one exists, plus the configured provider id and organization name when
 * they are set.
 */
package com.lantavia.karma.keepalive

import android.content.Context

import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.scheduler.TaskScheduler

import config.ProductConfig

import org.greenrobot.eventbus.EventBus

import java.util.concurrent.TimeUnit

import org.apache.commons.lang3.StringUtils

import app.platform.Logger

object ProductKeepAliveHandler {

    private const val TAG = "ProductKeepAliveHandler"
    private const val KEEP_ALIVE_REQ_CODE = 0x70
    /**
     * Set by start and cleared by stop, so a second stop is a no-op.
     */
    private var bdTaskScheduler: TaskScheduler? = null
    const val ACTION_DAILY_KEEP_ALIVE = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM"
    const val EVENT_PRODUCT_KEEP_ALIVE = "bd_product_keep_alive"
    const val FIELD_APP_ID ="app_id"
    private const val FIELD_COMMERCIAL_ID = "commercial_id"
    private const val FIELD_PROVIDER_ID = "provider_id"
    private const val FIELD_ORGANIZATION_NAME = "organization_name"

    private fun scheduleKeepAliveRequest(context: Context) {

        val scheduler = TaskScheduler.getInstance(context)

        // Daily alarm with a one hour flex window
        scheduler?.schedulePeriodic(
            KEEP_ALIVE_REQ_CODE,
            ACTION_DAILY_KEEP_ALIVE,
            null,
            TimeUnit.DAYS.toSeconds(1),
            TimeUnit.HOURS.toSeconds(1),
            true,
            false
        )

        // This is stored even when getInstance returned null, in which case nothing was scheduled
        // and stop has nothing to cancel.
        bdTaskScheduler = scheduler

    }

    private fun unscheduleKeepAliveRequest() {
        bdTaskScheduler?.cancelPeriodicTask(ACTION_DAILY_KEEP_ALIVE)
        bdTaskScheduler = null
    }

    fun start(context:Context) = scheduleKeepAliveRequest(context)

    fun stop() = unscheduleKeepAliveRequest()

    fun trackProductKeepAlive(){
        // Without an initialized subscription manager no app ids can be read, so this run posts
        // nothing and only writes a log line.
        if(!SubscriptionManager.isInitialized()){
            Logger.log(TAG, "SubscriptionManager is not initialized for keep alive")
            return
        }

        val subscriptionList = SubscriptionManager.getInstance().getAppIds()
        for(appId in subscriptionList){
            val extraFields = mutableMapOf<String,String>()

            extraFields[FIELD_APP_ID] = appId!!

            val commercialId = SubscriptionManager.getInstance().getCommercialId(appId)

            // A null or empty commercial id is left out of the map rather than posted as a blank
            // field.
            if (StringUtils.isNotEmpty(commercialId)) {
                extraFields[FIELD_COMMERCIAL_ID] = commercialId!!
            }

            // The provider id and organization name don't depend on the app id, so every event
            // from one run carries the same values.
            val providerId = ProductConfig.getProviderId()
            providerId?.let { extraFields[FIELD_PROVIDER_ID] = it }

            val orgName = ProductConfig.getOrganizationName()
            orgName?.let { extraFields[FIELD_ORGANIZATION_NAME] = it }

            // One event goes out per app id, and an empty id list posts nothing.
            EventBus.getDefault().post(ProductKeepAliveEvent(extraFields))

        }
    }
}

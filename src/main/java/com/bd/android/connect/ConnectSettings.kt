package com.bd.android.connect

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds global connect settings in the "connect.global" preferences file; every accessor touches
 * mPrefs, so calling one before init throws because the lateinit field is unset.
 */
object ConnectSettings {
  private lateinit var mPrefs: SharedPreferences

  /**
   * This method MUST be called before any method below.
   *
   * @param context Mandatory.
   */
  fun init(context: Context) {
    mPrefs = context.getSharedPreferences("connect.global", Context.MODE_PRIVATE)
  }

  fun setAppId(appId: String) {
    mPrefs.edit().putString("app_id", appId).apply()
  }

  fun getAppId(): String? {
    return mPrefs.getString("app_id", null)
  }

  /**
   * Passing null stores null for the key, which SharedPreferences treats as removing it.
   */
  fun setActivityId(activityId: String?) {
    mPrefs.edit().putString("activity_id", activityId).apply()
  }

  fun getServiceId(): String? {
    return mPrefs.getString("service_id", null)
  }

  fun setServiceId(serviceId: String?) {
    if (serviceId != null) {
      mPrefs.edit().putString("service_id", serviceId).apply()
    } else {
      mPrefs.edit().remove("service_id").apply()
    }
  }

  fun clearServiceId() {
    setServiceId(null)
  }

  /**
   * Wipes every key in "connect.global", including app_id and service_id.
   */
  fun clearAll() {
    mPrefs.edit().clear().apply()
  }

  fun isManagementApp(): Boolean {
    return mPrefs.getBoolean("management_app", false)
  }
}

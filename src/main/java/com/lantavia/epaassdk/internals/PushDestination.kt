/*
 * Push target; a null appId makes funExtraPushRegisterMgmt skip it.
 */
package com.lantavia.epaassdk.internals

data class PushDestination(val appId: String?, val deviceId: String?)

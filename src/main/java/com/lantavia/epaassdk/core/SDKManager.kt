/*
 * Declares the contract for listing subscription features and for checking and sending commands.
 */
package com.lantavia.epaassdk.core

interface SDKManager {

    fun getSubscriptionFeatures(): List<String>

    fun sendCommand(cmd: Commands)

    fun canSendCommand(cmd: Commands): Boolean
}

/*
 * SMS payload for SCAM_ALERT.EVT_ON_SMS_ALERT, with direction and SIM slot.
 */
package com.lantavia.epaassdk.zenlavex

data class SMSAlert(val packageName: String,
                        val emitTime: Long,
                        val smsType: SMSType,
                        val simSlot: Int) {
}

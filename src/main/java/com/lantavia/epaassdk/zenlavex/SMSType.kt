/*
 * Direction of an SMS, stored in SMSAlert.smsType.
 */
package com.lantavia.epaassdk.zenlavex

enum class SMSType {
    RECEIVED,
    SENT
}

/*
 * Groups one scheme string with a list of host and port authority entries.
 */
package com.lantavia.evrovio.model.push.receiver

data class PushReceiverConfig(
    val intentFilterDataSchema: String,
    val intentFilterDataAuthorities: List<PushReceiverIntentFilterDataAuthority>
)

/*
 * Holds one optional host and one optional port, both as strings.
 */
package com.lantavia.evrovio.model.push.receiver

data class PushReceiverIntentFilterDataAuthority(
    val host: String?,
    val port: String?
)

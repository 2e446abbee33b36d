/*
 * Outcome of a DNS list lookup: the strings, or a failure with an optional cause.
 */
package app.account

internal sealed class DnsListResult {

    data class Success(
        val dnsList: List<String>,
    ) : DnsListResult()

    data class Failure(
        val throwable: Throwable? = null,
    ) : DnsListResult()
}

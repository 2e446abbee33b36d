/*
 * OkHttp interceptor that tries the original host first, then every mirror in a fresh random
 * order, until one response is accepted. Attempts form a lazy sequence, so later mirrors are
 * contacted only after earlier ones were rejected.
 */
package network.mirror

import logging.AppLogger
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

internal class MirrorInterceptor(
    private val mirrors: List<HttpUrl>,
    private val breakingHttpCodes: List<Int> = RetryCodes,
    private val extraValidation: (Int, String) -> Boolean = { _, _ -> true },
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val baseRequest = chain.request()
        // Drops the leading slash so a request for /v1/x?y=1 appends v1/x?y=1 to the mirror URL,
        // which therefore needs a trailing slash.
        val path = chain.request().url.let { url -> url.encodedPath.removePrefix("/") + (url.encodedQuery?.let { "?$it" } ?: "") }
        val allRequests =
            sequenceOf(baseRequest) + // First without mirror
                mirrors.shuffled().asSequence().map { // Then with each mirror
                    baseRequest.newBuilder().url("${it.toUrl()}$path").build()
                }

        return allRequests.map {
            chain.runCatching {
                proceed(it)
            }
        }.filterIndexed { index, result ->
            // Index 0 is the original request, so the last mirror has index mirrors.size
            val isLast = index == mirrors.size
            if (index > 0) AppLogger.i("Using mirror with index: $index")
            // Accepts a validated success, a breaking code such as 401 without trying mirrors, or
            // whatever the last attempt gives; a 500 or an exception moves on.
            result.fold(
                onSuccess = {
                    (it.isSuccessful &&
                        extraValidation(it.code, it.peekBody(Long.MAX_VALUE).string())) ||
                        breakingHttpCodes.contains(it.code) ||
                        isLast
                },
                onFailure = { isLast },
            ).also { shouldReturn ->
                // Responses that are skipped must be closed
                if (!shouldReturn) result.getOrNull()?.close()
            }
        }.first().getOrThrow()
    }
}

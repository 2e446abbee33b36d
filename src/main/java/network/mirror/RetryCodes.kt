/*
 * HTTP codes that MirrorInterceptor returns directly rather than retrying on mirrors.
 */
package network.mirror

val RetryCodes = listOf(401, 429)

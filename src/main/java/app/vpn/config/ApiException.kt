/*
 * Unchecked, open base exception carrying no message or cause of its own.
 */
package app.vpn.config

open class ApiException : RuntimeException()

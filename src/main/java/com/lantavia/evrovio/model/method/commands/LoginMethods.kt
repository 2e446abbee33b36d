/*
 * Maps method-name strings to login commands; fromString needs an exact, case-sensitive match and
 * returns NOT_SUPPORTED for null or unknown names.
 */
package com.lantavia.evrovio.model.method.commands

enum class LoginMethods(val methodName: String) {
    LOGIN("login"),
    LOGOUT("logout"),
    IS_LOGGED_IN("isLoggedIn"),
    PARTNER_LOGIN("partnerLogin"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): LoginMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}

/*
 * Immutable value holding a status code, messages, a domainGrey flag, categories and an app
 * category.
 */
package com.lantavia.epaassdk.zenlavex

data class AlertStatus(val statusCode: Int,
                           val statusMessage : List<String>,
                           val domainGrey: Boolean,
                           val categories: List<String>,
                           val appCategory: String) {
}

/*
 * Chooses which path LoginApi.tokenLogin sends a token through.
 */
package com.lantavia.epaassdk.cloudcomm

enum class LoginType {
    NATIVE,
    AUTOLOGIN
}

/*
 * Two authentication modes, each a singleton object, so each has exactly one instance.
 */
package app.vpn.config

sealed class AuthMode {
    object UsernameAuth: AuthMode()
    object CertificateAuth: AuthMode()
}

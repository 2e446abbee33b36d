/*
 * A CreateAccountEndpoint whose createAccount always throws IllegalStateException with "Create
 * account disabled", so it never returns a response.
 */
package vpn.compatibility

import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint

class DisabledCreateAccountEndpoint : CreateAccountEndpoint {

    override suspend fun createAccount(
        api: String, signatureHeader: String, request: CreateAccountEndpoint.CreateAccount.Request
    ): CreateAccountEndpoint.CreateAccount.Response {
        error("Create account disabled")
    }
}

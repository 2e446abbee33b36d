package com.velvivia.vpnsdk.data.gateway.retrofit

import androidx.annotation.Keep
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The account creation API (`SdkConfiguration.createAccountApi`): a signed POST. Nothing in this
 * build reads the request's or the answer's fields.
 */
@Keep
interface CreateAccountEndpoint {

    @POST("{api}")
    @Keep
    suspend fun createAccount(
        @Path(value = "api", encoded = true) api: String,
        @Header("X-Signature") signatureHeader: String,
        @Body request: CreateAccount.Request
    ): CreateAccount.Response

    @Keep
    sealed class CreateAccount {
        @Keep
        class Request : CreateAccount()

        @Keep
        class Response : CreateAccount()
    }
}

/*
 * Outcomes of a metadata write: a success, a generic failure that may carry a cause, a server
 * failure with its code and optional reason, or a connection or authentication failure.
 */
package app.interactor.user

sealed class PutAccountMetadataResult {
    object Success : PutAccountMetadataResult()
    data class UnableToPutMetadataFailure(val throwable: Throwable? = null) : PutAccountMetadataResult()
    data class PutMetadataServerFailure(val code: Int, val reason: String?) : PutAccountMetadataResult()
    object ConnectionFailure : PutAccountMetadataResult()
    object AuthenticationFailure : PutAccountMetadataResult()
}

/*
 * Update states, where only the failure case carries data: an optional throwable.
 */
package app.account

sealed class UpdateResult {
	object Initial : UpdateResult()
	object Loading : UpdateResult()
	object Success : UpdateResult()
	data class UnableToUpdateConfigurationFailure(val throwable: Throwable? = null) : UpdateResult()
}

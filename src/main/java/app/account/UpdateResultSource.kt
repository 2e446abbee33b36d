/*
 * Exposes update progress to observers as a stream of UpdateResult values.
 */
package app.account

import kotlinx.coroutines.flow.Flow

interface UpdateResultSource {
	fun observe(): Flow<UpdateResult>
}

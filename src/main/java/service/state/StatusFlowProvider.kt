/*
 * Single-method provider of a network status stream, usable as a lambda.
 */
package service.state

import model.NetworkStatus
import kotlinx.coroutines.flow.Flow

fun interface StatusFlowProvider { fun getStateFlow(): Flow<NetworkStatus> }

package service.state

import service.model.ServiceState
import kotlinx.coroutines.flow.Flow

/**
 * Single-method interface, so it can be written as a lambda returning the state flow.
 */
fun interface StatusFlowProvider { fun getStateFlow(): Flow<ServiceState> }

package app.connect.result

import app.account.UpdateResultSource
import app.repository.ApiConfigurationRepository

/**
 * The body is empty, as in ConnectionInfoHolder: nothing reads a RegionState member.
 */
class RegionStateImpl(
    private val apiConfigurationRepository: ApiConfigurationRepository,
    private val updateExternalConfigurationDomainInteractor: UpdateResultSource
) : RegionState

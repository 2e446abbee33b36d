/*
 * Holds an AccountService and a DeviceInfoProvider as constructor dependencies and exposes them as
 * an internal CreateAccountInteractor.
 */
package app.interactor.user

import app.account.DeviceInfoProvider
import vpn.api.AccountService

internal class DeviceIdInteractor(
        private val accountGateway: AccountService,
        private val getDeviceUniqueIdDomainInteractor: DeviceInfoProvider
) : CreateAccountInteractor {
}

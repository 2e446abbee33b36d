package app.injection

import app.notification.binding.ServiceBinding
import app.notification.factory.ServiceBindingFactory

/**
 * The notifications of the kill switch's services, from the factory the VPN service gives.
 */
class ServiceModule(private val serviceBindingFactory: ServiceBindingFactory) {

    fun provideService(): ServiceBinding = serviceBindingFactory.create()
}

package app.notification.factory

import app.notification.binding.ServiceBinding

fun interface ServiceBindingFactory {
    fun create(): ServiceBinding
}

package koin.definition

import org.koin.core.definition.BeanDefinition
import org.koin.core.module.Module

/**
 * Data class pairing a module with a bean definition.
 */
data class KoinDefinition<R>(
    val module: Module,
    val factory: BeanDefinition<R>
)

package koin.definition

import bean.BeanDefinition
import module.Module

/**
 * Data class pairing a module with a bean definition.
 */
data class KoinDefinition<R>(
    val module: Module,
    val factory: BeanDefinition<R>
)

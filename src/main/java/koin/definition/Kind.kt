package koin.definition

/**
 * Enum representing the kind of a bean definition.
 */
enum class Kind {
    Singleton,
    
    Factory,
    
    Scoped
}

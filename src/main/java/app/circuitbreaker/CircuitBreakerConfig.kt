/*
 * Holds one service's settings for tripping the circuit, closing it again and waiting before a
 * retry. The nested builder's constructor defaults are 5, 5, 30 seconds and enabled.
 */
package app.circuitbreaker

class CircuitBreakerConfig private constructor(
    val failureThreshold: Int,
    val successThreshold: Int,
    val periodOpenToHalfOpen: Int,
    val enabled: Boolean,
) {
    /**
     * Values are set as named constructor arguments, and build copies them into a config that
     * cannot be changed.
     */
    data class Builder(
        private var failureThreshold : Int = 5,
        private var successThreshold : Int = 5,
        private var periodOpenToHalfOpen : Int = 30,
        private var enabled : Boolean = true,
    ) {
        fun build() = CircuitBreakerConfig(
            failureThreshold,
            successThreshold,
            periodOpenToHalfOpen,
            enabled
        )
    }
}

/*
 * CLOSED lets calls through, OPEN blocks them, and HALF_OPEN admits one trial request.
 */
package app.circuitbreaker

enum class ServiceState {
    CLOSED, OPEN, HALF_OPEN
}

package app.killswitch.interactor

/**
 * Outcome of turning the kill switch on or off.
 */
sealed class TurboToggleResult {
    object ToggleSucceeded : TurboToggleResult()
    object ToggleFailed : TurboToggleResult()
    object PermissionDenied : TurboToggleResult()
}

package app.filter

/**
 * This class computes the current filter mode depending on the device OS version.
 */

object FilterModeSelector {

  /**
   * Devices below API 29 (Q) get FILTER_ANDROID8_BELOW; all others get FILTER_ANDROID9_ABOVE.
   */
  fun getFilterMode(): FilterMode {
    return if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) FilterMode.FILTER_ANDROID8_BELOW else FilterMode.FILTER_ANDROID9_ABOVE
  }
}

package com.lantavia.evrovio.model.vpn.events

import com.lantavia.epaassdk.core.Events

/**
 * Tells the Dart side that the native side consumed the draft connection options (merged into or
 * taken as the active ones) at an automatic connect; it carries no data.
 */
class OPDraftMergedInNativeEvent : Events()

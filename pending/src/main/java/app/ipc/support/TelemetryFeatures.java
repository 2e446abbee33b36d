package app.ipc.support;

import api.Feature;

/** A class to hold constants for telemetry API. */
public final class TelemetryFeatures {
  public static final Feature CLIENT_TELEMETRY_FEATURE = new Feature("CLIENT_TELEMETRY", 1L);
  /**
   * Lists every feature the telemetry API supports; at present only the client telemetry feature.
   */
  public static final Feature[] TELEMETRY_FEATURES;

  static {
    TELEMETRY_FEATURES = new Feature[]{CLIENT_TELEMETRY_FEATURE};
  }
}

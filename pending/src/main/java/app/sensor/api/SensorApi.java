package app.sensor.api;

import common.SensorContext;

/**
 * Marker type that adds no members to the shared sensor context.
 */
public interface SensorApi extends SensorContext {
}

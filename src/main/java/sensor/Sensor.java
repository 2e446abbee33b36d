package sensor;

/**
 * A source of behaviour events: what a monitor hands its listener along with each event it
 * reports.
 */
public interface Sensor {
    boolean isRunning();
}

/*
 * Gives each sensor a distinct single-bit flag: 1, 2, 4 or 8. flagFor matches exact classes only,
 * so a subclass or any other class gets 0 and an error report, and no class maps to
 * WEB_SECURITY_SENSOR.
 */
package app.sensor;

import reporting.ErrorReporter;

public enum SensorType {
    SMS_SENSOR(1),
    NOTIFICATION_SENSOR(2),
    ACCESSIBILITY_SENSOR(4),
    WEB_SECURITY_SENSOR(8);
    public final int flag;

    SensorType(int flag) {
        this.flag = flag;
    }
    static int flagFor(Class<BaseSensor> sensor) {
        if (SmsSensor.class.equals(sensor)) {
            return SensorType.SMS_SENSOR.flag;
        } else if (NotificationSensor.class.equals(sensor)) {
            return SensorType.NOTIFICATION_SENSOR.flag;
        } else if (AccessibilitySensor.class.equals(sensor)) {
            return  SensorType.ACCESSIBILITY_SENSOR.flag;
        }else {
            ErrorReporter.getInstance().report(new IllegalStateException());
            return 0;
        }

    }
}

/*
 * Holds the run state every sensor shares: a user switch, a permission flag and whether the sensor
 * is started. Under a private lock, update weighs these together with missing permissions and
 * isBlocked. It then calls the subclass's onCreate or onDestroy so that started matches the
 * result. setEnabled and setPermitted each change one input and call update only when the combined
 * should-run answer flips.
 */
package app.sensor;

import core.AppContext;
import app.platform.Logger;
import permissions.PermissionBase;
import policy.ConnectionPolicy;

public abstract class BaseSensor extends PermissionBase{
    /**Base class for responding to and for forwarding android events**/

    private boolean enabledByUser = true;
    private volatile boolean started = false;

    private boolean permitted;

    private final Object lock = new Object();
    private final Logger logger = Logger.getInstance();
    private final String logTag = logger.tagFor(this);


    protected BaseSensor(boolean permission, String[] strings) {
        super(strings);
        this.permitted = permission;
    }


    // Should this sensor currently run (enabled by user + have permission)
    private boolean shouldRun() {

        return isEnabled() && isPermitted();
    }

    public boolean isEnabled() {
        return enabledByUser;
    }

    public int getSensorType() {

        return SensorType.flagFor((Class) getClass());
    }

    public boolean isPermitted() {
        return permitted;
    }

    public boolean isStarted() {
        return started;
    }


    boolean isBlocked() { //override if explicit conditions are needed to stop sensor.
        return false;

    }
    public void update(AppContext context) {
        //update sensor based on its running state
        synchronized (lock) {

            // Any one stop reason is enough. onDestroy runs only if the sensor was started, so
            // repeated calls while stopped do nothing.
            if (hasMissingPermissions(context) || !shouldRun() || isBlocked()) {
                if (started) {
                    logger.log(logTag, "Calling onDestroy");
                    onDestroy(context);
                    markStopped();
                }

                return;
            }
            if (!started) {
                try {
                    onCreate(context);
                    // started is set only after onCreate returns, so a failing onCreate leaves the
                    // sensor stopped and the next update tries it again.
                    started = true;

                } catch (Exception e) {
                    context.reportError(e);
                }
            }
        }
    }


    public void setEnabled(AppContext context, boolean enabled) {

        boolean prevState = shouldRun();
        enabledByUser = enabled;

        if (shouldRun() == prevState) {

            return;
        }

        try {

            update(context);

        } catch (Exception e) {
            context.reportError(e);
        }
    }
    public void markStopped() {
        started = false;
    }

    public void setPermitted(AppContext context, boolean permission) {
        boolean prevState = shouldRun();
        permitted = permission;
        // permitted is stored even when the policy is not met; only the update is skipped, so a
        // later update picks up the new value.
        if (!ConnectionPolicy.isPolicyMet()) {

            return;
        }

        if (shouldRun() == prevState) {
            return;
        }
        try {
            update(context);
        } catch (Exception e) {
            context.reportError(e);
        }
    }
}

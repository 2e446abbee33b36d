package sensor;

import android.content.pm.PackageManager;

import java.util.List;

import core.AppContext;

/**
 * Base of the behaviour monitors: the Android permissions a monitor needs to run, and its life
 * cycle. start2 starts the monitor (by default through start); stop undoes it; onStateChanged is
 * called when the monitoring is torn down and stops it by default. getStrings and getKeywords give
 * the values and filter keywords a monitor contributes (none by default).
 */
public abstract class SensorBase implements Sensor {
    private final String[] permissions;

    protected SensorBase(String[] permissions) {
        this.permissions = permissions;
    }

    public void start(AppContext context) {
    }

    public void start2(AppContext context) {
        start(context);
    }

    public void stop(AppContext context) {
    }

    public void onStateChanged(AppContext context) {
        stop(context);
    }

    /**
     * True when any of the monitor's permissions is not granted. "ACCESSIBILITY" stands for the
     * app's accessibility service being switched on.
     */
    public boolean isMissingPermissions(AppContext context) {
        if (permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if ("ACCESSIBILITY".equals(permission)) {
                if (!com.bd.android.shared.accessibility.BdAccessibilityService.isServiceEnabled(context)) {
                    return true;
                }
            } else if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public List<String> getStrings(AppContext context, boolean initial) {
        return null;
    }

    public String[] getKeywords() {
        return null;
    }
}

package res;

import applock.R;

/**
 * String resources the anti-theft module shows to the user.
 */
public final class StringResources {
    private StringResources() {}

    /** Why the device admin is needed, shown on the system's device-admin request screen. */
    public static final int deviceAdminExplanation = R.string.antitheft_device_admin_explanation;
}

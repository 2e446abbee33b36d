package datasource;

import android.content.Context;

import app.profile.ProfileDataSource;

/**
 * Stand-in for strongSwan's {@code VpnProfileDataSource} under the name charon's service gives it (renamed here):
 * the same profile store as {@link ProfileDataSource}; {@code m()} opens it.
 */
public class LogTag extends ProfileDataSource {
    public LogTag(Context context) {
        super(context);
    }

    public ProfileDataSource m() {
        return open();
    }
}

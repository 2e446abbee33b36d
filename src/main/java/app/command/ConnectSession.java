package app.command;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The connect session's memory of the task statuses last reported to the cloud, kept across
 * restarts so an unchanged status is not sent again.
 */
public class ConnectSession {

    private static final String PREFS_NAME = "connect_session";
    private static final String KEY_TASK_STATUS_PREFIX = "task_status_";

    private static ConnectSession instance;

    private final SharedPreferences prefs;

    private ConnectSession(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ConnectSession getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectSession(context);
        }
        return instance;
    }

    /** The status last reported for the task, or null when none was. */
    public String getTaskStatus(String taskName) {
        return prefs.getString(KEY_TASK_STATUS_PREFIX + taskName, null);
    }

    public void updateTaskStatus(String taskName, String status) {
        prefs.edit().putString(KEY_TASK_STATUS_PREFIX + taskName, status).apply();
    }
}

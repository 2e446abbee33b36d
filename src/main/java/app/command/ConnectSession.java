package app.command;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last status CommandsManager reported for each connect task, so an unchanged status
 * is not sent again. Kept in the "connect.session" preferences file.
 */
public class ConnectSession {

    private static ConnectSession instance;
    private final SharedPreferences prefs;

    private ConnectSession(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("connect.session", Context.MODE_PRIVATE);
    }

    public static synchronized ConnectSession getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectSession(context);
        }
        return instance;
    }

    public String getTaskStatus(String taskName) {
        return prefs.getString("task_status_" + taskName, null);
    }

    public void updateTaskStatus(String taskName, String status) {
        prefs.edit().putString("task_status_" + taskName, status).apply();
    }
}

package com.lantavia.antitheft.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Once a day, while anti-theft runs, sends the anti-theft status to the cloud again (it is only
 * sent when it changed since the last acknowledged one).
 */
public class DailyAlarmReceiver extends BroadcastReceiver {

    static final String ACTION_DAILY_UPLOAD = "com.lantavia.antitheft.sdk.DAILY_UPLOAD";
    private static final int REQUEST_CODE = 4710;

    public static void scheduleDailyUpload(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent(context));
    }

    public static void cancelDailyUpload(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, DailyAlarmReceiver.class).setAction(ACTION_DAILY_UPLOAD);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !ACTION_DAILY_UPLOAD.equals(intent.getAction())) {
            return;
        }
        if (!AntitheftManager.isInitialized()) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                AtUtils.sendAtSettings(appContext);
            } finally {
                pending.finish();
            }
        }).start();
    }
}

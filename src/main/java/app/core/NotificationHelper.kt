/*
 * Builds and posts app notifications from explicit parameters and cancels them by id, all through
 * static companion methods. showNotification first checks that notifications are enabled. It then
 * has createNotificationBuilder turn its arguments into a NotificationCompat builder and posts the
 * result under the given id, and cancelNotification later removes it by that same id.
 * buildForegroundNotification stands apart: it returns a notification hidden on the lock screen,
 * titled with the app's label and reopening the launch activity, for a caller to use with a
 * foreground service.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.permission.NotificationPermission

//Class for creating/showing and cancelling a notification
class NotificationHelper {
    companion object {
        //Method that builds the notification from the given parameters
        private fun createNotificationBuilder(
            context: Context,
            channelId: String,
            contentTitle: String,
            contentText: String,
            @DrawableRes iconID: Int,
            autoCancel: Boolean,
            onGoing: Boolean,
            visibility: Boolean,
            contentIntent: PendingIntent?,
            deleteIntent: PendingIntent?,
            headsUpNotification: Boolean
        ): NotificationCompat.Builder {
            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, channelId)
            notificationBuilder
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setSmallIcon(iconID)
                .setAutoCancel(autoCancel)
                .setOngoing(onGoing)
            // When no content intent is given, an immutable PendingIntent wrapping an empty Intent
            // is attached instead, so every notification built here carries a content intent.
            if (contentIntent != null) {
                notificationBuilder.setContentIntent(contentIntent)
            } else {
                notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            if (deleteIntent != null) {
                notificationBuilder.setDeleteIntent(deleteIntent)
            }
            // Only true switches to public visibility; false leaves the builder's default
            // visibility untouched.
            if (visibility) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }
            // From Android O on, heads-up behaviour comes from the channel's importance, so
            // priority and vibration are set only on older versions and headsUpNotification has no
            // effect elsewhere.
            if (headsUpNotification && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVibrate(longArrayOf(1000))
            }
            return notificationBuilder
        }

        fun buildForegroundNotification(context: Context): Notification {
            val notification = NotificationCompat.Builder(context, "FGND_SERVICES")
            val notificationTitle = context.getString(StringRes.foregroundDescription)
            val pm = context.packageManager
            // Requires the package to declare a launch activity; if getLaunchIntentForPackage
            // returns null, the !! throws.
            val launchIntent = pm.getLaunchIntentForPackage(context.packageName)!!
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity forward
            // instead of stacking a new one on top of it.
            launchIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pIntent = PendingIntent.getActivity(
                context, 0,
                launchIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // A labelRes of 0 means the label is not a string resource, so the raw
            // nonLocalizedLabel is used; otherwise the resource is resolved for the current
            // locale.
            val appName = if (context.applicationInfo.labelRes == 0) {
                context.applicationInfo.nonLocalizedLabel.toString()
            } else {
                val stringId = context.applicationInfo.labelRes
                context.getString(stringId)
            }
            // The title is the app name inserted into foregroundTitleFormat, and the description
            // serves as both the short text and the expanded big text.
            notification.setContentTitle(
                context.getString(
                    StringRes.foregroundTitleFormat,
                    appName
                )
            )
                .setContentText(notificationTitle)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        notificationTitle
                    )
                )
                .setSmallIcon(IconRes.foregroundIcon)
                .setContentIntent(pIntent)
            return notification.build()
        }

        fun cancelNotification(context: Context, notifId: Int) {
            val notificationManagerCompat: NotificationManagerCompat? =
                NotificationManagerCompat.from(context)
            notificationManagerCompat?.cancel(notifId)
        }

        //Method that display the notification
        @SuppressLint("MissingPermission")
        fun showNotification(
            context: Context,
            channelId: String,
            notificationId: Int,
            contentTitle: String,
            contentText: String,
            @DrawableRes iconID: Int,
            autoCancel: Boolean,
            onGoing: Boolean,
            visibility: Boolean,
            contentIntent: PendingIntent?,
            deleteIntent: PendingIntent?,
            headsUpNotification: Boolean
        ) {
            // If notifications are disabled, the method returns without building or posting
            // anything, which is why the missing-permission lint warning is suppressed here.
            if (NotificationPermission.areNotificationsEnabled(context)) {
                val notificationBuilder: NotificationCompat.Builder =
                    createNotificationBuilder(
                        context,
                        channelId,
                        contentTitle,
                        contentText,
                        iconID,
                        autoCancel,
                        onGoing,
                        visibility,
                        contentIntent,
                        deleteIntent,
                        headsUpNotification
                    )
                val notificationManagerCompat: NotificationManagerCompat? =
                    NotificationManagerCompat.from(context)
                // Posting again with the same notificationId replaces the notification already
                // shown under that id.
                notificationManagerCompat?.notify(notificationId, notificationBuilder.build())
            }
        }
    }
}

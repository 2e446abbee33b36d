/*
 * Builds Android notifications and their channels. buildNotification and
 * buildPermanentNotification first resolve a small icon by name through getIconResId, which tries
 * two launcher fallbacks. They then ensure the channel exists and configure a
 * NotificationCompat.Builder, returning null when no icon is found. createPendingIntent makes the
 * tap action, which opens ActivityHolder.activityClass with an optional "payload" JSON extra.
 * createRevokedVpnNotification chains settings JSON into settings, then a payload, then a pending
 * intent, then a notification, and pairs the result with the settings id.
 */
package app.platform

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.evrovio.ActivityHolder
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationActionSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationChannelSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi
import org.json.JSONObject

object NotificationHelper {

/**
 * Builds a notification
 */
fun buildNotification(
    context: Context,
    notificationTitle: String,
    notificationMessage: String?,
    notificationIconResName: String,
    notificationIconResDefType: String,
    channelSettings: NotificationChannelSettings,
    pendingIntent: PendingIntent? = null,
    channelImportance: Int? = null,
    notificationPriority: Int? = null,
    notificationAutoCancel: Boolean? = null,
    notificationCategory: String? = null,
    notificationActions: List<NotificationActionSettings>? = null
): Notification? {
    // A result of 0 means that neither the requested icon nor either launcher icon exists.
    val drawableId = getIconResId(context, notificationIconResName, notificationIconResDefType)
    // Without an icon, nothing is built and null is returned, so callers must handle a missing
    // notification.
    if (drawableId > 0) {
        // The channel is created before building so its id exists on Android O and later. Below O,
        // createChannel returns at once.
        createChannel(context, channelSettings, channelImportance = channelImportance)
        // Category defaults to SERVICE and priority to HIGH. On Android O and later, the channel's
        // importance governs the alert instead of this priority.
        val notificationBuilder =
            NotificationCompat.Builder(context, channelSettings.id)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setCategory(notificationCategory ?: NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(drawableId)
                .setPriority(notificationPriority ?: NotificationCompat.PRIORITY_HIGH)
                .setChannelId(channelSettings.id)
        // A null intent leaves the notification without a tap action.
        notificationBuilder.setContentIntent(pendingIntent)
        // When no value is given, the notification is dismissed on tap.
        notificationBuilder.setAutoCancel(notificationAutoCancel ?: true)
        notificationActions?.forEach {
            // A missing action icon is passed as 0, which means no icon.
            notificationBuilder.addAction(
                it.iconRes ?: 0,
                it.title,
                it.pendingIntent
            )
        }
        return notificationBuilder.build()
    }
    return null
}

/**
 * Creates an Android Notification channel
 * @param channelSettings: specific parameters for the channel
 * @param channelImportance: NotificationManager.IMPORTANCE_NONE; IMPORTANCE_MIN; IMPORTANCE_LOW; IMPORTANCE_DEFAULT; IMPORTANCE_HIGH
 */
fun createChannel(
    context: Context,
    channelSettings: NotificationChannelSettings,
    channelImportance: Int? = null
) {
    // Notification channels exist only from API 26, so older versions skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    Logger.verbose( pluginTag,"createNotificationChannel ${channelSettings.name}")

    // When no importance is given, LOW is used.
    val channel = NotificationChannel(
            channelSettings.id,
            channelSettings.name,
            channelImportance ?: NotificationManager.IMPORTANCE_LOW
    )
    channel.description = channelSettings.description
    channel.setShowBadge(channelSettings.shouldShowBadge)

    // If the system service is unavailable, the channel is silently not created.
    val notificationManager =
        ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
    notificationManager.createNotificationChannel(channel)
}

/**
 * Creates a PendingIntent for notification click
 */
fun createPendingIntent(context: Context,
                        requestCode: Int,
                        notificationPayloadJson: String? = null): PendingIntent {
    // With CLEAR_TOP, when the activity is already in the task, the activities above it are closed
    // and it is brought forward.
    val intent = Intent(context, ActivityHolder.activityClass).apply {
        flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // For a null or blank payload, no extra is added.
    if (!notificationPayloadJson.isNullOrBlank()) {
        intent.putExtras(
            bundleOf(
                "payload" to notificationPayloadJson,
            )
        )
    }

    // Because of UPDATE_CURRENT, a second call with the same requestCode and an equal intent
    // reuses the PendingIntent and replaces its extras with the new payload. FLAG_IMMUTABLE is
    // required when targeting Android 12 and later.
    return PendingIntent.getActivity(
        context,
        requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/**
 * Builds a progress notification
 */
fun buildProgressNotification(
    isCreateFlow: Boolean = false,
    isCompletedFlow: Boolean = false,
    context: Context,
    notificationTitle: String,
    notificationMessage: String,
    maxProgress: Int = 100,
    progress: Int = 0,
    indeterminateProgress: Boolean = false,
    @DrawableRes notificationAppIconResId: Int,
    channelSettings: NotificationChannelSettings,
    pendingIntent: PendingIntent? = null
): Notification? {
    // The resource id is used as given, with no name lookup or fallback.
    if (notificationAppIconResId > 0) {
        // The channel is created only on the first, creating call; later updates assume it already
        // exists.
        if (isCreateFlow) {
            createChannel(context, channelSettings)
        }

        // The later setProgress call decides the bar. While not completed, it shows a determinate
        // bar out of 100, so progress 40 shows 40%. A completed flow passes 0 and 0, which removes
        // the bar. Ongoing is false, so the user can swipe it away.
        val notificationBuilder =
            NotificationCompat.Builder(context, channelSettings.id)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setProgress(maxProgress,
                    progress,
                    indeterminateProgress)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setSmallIcon(notificationAppIconResId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setChannelId(channelSettings.id)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setProgress(
                    if (isCompletedFlow) 0 else 100,
                    if (isCompletedFlow) 0 else progress,
                    false
                )

        return notificationBuilder.build()
    }

    return null
}

/**
 * Creates a Revoked Vpn Notification from the received notificationSettings json object
 */
fun createRevokedVpnNotification(
    context: Context,
    moshi: Moshi,
    revokedVpnNotificationSettingsJson: JSONObject?,
): Pair<Notification, Int>? {
    // Null input JSON, settings that fail to parse, or a build returning null for lack of an icon
    // each make the whole result null.
    return revokedVpnNotificationSettingsJson?.toString()?.let { rNJsonString ->
        NotificationSettings.createSettings(rNJsonString, moshi)?.let { rNSettings ->
            val rNPayload = NotificationPayload(rNSettings.id, System.currentTimeMillis().toString())
            // The payload holds the settings id and the current time in milliseconds as text,
            // serialized by Moshi.
            val rNPayloadJson =
                moshi.adapter<NotificationPayload>(NotificationPayload::class.java)
                    .toJson(rNPayload)
            // The settings id doubles as the request code, so notifications with the same id share
            // one PendingIntent and carry the latest payload.
            val rNPendingIntent =
                createPendingIntent(
                    context,
                    rNSettings.id,
                    rNPayloadJson
                )

            val rNNotification =
                buildNotification(
                    context = context,
                    notificationTitle = rNSettings.title,
                    notificationMessage = rNSettings.message,
                    notificationIconResName = rNSettings.iconResName,
                    notificationIconResDefType = rNSettings.iconResDefType,
                    channelSettings = rNSettings.channelSettings,
                    pendingIntent = rNPendingIntent
                )
            // The settings id is returned next to the notification.
            rNNotification?.let { Pair(it, rNSettings.id) }
        }
    }
}

/**
 * Loads the Android resId of the icon used in a notification.
 * If the resource is not found, the app launcher icon is used instead.
 * @param resName: the local resource name
 * @param resDefType: the resource type
 */
private const val kDefaultLauncherIcon = "launcher_icon"
private const val kDefaultLauncherIconFallback = "ic_launcher"

@SuppressLint("DiscouragedApi")
fun getIconResId(
    context: Context,
    resName: String,
    resDefType: String,
): Int {
    // getIdentifier returns 0 when the name is not defined for that type in this package.
    var iconResId = context.resources.getIdentifier(resName, resDefType, context.packageName)
    // Lookup order is the requested name and type, then mipmap launcher_icon, then mipmap
    // ic_launcher. For example, a missing "ic_alert" drawable in an app that has only ic_launcher
    // succeeds on the third lookup.
    if (iconResId == 0) {
        Logger.verbose(
            pluginTag,"getMipmapAppIconResourceIdFromContext - try fallback to default $kDefaultLauncherIcon"
        )
        // Try default fallback launcher icon
        iconResId = context.resources.getIdentifier(
            kDefaultLauncherIcon,
            "mipmap",
            context.packageName
        )
        // Try infamous fallback launcher icon
        if (iconResId == 0) {
            Logger.verbose(
                pluginTag, "getMipmapAppIconResourceIdFromContext - try fallback to default $kDefaultLauncherIconFallback"
            )
            iconResId = context.resources.getIdentifier(
                kDefaultLauncherIconFallback,
                "mipmap",
                context.packageName
            )
        }
        // Just in case
        if (iconResId == 0) {
            // The method still returns 0 here, and the builders then return null.
            Logger.verbose(pluginTag,
                "The 'R.$resDefType.$resName' value it's not defined in project's Android resources file."
            )
        }
    }
    return iconResId
}

@SuppressLint("WrongConstant")
fun buildPermanentNotification(
    context: Context,
    notificationTitle: String,
    notificationMessage: String,
    notificationIconResName: String,
    notificationIconResDefType: String,
    channelSettings: NotificationChannelSettings,
    requestCode: Int
): Notification? {
    // The same icon resolution as buildNotification, so a missing icon gives null.
    val drawableId = getIconResId(context, notificationIconResName, notificationIconResDefType)

    if (drawableId > 0) {
        Logger.verbose(
            pluginTag,"PermanentNotification - created by service"
        )

        createChannel(
            context,
            channelSettings
        )

        // The tap opens the activity with no payload extra.
        val pendingIntent = createPendingIntent(context, requestCode)
        // Ongoing true with autoCancel false keeps the notification until code removes it.
        // FOREGROUND_SERVICE_IMMEDIATE shows it at once for a foreground service instead of
        // letting the system defer it.
        val notificationBuilder =
            NotificationCompat.Builder(context, channelSettings.id)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(drawableId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setChannelId(channelSettings.id)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        return notificationBuilder.build()
    }

    return null
}
}

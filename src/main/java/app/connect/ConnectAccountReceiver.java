/*
 * Reacts to push broadcasts once the account is ready by parsing the intent extras into an event
 * and acting on its type. Account deletion, or removal of this very device, goes through
 * notifyAccountRemoved, which uploads a crash report with the auth state, broadcasts a
 * device-removed intent in-process and system-wide, then posts invalid-credentials and logout
 * events. An account change snapshots the stored mail, name and image URL, then on a new thread
 * calls fetchUserInfo and compares the snapshot with the stored values read afterwards, notifying
 * observers only on a difference.
 */
package app.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import events.InvalidCredentialsEvent;
import events.LogoutEvent;
import org.greenrobot.eventbus.EventBus;
import connect.events.DeviceSyncClient;
import connect.events.ConnectEvent;

import app.storage.BdUtils;
import app.storage.ReportedException;

import org.json.JSONObject;

import user.observers.UserInfoNotifier;

public class ConnectAccountReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context == null || intent == null)
            return;

        // Events arriving before the account is ready are dropped, not queued.
        final boolean accountReady = ConnectHelper.isAccountReady();
        if (!accountReady)
            return;

        final String action = intent.getAction();
        if (action == null)
            return;

        // Any other action is ignored.
        if (action.equals("com.lantavia.fcm.intent.RECEIVE"))
        {
            // A null parse result means nothing happens for this broadcast.
            final ConnectEvent event = DeviceSyncClient.parsePushEvent(intent.getExtras());
            if (event != null)
            {
                String eventType = event.getType();
                BdUtils.logInfo(TAG, "onReceive() event " + event);
                final JSONObject eventParams = event.getParams();
                BdUtils.logInfo(TAG, "eventParams " + eventParams.toString());

                switch (eventType) {
                    case "account_deleted":
                        // optString gives an empty string for a missing key, so the type
                        // "account_deleted" stays as the reason; a non-empty removal_reason such
                        // as "x" replaces it.
                        final String removalReason = eventParams.optString("removal_reason");
                        if (!TextUtils.isEmpty(removalReason))
                            eventType = removalReason;
                        notifyAccountRemoved(context, eventType);
                        break;
                    case "device_removed":
                        final String deviceID = eventParams.optString("device_id");
                        // A device_id that differs from this installation's unique id targets
                        // another device, so the event is only logged.
                        if (!deviceID.equals(ConnectPrefs.getInstance().getUniqueId()))
                        {
                            BdUtils.logInfo(TAG, "DeviceId removed: " + deviceID + " -> another device is targeted. going to ignore this event!");
                        }
                        else
                            notifyAccountRemoved(context, eventType);
                        break;
                    case "account_changed":
                        // The snapshot is taken before the fetch so that checkAccountChange has
                        // the old values to compare against.
                        final String mail = ConnectPrefs.getInstance().getConnectUserMail();
                        final String name = ConnectPrefs.getInstance().getConnectUserName();
                        final String profileImgUrl = ConnectPrefs.getInstance().getProfileImageUrl();
                        // The fetch and comparison run off the receiving thread.
                        new Thread(() -> refreshAccountState(mail, name, profileImgUrl)).start();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null name or URL on either side counts as an empty string, so null against "" is no change;
     * mail is compared without a default. The notification passes the new values as stored, nulls
     * included.
     */
    private void checkAccountChange(String mail, String name, String profileImgUrl) {
        name = (String) ObjectDefaults.orDefault(name, "");
        profileImgUrl = (String) ObjectDefaults.orDefault(profileImgUrl, "");

        final String mailNew = ConnectPrefs.getInstance().getConnectUserMail();
        final String nameNew = ConnectPrefs.getInstance().getConnectUserName();
        final String profileImgUrlNew = ConnectPrefs.getInstance().getProfileImageUrl();

        final String nameInit = (String) ObjectDefaults.orDefault(nameNew, "");
        final String profileImgUrlInit = (String) ObjectDefaults.orDefault(profileImgUrlNew, "");

        // Example: old name null and new name "" compare equal, but an old mail "a" against a new
        // mail "b" still triggers the notification.
        final boolean changesDetected = !mail.equals(mailNew) || !name.equals(nameInit)
                || !profileImgUrl.equals(profileImgUrlInit);

        if (changesDetected)
            UserInfoNotifier.notifyUserInfoChanged(nameNew, mailNew, profileImgUrlNew);
    }

    private void refreshAccountState(String mail, String name, String profileImgUrl) {
        final LoginManager loginManager = LoginManager.getInstance();
        // Must run before checkAccountChange, which reads the stored values only after this call
        // returns.
        loginManager.fetchUserInfo();
        checkAccountChange(mail, name, profileImgUrl);
    }

    private void notifyAccountRemoved(final Context context, String removalReason)
    {
        final Intent intent = new Intent("com.bd.android.shared.DEVICE_REMOVED");
        // Limits the system broadcast to this app's own package.
        intent.setPackage(context.getPackageName());

        final LoginManager loginManager = LoginManager.getInstance();
        // A ReportedException is swallowed so the broadcasts and events below still go out.
        try {
            if (loginManager!=null)
                BdUtils.sendCrashUpload(loginManager.getAuthState(), removalReason);
        } catch (ReportedException e) {
            // ignored; the removal is still announced below
        }

        // announced both locally and through the system
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        context.sendBroadcast(intent);

        // The reason is uppercased, so "device_removed" is posted as "DEVICE_REMOVED".
        EventBus.getDefault().post(new InvalidCredentialsEvent(removalReason.toUpperCase()));
        BdUtils.logInfo("EVENTBUS", TAG+" posted a "+removalReason+" event");

        // Logout is posted after the invalid-credentials event.
        EventBus.getDefault().post(new LogoutEvent());
        BdUtils.logInfo("EVENTBUS", TAG+" posted a Logout event");
    }
    private static final String TAG = "ConnectAccountReceiver";
}

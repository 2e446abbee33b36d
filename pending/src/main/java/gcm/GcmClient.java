/*
 * Routes intents that arrive through a Messenger to whichever Handler is waiting for a reply. The
 * Messenger's GcmMessageHandler runs on the main looper and calls deliverReply. Registration
 * intents go into incomingIntents instead, and intents nobody claims are broadcast within the app,
 * so context must be set before then. getGmsVersion separately reports an installed package's
 * version code, or -1.
 */
package gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import androidx.collection.ArrayMap;

@Deprecated
public class GcmClient {
    private static final AtomicInteger nextMessageId = new AtomicInteger(1);
    Context context;
    final BlockingQueue<Intent> incomingIntents = new LinkedBlockingQueue<>();
    /**
     * Keyed by message id. deliverReply removes the entry, so each registered Handler gets at most
     * one reply. The synchronized wrapper serializes single put and remove calls across threads.
     */
    private final Map<String, Handler> pendingReplies = Collections.synchronizedMap(new ArrayMap<>());
    private final Messenger messenger = new Messenger(new GcmMessageHandler(this, Looper.getMainLooper()));

    /**
     * Returns true only if a waiting Handler was found and accepted the message. For example, an
     * intent with In-Reply-To "7" and an entry under "7" removes that entry and sends the intent
     * as Message.obj. On false, GcmMessageHandler broadcasts the intent.
     */
    final boolean deliverReply(Intent intent) {
        String inReplyTo = intent.getStringExtra("In-Reply-To");
        String messageId = inReplyTo;
        if (inReplyTo == null) {
            messageId = inReplyTo;
            // Error replies carry the original message id instead of In-Reply-To
            if (intent.hasExtra("error")) {
                messageId = intent.getStringExtra("google.message_id");
            }
        }

        if (messageId != null) {
            Handler handler = pendingReplies.remove(messageId);
            if (handler != null) {
                Message message = Message.obtain();
                message.obj = intent;
                // The entry has already been removed even if sendMessage returns false because the
                // looper is quitting.
                return handler.sendMessage(message);
            }
        }

        return false;
    }

    public static int getGmsVersion(Context context) {
        String packageName = l6.d_2.c(context);
        // A null result here, a NameNotFoundException or a null PackageInfo all end at -1.
        if (packageName != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    int versionCode = packageInfo.versionCode;
                    return versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return -1;
    }
}

/*
 * Handler that sorts intents arriving through GcmClient's Messenger. Registration intents are
 * queued on the owner, replies go to a waiting Handler, and anything unclaimed is rebroadcast.
 */
package gcm;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android.os.Handler;

final class GcmMessageHandler extends Handler {
    private final GcmClient owner;

    GcmMessageHandler(GcmClient owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        if(message == null || !(message.obj instanceof Intent)) {
            Log.w("GCM", "Dropping invalid message");
            return;
        }

        Intent intent = (Intent)message.obj;
        if("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            owner.incomingIntents.add(intent);
        } else if(!owner.deliverReply(intent)) {
            // Limits the broadcast to receivers in the app's own package.
            intent.setPackage(owner.context.getPackageName());
            owner.context.sendBroadcast(intent);
        }

    }
}

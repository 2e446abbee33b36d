package messaging;

import android.content.Context;

/**
 * Receives every push message's data (as text) that the messaging service gets.
 */
public interface FcmEventListener {
    void onMessage(String data, Context context);
}

package app.engine;

import android.content.Context;

/**
 * A surface the lock screen is drawn on: shown over the locked app and hidden again.
 */
public interface LockView {
    void show(Context context);

    void hide(Context context);
}

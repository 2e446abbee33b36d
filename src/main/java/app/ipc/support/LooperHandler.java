package app.ipc.support;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler that also stores the main looper, whichever looper it runs on.
 */
public class LooperHandler extends Handler {

  private final Looper mainLooper;

  /**
   * Binds to the looper of the calling thread.
   */
  public LooperHandler() {
    super();

    mainLooper = Looper.getMainLooper();
  }

  public LooperHandler(Looper looper) {
    super(looper);
    mainLooper = Looper.getMainLooper();
  }

  public LooperHandler(Looper looper, Handler.Callback callback) {
    super(looper, callback);
    mainLooper = Looper.getMainLooper();
  }
}

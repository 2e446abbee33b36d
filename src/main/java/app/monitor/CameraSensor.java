/*
 * Listens for camera availability callbacks on a dedicated handler thread and emits a camera state
 * event per camera id. The status is 0 when available and 1 when unavailable. The last status sent
 * for each id is stored in shared preferences, so repeats are suppressed, including across
 * restarts. stop unregisters the callback and quits the thread.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

import core.AppContext;
import reporting.ErrorReporter;
import event.Event2;
import event.EventKey;
import event.EventType;

public class CameraSensor extends BaseMonitor
{
   private static CameraSensor instance = null;

   private Looper looper;
   private CameraCallback callback;
   private CameraManager cameraManager;
   private SharedPreferences prefs;

   private CameraSensor()
   {
      super(new HashSet<>(Arrays.asList(
            EventType.LMB_DSTATE_CAMERA)));
   }

   public static synchronized CameraSensor getInstance()
   {
      if (instance == null)
      {
         instance = new CameraSensor();
      }

      return instance;
   }

   @Override
   public void stop(AppContext context)
   {
      try
      {
         // requireNonNull throws if stop runs before start2; the error is reported, and the
         // cleanup below still runs.
         Objects.requireNonNull(cameraManager).unregisterAvailabilityCallback(callback);
      }
      catch (Exception e)
      {
         ErrorReporter.getInstance().report(e);
      }

      cameraManager = null;
      callback = null;

      if (looper != null)
      {
         looper.quit();
      }
      looper = null;
   }

   @Override
   public synchronized void start2(AppContext context)
   {
      prefs = context.getSharedPrefs("LAMBADA_CAMERA_SENSOR_SHARED_PREFERENCES");
      cameraManager = context.getCameraManager();
      callback = new CameraCallback();

      HandlerThread handlerThread = new HandlerThread("LAMBADA_CAMERA_SENSOR_HANDLER_THREAD");
      handlerThread.start();

      looper = handlerThread.getLooper();
      Handler handler = new Handler(looper);

      // Registering hands the callbacks to the handler thread created above.
      Objects.requireNonNull(cameraManager).registerAvailabilityCallback(callback, handler);
   }

   private class CameraCallback extends CameraManager.AvailabilityCallback
   {
      @SuppressLint("ApplySharedPref")
      private void notifyCameraState(String id, int status)
      {
         // A default of -1 never equals 0 or 1, so the first report for an unseen camera id is
         // always sent.
         int oldId;
         if (prefs != null)
         {
            oldId = prefs.getInt(id, -1);
         }
         else
         {
            oldId = -1;
         }

         // Without preferences there is nothing to compare against, so every callback is sent.
         if (prefs == null || oldId != status)
         {
            sendEvent(new Event2(EventType.LMB_DSTATE_CAMERA)
                  .put2(EventKey.STRING_CAMERA_ID, id)
                  .put2(EventKey.INTEGER_STATUS, status));

            if (prefs != null)
            {
               // commit writes synchronously on the callback thread; the SuppressLint annotation
               // silences the lint warning for that.
               prefs.edit().putInt(id, status).commit();
            }
         }
      }

      @Override
      public void onCameraAvailable(String id)
      {
         notifyCameraState(id, 0);
      }

      @Override
      public void onCameraUnavailable(String id)
      {
         notifyCameraState(id, 1);
      }
   }
}

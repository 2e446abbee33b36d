/*
 * Declares the battery state event type but does nothing on start or stop, so this class emits no
 * events itself.
 */
package app.monitor;

import java.util.Arrays;
import java.util.HashSet;

import core.AppContext;
import event.EventType;

public class BatteryStateSensor extends BaseMonitor
{
   private static BatteryStateSensor instance = null;

   private BatteryStateSensor()
   {
      super(new HashSet<>(Arrays.asList(
            EventType.LMB_DSTATE_BATTERY)));
   }

   public static synchronized BatteryStateSensor getInstance()
   {
      if (instance == null)
      {
         instance = new BatteryStateSensor();
      }

      return instance;
   }

   @Override
   public synchronized void start2(AppContext context)
   {
   }

   @Override
   public void stop(AppContext context)
   {
   }
}

/*
 * Tracks which installed apps are exempt from battery optimizations. Each update compares
 * PowerManager's answer with an in-memory map and sends an event whenever an app's exemption
 * changes. It persists the set of exempt packages through SharedPrefsSensor.savePref. On the first
 * run the map is seeded from that saved set, so only changes since the previous save are reported.
 * Updates arrive through SharedPrefsSensor, which calls update with the first-run flag.
 */
package app.monitor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.lambada.DeviceMonitor;
import app.lambada.control.Classifier;
import event.Event2;
import event.EventKey;
import event.EventType;

public class BatteryOptimizationSensor extends SharedPrefsSensor
{
   private static BatteryOptimizationSensor instance = null;
   /**
    * Package name mapped to its last known exemption state; only true entries are saved.
    */
   private final Map<String, Boolean> ignoredPackages = new HashMap<>();

   private BatteryOptimizationSensor()
   {
      // The key passed here is also the key read directly in scanApps.
      super(new HashSet<>(Arrays.asList(
            EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS)), "LAMBADA_BATTERY_USAGE_KEY");
   }

   public static synchronized BatteryOptimizationSensor getInstance()
   {
      if (instance == null)
      {
         instance = new BatteryOptimizationSensor();
      }

      return instance;
   }

   @Override
   protected void update(boolean firstRun)
   {
      // The whole scan is skipped in low-memory mode.
      if (DeviceMonitor.getInstance().isLowMemory())
      {
         return;
      }

      scanApps(firstRun);
   }

   protected void scanApps(boolean firstRun)
   {
      // The saved set holds only exempt packages. Any package absent from it is treated as first
      // seen below.
      if (firstRun)
      {
         Set<String> previouslyIgnoredPackages = getPrefs().getStringSet("LAMBADA_BATTERY_USAGE_KEY", new HashSet<>());
         if (previouslyIgnoredPackages.size() > 0)
         {
            for (String packageName : previouslyIgnoredPackages)
            {
               ignoredPackages.put(packageName, true);
            }
         }
      }

      if (!isRunning())
      {
         return;
      }

      PowerManager powerManager = getContext().getSystemService(PowerManager.class);
      PackageManager packageManager = getContext().getPackageManager();
      List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);

      boolean needUpdate = false;
      for (ApplicationInfo app : apps)
      {
         if (!isRunning())
         {
            return;
         }
         if (Classifier.isIgnored(app.packageName))
         {
            continue;
         }
         boolean ignoring = powerManager.isIgnoringBatteryOptimizations(app.packageName);

         Event2 batteryOptimizationChangedEvent;

         // For a package seen for the first time, its state is recorded. An event (state 1) is
         // sent only if it is exempt; for example, a new non-exempt app is stored as false
         // silently.
         if (!ignoredPackages.containsKey(app.packageName))
         {
            ignoredPackages.put(app.packageName, ignoring);
            if (!ignoring)
            {
               continue;
            }
            batteryOptimizationChangedEvent = new Event2(EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS, firstRun)
                    .put2(EventKey.STRING_PACKAGE_NAME, app.packageName)
                    .put2(EventKey.INTEGER_STATE, 1);
         }
         else
         {
            // For a known package, an event is sent only when the state flips: 1 on becoming
            // exempt, 0 on losing it.
            Boolean hasPackage = ignoredPackages.get(app.packageName);
            if (hasPackage == null || hasPackage == ignoring)
            {
               continue;
            }

            ignoredPackages.put(app.packageName, ignoring);

            batteryOptimizationChangedEvent = new Event2(EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS, firstRun)
                    .put2(EventKey.STRING_PACKAGE_NAME, app.packageName)
                    .put2(EventKey.INTEGER_STATE, ignoring ? 1 : 0);
         }

         batteryOptimizationChangedEvent.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(app.packageName));
         sendEvent(batteryOptimizationChangedEvent);
         needUpdate = true;
      }
      // The preference is rewritten only if at least one event was sent in this pass.
      if (needUpdate)
      {
         Set<String> toSave = new HashSet<>();
         for (String packageName : ignoredPackages.keySet())
         {
            Boolean ignoring = ignoredPackages.get(packageName);
            if (ignoring != null && ignoring)
            {
               toSave.add(packageName);
            }
         }
         savePref(toSave);
      }
   }
}

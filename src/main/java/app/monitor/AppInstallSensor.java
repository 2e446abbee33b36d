/*
 * Reports install, update and uninstall events for apps on the device. start2 resets the shared
 * state and fetches the singleton stores. It then starts a one-off scan thread, and registers a
 * package broadcast receiver on a dedicated handler thread. The scan reports every installed,
 * non-whitelisted package as an install event. It then reports uninstall events for stored
 * packages that are no longer installed. Each broadcast spawns its own worker thread, which builds
 * an install, update or uninstall event. Shared state is pendingPackages, guarded by the static
 * lock2, and the label-to-packages map; the stores are only assigned in start2, so the handlers
 * depend on it having run first.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.lantavia.lambada.cs.CleanState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import accessibility.WindowHistory;
import app.rules.AlertRules;
import app.detection.rules.InstallUnknownSourcesRule;
import app.lambada.DeviceMonitor;
import app.store.AppInfoStore;
import app.store.InitStateStore;
import apps.AppLabels;
import apps.AppRegistry;
import apps.PackageUtils;
import cloud.dalvetec.BxCacheWiper;
import cloud.dralafen.CloudCache;
import core.AppContext;
import reporting.ErrorReporter;
import event.Event2;
import event.EventKey;
import event.EventType;
import core.AppInitializer;
import app.platform.Logger;
import prefs.Preferences;

public class AppInstallSensor extends BaseMonitor
{
   /**
    * Key is the application label passed to recordSource, value is the list of package names that
    * reported that label. recordSource always puts a fresh copy of a list, and start2 swaps in a
    * new map, discarding the previous run's entries.
    */
   private volatile ConcurrentHashMap<String, List<String>> sourcesByPackage;
   private static AppInstallSensor instance = null;
   /**
    * Used as the set of packages the scan skips and isPackageTracked accepts, and for the
    * low-memory check. Each method that reads it first fetches it if it is still null.
    */
   private DeviceMonitor whitelist;
   private AppInstallReceiver receiver;
   private InitStateStore packageStore;
   private AppInfoStore installStore;
   private BxCacheWiper eventLog;
   private AlertRules usageTracker;
   private CloudCache uploader = null;

   private Looper looper;
   private final ErrorReporter errorHandler = ErrorReporter.getInstance();
   private final Logger logger = Logger.getInstance();
   private final String logTag = logger.getTag(this);
   /**
    * Static lock guarding pendingPackages, which is touched by the scan thread, the per-broadcast
    * threads and the public query methods.
    */
   private static final Object lock2 = new Object();
   /**
    * Packages seen by the scan or an add broadcast and not yet dropped by forgetPackage. start2
    * replaces the set rather than clearing it, so copies handed out earlier stay unchanged.
    */
   private volatile HashSet<String> pendingPackages = new HashSet<>();

   private AppInstallSensor()
   {
      // The three event types this monitor can emit.
      super(new HashSet<>(Arrays.asList(
            EventType.LMB_GLOBAL_APP_INSTALL,
            EventType.LMB_GLOBAL_APP_UPDATE,
            EventType.LMB_GLOBAL_APP_UNINSTALL)));

      sourcesByPackage = new ConcurrentHashMap<>();
   }

   /**
    * Receives package broadcasts on the handler thread created in start2.
    */
   private class AppInstallReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context1, final Intent intent)
      {
         // Initialises the app before AppContext.getInstance is read, since the broadcast can
         // arrive before anything else has run.
         AppInitializer.init(context1);
         AppContext appContext = AppContext.getInstance();

         final String action = intent.getAction();
         // Both clocks are read at receipt, so the event carries the broadcast time rather than
         // the time the worker thread gets scheduled.
         final long wallTime = System.currentTimeMillis();
         final long elapsedTime = SystemClock.elapsedRealtime();

         // Each broadcast gets its own thread, so package-manager queries never block the handler
         // thread. As a consequence, two broadcasts for the same package may be handled in either
         // order.
         Thread t = new Thread()
         {
            @Override
            public void run()
            {
               // ADDED and INSTALL both go to the add path, REMOVED and UNINSTALL_PACKAGE to the
               // remove path; any other action is ignored.
               if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_INSTALL.equals(action))
               {
                  PackageManager pm = appContext.getPackageManager();
                  handlePackageAdded(appContext, pm, intent, wallTime, elapsedTime);
               }
               else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_UNINSTALL_PACKAGE.equals(action))
               {
                  handlePackageRemoved(appContext, intent, wallTime, elapsedTime);
               }
            }
         };

         t.start();
      }
   }

   /**
    * Synchronized lazy creation, so concurrent first callers share one instance.
    */
   public static synchronized AppInstallSensor getInstance()
   {
      if (instance == null)
      {
         instance = new AppInstallSensor();
      }

      return instance;
   }

   @Override
   public synchronized void start2(final AppContext context1)
   {
      // A new set is assigned under the lock, so a reader inside lock2 never sees the swap half
      // done.
      synchronized (lock2)
      {
         pendingPackages = new HashSet<>();
      }
      whitelist = DeviceMonitor.getInstance();

      sourcesByPackage = new ConcurrentHashMap<>();
      packageStore = InitStateStore.getInstance(context1);
      installStore = AppInfoStore.getInstance(context1);
      eventLog = BxCacheWiper.getInstance(context1);
      usageTracker = AlertRules.getInstance(context1);
      uploader = CloudCache.getInstance(context1);

      // The scan starts before the receiver is registered, so a package installed while the scan
      // runs can be reported by both paths.
      startScan(context1);

      IntentFilter packageFilter = new IntentFilter();
      packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
      packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      packageFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);
      // Package broadcasts carry a package: data URI; without this scheme the filter would match
      // none of them.
      packageFilter.addDataScheme("package");

      receiver = new AppInstallReceiver();
      // Receiver callbacks run on this thread; stop quits its looper.
      HandlerThread handlerThread = new HandlerThread("LAMBADA_APP_INSTALL_SENSOR_HANDLER_THREAD");
      handlerThread.start();

      looper = handlerThread.getLooper();
      Handler handler = new Handler(looper);

      // A null permission means broadcasts from any sender are accepted.
      context1.registerReceiverOnHandler(receiver, packageFilter, null, handler);
   }

   private void startScan(AppContext context1)
   {
      new ScanThread(context1).start();
   }

   /**
    * Returns the permission names Preferences holds for the package, or an empty array if there
    * are none. If the monitor stops part way, or an exception is reported, the names added so far
    * are returned.
    */
   private JSONArray permissionsJson(AppContext context1, String packageName)
   {
      JSONArray result = new JSONArray();
      Preferences _perms = Preferences.getInstance(context1);

      Set<String> perms = _perms.getPermissions(packageName);
      if (perms == null || perms.size() == 0)
      {
         return result;
      }

      try
      {
         for (String perm : perms)
         {
            if (!isRunning())
            {
               break;
            }

            result.put(perm);
         }
      }
      catch (Exception e)
      {
         errorHandler.report(e);
      }

      return result;
   }

   /**
    * One full pass over installed packages. wallTime and elapsedTime are set once in run, so every
    * event from a pass carries the same timestamps.
    */
   private class ScanThread extends Thread
   {
      private final AppContext context;
      private long wallTime;
      private long elapsedTime;

      ScanThread(AppContext context)
      {
         this.context = context;
      }

      /**
       * Emits an install event for each non-whitelisted installed package and returns their names.
       * If the monitor stops, it returns the names gathered so far.
       */
      private Set<String> scanInstalled()
      {
         if (whitelist == null)
         {
            whitelist = DeviceMonitor.getInstance();
         }

         PackageManager packageManager = context.getPackageManager();
         List<PackageInfo> appsInfo;
         appsInfo = packageManager.getInstalledPackages(0);

         Set<String> installedPackages = new HashSet<>();
         // If stopped before the loop, an empty set is returned.
         if (!isRunning())
         {
            return installedPackages;
         }

         HashSet<String> _pendingPackages = new HashSet<>();
         for (PackageInfo packageInfo : appsInfo)
         {
            String packageName = packageInfo.packageName;
            // Skips empty names and whitelisted packages; these are also left out of the returned
            // set.
            if (packageName == null || packageName.length() == 0 || whitelist.contains(packageName))
            {
               continue;
            }
            installedPackages.add(packageName);

            String installSource = PackageUtils.getInstallSource(packageManager, packageName);

            AppLabels appLabels = PackageUtils.getLabels(packageManager, packageName);
            JSONArray perms = null;
            // In low-memory mode the permission lookup is skipped, and the event carries a null
            // permissions array.
            if (!whitelist.isLowMemory())
            {
               perms = permissionsJson(context, packageName);
            }
            // Checked after the per-package lookups, so a stop returns the partial set before any
            // event is sent for this package.
            if (!isRunning())
            {
               return installedPackages;
            }

            uploader.performRequest(packageName, false);
            AppRegistry.getInstance().onInstalled(packageManager, packageName, false);

            Event2 appInstallEvent = new Event2(EventType.LMB_GLOBAL_APP_INSTALL, true, wallTime, elapsedTime);
            appInstallEvent.put2(EventKey.STRING_PACKAGE_NAME, packageName);

            appInstallEvent.put2(EventKey.STRING_INSTALL_SOURCE_LEGACY, installSource);
            appInstallEvent.put2(EventKey.STRING_INSTALL_SOURCE_MD5_LEGACY, PackageUtils.md5(context, installSource));
            appInstallEvent.put2(EventKey.STRING_APPLICATION_LABEL, appLabels.applicationLabel);
            appInstallEvent.put2(EventKey.STRING_ACCESSIBILITY_LABEL, appLabels.accessibilityLabel);
            appInstallEvent.put2(EventKey.ARRAY_PERMISSIONS, perms);

            sendEvent(appInstallEvent);
            // Names are collected locally and merged under lock2 once at the end, instead of
            // taking the lock for every package.
            _pendingPackages.add(packageName);
            recordSource(appLabels.applicationLabel, packageName);

            // Scan installs are stored with false as the last argument; the broadcast path passes
            // true.
            installStore.recordInstall(context, packageInfo, installSource, false);
         }

         synchronized (lock2)
         {
            pendingPackages.addAll(_pendingPackages);
         }

         return installedPackages;
      }

      /**
       * pruneStaleEntries with the install code and the current installed set yields stored
       * packages that are no longer installed. Each of them gets an uninstall event and a full
       * forgetPackage cleanup. The first call, with the uninstall code and null, has its result
       * ignored.
       */
      private void removeUninstalled(Set<String> installedPackages)
      {
         if (!isRunning())
         {
            return;
         }

         packageStore.pruneStaleEntries(EventType.LMB_GLOBAL_APP_UNINSTALL.getCode(), null);

         Set<String> toDelete = packageStore.pruneStaleEntries(EventType.LMB_GLOBAL_APP_INSTALL.getCode(), installedPackages);
         for (String packageName : toDelete)
         {
            if (!isRunning())
            {
               return;
            }
            AppRegistry.getInstance().onRemoved(packageName);

            Event2 uninstallEvent = new Event2(EventType.LMB_GLOBAL_APP_UNINSTALL, true, wallTime, elapsedTime);
            uninstallEvent.put2(EventKey.STRING_PACKAGE_NAME, packageName);
            AppInfoStore.AppInstallInfo installInfo = installStore.getInfo(packageName);
            if (installInfo != null)
            {
               long current = System.currentTimeMillis();
               long installTime = installInfo.timing.getFirstInstallTime();
               long lastUpdate = installInfo.timing.getLastUpdateTime();

               uninstallEvent.put2(EventKey.LONG_INSTALL_TIME, installTime);
               uninstallEvent.put2(EventKey.LONG_UPDATE_TIME, lastUpdate);
               // Ages are now minus the stored times; for example, now 10,000,000 and first
               // install 4,000,000 gives an install age of 6,000,000 ms.
               uninstallEvent.put2(EventKey.LONG_INSTALL_AGE, current - installTime);
               uninstallEvent.put2(EventKey.LONG_UPDATE_AGE, current - lastUpdate);
            }
            sendEvent(uninstallEvent);

            forgetPackage(packageName);
         }
      }

      @Override
      public void run()
      {
         wallTime = System.currentTimeMillis();
         elapsedTime = SystemClock.elapsedRealtime();

         Set<String> installedPackages = scanInstalled();
         // Must run after the scan, because the stale-entry pruning compares against the set the
         // scan returned.
         removeUninstalled(installedPackages);
      }
   }

   /**
    * Runs on a per-broadcast thread. It builds an install event, or an update event when the
    * intent is flagged as replacing, then stores the install record.
    */
   private void handlePackageAdded(final AppContext context, final PackageManager packageManager, final Intent intent, long wallTime, long elapsedTime)
   {
      Uri uri = intent.getData();
      if (uri == null)
      {
         errorHandler.report(new NullPointerException());
         return;
      }
      String packageName = uri.getSchemeSpecificPart();

      if (packageName == null)
      {
         errorHandler.report(new NullPointerException());
         return;
      }
      // The package is added to pending before the slower lookups, so isPackageTracked already
      // accepts it while the event is being built.
      synchronized (lock2)
      {
         pendingPackages.add(packageName);
      }
      String installSource = PackageUtils.getInstallSource(packageManager, packageName);

      EventType type = EventType.LMB_GLOBAL_APP_INSTALL;
      boolean first = true;

      // For a replacing add, the cached cloud entry and any live event for the package are dropped
      // before the new data is gathered.
      if (PackageUtils.isReplacing(intent))
      {
         type = EventType.LMB_GLOBAL_APP_UPDATE;
         first = false;
         if (uploader != null)
         {
            uploader.removeEntry(packageName);
         }
         eventLog.cancelLiveEvent(packageName);
      }

      if (whitelist == null)
      {
         whitelist = DeviceMonitor.getInstance();
      }
      // Unlike the scan, whitelisted packages are added to the whitelist here and still reported.
      if (PackageUtils.isWhitelisted(packageManager, packageName))
      {
         whitelist.add(packageName);
      }
      Preferences _perms = Preferences.getInstance(context);
      // Refreshes the stored permissions so permissionsJson below reads this install's set.
      _perms.update(context, packageName);
      JSONArray perms = null;
      if (!whitelist.isLowMemory())
      {
         perms = permissionsJson(context, packageName);
      }
      uploader.performRequest(packageName, false);

      AppLabels appLabels = PackageUtils.getLabels(packageManager, packageName);

      Event2 event = new Event2(type, wallTime, elapsedTime);
      event.put2(EventKey.STRING_PACKAGE_NAME, packageName);

      event.put2(EventKey.STRING_INSTALL_SOURCE_LEGACY, installSource);
      event.put2(EventKey.STRING_INSTALL_SOURCE_MD5_LEGACY, PackageUtils.md5(context, installSource));

      event.put2(EventKey.STRING_APPLICATION_LABEL, appLabels.applicationLabel);
      event.put2(EventKey.STRING_ACCESSIBILITY_LABEL, appLabels.accessibilityLabel);
      event.put2(EventKey.ARRAY_PERMISSIONS, perms);

      // Update events carry the original install source and timing. These are read here, before
      // recordInstall at the end overwrites the stored info.
      if (!first)
      {
         AppInfoStore.AppInstallInfo installInfo = installStore.getInfo(packageName);
         if (installInfo != null)
         {
            event.put2(EventKey.STRING_ORIGINAL_INSTALL_SOURCE, installInfo.source);
            event.put2(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME, installInfo.timing.getRealTime());
            event.put2(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT, installInfo.timing.getBootCount());
         }
      }

      // For a source PackageUtils does not mark as trusted, the event gets extra context. This is
      // the last APK file event, the recent foreground windows (only if any), and the time since
      // the unknown-sources prompt was last shown.
      if (!PackageUtils.isTrustedSource(installSource))
      {
         Pair<String, Long> fileAndTime = FileSystemMonitor.getInstance().getLastApkEvent();
         if (fileAndTime != null)
         {
            event.put2(EventKey.STRING_FILE_PATH, fileAndTime.first);
            event.put2(EventKey.LONG_FILE_OPEN_TIME, fileAndTime.second);
         }

         JSONArray foregroundHistory = WindowHistory.getInstance().getHistoryJson(3);
         if (foregroundHistory.length() > 0)
         {
            event.put2(EventKey.ARRAY_LAST_FOREGROUND_PACKAGES, foregroundHistory);
         }

         event.put2(EventKey.LONG_TIME_SINCE_LAST_INSTALL_FROM_UNKNOWN_SOURCES_PROMPT, InstallUnknownSourcesRule.getMillisSinceLastShown());
      }

      AppRegistry.getInstance().onInstalled(packageManager, packageName, first);

      sendEvent(event);
      recordSource(appLabels.applicationLabel, packageName);

      // Package info is fetched after the event is sent. If the package has vanished by then,
      // NameNotFoundException is reported and no install is recorded.
      PackageInfo packageInfo;
      try
      {
         packageInfo = packageManager.getPackageInfo(packageName, 0);
         if (packageInfo != null)
         {
            installStore.recordInstall(context, packageInfo, installSource, true);
         }
      }
      catch (PackageManager.NameNotFoundException e)
      {
         errorHandler.report(e);
      }
   }

   /**
    * Copy-on-write update: the existing list is copied, the package is appended if absent, and the
    * copy is put back. For example, "Notes" mapped to [a], then recordSource("Notes", "b"), gives
    * a new [a, b]; repeating it puts an unchanged copy. A null key or package is ignored.
    */
   void recordSource(String key, String packageName)
   {
      if (key == null || packageName == null)
      {
         return;
      }
      if (sourcesByPackage.containsKey(key))
      {
         List<String> sources = sourcesByPackage.get(key);
         List<String> sourcesClone = null;
         // get can return null if another thread removed the key after containsKey; the else
         // branch then starts a one-element list.
         if (sources != null)
         {
            sourcesClone = new ArrayList<>(sources);
         }
         if (sourcesClone != null)
         {
            if (!sourcesClone.contains(packageName))
            {
               sourcesClone.add(packageName);
            }
         }
         else
         {
            sourcesClone = new ArrayList<>(Collections.singletonList(packageName));
         }
         sourcesByPackage.put(key, sourcesClone);
      }
      else
      {
         sourcesByPackage.put(key, new ArrayList<>(Collections.singletonList(packageName)));
      }
   }

   public boolean hasPendingPackages()
   {
      synchronized (lock2)
      {
         return pendingPackages.size() > 0;
      }
   }

   /**
    * Returns a copy, so callers can iterate without holding lock2.
    */
   public HashSet<String> getPendingPackages()
   {
      synchronized (lock2)
      {
         return new HashSet<>(pendingPackages);
      }
   }

   /**
    * True if the package is pending or in the whitelist, checked under lock2.
    */
   public boolean isPackageTracked(String packageName)
   {
      synchronized (lock2)
      {
         if (whitelist == null)
         {
            whitelist = DeviceMonitor.getInstance();
         }
         return pendingPackages.contains(packageName) || whitelist.contains(packageName);
      }
   }

   /**
    * Sends an uninstall event, clears all per-package state, and schedules a CleanState rescan.
    * Any exception is reported, and the remaining steps are skipped.
    */
   private void handlePackageRemoved(final AppContext context, Intent intent, long wallTime, long elapsedTime)
   {
      try
      {
         Uri uri = intent.getData();
         if (uri == null)
         {
            errorHandler.report(new NullPointerException());
            return;
         }

         // Removals flagged as replacing are skipped; the add path turns the same flag into an
         // update event.
         if (PackageUtils.isReplacing(intent))
         {
            return;
         }

         String packageName = uri.getSchemeSpecificPart();
         Event2 uninstallEvent = new Event2(EventType.LMB_GLOBAL_APP_UNINSTALL, wallTime, elapsedTime);
         uninstallEvent.put2(EventKey.STRING_PACKAGE_NAME, packageName);
         uninstallEvent.addPackageDetails(context);

         // Install info is read before forgetPackage deletes it from the store.
         AppInfoStore.AppInstallInfo installInfo = installStore.getInfo(packageName);
         if (installInfo != null)
         {
            long current = System.currentTimeMillis();
            long installTime = installInfo.timing.getFirstInstallTime();
            long lastUpdate = installInfo.timing.getLastUpdateTime();

            uninstallEvent.put2(EventKey.LONG_INSTALL_TIME, installTime);
            uninstallEvent.put2(EventKey.LONG_UPDATE_TIME, lastUpdate);
            uninstallEvent.put2(EventKey.LONG_INSTALL_AGE, current - installTime);
            uninstallEvent.put2(EventKey.LONG_UPDATE_AGE, current - lastUpdate);
         }
         sendEvent(uninstallEvent);

         AppRegistry.getInstance().onRemoved(packageName);

         forgetPackage(packageName);

         CleanState.getInstance(context).scheduleRescan(null);
      }
      catch (Exception e)
      {
         errorHandler.report(e);
      }
   }

   /**
    * Clears every per-package record: pending entry, whitelist entry, label map, install info,
    * cloud cache entry, stored init state, live event and alert rule entry. The stores it uses are
    * assigned in start2.
    */
   private void forgetPackage(String packageName)
   {
      synchronized (lock2)
      {
         pendingPackages.remove(packageName);
      }

      if (whitelist == null)
      {
         whitelist = DeviceMonitor.getInstance();
      }
      whitelist.remove(packageName);

      removeSource(packageName);
      installStore.removeInfo(packageName);

      if (uploader != null)
      {
         uploader.removeEntry(packageName);
      }

      packageStore.removeEntryForPackage(packageName);
      eventLog.cancelLiveEvent(packageName);
      usageTracker.remove(packageName);
   }

   /**
    * Finds the first label whose list contains the package. The package is removed from that list
    * in place, or the label is dropped if the package was its only entry. The search stops after
    * that first match, so other labels listing the package keep it.
    */
   void removeSource(String packageName)
   {
      if (packageName == null)
      {
         return;
      }
      for (String source : sourcesByPackage.keySet())
      {
         List<String> packages = sourcesByPackage.get(source);
         if (packages != null)
         {
            if (packages.contains(packageName))
            {
               if (packages.size() > 1)
               {
                  packages.remove(packageName);
                  sourcesByPackage.put(source, packages);
               }
               else
               {
                  sourcesByPackage.remove(source);
               }
               break;
            }
         }
      }
   }

   /**
    * Unregister failures are logged and reported, and the looper is still quit. The stores,
    * pending set and label map are left as they are.
    */
   @Override
   public void stop(AppContext context1)
   {
      try
      {
         context1.unregisterReceiver(receiver);
      }
      catch (Exception e)
      {
         logger.debug(logTag, "Failed unregistering appInstallUninstallReceiver: " + e.getMessage());
         errorHandler.report(e);
      }
      receiver = null;
      if (looper != null)
      {
         looper.quit();
      }
      looper = null;
   }

   /**
    * Returns the packages recorded under this label, or null for a null label or an unknown or
    * empty list.
    */
   public JSONArray getSourcesJson(String source)
   {
      if (source == null)
      {
         return null;
      }

      List<String> sources = sourcesByPackage.get(source);

      return (sources == null || sources.size() == 0) ? null : new JSONArray(sources);
   }
}

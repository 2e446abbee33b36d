/*
 * Watches package add, remove and change broadcasts and turns them into events when an app loses
 * its launcher entry or its activity labels or icon hashes change. start first scans the installed
 * applications to fill two shared concurrent maps: one holds a snapshot of labels and icon hashes
 * per package, the other whether each package has a launcher activity. It then registers a
 * receiver that runs on its own handler thread. On each broadcast the receiver compares fresh
 * state with the stored state, sends an event only on a difference, and updates the maps. stop
 * unregisters the receiver and quits that thread's looper.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import core.AppInitializer;
import app.lambada.control.Classifier;
import com.lantavia.lambada.scanner.falx.FalxClient;
import event.Event2;
import event.EventKey;
import event.EventType;

public class PackageChangeSensor extends BaseMonitor {
	private static PackageChangeSensor instance = null;
	
	/**
	 * Keyed by package name; the last snapshot seen for each package, used as the baseline when a
	 * change broadcast arrives.
	 */
	private final Map<String, ComponentSnapshot> packageSnapshots = new ConcurrentHashMap<>();
	/**
	 * Last known launcher state per package; a package missing from this map is treated as enabled
	 * by reportChangedPackage.
	 */
	private final Map<String, Boolean> packageEnabled = new ConcurrentHashMap<>();
	
	private final FalxClient componentScanner = FalxClient.getInstance();
	private final ErrorReporter logger = ErrorReporter.getInstance();
	private final Logger helper = Logger.getInstance();
	private final String logTag = helper.tagFor(this);
	
	private PackageChangeReceiver receiver;
	/**
	 * Looper of the handler thread created in start, kept so stop can quit it.
	 */
	private Looper looper;
	
	private class PackageChangeReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs first on every broadcast, ahead of the AppContext.current() lookup below.
			AppInitializer.initialize(context);
			String action = intent.getAction();
			if (action == null) return;
			
			try {
				Uri uri = intent.getData();
				if (uri == null) return;
				
				// For package: URIs the scheme-specific part is the package name, e.g.
				// package:com.example.app gives com.example.app.
				String packageName = uri.getSchemeSpecificPart();
				if (packageName == null) return;
				if (Classifier.isIgnoredPackage(packageName)) return;
				if (packageName.startsWith("com.google.android.trichromelibrary")) return;
				
				PackageManager pm = AppContext.current().getPackageManager();
				
				switch(action) {
					case Intent.ACTION_PACKAGE_ADDED:
						// A new package gets a baseline snapshot and a launcher check; components
						// is null here, so any hidden-app event carries no component list.
						packageSnapshots.put(packageName, buildSnapshot(pm, packageName, getActivities(pm, packageName)));
						reportChangedPackage(action, pm, packageName, null);
						break;
					case Intent.ACTION_PACKAGE_REMOVED:
						// Removal clears both maps, so a reinstall starts with no baseline and is
						// treated as enabled again.
						packageSnapshots.remove(packageName);
						packageEnabled.remove(packageName);
						break;
					case Intent.ACTION_PACKAGE_CHANGED:
						String[] components = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
						// The launcher check runs before the snapshot comparison, so a hidden-app
						// event is sent ahead of any label or icon event for the same broadcast.
						reportChangedPackage(action, pm, packageName, components);
						
						ComponentSnapshot newSnapshot = buildSnapshot(pm, packageName, getActivities(pm, packageName));
						ComponentSnapshot prevSnapshot = packageSnapshots.get(packageName);
	
						// With no baseline there is nothing to compare, so the new snapshot is
						// stored and no label or icon event is sent.
						if (prevSnapshot == null) {
							packageSnapshots.put(packageName, newSnapshot);
							return;
						}
						
						// Each compare call sends its own event when its sets differ and returns
						// true only when they are equal; both always run, so a label change and an
						// icon change each produce an event.
						boolean getLabels = prevSnapshot.compareLabels(newSnapshot);
						boolean getIcons  = prevSnapshot.compareIcons (newSnapshot);
						
						// The baseline is replaced only when something differed, after that
						// difference has been reported.
						if (!getLabels || !getIcons) {
							packageSnapshots.put(packageName, newSnapshot);
						}
						
						break;
				}
			} catch (Exception error) {
				// A failure while handling one broadcast is reported and dropped, leaving the maps
				// as they were at that point.
				logger.report(error);
			}
		}
	};
	
	/**
	 * Checks whether the package has a launcher activity now, compares that with its stored state,
	 * sends a hidden-app event only on a change from enabled to not enabled, then stores the new
	 * state.
	 */
	private void reportChangedPackage(final String action, final PackageManager pm, final String packageName, final String[] componentNames) {
		
		final List<ResolveInfo> launcherActivities = queryLauncherActivities(pm, packageName);
		final boolean newEnabled = hasLauncherActivity(packageName, launcherActivities);
		// Unknown packages default to enabled, so a package first seen without a launcher activity
		// is reported once.
		final boolean oldEnabled = packageEnabled.containsKey(packageName) ? packageEnabled.get(packageName) == true : true;
		
		// Report only a package that has just lost its launcher activity.
		final boolean reported = !newEnabled && oldEnabled;
		
		
		if (reported) {
			JSONArray changedComponents = null;
			if (componentNames != null) {
				try {
					// If this throws, the event is sent with a null component list.
					changedComponents = new JSONArray(componentNames);
				} catch (Exception ignored) {
				}
			}
			
			boolean isRescheduleReceiver = false;
			// The package counts as disabled only when exactly one component changed and that
			// component is the package itself or the WorkManager RescheduleReceiver; e.g.
			// {"com.a"} for package com.a gives true, {"com.a", "com.a.Main"} gives false.
			boolean shouldDisablePackage = componentNames != null && componentNames.length == 1;
			if (shouldDisablePackage) {
				String componentName = componentNames[0];
				if (packageName.equals(componentName)) {
					shouldDisablePackage = true;
				} else if ("androidx.work.impl.background.systemalarm.RescheduleReceiver".equals(componentName)) {
					shouldDisablePackage = true;
					isRescheduleReceiver = true;
				} else {
					shouldDisablePackage = false;
				}
			}
			// A change naming only the RescheduleReceiver sends no event, yet the new launcher
			// state is still stored below.
			if(!isRescheduleReceiver)
			{
				sendEvent(new Event2(EventType.LMB_APP_HIDDEN_APP)
					.put2(EventKey.STRING_PACKAGE_NAME, packageName)
					.put2(EventKey.STRING_ACTION, action)
					
					.put2(EventKey.ARRAY_APP_DISABLED_COMPONENTS, changedComponents)
					.put2(EventKey.BOOLEAN_PACKAGE_DISABLED, shouldDisablePackage)
				);
			}
		}
		
		// Stored whether or not an event was sent, so the next broadcast compares against this
		// state.
		setEnabledState(packageName, newEnabled);
	}
	
	/**
	 * One package at one moment: the labels of its activities and, in components, the hashes of
	 * their icons.
	 */
	private class ComponentSnapshot {
		private final String packageName;
		private final Set<String> labels;
		private final Set<String> components;
		
		public ComponentSnapshot(String packageName, Set<String> components, Set<String> labels) {
			this.packageName = packageName;
			this.labels = labels;
			this.components = components;
		}
		
		/**
		 * Returns true when the sets are equal; otherwise sends one event with entries found only
		 * in the previous set as removed and entries found only in the new set as added, and
		 * returns false. E.g. previous {A, B}, new {B, C} gives removed [A], added [C].
		 */
		private boolean reportDiff(Set<String> prevComponents, Set<String> newComponents, String packageName, EventType eventType) {
			if (prevComponents.equals(newComponents)) return true;
			
			Set<String> removed = new HashSet<>(prevComponents);
			Set<String> added   = new HashSet<>(newComponents);
			
			removed.removeAll(newComponents);
			added.removeAll(prevComponents);
			
			
			JSONArray removedJson = new JSONArray();
			JSONArray addedJson = new JSONArray();
			
			for (String removedValue : removed) {
				removedJson.put(removedValue);
			}
			
			for (String addedValue : added) {
				addedJson.put(addedValue);
			}
			
			sendEvent(new Event2(eventType)
				.put2(EventKey.STRING_PACKAGE_NAME, packageName)
				.put2(EventKey.ARRAY_REMOVED_COMPONENTS, removedJson)
				.put2(EventKey.ARRAY_ADDED_COMPONENTS, addedJson)
			);
			return false;
		}

		
		public boolean compareIcons(ComponentSnapshot notify) {
			// The event carries this snapshot's package name, which matches the other snapshot's
			// because both are keyed by the same package.
			return  reportDiff(this.components, notify.components, packageName, EventType.LMB_APP_ICON_CHANGED);
		}
		
		public boolean compareLabels(ComponentSnapshot notify) {
			return  reportDiff(this.labels, notify.labels, packageName, EventType.LMB_APP_LABEL_CHANGED);
		}
	}
	
	private PackageChangeSensor() {
		super(new HashSet<>(Arrays.asList(
			EventType.LMB_APP_HIDDEN_APP,
			EventType.LMB_APP_ICON_CHANGED,
			EventType.LMB_APP_LABEL_CHANGED
		)));
	}
	   
	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls get the
	 * same object.
	 */
	public static synchronized PackageChangeSensor getInstance() {
		if (instance == null) instance = new PackageChangeSensor();
		return instance;
	}
	
	private List<ResolveInfo> queryLauncherActivities(PackageManager pm, String packageName) {
		Intent launcherIntents = new Intent(Intent.ACTION_MAIN, null);
		launcherIntents.addCategory(Intent.CATEGORY_LAUNCHER);
		// With a null package name the query covers all packages, which is how
		// scanInstalledPackages calls it.
		if (packageName != null) launcherIntents.setPackage(packageName);
		
		return pm.queryIntentActivities(launcherIntents, 0);
	}
	
	private List<ActivityInfo> getActivities(PackageManager pm, String packageName) {
		try	{
			// activities is null when the package declares none; that case falls through to the
			// same null return as a failure.
			ActivityInfo[] ActivityInfoList = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			
			if (ActivityInfoList != null) {
				return Arrays.asList(ActivityInfoList);
			}
			
		} catch (PackageManager.NameNotFoundException exception) {
			logger.report(exception);
		} catch(RuntimeException exception)
		{
			// Other package manager failures are ignored.
		}
		
		// Callers treat null as no activities: buildSnapshot returns empty sets and
		// scanInstalledPackages marks the package disabled.
		return null;
	}
	
	private boolean hasLauncherActivity(String packageName, List<ResolveInfo> launcherActivityInfo) {
		for (ResolveInfo ri : launcherActivityInfo) {
			// Matches on the resolved activity's package, so one all-packages query list can be
			// checked for each package in turn.
			if (ri.activityInfo.packageName .equals(packageName))  return true;
		}
		return false;
	}
	

	private ComponentSnapshot buildSnapshot(PackageManager pm, String packageName, List<ActivityInfo> activities) {
		
		Set<String> components = new HashSet<>();
		Set<String> labels = new HashSet<>();
		// Icon resource ids already handled, so each distinct icon is hashed at most once per
		// snapshot.
		Set<Integer> icons = new HashSet<>();
		
		if (activities == null) {
			return new ComponentSnapshot(packageName, components, labels);
		}
		
		for (ActivityInfo ai : activities) {
			
			// Collect only activities that have a target activity.
			if (ai.targetActivity == null) {
				continue;
			}
			
			try {
				String label = null;
				CharSequence loadedLabel = ai.loadLabel(pm);
				if (loadedLabel != null) label = loadedLabel.toString();
				if (label != null) labels.add(label);
			} catch (Exception error)	{
				logger.report(error);
			}
			
			try {
				// Skipping a repeated icon id ends only this activity's pass; its label was
				// already added above.
				if (icons.contains(ai.icon)) continue;
					icons.add(ai.icon);
				
				// Compute the hash of the icon.
				String iconHash = componentScanner.getActivityIconHash(packageName, ai);
				// Null hashes are left out, so they never count as a change.
				if (iconHash != null) components.add(iconHash);
			} catch (Exception error) {
				logger.report(error);
			}
			
		}
		
		return new ComponentSnapshot(packageName, components, labels);
	}
	
	private void scanInstalledPackages(AppContext context) {
		PackageManager pm = context.getPackageManager();
		
		List<ApplicationInfo> applications = pm.getInstalledApplications(0);
		// One query for all launcher activities, reused for every package rather than queried per
		// package.
		List<ResolveInfo> launcherActivities = queryLauncherActivities(pm, null);
		
		for (ApplicationInfo application : applications) {
			List<ActivityInfo> activities = getActivities(pm, application.packageName);

			if(activities == null) {
				// If we are unable to get the activities for a package, mark it as disabled.
				setEnabledState(application.packageName, false);
				continue;
			}
			
			ComponentSnapshot snapshot = buildSnapshot(pm, application.packageName, activities);
			packageSnapshots.put(application.packageName, snapshot);
			setEnabledState(application.packageName,hasLauncherActivity(application.packageName,launcherActivities));
		}
	}
	
	private void setEnabledState(String packageName, boolean val) {
		packageEnabled.put(packageName, val);
	}
	
	@Override
	public void stop(AppContext context) {
		try {
			// A failure here is logged and stop still clears the receiver and quits the thread.
			context.unregisterReceiver(receiver);
		} catch (Exception error) {
			helper.log(logTag,"Failed unregistering " + "packageChangedBroadcastReceiver: " + error.getMessage());
		}
		
		receiver = null;
		
		if (looper != null) looper.quit();
		looper = null;
	}
	
	@Override
	public synchronized void start(AppContext context) {
		// The baseline is built before the receiver is registered, so the first broadcasts compare
		// against scanned state.
		scanInstalledPackages(context);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry package: data URIs; an IntentFilter with no data scheme would
		// match none of them.
		filter.addDataScheme("package");
		
		receiver =  new PackageChangeReceiver();
		
		HandlerThread receiverHandlerThread;
		receiverHandlerThread = new HandlerThread("LAMBADA_PACKAGE_CHANGED_SENSOR_HANDLER_THREAD");
		receiverHandlerThread.start();
		// getLooper waits until the new thread has prepared its looper.
		looper = receiverHandlerThread.getLooper();
		
		Handler backgroundHandler = new Handler(looper);
		
		try {
			// The background handler makes onReceive run on the handler thread rather than the
			// caller's.
			context.registerReceiverCompat(receiver, filter, null, backgroundHandler);
		} catch (Exception error) {
			helper.log(logTag, "Failed registering " + "packageChangedBroadcastReceiver: " + error.getMessage());
			logger.report(error);
		}
	}
}

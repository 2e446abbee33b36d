/*
 * Scans installed apps and APK files with the native BDAVSDK engine and hands each verdict to a
 * FalxScanCallback. doInBackground first collects targets for the chosen scan mode into
 * placeholder ScanResult2 entries keyed by APK path. It then starts the engine and runs scanAPKs
 * up to three times: installed base APKs, then the split APKs whose base verdict asks for them,
 * then external APK files. While the engine runs it calls back into this object: reportResult
 * fills verdicts found by path in resultsByPath, scanProgress turns phase percentages into overall
 * progress, and process sends cloud queries and moves scanState to 5 when a query fails. Engine
 * errors hand the whole target list to the callback for the legacy scanner, and verdicts flagged
 * legacy are collected later through queueLegacyResult.
 */
package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.ScannerHelper;
import com.lantavia.scanner.ScanUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.CloudQueryClient;
import app.cloud.CloudResponse;
import engine.EngineLoader;
import app.scan.ScanListener;
import app.scan2.BackgroundTask;
import app.scan2.ScanResult2;
import app.storage.BdUtils;
import app.storage.HashUtils;

@SuppressLint("NewApi")
class FalxScanTask extends BackgroundTask<String, Object, HashMap<String, ScanResult2>> implements ScanListener {
	/**
	 * Written into both scan-settings JSON objects under "scanFlags" and copied from the request
	 * in the constructor.
	 */
	int scanFlags;
	private BDFalxService.FalxScanCallback resultCallback;

	private BDAVSDK bdavSdk;
	private Context context;

	/**
	 * Stays null until collectLegacyResults runs, so queueLegacyResult calls made before then are
	 * logged and dropped.
	 */
	private BlockingQueue<ScanResult2> legacyResultsQueue;

	/**
	 * The constructor replaces these with "avdb" subfolders of the app files and cache dirs, which
	 * initEngine passes to bdavSdk.init.
	 */
	private String avdbFilesDir = "/tmp", avdbCacheDir = "/tmp";

	// map of apk path to result
	private LinkedHashMap<String, ScanResult2> resultsByPath = null;
	/**
	 * Snapshot of resultsByPath keys taken after the search. scanProgress uses a path's index plus
	 * one as its position, so paths added later, such as splits, give position 0.
	 */
	private List<String> orderedPaths = null; // for progress reporting
	/**
	 * Highest position reported so far, so the scanned count sent with progress never goes down.
	 */
	private int maxProgressIndex = 0;

	// to handle split apks
	private HashMap<String, ScanResult2> splitResults = new HashMap<>();
	/**
	 * Maps each split path to its base APK path. The value is null when the base path could not be
	 * resolved, so the appResults lookup finds nothing and that split is dropped before the split
	 * phase.
	 */
	private HashMap<String, String> splitToPackage = new HashMap<>();

	/**
	 * Installed-app results keyed by base APK path; their count weights the first phase in
	 * scanProgress.
	 */
	private HashMap<String, ScanResult2> appResults;
	private HashMap<String, ScanResult2> sdcardResults;
	/**
	 * Results for input paths that do not exist, with code -305; they are merged into the output
	 * but never scanned.
	 */
	private HashMap<String, ScanResult2> failedResults = new HashMap<>();

	/**
	 * Paths whose engine verdict asked for the legacy scanner; a non-empty list makes
	 * doInBackground wait in collectLegacyResults.
	 */
	private ArrayList<String> legacyPackages;

	private int requestId;
	/**
	 * Mode values handled in doInBackground: 1 one package, 2 and 7 one APK file, 3 installed
	 * apps, 4 pending paths, 5 installed apps plus pending paths, 6 the task's own params. The
	 * constructor overwrites the default.
	 */
	private int scanMode = 3;

	/**
	 * 0 before scanning, 3 during base APKs, 6 during splits, 4 during external APKs, and 5 once a
	 * cloud query failed; the callbacks ignore engine output in state 5.
	 */
	private int scanState;
	/**
	 * Set by errorResult or by process on a failed cloud query, and returned as the single "error"
	 * entry.
	 */
	private ScanResult2 abortResult;

	/**
	 * Last path seen by scanProgress; revertToLegacy hashes it so the fallback report names the
	 * file that was in progress.
	 */
	private String lastScannedFile;
	/**
	 * The constructor sets 5, so onProgressUpdate forwards at most one update per 1000/5 = 200 ms;
	 * 0 would forward every update.
	 */
	private int progressIntervalDivisor;
	/**
	 * Throttles the search-phase progress messages to one per 300 ms across collectApks and
	 * findApksInDirs.
	 */
	private long lastProgressTime = 0;
	private long lastProgressUpdate = 0;

	private long searchStartTime=0, searchDuration=0;
	private long unusedTimeStart=0, unusedTimeEnd=0, unusedTimeTotal=0;
	private int unusedCountFirst = 0;
	private int unusedCountSecond = 0;

	private long engineLoadStart=0, engineInitDuration=0;

	/**
	 * Device id, or the MD5 of a random UUID when that is empty; it prefixes the string hashed
	 * into each bdId.
	 */
	private String scanSalt;

	/**
	 * Gathers non-system package names. Any exception yields null, which doInBackground turns into
	 * errorResult(-319). Apps with FLAG_SYSTEM are skipped, and updated system apps keep that
	 * flag, so they are skipped too.
	 */
	private ArrayList<String> getInstalledPackageNames() {
		ArrayList<String> pkgList = null;

		try {
			pkgList = new ArrayList<>();

			PackageManager pm = context.getPackageManager();

			List<ApplicationInfo> appInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo info : appInfo) {
				// skip system apps
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
				pkgList.add(info.packageName);
			}
		} catch (Exception e) {
			pkgList = null;
		}

		return pkgList;
	}

	/**
	 * Builds one per-file JSON string parallel to packagePaths, taken from the entry's extraInfo
	 * in resultsByPath. Entries with no result or no extraInfo, such as external APKs, get "{}",
	 * so configs[i] is never null. Every path must already be in resultsByPath, which is why
	 * splits are added there before their scan.
	 */
	private String[] buildScanSettings(String[] packagePaths) {
		String emptyConfig = new JSONObject().toString();
		String[] configs = new String[packagePaths.length];

		int n=0;
		for (String path : packagePaths) {
			ScanResult2 avResult = resultsByPath.get(path);
			configs[n] = null;

			if (avResult != null && avResult.extraInfo != null) {
				configs[n] = avResult.extraInfo.toString();
			}
			// we always need to send for something, so send empty
			if (configs[n] == null) {
				configs[n] = emptyConfig;
			}
			n++;
		}

		return configs;
	}

	/**
	 * EngineLoader.prepare must run before bdavSdk.init. engineInitDuration times both calls, and
	 * their errors propagate to doInBackground, which reverts to legacy.
	 */
	private void initEngine() throws UnsatisfiedLinkError, BDAVException {
		long before = SystemClock.elapsedRealtime();
		engineLoadStart = SystemClock.elapsedRealtime()-before;

		before = SystemClock.elapsedRealtime();
		EngineLoader.Companion.prepare();
		bdavSdk.init(avdbFilesDir, avdbCacheDir);
		engineInitDuration = SystemClock.elapsedRealtime()-before;
	}

	/**
	 * Hashes and then clears lastScannedFile, sends the fallback report synchronously, and passes
	 * every entry's packageName to onScanError together with scanMode. External APK entries use
	 * their file path as packageName.
	 */
	private void revertToLegacy(Throwable avdbError, LinkedHashMap<String, ScanResult2> results) {
		BdUtils.logInfo("ScannerFalx", "reverting to LEGACY scanner on error. saving decision for future scans.");

		String crashedFileMd5 = null;
		if (lastScannedFile!=null) {
			crashedFileMd5 = HashUtils.hashFile(lastScannedFile);
			BdUtils.logInfo("ScannerFalx", "Revert on file: "+lastScannedFile+" with md5: "+crashedFileMd5);
			lastScannedFile=null;
		}

		ScannerHelper.reportFallbackSync(context, bdavSdk.getBDCoreVersion(), avdbError, crashedFileMd5, BDFalxService.getSdkConfig());

		ArrayList<String> packageList = new ArrayList<>(results.size());
		for (ScanResult2 ar : results.values()) packageList.add(ar.packageName);

		resultCallback.onScanError(avdbError, crashedFileMd5, packageList, scanMode);
	}

	/**
	 * Swallows and logs BDAVException because it is called from engine callbacks and from process,
	 * where throwing would reach the engine.
	 */
	private void stopScan() {
		try {
			if (this.bdavSdk != null) {
				this.bdavSdk.stopScan();
			}
		} catch (BDAVException e) {
			BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));
		}
	}

	/**
	 * The queue is sized to the number of legacy packages and is created before onLegacyScan, so
	 * replies given during that call find a queue to fill.
	 */
	private void collectLegacyResults() {
		// wait for callbacks from legacy
		legacyResultsQueue = new ArrayBlockingQueue<>(legacyPackages.size());

		// notify callback (caller)
		resultCallback.onLegacyScan(legacyPackages);

		int toReceive = legacyPackages.size();
		int received = 0;

		BdUtils.logInfo("ScannerFalx", "mPackagesToRevertV2 is not empty ! toReceive = "+toReceive);

		// Waits up to 180 s for each result. A poll that times out still counts as received, so
		// the loop ends after toReceive polls or on interruption. It expects queueLegacyResult to be called
		// once per listed package.
		while (received<toReceive) {
			try {
				ScanResult2 legacyResult = legacyResultsQueue.poll(180L, TimeUnit.SECONDS);
				if(null!=legacyResult) {
					// Replies are matched by packageName against resultsByPath keys; replies with
					// no match are ignored but still count toward toReceive.
					ScanResult2 avResult = resultsByPath.get(legacyResult.packageName);
					if (avResult != null) {
						// Code 0 becomes "clean"; any other code is copied along with its message,
						// or with a default text when the message is null.
						if (legacyResult.resultCode==0) {
							avResult.message="clean";
							avResult.resultCode=0;
						} else {
							String msg = legacyResult.message == null ? "malformed scan result" : legacyResult.message;
							avResult.message=msg;
							avResult.resultCode=legacyResult.resultCode;
						}
						BdUtils.logInfo("ScannerFalx", "Receive from legacy scan v2: "+avResult.toString());
					}
				}
				received++;
			} catch (InterruptedException e) {
				BdUtils.logError("ScannerFalx", "Thread interrupted while taking result info");
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Timed-out polls also count, so a shortfall here only happens when the wait was
		// interrupted.
		if (received!=toReceive) {
			BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), "scan legacy finished after timeout: received = "+received+" toReceive = "+toReceive);
		}

		BdUtils.logInfo("ScannerFalx", "Processed all legacy responses");
	}

	// placeholder result for an apk file, replaced once it gets a verdict
	private void addUnscannedSdcardApk(String apkPath) {
		// packageName and path are both the file path, and the map key is the path, so a file
		// listed twice yields one entry.
		ScanResult2 avResult = new ScanResult2();
		avResult.packageName = apkPath;
		avResult.path = apkPath;
		avResult.resultCode = -315;
		avResult.message = "not scanned or bad result, so, NO VERDICT";
		sdcardResults.put(apkPath, avResult);
	}

	// placeholder result for an installed package; its split apks go to splitResults
	private void addAppResult(String packageName) {
		ScanResult2 bdResult = new ScanResult2();
		bdResult.packageName = packageName;
		// -315 for an installed package and -301 when the package is not installed; reportResult
		// overwrites it once a verdict arrives.
		bdResult.resultCode = ScanUtils.isPackageInstalled(context, packageName) ? -315 : -301;
		bdResult.message = "not scanned or bad result, so, NO VERDICT";

		// try to resolve app path
		String appPath = ScanUtils.getApkSourceDir(context, packageName);
		//...and at least a version, or a randomizer if we cannot obtain any
		String versionKey;

		ApplicationInfo appInfo = null;
		// bdId is the MD5 of salt + version + package name. For example, salt "s", version 42 and
		// "com.x" hash "s42com.x". From Android P on the long version code is used, and without
		// package info a random UUID makes bdId differ on every scan.
		PackageInfo packageInfo = ScanUtils.findPackageInfo(context, packageName);
		if (null!=packageInfo) {
			appInfo = packageInfo.applicationInfo;
			versionKey = Long.toString(
					Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? packageInfo.versionCode : packageInfo.getLongVersionCode() );
		} else {
			versionKey = UUID.randomUUID().toString();
		}
		String bdId = HashUtils.digest("MD5", scanSalt + versionKey + packageName, false);
		bdResult.bdId = bdId;

		PackageManager pm = context.getPackageManager();
		try {
			// putOpt skips null values, so keys for unknown installer or times are simply absent.
			// A JSONException leaves extraInfo partly filled.
			bdResult.extraInfo = new JSONObject();
			bdResult.extraInfo.putOpt("is", BdUtils.getInstallerPackageName(context, packageName));
			bdResult.extraInfo.putOpt("it", com.lantavia.scanner.server.ScanUtils.getFirstInstallTime(pm, packageName));
			bdResult.extraInfo.putOpt("ut", com.lantavia.scanner.server.ScanUtils.getLastUpdateTime(pm, packageName));
			bdResult.extraInfo.putOpt("bid", bdId);

			int splitCount=0;
			if (null!=appInfo) {
				if (null!= appInfo.splitSourceDirs) {
					// Each non-empty split gets its own result carrying the same bdId. Its
					// extraInfo is copied through toString, so the later "bsc" or "bid" changes to
					// the base object do not reach the split.
					for (String split : appInfo.splitSourceDirs) {
						if (!TextUtils.isEmpty(split)) {
							splitCount++;

							ScanResult2 sInfo = new ScanResult2();
							sInfo.packageName = packageName;
							sInfo.path = split;
							sInfo.extraInfo = new JSONObject(bdResult.extraInfo.toString());
							sInfo.bdId = bdId;

							splitResults.put(split, sInfo);
							splitToPackage.put(split, appPath);
						}
					}
				}
			}

			// With two splits the base config gains "bsc":2 and keeps "bid"; with none, "bid" is
			// removed, so only apps with splits send it.
			if (splitCount>0) bdResult.extraInfo.putOpt("bsc", splitCount);
			else bdResult.extraInfo.remove("bid");
		} catch (JSONException e) { }

		// sensible path when we could not find APK
		if (appPath==null) appPath = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";
		// When the source dir is unknown every such package falls back to the same fixed key, so a
		// later one replaces an earlier one in appResults.
		bdResult.path = appPath;

		appResults.put(appPath, bdResult);
	}

	private void addFailedResult(String path) {
		// Both packageName and path are the input path, so revertToLegacy and the callback can
		// name the missing file.
		ScanResult2 failure = new ScanResult2();
		failure.packageName = path;
		failure.path = path;
		failure.resultCode = -305;
		failure.message = "not scanned or bad result, so, NO VERDICT";
		
		failedResults.put(path, failure);
	}

	/**
	 * Replaces all collected results with one "error" entry holding errorCode, and returns that
	 * map for onPostExecute to deliver.
	 */
	private HashMap<String,ScanResult2> errorResult(int errorCode) {
		resultsByPath.clear();

		abortResult = new ScanResult2();
		abortResult.resultCode = errorCode;
		resultsByPath.put("error", abortResult);

		return resultsByPath;
	}

	// 1. add to appResults for package names
	// 2. add to sdcardResults for apk files, to failedResults for missing paths
	private void collectApks(Collection<String> input) {
		ArrayList<String> onlyApks = new ArrayList<>();
		ArrayList<File> otherDirs = new ArrayList<>();

		for (String path : input) {
			// A null entry becomes a fixed absolute path, so it takes the file branch below.
			if (path == null) path = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";

			// package name
			if (path.indexOf(0x2f) == -1) {
				// report progress at most every 300 ms
				long tock = SystemClock.elapsedRealtime();
				// Entries without a path separator are treated as package names.
				if (tock-lastProgressTime>300) {
					BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d", requestId, 1, path, -1));
					this.publishProgress(1, path, -1, 0);
					lastProgressTime = tock;
				}

				addAppResult(path);
			} else {
				File file = new File(path);
				// Paths that do not exist become -305 failures. Existing files count only with a
				// case-insensitive ".apk" suffix, and directories are walked afterwards. Other
				// kinds are ignored.
				if (!file.exists()) {
					addFailedResult(path);
					continue;
				}

				if (file.isFile()) {
					if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
						onlyApks.add(path);
					}
				} else if (file.isDirectory()) {
					otherDirs.add(file);
				}
			}
		}

		// A null result means the walk was cancelled; then only the directly listed APK files
		// become targets.
		Collection<String> fromDirs = findApksInDirs(otherDirs);
		if (fromDirs!=null) {
			onlyApks.addAll(fromDirs);
		}

		for (String apkPath : onlyApks) addUnscannedSdcardApk(apkPath);
	}

	// get set of APKs from passed path list. if user cancelled in the middle, it will return null
	@SuppressLint("DefaultLocale")
	private Collection<String> findApksInDirs(Collection<File> roots) {
		// Walks directories depth-first with an explicit stack of canonical paths, so symlinks and
		// ".." collapse to one entry. "seen" stops revisits and the result Set removes duplicate
		// APKs. An entry whose canonical path fails is skipped. Cancellation is checked before
		// each directory and each entry, and then null is returned rather than a partial set.
		if (roots==null) return null;
		Set<String> ret = new HashSet<>();
		Set<String> seen = new HashSet<>();
		Stack<String> dirs = new Stack<>();

		for (File root : roots) {
			try {
				dirs.add(root.getCanonicalPath());
			} catch (IOException e) {
				BdUtils.logError(null, "ScanSDK - Scanner - getAPKsFromDir: "+e.toString());
			}
		}

		while (!dirs.empty()) {
			if (this.isCancelled()) return null;
			String curDir = dirs.pop();
			seen.add(curDir);

			File dirFile = new File(curDir);
			if (!dirFile.exists()) continue;
			String[] list = dirFile.list();
			if (list==null) continue;

			for (String name : list) {
				try {
					if (this.isCancelled()) return null;

					String path;
					File file = new File(curDir, name);
					path = file.getCanonicalPath();

					// This one canonical path is never scanned or descended into.
					if (path.equals("/storage/emulated/legacy")) continue;
					if (!file.exists()) continue;

					long tock = SystemClock.elapsedRealtime();
					if (tock-lastProgressTime>300) {
						String msg = String.format("FalxScanningThread reqId %d, progressType %d, package %s, progress %d", requestId, 1, path, -1);
						BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), msg);

						this.publishProgress(1, path, -1, 0);
						lastProgressTime=tock;
					}

					// A directory is pushed only when it is neither visited nor already pending;
					// Stack.contains is a linear search.
					if (file.isDirectory()) {
						if (!seen.contains(path) && !dirs.contains(path))
							dirs.push(path);
					} else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
						ret.add(path);
					}
				} catch (IOException e) {
					BdUtils.logError(null, "ScanSDK - Scanner - getAPKsFromDir: " + e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Called once per legacy package by whoever runs the legacy scan. put blocks while the queue
	 * is full, and its capacity equals the legacy package count.
	 */
	void queueLegacyResult(ScanResult2 result) {
		try {
			if (null!=this.legacyResultsQueue) {
				legacyResultsQueue.put(result);
			} else {
				BdUtils.logException(BDFalxService.getSdkConfig(), new NullPointerException(
						"mLegacyResultsQueue is null - Attempt to invoke interface method 'void " +
								"java.util.concurrent.BlockingQueue.put(java.lang.Object)' " +
								"on a null object reference"));
			}
		} catch (InterruptedException e) {
			BdUtils.logError("ScannerFalx", "Thread interrupted while putting result info");
		}
	}

	/**
	 * Static, so every task shares it; it goes into both settings objects as "parserLevel".
	 */
	public static int parserLevel = 4;
	
	@Override
	protected void onCancelled() {
		BdUtils.logInfo("ScannerFalx", "cancelling scan with FALX. callback="+resultCallback);
		if (null!=resultCallback) {
			ArrayList<ScanResult2> cancelResults = new ArrayList<>();
			ScanResult2 cancelled = new ScanResult2();
			cancelled.resultCode = -308;
			cancelResults.add(cancelled);

			BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format("Scan cancelled for requestId = %d", requestId));
			resultCallback.onResultsReady(cancelResults);
			resultCallback.onFinished();
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// values holds progress type (1 search, 2 scan), name, percent (-1 while searching) and
		// scanned count. The total to scan counts apps and external APKs but not splits.
		BdUtils.logInfo("ScannerFalx", "onProgressUpdate "+(String)values[1]+", percent="+values[2]);
		if (resultCallback!=null) {
			int numScanned = (Integer) values[3];
			int numToScan = appResults.size()+sdcardResults.size();

			if (progressIntervalDivisor==0) {
				resultCallback.setScanCounts(numScanned,numToScan);
				resultCallback.onProgress((Integer) values[0], (String) values[1], (Integer) values[2]);
			} else {
				long now=SystemClock.elapsedRealtime();
				if (now-lastProgressUpdate>=1000/progressIntervalDivisor) {
					resultCallback.setScanCounts(numScanned,numToScan);
					resultCallback.onProgress((Integer) values[0], (String) values[1], (Integer) values[2]);
					lastProgressUpdate = now;
				}
			}
		}
	}

	@Override
	protected void onPostExecute(HashMap<String,ScanResult2> results) {
		if (null!=results && null!=resultCallback) {
			BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format("Scan finished for requestId = %d", requestId));
			resultCallback.onResultsReady(new ArrayList<>(results.values()));
			resultCallback.onFinished();
		}
	}

	/**
	 * Orders results by severity, where a positive return means a is worse. A set tromf flag
	 * outranks everything, and negative error codes rank lowest and tie with each other. Clean (0)
	 * ranks below any positive code, and between positive codes the smaller one ranks higher. Last
	 * comes the message, where an empty one is lowest and otherwise reverse string order applies.
	 * For example, a=0 and b=3 returns -1, so a split with code 3 replaces a clean base verdict.
	 */
	int compareResults(ScanResult2 a, ScanResult2 b) {
		if (a==null) return b==null ? 0 : -1;
		if (b==null) return 1;

		// TROMF has the most precendence
		if (a.tromf!=b.tromf) return a.tromf ? 1 : -1;

		// force bad results at end of list
		if (a.resultCode<0) return b.resultCode>=0 ? -1 : 0;
		if (b.resultCode<0) return 1;

		if (a.resultCode != b.resultCode) {
			// force other results to be higher than clean
			if (a.resultCode==0) return -1;
			if (b.resultCode==0) return 1;
			return b.resultCode-a.resultCode;
		}

		// tiebreak by msg at this point
		if (TextUtils.isEmpty(a.message)) return TextUtils.isEmpty(b.message) ? 0 : -1;
		if (TextUtils.isEmpty(b.message)) return 1;
		return b.message.compareTo(a.message);
	}



	@Override
	protected HashMap<String,ScanResult2> doInBackground(String... params) {
		searchStartTime=SystemClock.elapsedRealtime();
		unusedCountFirst=0; unusedCountSecond=0;
		resultsByPath = new LinkedHashMap<>();

		BdUtils.logInfo("ScannerFalx", "searching for apks to scan");

		// search for apps
		switch (scanMode) {
		// params[0] is a package name here; for modes 2 and 7 it is an APK path. A mode not listed
		// adds no targets.
		case 1:
			addAppResult(params[0]);
			break;

		case 2:
		case 7:
			addUnscannedSdcardApk(params[0]);
			break;

		case 3:
			ArrayList<String> installedPackages = getInstalledPackageNames();
			if (installedPackages==null) return errorResult(-319);
			collectApks(installedPackages);
			break;

		case 4:
			// Without storage permission or when the mount state is 3, the task ends with an error
			// entry before any scan.
			if (!ScanUtils.hasStoragePermission(context)) return errorResult(-318);
			if (ScanUtils.getStorageMountState() == 3) return errorResult(-310);

			Collection<String> pending = com.lantavia.scanner.Scanner.getPendingPackages();
			collectApks(pending);
			break;

		case 5:
			ArrayList<String> appsToScan = getInstalledPackageNames();
			if (appsToScan==null) return errorResult(-319);
			collectApks(appsToScan);

			Collection<String> pendingApks = com.lantavia.scanner.Scanner.getPendingPackages();
			collectApks(pendingApks);
			break;

		case 6:
			List<String> apks = Arrays.asList(params);
			collectApks(apks);
			break;
		}

		resultsByPath.putAll(appResults);
		resultsByPath.putAll(failedResults);

		// don't add files in sdcard with same path
		for (String path : appResults.keySet()) sdcardResults.remove(path);
		for (String path : splitResults.keySet()) sdcardResults.remove(path);
		resultsByPath.putAll(sdcardResults);

		// Taken before splits are added, so split progress reports position 0.
		orderedPaths = new ArrayList<>(resultsByPath.keySet());


		searchDuration=SystemClock.elapsedRealtime()-searchStartTime;

		if (isCancelled()) return null;

		try {
			BdUtils.logInfo("ScannerFalx", "trying to init engine");
			// Any init failure, including unexpected Throwables, hands all targets to the legacy
			// path and returns null.
			initEngine();
		} catch(UnsatisfiedLinkError e) {
			BdUtils.logError("ScannerFalx", "caught UnsatisfiedLinkError while initializing, reverting to old scanner ");
			BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));

			revertToLegacy(e, resultsByPath);
			return null;
		} catch(BDAVException e) {
			BdUtils.logInfo("ScannerFalx", "caught BDAVException("+e.getCode()+") while initializing, reverting to old scanner ");
			BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));

			revertToLegacy(e, resultsByPath);
			return null;
		} catch (Throwable e) {
			BdUtils.logInfo("ScannerFalx", "caught throwable on init. this is bad so revert to legacy ");
			BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));

			revertToLegacy(e, resultsByPath);
			return null;
		}

		try {
			BdUtils.logInfo("ScannerFalx", "starting scan with flags="+scanFlags+" parserLevel="+parserLevel+" for "+appResults.size()+" apps ("+splitResults.size()+" splits) and "+sdcardResults.size()+" apks");
			String[] packagePaths;
			String[] configs;

			// External APKs get "l" 2 in mode 7 and 1 otherwise, while installed apps get "l" 0. A
			// JSONException leaves the object partly filled but still sent.
			JSONObject defaultScanSettings = new JSONObject();
			try {
				defaultScanSettings.put("scanFlags", scanFlags);
				defaultScanSettings.put("parserLevel", parserLevel);
				defaultScanSettings.put("d", BdUtils.getDeviceIdLowerCase(context, true));
				if (scanMode == 7)
					defaultScanSettings.put("l", 2);
				else
					defaultScanSettings.put("l", 1);
			} catch (JSONException e) {
				BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));
			}

			JSONObject installedScanSettings = new JSONObject();
			try {
				installedScanSettings.put("scanFlags", scanFlags);
				installedScanSettings.put("parserLevel", parserLevel);
				installedScanSettings.put("d", BdUtils.getDeviceIdLowerCase(context, true));
				installedScanSettings.put("l", 0);
			} catch (JSONException e) {
				BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));
			}

			// Each increment is matched by a decrement after its phase; the exception handler
			// below decrements once.
			ScannerHelper.incrementScanCounter(context, bdavSdk.getBDCoreVersion());

			if (appResults.size()>0) {
				scanState=3;

				// This object is passed as the listener, so verdicts arrive through reportResult
				// and are matched by these same path keys.
				packagePaths=appResults.keySet().toArray((new String[0]));
				configs=buildScanSettings(packagePaths);
				BdUtils.logInfo("ScannerFalx", "installedScanSettings: " + installedScanSettings);

				bdavSdk.scanAPKs(packagePaths, configs, installedScanSettings.toString(), this);

				BdUtils.logInfo("ScannerFalx", "base scans done");
			}

			// Splits are skipped after a cloud abort or a cancel.
			if (scanState!=5 && !isCancelled()) {
				if (!appResults.isEmpty()) {
					scanState = 6;

					// split apks are scanned only when the base verdict asks for them
					for (Iterator<String> it = splitResults.keySet().iterator(); it.hasNext();) {
						String splitPath = it.next();
						String apkPath = splitToPackage.get(splitPath);
						ScanResult2 apkResult = appResults.get(apkPath);
						if (apkResult!=null && apkResult.hasSplits) continue;
						it.remove();
					}

					if (!splitResults.isEmpty()) {
						BdUtils.logInfo("ScannerFalx", "will scan " + splitResults.size() + " splits");
						// Splits must be in resultsByPath for buildScanSettings and reportResult
						// to find them. The finally block removes them again, even if the scan
						// throws, so the output holds base entries only.
						resultsByPath.putAll(splitResults);
						try {
							packagePaths = splitResults.keySet().toArray((new String[0]));
							configs = buildScanSettings(packagePaths);
							BdUtils.logInfo("ScannerFalx", "installedScanSettings: " + installedScanSettings);
							bdavSdk.scanAPKs(packagePaths, configs, installedScanSettings.toString(), this);
						} finally {
							resultsByPath.keySet().removeAll(splitResults.keySet());
						}

						BdUtils.logInfo("ScannerFalx", "splits scan done");

						for (Map.Entry<String, ScanResult2> entry : splitResults.entrySet()) {
							ScanResult2 splitResult = entry.getValue();
							String apkPath = splitToPackage.get(entry.getKey());

							ScanResult2 apkResult = appResults.get(apkPath);
							// A split's verdict replaces its base verdict only when it ranks
							// higher. For example, a clean base and a split with code 5 leave the
							// base reporting code 5 with the split's message.
							if (apkResult!=null && apkResult.hasSplits && compareResults(apkResult, splitResult) < 0) {
								apkResult.resultCode = splitResult.resultCode;
								apkResult.message = splitResult.message;
								apkResult.tromf = splitResult.tromf;
							}
						}
					}
				}
			}

			ScannerHelper.decrementScanCounter(context);
			// On a cloud abort the output becomes the single abortResult. It takes the name and
			// path of the first app result in HashMap order, which is not a fixed choice.
			if (scanState==5) {
				resultsByPath.clear();
				if (appResults.size()>0) {
					ScanResult2 first = appResults.values().iterator().next();
					abortResult.packageName = first.packageName;
					abortResult.path = first.path;
				}

				resultsByPath.put("error", abortResult);
				return resultsByPath;
			}
			if (isCancelled()) {
				return null;
			}

			// raise counter before scanning external storage
			ScannerHelper.incrementScanCounter(context, bdavSdk.getBDCoreVersion());

			if (sdcardResults.size()>0) {
				scanState=4;

				packagePaths=sdcardResults.keySet().toArray((new String[0]));
				configs=buildScanSettings(packagePaths);
				BdUtils.logInfo("ScannerFalx", "sdcardScanSettings: " + defaultScanSettings);

				bdavSdk.scanAPKs(packagePaths, configs, defaultScanSettings.toString(), this);
			}

			// we need to collect legacy results
			if (!legacyPackages.isEmpty()) {
				collectLegacyResults();
			}

			ScannerHelper.decrementScanCounter(context);
			// An abort during the external phase returns abortResult without package or path.
			if (scanState==5) {
				resultsByPath.clear();
				resultsByPath.put("error", abortResult);
				return resultsByPath;
			}

		} catch (BDAVException | UnsatisfiedLinkError e) {
			// Scan-time engine failures also revert to legacy; the decrement here balances the
			// increment of whichever phase was running.
			BdUtils.logInfo("ScannerFalx", "caught "+e.getClass().getSimpleName()+" while scanning, reverting to old scanner");
			BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));
			revertToLegacy(e, resultsByPath);

			ScannerHelper.decrementScanCounter(context);

			return null;
		}

		return resultsByPath;
	}
	
	FalxScanTask(Context ctx, ScanRequest req, BDFalxService.FalxScanCallback callback) {
		// The request supplies mode, flags and id. The avdb folders are created here so initEngine
		// finds them.
		context=ctx;
		scanFlags = req.scanFlags;

		BdUtils.logInfo("ScannerFalx", "request scanning on thread="+Thread.currentThread().getName());
		
		resultCallback=callback;
		appResults = new HashMap<>();
		sdcardResults = new HashMap<>();
		legacyPackages = new ArrayList<>();
		bdavSdk = new BDAVSDK(ctx, BDFalxService.getSdkConfig());

		scanMode=req.scanType;
		requestId=req.requestId;
		scanState=0;
		abortResult=null;
		lastScannedFile = null;

		progressIntervalDivisor=5;
		
		avdbFilesDir=context.getFilesDir().getPath()+"/avdb";
		avdbCacheDir=context.getCacheDir()+"/avdb";

		// precreate folders that we drop avdb to
		(new File(avdbFilesDir)).mkdirs();
		(new File(avdbCacheDir)).mkdirs();

		scanSalt = BdUtils.getDeviceIdLowerCase(context, true);
		if (TextUtils.isEmpty(scanSalt))
			scanSalt = HashUtils.digest("MD5", UUID.randomUUID().toString(),false);
	}

	// callback whenever an apk result reaches nimbus
	@Override
	public void reportResult(byte[] result) {
		// Verdicts that arrive after an abort or cancel are dropped, and so are results with no
		// "path" or a path that is not a current key in resultsByPath.
		if (scanState == 5 || isCancelled()) {
			BdUtils.logWarning("ScannerFalx", "aborted scan. ignoring results");
			return;
		}

		String resultString = new String(result);
		BdUtils.logInfo("ScannerFalx", "result:"+resultString);

		try {
			JSONObject json = new JSONObject(resultString);
			String path = json.optString("path", null);
			if(path == null) {
				BdUtils.logError("ScannerFalx", "malformed scan result: "+resultString);
				return;
			}

			ScanResult2 avResult = resultsByPath.get(path);
			if (null==avResult) {
				BdUtils.logInfo("ScannerFalx", "reportResult gave me a bogus path");
				return;
			}

			JSONObject jsonVerdict = json.optJSONObject("verdict");
			// Without a "verdict" object the code becomes -302. The message is set only when an
			// "error" object is present; otherwise the placeholder text stays.
			if(jsonVerdict==null) {
				avResult.resultCode = -302;

				JSONObject jsonError = json.optJSONObject("error");
				if (jsonError!=null) {
					avResult.message = jsonError.optString("message", "malformed scan result");
				}
			} else {
				// A legacy verdict leaves the placeholder untouched and does not call onResult;
				// the path is queued for collectLegacyResults.
				if (jsonVerdict.optBoolean("legacy", false)) {
					//This result is for legacy scan
					BdUtils.logInfo("ScannerFalx", path+" is for LEGACY SCAN");
					legacyPackages.add(path);
					return;
				}

				// A missing code falls back to a fixed default before mapping. The splits and
				// tromf flags feed the split filter and compareResults.
				int code = jsonVerdict.optInt("code", 0xff);
				avResult.resultCode = com.lantavia.scanner.server.ScanUtils.mapResultCode(code);
				avResult.message = jsonVerdict.optString("message", "malformed scan result");

				if (jsonVerdict.has("snd")) BdUtils.logInfo("ScannerFalx", "you've got mail to send");
				avResult.shouldSend = jsonVerdict.optInt("snd", 0)==1;
				avResult.hasSplits = jsonVerdict.optBoolean("splits", false);
				avResult.tromf = jsonVerdict.optBoolean("tromf", false);
				resultCallback.onResult(avResult);
			}

		} catch(JSONException e) {
			BdUtils.logError("ScannerFalx", "exception in reportResult, resultString="+resultString);
			BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));
		}
	}

	// callback on phase transitions, and after complete file
	@Override
	public void scanProgress(String pkgName, String path, int perc) {
		// stop the engine as soon as the task is cancelled
		if(isCancelled()) {
			stopScan();
		}
		if (scanState == 5) {
			BdUtils.logWarning("ScannerFalx", "aborted scan. ignoring other progress callbacks");
			return;
		}

		// Weights each phase by its file count; the max with 1 avoids division by zero. With 4
		// apps, 2 splits, 4 external APKs and perc 50, state 3 gives 50*4/10=20. State 6 gives
		// (400+50*2)/10=50, and state 4 gives (400+200+50*4)/10=80.
		int total = Math.max(appResults.size()
				+splitResults.size()
				+sdcardResults.size(), 1);
		int index=this.orderedPaths.indexOf(path)+1;

		float overallProgress;
		if(scanState==3) {
			overallProgress=((float)perc*appResults.size());
		} else {
			overallProgress=(float)appResults.size()*100;
			if (scanState==6) {
				overallProgress+=(float)perc*splitResults.size();
			} else {
				overallProgress+=(float)splitResults.size()*100+(float)perc*sdcardResults.size();
			}
		}
		overallProgress/=total;

		maxProgressIndex=Math.max(maxProgressIndex, index);

		// use publishProgress(...) to report progress
		ScanResult2 r = resultsByPath.get(path);
		// Progress is published only for known paths, under the entry's packageName, while
		// lastScannedFile is updated for any path.
		if (r!=null) {
			BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d", requestId, 2, r.packageName, (int)overallProgress));
			this.publishProgress(2, r.packageName, (int) overallProgress, maxProgressIndex);
		}

		lastScannedFile = path;
		BdUtils.logInfo("ScannerFalx","scanProgress file="+path+", percent="+perc+", total="+overallProgress);
	}

	@Override
	public byte[][] process(byte[][] requests, byte[] messagePack) {
		if (scanState==5) {
			BdUtils.logWarning("ScannerFalx", "aborted scan. ignoring other nimbus requests");
			return new byte[requests.length][0];
		}

		// catch cancel signals as early as possible
		if (isCancelled()) {
			stopScan();
			return new byte[requests.length][0];
		}

		byte[] version = CloudQueryClient.getScannerVersion().getBytes();
		CloudResponse cloudResponse = CloudQueryClient.queryCloud(this.context, requests, version, CloudQueryClient.getUserAgent(context));

		// A non-200 status stops the engine and records the status as abortResult's code. State 5
		// then makes the remaining callbacks ignore engine output and doInBackground return the
		// error entry.
		if (cloudResponse.statusCode!=200) {
			BdUtils.logInfo("ScannerFalx","aborting scan because of error("+cloudResponse.statusCode+"): "+cloudResponse.message);
			stopScan();
			abortResult = new ScanResult2();
			abortResult.resultCode = cloudResponse.statusCode;
			abortResult.message = cloudResponse.message;
			scanState=5;
		}

		return cloudResponse.responseParts;
	}

}

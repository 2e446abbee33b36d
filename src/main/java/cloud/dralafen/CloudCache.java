/*
 * Keeps an in-memory map of per-package cloud verdicts backed by CacheStore and fetches missing or
 * stale verdicts in the background. lookup returns what is cached and may queue performRequest on
 * a fixed thread pool. performRequest parses the APK with the scanner and posts a summary to the
 * cloud service. storeEntry then writes the reply to the database and the map and notifies
 * listeners. A static read-write lock keeps the map and database in step, and per-package locks
 * stop two requests for one package from overlapping.
 */
package cloud.dralafen;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import config.FeatureFlags;
import app.lambada.DeviceMonitor;
import app.lambada.control.Classifier;
import app.lambada.control.LambadaControl;
import app.monitor.AppInstallSensor;
import app.scan.ScanPayload;
import cloud.CloudCommException;
import cloud.DispatchClient;
import cloud.MessageCategory;
import com.lantavia.lambada.scanner.falx.FalxClient;

public class CloudCache {
	private static CloudCache instance;

	public static final int maxThreads = Math.min(Runtime.getRuntime().availableProcessors(), 8);
	/**
	 * Core and maximum size are both twice maxThreads with an unbounded queue, so extra requests
	 * wait rather than adding threads; for example, 4 processors give 8 threads.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads * 2, maxThreads * 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private static final CopyOnWriteArraySet<CacheListener> listeners = new CopyOnWriteArraySet<>();
	private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, ReentrantLock> keyLocks = new ConcurrentHashMap<>();

	private final ErrorReporter errorReporter = ErrorReporter.getInstance();

	private final Logger logger = Logger.getInstance();
	private final String tag = logger.tagFor(this);

	private final FalxClient scanner;
	private final DeviceMonitor settings;
	private final CacheStore store;

	private final AppContext context;

	private CloudCache(AppContext context) {
		this.context = context;
		scanner = FalxClient.getInstance();
		store = new CacheStore(context);
		settings = DeviceMonitor.getInstance();
	}

	public static void addListener(CacheListener listener) {
		listeners.add(listener);
	}

	private CacheEntry getEntry(String resource) {
		rwLock.readLock().lock();
		try {
			return entries.get(resource);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	private int countFresh() {
		int count = 0;
		for (CacheEntry entry : entries.values()) {
			if (entry.isValid())
				++count;
		}
		return count;
	}

	private ScanPayload fetchVerdict(String pkg) throws CloudLookupException {
		// While the app is idle and the install sensor still has pending packages, packages it
		// does not track are skipped and no verdict is fetched.
		if (LambadaControl.isIdle(context) && AppInstallSensor.getInstance().hasPendingPackages() && !AppInstallSensor.getInstance().isPackageTracked(pkg))
			return null;

		String apkPath = settings.getApkPath(pkg);
		if (apkPath == null)
			return null;

		ScanPayload payload = null;
		try {
			payload = scanner.parseApk(apkPath, pkg);
		} catch (Exception err) {
			errorReporter.report(err);
		}


		return payload;
	}

	public static synchronized CloudCache getInstance(AppContext context) {
		if (instance == null) {
			instance = new CloudCache(context);
			// loadAll runs on its own thread, so the returned instance may briefly have an empty
			// map.
			instance.loadAll();
		}
		return instance;
	}

	private ReentrantLock getKeyLock(String pkg) {
		// The whole get-or-create runs under the map's monitor, so two threads asking for the same
		// package get the same lock.
		synchronized (keyLocks) {
			ReentrantLock lock = keyLocks.get(pkg);
			if (lock == null) {
				lock = new ReentrantLock();
				keyLocks.put(pkg, lock);
			}

			return lock;
		}
	}

	private CacheEntry refreshEntry(CacheEntry entry) {
		rwLock.writeLock().lock();
		try {
			// Status -1 makes needsRefresh true, so the next lookup of this package schedules an
			// online request; the original time and ttl are kept.
			CacheEntry refreshedEntry = store.insert(entry.pkg, entry.md5, entry.dexMd5, entry.certs, -1, entry.time, entry.ttl);
			entries.put(entry.pkg, refreshedEntry);

			return refreshedEntry;
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public static void removeListener(CacheListener listener) {
		listeners.remove(listener);
	}

	private void requestVerdict(String pkg, ScanPayload result) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("s", MessageCategory.PRESCAN.getCode());
		request.put("d", settings.getDeviceIdentifier());
		request.put("v", Classifier.getVersion());
		request.put("fv", scanner.getVersion());

		// format app data
		JSONObject jsonApp = new JSONObject();
		jsonApp.put("m", result.type);
		jsonApp.put("e", result.description);
		jsonApp.put("p", pkg);
		jsonApp.put("c", (result.categories != null ? new JSONArray(result.categories) : null));
		jsonApp.put("sys_app", settings.isSystemPackage(pkg));

		request.put("a", jsonApp);

		DispatchClient comm = DispatchClient.getInstance(context, "https://scan-service.example", FeatureFlags.isBackupEnabled());
		int status = 0;
		long ttl = 0;

		try {
			JSONObject reply = comm.post("lambada", request.toString().getBytes());

			// A null reply is treated like a communication failure: status -1 with a six-hour ttl
			// (21600 seconds).
			if (reply == null) {
				logger.error(tag, "Failed to decode cloud json response");
				status = -1;
				ttl = 21600L;
			} else {
				status = reply.getInt("code");
				if (reply.has("ttl"))
					ttl = reply.getInt("ttl");
				else if (!settings.isSystemPackage(pkg)) {
					ttl = 21600L;
					status = -2;
				}
			}

		} catch (CloudCommException e) {
			status = -1;
			ttl = 21600L;
		}

		storeEntry(pkg, result.type, result.description, result.categories, status, ttl);
	}

	public void storeEntry(String pkg, String md5, String dexMd5, String[] certificates, int status, long ttl) {
		long now = System.currentTimeMillis()/1000;
		CacheEntry entry;
		rwLock.writeLock().lock();
		try {
			entry = store.insert(pkg, md5, dexMd5, certificates, status, now, ttl);
			entries.put(pkg, entry);
		} finally {
			rwLock.writeLock().unlock();
		}

		// Status -1 entries skip the listeners; they only mark that a retry is due.
		if (status == -1) return;

		for (CacheListener listener : listeners)
			listener.onEntryChanged(pkg);
	}

	public CacheEntry lookup(String resource, boolean scan) {
		CacheEntry entry = getEntry(resource);
		// Example: an absent entry with scan false just returns null, but a status -1 entry
		// schedules a request with scan true even if the caller passed false.
		if (entry == null && scan || entry != null && entry.needsRefresh()) {
			boolean lookupOnline = (entry != null && entry.needsRefresh());
			scheduleRequest(resource, lookupOnline);
		}

		return entry;
	}

	public int size() {
		return countFresh();
	}

	public CacheEntry getRefreshedEntry(String resource) {
		if (resource == null)
			return null;
		CacheEntry entry = getEntry(resource);
		if (entry == null)
			return null;
		else
			return refreshEntry(entry);
	}

	public void refreshAll() {
		new Thread() {
			@Override
			public void run() {
				// Placeholder entries (status 0, ttl 0) are left alone; every other entry is
				// rewritten with status -1, so later lookups fetch again.
				for (String resource : entries.keySet()) {
					CacheEntry entry = getEntry(resource);
					if (entry == null || entry.isPlaceholder())
						continue;

					refreshEntry(entry);
				}
			}
		}.start();
	}

	public void loadAll() {
		new Thread() {
			@Override
			public void run() {
				rwLock.writeLock().lock();
				try {
					ArrayList<CacheEntry> items = store.loadAll();
					for (CacheEntry item : items) {
						// Time is reset to now, so each still-valid entry gets its full ttl again;
						// expired entries keep their stored time.
						if (item.isValid()) { // still valid: restart its lifetime from now
							long now = System.currentTimeMillis()/1000;
							item = store.insert(item.pkg, item.md5, item.dexMd5, item.certs, item.status, now, item.ttl);
						}
						entries.put(item.pkg, item);
					}
				} finally {
					rwLock.writeLock().unlock();
				}
			}
		}.start();
	}

	public void removeEntry(String resource) {
		rwLock.writeLock().lock();
		try {
			store.deleteByPkg(resource);
			entries.remove(resource);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public void scheduleRequest(final String resource, final boolean scan) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				performRequest(resource, scan);
			}
		});
	}

	public void performRequest(String pkg, boolean scanPackage) {
		ReentrantLock lock = getKeyLock(pkg);
		// If another thread already holds this package's lock, the request is dropped instead of
		// waiting.
		if (!lock.tryLock())
			return;

		CacheEntry entry = getEntry(pkg);
		if (entry != null) {
			// An existing entry is rescanned only when scanPackage is true and it is not a
			// placeholder; the lock is released here because this return is outside the try.
			if (entry.isPlaceholder() || !scanPackage) {
				lock.unlock();
				return;
			}
		}

		try {
			ScanPayload payload = fetchVerdict(pkg);
			if (payload != null)
				requestVerdict(pkg, payload);
		} catch (CloudLookupException err) {
			err.reportTo(errorReporter);
			// The failure is stored under the exception's package, with its computed file hash in
			// the md5 column, status -2 and a one-hour ttl.
			storeEntry(err.getPkg(), err.getContent(), null, null, -2, 3600L);
		} catch (JSONException err) {
			errorReporter.report(err);
		} finally {
			lock.unlock();
		}
	}

	public void clear() {
		rwLock.writeLock().lock();
		try {
			store.deleteAll();
			entries.clear();
		} finally {
			rwLock.writeLock().unlock();
		}

		keyLocks.clear();
	}
}

package urlcheck;

import reporting.ErrorReporter;
import app.platform.Logger;
import app.events2.BaseEvent;
import events.UrlEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Results are stored per request key, then per computeId() of the request. One lock guards find,
 * update and clear.
 */
class UrlResultCache {
	private final ErrorReporter logger;
	private final Logger storage;
	private final String tag;
	private final ConcurrentHashMap<String, ConcurrentHashMap<Long, UrlEvent>> cache =
			new ConcurrentHashMap<>();
	private final ReentrantLock lock = new ReentrantLock();

	UrlResultCache(ErrorReporter logger, Logger storage) {
		this.logger = logger;
		this.storage = storage;
		tag = storage.getTag(this);
	}

	/**
	 * Find a result for the received request or create one
	 * @param request event for which to find or build the result
	 * @return the cached result if it is resolved, null otherwise
	 */
	private UrlEvent findOrCreateResult(BaseEvent request) {
		// Past 100 keys the whole cache is cleared, so every earlier result is lost at once.
		if (cache.size() > 100) {
			cache.clear();
		}

		// A null payload is reported and treated as a miss, and no entry is created.
		if (request.payload == null) {
			logger.report(new IllegalArgumentException());
			return null;
		}

		UrlEvent event = null;
		ConcurrentHashMap<Long, UrlEvent> urlMap = cache.get(request.key);
		if (urlMap != null) {
			Long two_part_key = request.computeId();
			event = urlMap.get(two_part_key);
			// An expired entry is replaced by a fresh, unresolved one.
			if (event != null && event.isExpired()) {
				urlMap.remove(two_part_key);
				event = null;
			}
		}

		if (event == null) {
			event = new UrlEvent(request);
			if (urlMap != null) {
				urlMap.put(request.computeId(), event);
			} else {
				urlMap = new ConcurrentHashMap<>();
				urlMap.put(request.computeId(), event);
				cache.put(request.key, urlMap);
			}
		} else {
			// A live entry gets a new timestamp and has the request merged in.
			event.stampTime();
			event.update(request);
		}

		// If still unresolved, the request is merged again and null is returned, so the caller
		// queries the service.
		if (event.isResolved()) {
			return event;
		} else {
			event.update(request);
			return null;
		}
	}

	/**
	 * Resolves the entry created by findOrCreateResult. Returns it only if resolve left it
	 * resolved; otherwise logs and returns null.
	 */
	private UrlEvent updateResult(BaseEvent request, JSONObject result) {
		UrlEvent temp = null;
		ConcurrentHashMap<Long, UrlEvent> urlMap = cache.get(request.key);
		if (urlMap != null) {
			temp = urlMap.get(request.computeId());
		}
		if (temp != null) {
			temp.resolve(request, result);
			if (temp.isResolved()) {
				return temp;
			} else {
				storage.log(tag, "Error getting status code for url: " + request.key);
			}
		} else {
			logger.report(new NullPointerException("url"));
		}
		return null;
	}

	void clear() {
		lock.lock();
		try {
			cache.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Both locked methods share the same lock as clear(), so a clear cannot run in the middle of a
	 * lookup and its put.
	 */
	UrlEvent lockedFindOrCreate(BaseEvent request) {
		lock.lock();
		try {
			return findOrCreateResult(request);
		} finally {
			lock.unlock();
		}
	}

	UrlEvent lockedUpdate(BaseEvent request, JSONObject result) {
		lock.lock();
		try {
			return updateResult(request, result);
		} finally {
			lock.unlock();
		}
	}
}

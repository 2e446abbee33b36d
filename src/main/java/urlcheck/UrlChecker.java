package urlcheck;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import app.events2.BaseEvent;
import app.events2.NotificationEvent;
import app.events2.SmsEvent;
import app.events2.SocialMediaEvent;
import app.lambada.DeviceMonitor;
import app.lambada.LinkExtractor;
import app.lambada.TaskQueue;
import cloud.CloudCommException;
import cloud.DispatchClient;
import events.UrlEvent;
import app.version.AppVersionProvider;
import app.chat.ChatSessionManager;
import app.locale.WhatsAppContact;
import social.SocialMediaMessage;
import notifications.NotificationData;
import sms.SmsMessage2;
import sms.SmsMessageFactory;
import url.exception.UrlExceptions;
import com.lantavia.lambada.shared.sms.logic.SmsUtils;

import android.content.SharedPreferences;
import android.util.Patterns;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Routes SMS, notification and social media events through one background
 * queue, checks the whitelist and result cache, and posts uncached URLs to the check service.
 */
public class UrlChecker {

	private final ErrorReporter logger;
	private final Logger storage;
	private final String tag;

	private final AppContext context;
	private final DeviceMonitor deviceInfo;

	private final ConcurrentHashMap<String, ReentrantLock> hostLocks = new ConcurrentHashMap<>();
	private final ConcurrentLinkedDeque<BaseEvent> pendingChecks = new ConcurrentLinkedDeque<>();

	private final UrlCheckQueue urlQueue;
	private final UrlResultCache resultCache;
	private final SmsSubmitQueue smsQueue;
	private final CopyOnWriteArraySet<String> whitelistedDomains;

	/**
	 * Holds at most about 101 events: once more than 100 are held, the oldest (tail) is dropped
	 * before the new one goes to the head. acknowledge() makes a later resend carry "offline":
	 * true.
	 */
	private void addPending(BaseEvent event) {
		if (pendingChecks.size() > 100) {
			pendingChecks.pollLast();
		}
		event.acknowledge();
		pendingChecks.offerFirst(event);
	}

	private class UrlCheckQueue extends TaskQueue<BaseEvent> {
		public UrlCheckQueue(AppContext context) {
			super(context, "UrlChecker", false, 10000, 5 * 60);
		}

		@Override
		public void processItem(AppContext context, BaseEvent event) {
			try {
				UrlChecker.this.checkUrl(event);
			} catch (CloudCommException ex) {
				// Only SMS events are kept for retry after a network failure; other kinds are
				// dropped.
				if (event.isSms()) {
					UrlChecker.this.addPending(event);
				}
			}
		}
	}

	/**
	 * Serializes every enqueue into urlQueue, whether it comes from the add methods or from
	 * flushPending.
	 */
	private synchronized void enqueue(BaseEvent event) {
		urlQueue.enqueue(event);
	}

	/**
	 * Excepted URLs are still checked and cached, but no result is published.
	 */
	private void notifyResult(AppContext context, UrlEvent event) {
		if (UrlExceptions.getInstance(context).isExcepted(event.getRequestUrl())) {
			//Value was excepted, so don't notify the receivers.
			return;
		}
		event.publish();
	}

	private void checkUrl(BaseEvent request) throws CloudCommException {
		// The whitelist is keyed by host, while locks and the cache are keyed by the full request
		// key.
		String host = LinkExtractor.extractHost(Patterns.WEB_URL, request.key);
		if (isWhitelisted(host)) {
			notifyResult(context, new UrlEvent(request));
			return;
		}

		// Only one check per url at a time; a busy url is skipped
		ReentrantLock hostLock;
		// Get-then-put must be atomic so that two threads with the same key share one lock.
		synchronized (hostLocks) {
			hostLock = hostLocks.get(request.key);
			if (hostLock == null) {
				hostLock = new ReentrantLock();
				hostLocks.put(request.key, hostLock);
			}
		}
		// A request for a URL already being checked returns with no result and no retry.
		if (!hostLock.tryLock()) {
			return;
		}
		try {
			// A resolved cached result is published without contacting the service. Null means the
			// entry was just created or is still unresolved.
			UrlEvent resolved = resultCache.lockedFindOrCreate(request);
			if (resolved != null) {
				notifyResult(context, resolved);
				return;
			}

			// A network failure propagates to UrlCheckQueue for the pending retry; finally still
			// releases the lock.
			JSONObject jsonResult = sendUrlCheck(context, request);
			if (jsonResult == null) {
				return;
			}
			// An "ignore" answer whitelists the host, so later URLs on that host skip the service
			// entirely.
			if (jsonResult.has("ignore")) {
				String d = LinkExtractor.extractHost(Patterns.WEB_URL, request.key);
				if (d != null) {
					addWhitelistedDomain(d);
				}
			}

			resolved = resultCache.lockedUpdate(request, jsonResult);
			if (resolved != null) {
				notifyResult(context, resolved);
			}

			// Runs only after any result has been published.
			reportSmsId(request, jsonResult);
		} finally {
			hostLock.unlock();
			// Locks are removed only while more than 100 keys are held; below that, every key
			// keeps its lock.
			if (hostLocks.size() > 100) {
				hostLocks.remove(request.key);
			}
		}
	}

	private static UrlChecker instance;

	/**
	 * Only the context from the first call is kept; later contexts are ignored.
	 */
	public static synchronized UrlChecker getInstance(AppContext context) {
		if (instance == null) {
			instance = new UrlChecker(context);
		}
		return instance;
	}


	private UrlChecker(AppContext context) {
		this.context = context;
		logger = ErrorReporter.getInstance();
		storage = Logger.getInstance();
		tag = storage.getTag(this);

		resultCache = new UrlResultCache(logger, storage);

		whitelistedDomains = new CopyOnWriteArraySet<>();
		// Loads stored domains off the calling thread. Until this finishes, isWhitelisted returns
		// false for stored hosts.
		new Thread() {
			@Override
			public void run() {
				SharedPreferences p = UrlChecker.this.context.getPreferences("scam_alert_whitelisted_domains");
				//Must make a copy of the stored domains.
				UrlChecker.this.whitelistedDomains.addAll(p.getStringSet("DOMAINS_SET", new HashSet<String>()));
			}
		}.start();

		deviceInfo = DeviceMonitor.getInstance();

		urlQueue = new UrlCheckQueue(context);
		smsQueue = new SmsSubmitQueue(context, logger, storage);

		ConnectivityListener.register(context, this);
	}

	/**
	 * Constructs a request message and sends it.
	 *
	 * @param context the application context
	 * @param event   the request to analyze
	 * @return the service response, may be null
	 */
	private JSONObject sendUrlCheck(AppContext context, BaseEvent event) throws CloudCommException {
		DispatchClient client = DispatchClient.
				getInstance(context, "https://urlcheck.example", true);
		JSONObject request = new JSONObject();
		try {
			request.put("url", event.key);
			request.put("pkg", event.payload);
			request.put("d", deviceInfo.getDeviceIdentifier());
			request.put("v", AppVersionProvider.getVersion());
			request.put("source", event.getCategory());
			request.put("exc", UrlExceptions.getInstance(context).isExcepted(event.key));
			// Acknowledged events are ones that came back through the pending deque after a
			// network failure.
			if (event.isAcknowledged()) {
				request.put("offline", true);
			}

			if (event.isSocialMedia()) {
				request = ((SocialMediaEvent) event).getSocialMessage().addToJson(request);
			}
			if (event.isSms()) {
				request = ((SmsEvent) event).smsMessage.addToJson(request);
			}
			if (event.isNotification()) {
				NotificationEvent notificationEvent = (NotificationEvent) event;
				NotificationData notification = notificationEvent.source;
				request.put("def_sms", notificationEvent.silent);
				if (deviceInfo.isAllowedMessenger(event.payload)) {
					request.put("isPhoneNumber", deviceInfo.isPhoneNumber(notification.getText()));
				}
				if (notificationEvent.ongoing) {
					request = SmsMessageFactory.fromNotification(notification).addToJson(request);
				}
				// For WhatsApp, a known contact adds its own fields. Otherwise the channel is sent
				// as a phone-number flag plus a normalized address.
				if ("com.whatsapp".equals(event.payload)) {
					WhatsAppContact contact = ChatSessionManager.getInstance().find(notificationEvent.channel);
					if (contact != null) {
						contact.toJson(request);
					} else {
						request.put("is_nr", deviceInfo.isPhoneNumber(notificationEvent.channel));
						request.put("cc", SmsUtils.normalizeAddress(notificationEvent.channel));
					}
				}
				if (deviceInfo.isAllowedMessenger(event.payload)) {
					request.put("isPhoneNumber", deviceInfo.isPhoneNumber(notification.getText()));
				}
			}
		} catch (JSONException e) {
			// On a JSON failure, the partly built request is still sent.
			storage.log(tag, "Failed to build url-check request");
		}

		return client.postWithRetry("lambada_url_checker", request.toString().getBytes(), false);
	}

	private boolean isWhitelisted(String host) {
		return whitelistedDomains.contains(host);
	}

	/**
	 * Acts only when the response has "sndt". SMS events are always forwarded; notifications only
	 * when ongoing. A missing "_id" is reported as NoSuchFieldException.
	 */
	private void reportSmsId(BaseEvent request, JSONObject response) {
		try {
			if ((request.isSms() || request.isNotification()) && response.has("sndt")) {
				if (!response.has("_id")) {
					logger.report(new NoSuchFieldException("_id"));
				} else {
					if (request.isSms()) {
						smsQueue.submitPushMessage((SmsEvent) request, response.optString("_id"));
					} else if (request.isNotification() && ((NotificationEvent)request).ongoing) {
						smsQueue.submitNotification((NotificationEvent) request, response.optString("_id"));
					}
				}
			}
		} catch (Exception ex) {
			logger.report(ex);
		}
	}

	/**
	 * Past 1000 entries the whole set is cleared, not trimmed. The stored preference is
	 * overwritten with the full current set on every call.
	 */
	public void addWhitelistedDomain(String domain) {
		//Keep the set bounded
		if (whitelistedDomains.size() > 1000) {
			whitelistedDomains.clear();
		}
		whitelistedDomains.add(domain);
		SharedPreferences p = context.getPreferences("scam_alert_whitelisted_domains");
		SharedPreferences.Editor e = p.edit();
		// Store a copy so later additions are seen as changes and get written
		e.putStringSet("DOMAINS_SET", new HashSet<>(whitelistedDomains));

		e.apply();
	}


	public void addNotification(NotificationData not, String payload, boolean silent, boolean ongoing) {
		String txt = not.getText();
		BaseEvent e = new NotificationEvent(not, payload, txt, silent, ongoing);
		enqueue(e);
	}

	public void addSms(SmsMessage2 message, String payload, String category) {
		int smsdir = message.getDirection();
		int urlref = message.getUrlRef();
		// Direction 1 with a non-zero URL ref is not checked.
		if (smsdir == 1 && urlref != 0) return;
		BaseEvent e = new SmsEvent(message, payload, category);
		enqueue(e);
	}

	public void addSocialMessage(SocialMediaMessage message, String category) {
		String packageName = message.getPackageName();
		String smCategory;
		// UI type 0 maps to received, 1 to sent, and anything else to unknown.
		switch (message.getUiType()) {
			case 0:
				smCategory = "SOCIAL_MEDIA_UI_RECEIVED";
				break;
			case 1:
				smCategory = "SOCIAL_MEDIA_UI_SENT";
				break;
			default:
				smCategory = "SOCIAL_MEDIA_UI_UNKNOWN";
				break;
		}
		BaseEvent e = new SocialMediaEvent(category, smCategory, packageName, message);
		enqueue(e);
	}

	/**
	 * Requeues pending events head first, so the newest go first, then empties the deque; the
	 * events keep their acknowledged mark.
	 */
	public void flushPending() {
		if (pendingChecks.isEmpty()) {
			return;
		}
		for (BaseEvent event: pendingChecks) {
			enqueue(event);
		}
		pendingChecks.clear();
	}

	public void clearWhitelist() {
		whitelistedDomains.clear();
		SharedPreferences p = context.getPreferences("scam_alert_whitelisted_domains");
		SharedPreferences.Editor e = p.edit();
		e.remove("DOMAINS_SET");

		e.apply();
	}

	/**
	 * Pending checks, host locks and the whitelist are kept.
	 */
	public void reset() {
		urlQueue.stopWorker();
		resultCache.clear();
	}
}

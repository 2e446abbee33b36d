package urlcheck;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import app.events2.NotificationEvent;
import app.events2.SmsEvent;
import app.lambada.DeviceMonitor;
import app.lambada.TaskQueue;
import cloud.CloudCommException;
import cloud.DispatchClient;
import notifications.NotificationData;
import sms.SmsMessage2;
import sms.SmsMessageFactory;

import org.json.JSONException;

/**
 * Background queue that posts SmsSubmitItem records to the "lambada_sms_submit" endpoint, one item
 * at a time.
 */
class SmsSubmitQueue extends TaskQueue<SmsSubmitItem> {
	private final DispatchClient client;
	private final ErrorReporter logger;
	private final Logger storage;
	private final DeviceMonitor deviceInfo;
	private final String tag;

	SmsSubmitQueue(AppContext context, ErrorReporter logger, Logger storage) {
		super(context, "SmsSubmit", false, 1000, 5 * 60);
		this.logger = logger;
		this.storage = storage;
		tag = storage.getTag(this);
		client = DispatchClient.getInstance(context, "https://urlcheck.example", true);
		deviceInfo = DeviceMonitor.getInstance();
	}

	void submit(SmsMessage2 smsMessage2, String url, String recordId) {
		enqueue(new SmsSubmitItem(deviceInfo.getDeviceIdentifier(), smsMessage2, url, recordId));
	}

	/**
	 * A JSON failure is reported and the item is dropped. A CloudCommException also drops the
	 * item, with no report and no requeue.
	 */
	@Override
	public void processItem(AppContext context, SmsSubmitItem smsSubmitItem) {
		try {
			client.postWithRetry("lambada_sms_submit", smsSubmitItem.toBytes(), true);
		} catch (JSONException ex) {
			logger.report(ex);
		} catch (CloudCommException ex) {
		}
	}

	/**
	 * A record without notification data is reported, and nothing is queued.
	 */
	void submitNotification(NotificationEvent r, String recordId) {
		NotificationData n = r.source;
		if (n == null) {
			logger.report(new IllegalStateException("No notification inside lmbNotifUrl"));
		} else {
			submit(SmsMessageFactory.fromNotification(n), r.key, recordId);
		}
	}

	/**
	 * r.key is the URL that was sent to the check service.
	 */
	void submitPushMessage(SmsEvent r, String recordId) {
		submit(r.smsMessage, r.key, recordId);
	}
}

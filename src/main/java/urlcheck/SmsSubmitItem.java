package urlcheck;

import encoding.ByteEncoder;
import sms.SmsMessage2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued record for a message whose URL check returned an id; toBytes turns it into the JSON
 * request body.
 */
public class SmsSubmitItem {
	private final SmsMessage2 message;
	private final String url;
	private final String device;
	private final String recordId;

	SmsSubmitItem(String device, SmsMessage2 message, String url, String recordId) {
		this.device = device;
		this.message = message;
		this.url = url;
		this.recordId = recordId;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("d", device);
		root.put("url", url);
		root.put("url_cnt", message.getUrls().size());
		root.put("msg", encryptMessage(message.getBody(), device));
		root.put("uuid", message.getUuid());
		root.put("_id", recordId);
		return root;
	}

	/**
	 * Each message byte is XORed with the key byte at index i mod key length, so a 3-byte key
	 * repeats every 3 bytes. The output has as many bytes as the message before encoding. An empty
	 * key throws ArithmeticException from the modulo. Both strings use the platform default
	 * charset.
	 */
	public String encryptMessage(String message, String key) {
		byte[] keyBytes = key.getBytes();
		byte[] messageBytes = message.getBytes();
		byte[] encryptedBytes = new byte[messageBytes.length];

		// Perform XOR encryption
		for (int i = 0; i < messageBytes.length; i++) {
			encryptedBytes[i] = (byte) (messageBytes[i] ^ keyBytes[i % keyBytes.length]);
		}

		return ByteEncoder.encode(encryptedBytes);
	}

	byte[] toBytes() throws JSONException {
		return toJson().toString().getBytes();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}

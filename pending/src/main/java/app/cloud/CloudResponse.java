package app.cloud;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

/**
 * Result of one cloud query: a status code (HTTP or negative client codes), message, byte counts
 * and one byte array per sub-request.
 */
public class CloudResponse {
    public int statusCode;
    public String message;

    private static final String TAG = CloudQueryClient.class.getSimpleName();

    public byte[][] responseParts;

    public int bytesSent;
    public int bytesReceived;

    /**
     * For failures without a body: every part is left null and the counters are zero.
     */
    public CloudResponse(int statusCode, int numberOfParts, String message) {
        this(statusCode, null, numberOfParts, message, 0, 0);
    }

    // marks a successful status as -109 when any response part is missing
    private void validateResponse() {
        // Only codes 0 through 399 are checked, so errors keep their original code.
        if (statusCode < 0 || statusCode >= 400)
            return;
        if (responseParts == null) {
            BdUtils.logInfo(TAG, "null response ?? should never happen");
            statusCode = -109;
        } else {
            int i;
            for (i = 0; i < responseParts.length; i++) {
                // A part that is missing or empty turns the whole response into -109.
                if (responseParts[i] == null || responseParts[i].length == 0)
                    break;
            }
            if (i < responseParts.length) {
                BdUtils.logInfo(TAG, "cloud returned null for request " + i + " of " + responseParts.length);
                statusCode = -109;
            }
        }
    }

    public CloudResponse(int statusCode, byte[] responseData, int numberOfParts, String message, int bytesSent,
                         int bytesReceived) {
        this.statusCode = statusCode;
        this.message = message;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        // Unpacking must finish before validation, which reads responseParts.
        this.responseParts = unpackParts(responseData, numberOfParts);
        validateResponse();
    }

    /**
     * Parses the JSON string of the message coming from the cloud
     *
     * @return JSONObject parsed from binary message
     */
    public static JSONObject parseJsonMessage(byte[] msgData) {

        // init data buffer
        ByteBuffer buf = null;

        // initialize byte buffer or return if number of remaining bytes is too small
        int remainingBytes = msgData.length;
        if (remainingBytes < 8) {
            BdUtils.logError(TAG, "can't extract anything from this buffer");
            return null;
        }
        buf = ByteBuffer.wrap(msgData);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // get message type
        int messageType = buf.getInt();
        BdUtils.logWarning(TAG, "messageType:" + messageType);
        // get JSON length
        int jsonLen = buf.getInt();
        BdUtils.logWarning(TAG, "jsonLen:" + jsonLen + ", remaining=" + buf.remaining());
        // A negative or oversized length returns null instead of throwing.
        if (jsonLen < 0 || buf.remaining() < jsonLen) {
            BdUtils.logError(TAG, "too few remaining bytes in buffer for extracting anything useful");
            return null;
        }
        byte[] jsonBytes = new byte[jsonLen];
        buf.get(jsonBytes);
        return parseJson(jsonBytes);
    }

    public static JSONObject parseJson(byte[] jsonBytes) {
        try {
            // Decodes with the platform default charset.
            String jsonString = new String(jsonBytes);
            BdUtils.logWarning(TAG, "got JSONResponse:" + jsonString);
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * unpackParts
     * Unpacks the binary server response into separate responses depending on how
     * many requests the client sent to the server
     *
     * @param binaryResponse: the binary response
     * @param numParts        the number of requests to be extracted from the binary response
     * @return array containing each of the responses
     */
    private byte[][] unpackParts(byte[] binaryResponse, int numParts) {
        // Parts the server didn't send stay null, which validateResponse then reports as -109.
        byte[][] parts = new byte[numParts][];
        if (binaryResponse == null || binaryResponse.length == 0) {
            BdUtils.logInfo(TAG, "empty response");
        } else if (binaryResponse.length < 4) {
            BdUtils.logInfo(TAG, "response too short: " + binaryResponse.length);
        } else {
            ByteBuffer buf = ByteBuffer.wrap(binaryResponse);
            buf.order(ByteOrder.LITTLE_ENDIAN); // set little endian byte order
            // The total length counts its own 4 bytes, so parsing starts at offset 4.
            int totalLength = buf.getInt();
            final int startOfData = 4;
            int readLength;
            int alreadyRead = startOfData;
            int currentPart = 0;
            while (alreadyRead < totalLength) {
                if (buf.remaining() < 4) {
                    BdUtils.logInfo(TAG, "truncated response at part " + currentPart);
                    break;
                }
                readLength = buf.getInt();
                BdUtils.logInfo(TAG, "readLength = " + readLength);
                // Rejects a negative length or one that runs past the buffer; parts read before it
                // are kept.
                if (readLength < 0 || readLength > buf.remaining()) {
                    BdUtils.logInfo(TAG, "invalid part length " + readLength + " at part " + currentPart);
                    break;
                }
                byte[] partBytes = new byte[readLength];
                buf.get(partBytes, 0, readLength);
                // Parts beyond numParts end the loop; the extra part is dropped.
                if (currentPart < numParts) {
                    parts[currentPart] = partBytes;
                } else {
                    BdUtils.logInfo(TAG, "Depasire " + currentPart);
                    break;
                }
                currentPart++;
                alreadyRead += 4 + readLength;
            }
            BdUtils.logInfo(TAG, "done unpacking");
        }
        return parts;
    }
}

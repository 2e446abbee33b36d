/*
 * Stand-in for the scan cloud (not part of the product): answers the legacy scanner's hash batches
 * ("application/x-multi-json") and the Falx engine's binary cloud queries ("application/octet-
 * stream") from the hashes they carry, against the known-bad list scan-known-bad.json (md5 of the
 * file, SHA-1 of a signing certificate). Anything not on the list is clean. State: none besides
 * the list.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanCloud {
    static final int FRAME_SCANNER_QUERY = 4097;

    private final JSONObject badMd5;
    private final JSONObject badCertificates;

    public ScanCloud(byte[] knownBad) {
        try {
            JSONObject json = new JSONObject(new String(knownBad, StandardCharsets.UTF_8));
            badMd5 = json.optJSONObject("md5") != null ? json.optJSONObject("md5") : new JSONObject();
            badCertificates = json.optJSONObject("certificates") != null ? json.optJSONObject("certificates") : new JSONObject();
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad scan-known-bad.json: " + e.getMessage(), e);
        }
    }

    /** Verdict for a file md5 and its certificate hashes: {"code","message"}; code 0 is clean. */
    JSONObject verdict(String md5, JSONArray certificates) throws JSONException {
        JSONObject hit = md5 == null ? null : badMd5.optJSONObject(md5.toLowerCase());
        if (hit == null && certificates != null) {
            for (int i = 0; i < certificates.length() && hit == null; i++) {
                hit = badCertificates.optJSONObject(certificates.optString(i, "").toLowerCase());
            }
        }
        JSONObject out = new JSONObject();
        if (hit == null) {
            out.put("code", 0).put("message", "clean");
        } else {
            out.put("code", hit.optInt("code", 1)).put("message", hit.optString("name", "infected"));
        }
        return out;
    }

    /**
     * Legacy batch: a JSON array of {"service","type","data":{"h": md5, "c": [certificate sha1]}};
     * the answer lists one {"status_code","status_message","snd"} per entry, in the same order.
     */
    public String handleBatch(String body) {
        try {
            return batch(body);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad scan batch: " + e.getMessage(), e);
        }
    }

    private String batch(String body) throws JSONException {
        JSONArray requests = new JSONArray(body);
        JSONArray answers = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject data = requests.getJSONObject(i).optJSONObject("data");
            JSONObject v = verdict(data == null ? null : data.optString("h", null),
                    data == null ? null : data.optJSONArray("c"));
            JSONObject answer = new JSONObject().put("status_code", v.getInt("code")).put("snd", 0);
            if (v.getInt("code") != 0) {
                answer.put("status_message", v.getString("message"));
            }
            answers.put(answer);
        }
        return answers.toString();
    }

    /**
     * Binary query: int32 0, int32 total length, int16 meta length, meta, then (int32 length,
     * bytes) per sub-request, little endian. Each sub-request is either a frame ("FALX", version,
     * int16 type, int32 size, payload; type 4097 asks which scanner to use) or the engine's JSON
     * {"md5","sha256","path"}. The answer is int32 total length then (int32 length, bytes) per
     * sub-request: a scanner query gets int32 type, int32 length, JSON {"f": 1}; a file gets its
     * verdict JSON {"code","message","snd"}.
     */
    public byte[] handleBinary(byte[] body) {
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        in.getInt();
        int total = in.getInt();
        int metaLength = in.getShort() & 0xffff;
        in.position(in.position() + metaLength);
        List<byte[]> parts = new ArrayList<>();
        while (in.position() < Math.min(total, body.length) && in.remaining() >= 4) {
            int length = in.getInt();
            byte[] sub = new byte[length];
            in.get(sub);
            parts.add(answerPart(sub));
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(intLe(part.length));
            content.writeBytes(part);
        }
        byte[] payload = content.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(intLe(payload.length + 4));
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private byte[] answerPart(byte[] sub) {
        if (sub.length >= 14 && sub[0] == 'F' && sub[1] == 'A' && sub[2] == 'L' && sub[3] == 'X') {
            ByteBuffer frame = ByteBuffer.wrap(sub).order(ByteOrder.LITTLE_ENDIAN);
            frame.position(8);
            int type = frame.getShort() & 0xffff;
            byte[] json;
            try {
                json = (type == FRAME_SCANNER_QUERY ? new JSONObject().put("f", 1) : new JSONObject())
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                json = new byte[0];
            }
            ByteBuffer message = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
            message.putInt(type).putInt(json.length).put(json);
            return message.array();
        }
        try {
            JSONObject request = new JSONObject(new String(sub, StandardCharsets.UTF_8));
            JSONObject v = verdict(request.optString("md5", null), request.optJSONArray("certificates"));
            return v.put("snd", 0).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    private static byte[] intLe(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}

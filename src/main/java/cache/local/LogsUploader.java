/*
 * Sends the logged cache hits to a cloud endpoint and deletes them locally once the server accepts
 * them. uploadPendingLogs reads every log row and splits it into slices of at most 2000.
 * uploadLogs turns each slice into one JSON document that groups scans by md5, adds device and app
 * details, packs it and posts it through CloudQueryClient. A non-200 reply throws and stops the
 * loop, leaving that slice and the later ones in the table.
 */
package cache.local;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

import app.cloud.CloudQueryClient;
import app.cloud.RequestPacker;

public class LogsUploader {

  private final Context context;
  private final String appVersion;
  private final CacheStore store;

  public LogsUploader(Context context, String appVersion) {
    this.store = new CacheStore(context);
    this.appVersion = appVersion;
    this.context = context;
  }

  /**
   * Only time, code and message are sent per scan, because md5 and pkg sit on the enclosing group.
   */
  private static JSONObject toJson(CacheStore.LogEntry entry) throws JSONException {
    var json = new JSONObject();
    json.put("t", entry.time);
    json.put("c", entry.code);
    json.put("m", entry.message);
    return json;
  }

  private static JSONArray supportedAbis() {
    var json = new JSONArray();
    for (var abi : Build.SUPPORTED_ABIS) json.put(abi);
    return json;
  }

  private void uploadLogs(List<CacheStore.LogEntry> logs) throws JSONException {
    var root = new JSONObject();
    var deviceId = BdUtils.getDeviceId(this.context, true);
    // Lower-casing with a fixed locale keeps the id independent of the device language; the key is
    // omitted when the id is null.
    if (deviceId != null) root.put("d", deviceId.toLowerCase(Locale.ENGLISH));
    root.put("a", supportedAbis());
    if (!TextUtils.isEmpty(this.appVersion)) root.put("fv", this.appVersion);
    // Groups logs by md5; the first log for an md5 supplies its pkg, and later ones only add to
    // its scans array.
    var scanMessages = new HashMap<String, JSONObject>();

    // Largest t in this slice, later used as the inclusive delete cutoff; with times 5, 9 and 7 it
    // ends at 9.
    var maxTs = 0L;
    for (var log : logs) {
      maxTs = Math.max(maxTs, log.time);

      var jsonEntry = scanMessages.get(log.md5);
      if (jsonEntry == null) {
        jsonEntry = new JSONObject();
        jsonEntry.put("m", log.md5);
        jsonEntry.put("p", log.pkg);
        jsonEntry.put("scans", new JSONArray());
        scanMessages.put(log.md5, jsonEntry);
      }
      jsonEntry.getJSONArray("scans").put(toJson(log));
    }
    // Group order follows HashMap iteration, not time.
    root.put("s", new JSONArray(scanMessages.values()));

    // Query
    var packedData = RequestPacker.packFrameType4099(root.toString().getBytes(StandardCharsets.UTF_8));
    var response = CloudQueryClient.queryCloud(
        this.context,
        new byte[][]{packedData},
        CloudQueryClient.getScannerVersion().getBytes(),
        CloudQueryClient.getUserAgent(this.context)
    );

    // The delete works by time, so every stored log with t up to maxTs goes, including rows
    // outside this slice that share that time.
    if (response.statusCode == 200) {
      this.store.deleteLogsBefore(maxTs);
    } else {
      if (response.message == null) {
        response.message = "http code " + response.statusCode;
      }

      throw new RuntimeException("local cache logs upload error: " + response.message);
    }
  }

  /**
   * @return The number of logs uploaded
   */
  public int uploadPendingLogs() {
    // A class-wide lock, so two uploader instances in one process cannot upload at the same time.
    synchronized (LogsUploader.class) {
      try {
        var toUpload = this.store.getLogs();

        final var maxPerRequest = 2000;
        // With 4500 logs the slices are 0 to 1999, 2000 to 3999 and 4000 to 4499.
        for (int index = 0; index < toUpload.size(); index += maxPerRequest) {
          uploadLogs(toUpload.subList(index, Math.min(toUpload.size(), index + maxPerRequest)));
        }
        // This counts all rows read and is reached only when every slice succeeded.
        return toUpload.size();
      } catch (JSONException e) {
        // JSON building errors are rethrown unchecked, matching how upload failures are reported.
        throw new RuntimeException("json?", e);
      }
    }
  }
}

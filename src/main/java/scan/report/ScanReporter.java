/*
 * Checks one installed app against a remote scan service, caches the responses and raises alerts.
 * processScan drives the flow. It reuses a cached ControlResponse unless that response is missing
 * or expired; otherwise it builds a JSON payload, sends it and caches a successful reply. Finally
 * it applies the result to the app and dispatches any alert the AlertFilter produces.
 */
package scan.report;

import app.alert.AlertFilter;
import app.alert.BxAlert;
import app.rules.AlertRules;
import core.AppContext;
import app.control.response.ControlResponse;
import app.lambada.control.Classifier;
import app.lambada.control.LambadaControl;
import app.platform.Logger;
import app.request.RequestSettings;
import scan.cache.ScanCache;
import app.scanner.BaseScanner;

import apps.InstalledApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanReporter extends BaseScanner<InstalledApp> {
    private final AlertFilter resultStore;
    private final Logger tracker = Logger.getInstance();
    private final String tag = this.tracker.getTag(this);
    private final String version;

    public ScanReporter(AppContext appContext) {
        super(appContext);
        this.resultStore = AlertFilter.getInstance(appContext);
        // The classifier version is read once here and sent in every payload.
        this.version = String.valueOf(Classifier.getVersion());
    }

    /**
     * Bundles the device data, the classifier version, the app's JSON and its stored exceptions
     * under short keys; a JSONException is reported and yields null, so processScan skips that
     * app.
     */
    private JSONObject buildPayload(InstalledApp kit) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("d", getEnvironment().getDeviceData());
            payload.put("v", getVersion());
            payload.put("e", kit.getJson());
            payload.put("exc", AlertRules.getInstance(getAppContext()).getExceptions(kit.getPackageName()));
            return payload;
        } catch (JSONException ex) {
            getAppContext().reportException(ex);
            return null;
        }
    }

    private ControlResponse requestScanReport(InstalledApp kit) {
        JSONObject payload = buildPayload(kit);
        if (payload == null) {
            return null;
        }
        JSONObject result = sendRequest(payload, "lambada_bx_scan", "https://cloud.example", RequestSettings.getDefault());
        if (result == null) {
            return null;
        }
        return ControlResponse.fromJson(result);
    }

    public void clearScanCache() {
        ScanCache.getInstance(getAppContext()).clear();
    }

    public void removeCachedScan(String str) {
        ScanCache.getInstance(getAppContext()).evict(str);
    }

    public String getVersion() {
        return this.version;
    }

    public void processScan(InstalledApp kit) {
        ControlResponse response = ScanCache.getInstance(getAppContext()).getCachedResult(kit);
        // A failed request leaves the app unchanged and caches nothing, so the next call for that
        // app tries the request again.
        if (response == null || response.isExpired()) {
            response = requestScanReport(kit);
            if (response == null) {
                return;
            } else {
                ScanCache.getInstance(getAppContext()).cacheResult(kit, response);
            }
        }
        // Cached and fresh results take the same path from here, so a cache hit can dispatch an
        // alert again.
        kit.applyResult(response);
        BxAlert alert = this.resultStore.createAlert(kit);
        if (alert != null) {
            LambadaControl.dispatch(alert);
        }
    }
}

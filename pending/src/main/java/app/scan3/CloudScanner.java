/*
 * Checks a scanned entry against a cloud reputation service and reuses cached results while they
 * are fresh. scan asks ScanCache for a stored ScanResult2. When there is none, or it has expired,
 * scan builds a JSON payload from the device id, the version, the entry fields and the filter
 * hashes, sends it, parses the reply and caches it. The result is applied to the entry before
 * rules are consulted, so a matching rule sees the updated entry, and its action then runs.
 */
package app.scan3;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import scanner.BaseScanner;
import app.vending.monitor.RegexFilter;
import actions.ActionRunner;
import policy.RuleProvider;
import policy.RuleResult;

public class CloudScanner extends BaseScanner<ScanEntry> {
    private final Logger sdkInfo = Logger.getInstance();
    /**
     * The concatenation yields "1.0.0", which every payload sends as its "v" field.
     */
    private final String version = "1.0" + ".0";
    private final String tag = sdkInfo.getTag(this);
    private final RuleProvider rules;
    private final RegexFilter hashes;


    public CloudScanner(AppContext ctx) {
        super(ctx);
        rules = RuleProvider.getInstance(ctx);
        hashes = RegexFilter.getInstance(ctx);


    }

    /**
     * When any put fails, the error is reported and null is returned, which fetchResult treats as
     * no request to send.
     */
    private JSONObject buildPayload(ScanEntry entry) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("d", getDeviceProvider().getDeviceId());
            payload.put("v", getVersion());
            payload.put("label", entry.getLabel());
            payload.put("dev", entry.getDeveloper());
            payload.put("language", entry.getLocale());
            payload.put("commonHash", hashes.getCommonHash());
            payload.put("developerHash", hashes.getDeveloperHash());
            payload.put("labelHash", hashes.getLabelHash());





        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
            return null;
        }
        return payload;
    }

    private ScanResult2 fetchResult(ScanEntry entry) {
        JSONObject payload = buildPayload(entry);
        if (payload == null) {
            return null;
        }

        JSONObject response = sendRequest(payload, "lambada_app_rep", "https://cloud.example", true);
        if (response == null) {
            return null;
        }
        return ScanResult2.fromJson(response);
    }

    public String getVersion() {
        return version;
    }

    public void scan(ScanEntry entry) {
        ScanCache cache = ScanCache.getInstance(getContext());

        ScanResult2 result = cache.getCachedResult(entry);
        if (result == null || result.isExpired()) {
            result = fetchResult(entry);
            if (result == null) {

                // Without a result, nothing is cached, applied or matched, and the entry keeps its
                // earlier state.
                return;
            }
            cache.cacheResult(entry, result);

        }
        entry.applyResult(result);
        RuleResult match = rules.findRule(entry);
        if (match != null) {

            ActionRunner.run(match);
        }
    }
}

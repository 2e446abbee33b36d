/*
 * Holds one scanned app's label, developer and locale, taken from an EventRecord, together with
 * the score and package name applied later from a ScanResult2. The label/developer key identifies
 * the entry in ScanCache and in hashCode.
 */
package app.scan3;

import java.util.Objects;

import org.json.JSONException;

import core.AppContext;
import entries.BaseEntry;
import app.vending.monitor.EventRecord;

public class ScanEntry extends BaseEntry {
    private final String key;
    private final String label;
    private final String developer;
    private final String locale;
    /**
     * Stays -1 until applyResult copies a score in.
     */
    private double result = -1;
    private String packageName;

    ScanEntry(AppContext ctx, EventRecord eventRecord) throws JSONException {
        super(eventRecord.getTimestamp(), eventRecord.getRealTime(), eventRecord.toJson());
        this.locale = eventRecord.getLanguage();
        this.label = eventRecord.getAppLabel();
        this.developer = eventRecord.getDeveloper();


        // For label "Maps" and developer "Acme" the key is "Maps/Acme"; a null part appears as the
        // text "null".
        this.key = label + "/" + developer;
    }

    public static ScanEntry create(AppContext actx, EventRecord eventRecord) throws JSONException {
        return new ScanEntry(actx, eventRecord);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the key, the result and the TTL, while hashCode uses the key, so equal
        // entries hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanEntry monitorEntry = (ScanEntry) o;
        // result is compared with !=, so two NaN scores make the entries unequal.
        if (!(!Objects.equals(key, monitorEntry.key)
                || result != monitorEntry.result
                || getTtl() != monitorEntry.getTtl())) {

            return true;
        }
        return false;
    }

    public String getLabel() {
        return label;
    }

    public String getDeveloper() {
        return developer;
    }


    @Override
    public int hashCode() {
        return Objects.hash(getKey());
    }

    public String getKey() {
        return key;
    }

    public String getLocale() {
        return locale;
    }

    public void applyResult(ScanResult2 scanResult) {
        // The base part of the result is applied first, then the score and package name are copied
        // in.
        super.applyBaseResult(scanResult);
        this.result = scanResult.getResult();
        this.packageName = scanResult.getPackageName();


    }
}

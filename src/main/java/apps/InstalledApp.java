package apps;

import core.AppContext;
import entries.BaseEntry;
import metadata.AppMetadata;
import metadata.AppMetadataStore;
import app.control.response.ControlResponse;
import event.Event2;
import event.EventType;

import java.util.Objects;

import org.json.JSONException;

/**
 * Entry for one app event, carrying its package name, event type and a score that stays -1 until a
 * control response is applied.
 */
public class InstalledApp extends BaseEntry {
    private final String packageName;
    private final String version;
    private final EventType category;
    private int score = -1;
    private final String label;

    InstalledApp(AppContext appContext, Event2 event) throws JSONException, NoSuchFieldException {
        super(event.getTimestamp(), event.getRealTime(), event.toJson(appContext));
        // A missing package name aborts construction, because the package name drives the metadata
        // lookup and equality.
        if (event.getPackageName() == null) {
            throw new NoSuchFieldException("pkn");
        }
        this.packageName = event.getPackageName();
        this.version = event.getMd5();
        this.label = event.getPreviousForegroundPackage();
        this.category = event.getType();

        // Icon and label are added only when the metadata store knows the package; otherwise the
        // entry keeps just the event JSON.
        AppMetadata pMetaDataInfo = AppMetadataStore.getInstance().find(this.packageName);
        if (pMetaDataInfo != null) {
            put("icon", pMetaDataInfo.getIcon());
            put("label", pMetaDataInfo.getLabel());
        }
    }

    public static InstalledApp create(AppContext appContext, Event2 event) throws JSONException, NoSuchFieldException {
        Objects.requireNonNull(event);
        return new InstalledApp(appContext, event);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InstalledApp installedApp = (InstalledApp) o;
        // Equality also compares score and state, so the same app compares unequal before and
        // after a response is applied.
        return getCategory() == installedApp.getCategory() && this.packageName.equals(installedApp.packageName) && Objects.equals(this.version, installedApp.version) && this.score == installedApp.score && getState() == installedApp.getState();
    }

    @Override
    public String getKey() {
        return this.packageName;
    }

    public int getState() {
        return getResultTime() > 0 ? 1 : 0;
    }

    public int getScore() {
        return this.score;
    }

    public EventType getCategory() {
        return this.category;
    }

    @Override
    public int hashCode() {
        // The hash uses category, package name and version, none of which change after
        // construction, so it stays stable when score changes.
        return Objects.hash(getCategory().name(), this.packageName, this.version);
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void applyResult(ControlResponse controlResponse) {
        super.applyBaseResult(controlResponse);
        // The response code becomes the score, replacing the initial -1.
        this.score = controlResponse.getCode();
    }
}

/*
 * Holds one scan finding (id, type, categories, description, owner) that can be parsed from a
 * compact JSON string or passed between Android components as a Parcelable. fromJson returns null
 * on empty input or when a required key is missing. writeToParcel and the Parcel constructor must
 * keep the five fields in the same order.
 */
package app.scan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanPayload implements Parcelable {

    public final String id;

    public final String type;

    public final String[] categories;

    public final String description;

    public final String owner;

    protected ScanPayload(Parcel in) {
        id = in.readString();
        type = in.readString();
        categories = in.createStringArray();
        description = in.readString();
        owner = in.readString();
    }

    private ScanPayload(String id, String type, String[] categories, String description, String owner) {
        this.id = id;
        this.type = type;
        this.categories = categories;
        // An empty description becomes null, so callers test only for null; optString below yields
        // an empty string when "e" is absent.
        this.description = nullIfEmpty(description);
        this.owner = owner;
    }

    private static String nullIfEmpty(String string) {
        return TextUtils.isEmpty(string) ? null : string;
    }

    public static ScanPayload fromJson(String json) {
        if (TextUtils.isEmpty(json))
            return null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The keys "p" and "h", and "m" and "c" inside "h", are required: a missing one throws
            // JSONException, and the method then returns null.
            String id = jsonObject.getString("p");
            JSONObject threatObject = jsonObject.getJSONObject("h");
            String type = threatObject.getString("m");
            JSONArray categoriesArray = threatObject.getJSONArray("c");
            String[] categories = new String[categoriesArray.length()];
            for (int i = 0; i < categoriesArray.length(); i++) {
                categories[i] = categoriesArray.getString(i);
            }
            String description = threatObject.optString("e");
            JSONObject threatInfoObject = jsonObject.optJSONObject("m");
            // A missing top-level "m" object leaves owner null, but if the object is present
            // without "p", optString gives an empty string, which is kept as is.
            String owner = threatInfoObject != null ? threatInfoObject.optString("p") : null;
            return new ScanPayload(id, type, categories, description, owner);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, so this order must match the Parcel constructor
        // exactly.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeStringArray(categories);
        dest.writeString(description);
        dest.writeString(owner);
    }

    public static final Creator<ScanPayload> CREATOR = new Creator<ScanPayload>() {
        @Override
        public ScanPayload createFromParcel(Parcel in) {
            return new ScanPayload(in);
        }

        @Override
        public ScanPayload[] newArray(int size) {
            return new ScanPayload[size];
        }
    };
}

/*
 * Mutable holder for one entry row: its _id as text, parsed JSON and v version.
 */
package app.store;

import org.json.JSONObject;

public class StoredEntry {

    public String id;
    public JSONObject json;
    public String version;

    public StoredEntry(String id, JSONObject json, String version) {
        this.id = id;
        this.json = json;
        this.version = version;
    }
}

/*
 * Entry store over Init.State.db that adds queries on the numeric id field inside each entry's
 * JSON. fetchById selects matching rows oldest first. pruneStaleEntries and removeEntryForPackage
 * build on it to delete entries by package name through the inherited deleteEntries.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import event.EventType;

public class InitStateStore extends JsonEntryStore {

    private final SQLiteDatabase db;
    private static InitStateStore instance;

    public static synchronized InitStateStore getInstance(AppContext context) {
        if (instance == null) {
            instance = new InitStateStore(context);
        }
        return instance;
    }

    private InitStateStore(AppContext context) {
        super(context, "Init.State.db", 2);
        this.db = getWritableDatabase();
    }

    /**
     * Returns null, not an empty list, when no row matches. Rows whose JSON fails to parse are
     * reported and left out, but not deleted.
     */
    public ArrayList<StoredEntry> fetchById(int i) {
        ArrayList<StoredEntry> arrayList = new ArrayList<>();
        // Locks this instance, the same monitor the inherited insert, fetch and delete methods
        // use, so the query cannot interleave with them.
        synchronized (this) {
            // The GLOB pattern requires a non-digit after the id, so 12 is not matched when i is 1.
            Cursor query = this.db.query("entry", null, "json GLOB ?", new String[] {"*\"id\":" + i + "[^0-9]*"}, null, null, "t ASC", null);
            if (!query.moveToFirst()) {
                query.close();
                return null;
            }
            do {
                String string = query.getString(query.getColumnIndex("_id"));
                String string2 = query.getString(query.getColumnIndex("json"));
                String string3 = query.getString(query.getColumnIndex("v"));
                try {
                    arrayList.add(new StoredEntry(string, new JSONObject(string2), string3));
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                }
            } while (query.moveToNext());
            query.close();
            return arrayList;
        }
    }

    /**
     * Deletes every entry for actionId whose package is not in appIgnoreList (a null list ignores
     * nothing) and returns the packages deleted. For entries a, b, a with the list {b}, it deletes
     * both a rows in one batch and returns {a}. Entries without a pkn are kept.
     */
    public Set<String> pruneStaleEntries(int actionId, Set<String> appIgnoreList) {
        JSONObject jSONObject;
        ArrayList<StoredEntry> fetchById = fetchById(actionId);
        List<String> arrayList = new ArrayList<>();
        Set<String> hashSet = new HashSet<>();
        if (fetchById != null) {
            for (StoredEntry next : fetchById) {
                try {
                    jSONObject = next.json;
                    String string = jSONObject.getString("pkn");
                    if (appIgnoreList == null || !appIgnoreList.contains(string)) {
                        arrayList.add(next.id);
                        hashSet.add(string);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            if (arrayList.size() > 0) {
                deleteEntries(arrayList);
            }
        }
        return hashSet;
    }

    /**
     * Deletes only the oldest app-install entry for the package and then stops; null or empty
     * names do nothing.
     */
    public void removeEntryForPackage(String packageName) {
        if (packageName != null && packageName.length() != 0) {
            ArrayList<StoredEntry> fetchById = fetchById(EventType.LMB_GLOBAL_APP_INSTALL.getCode());
            if (fetchById != null) {
                for (StoredEntry next : fetchById) {
                    try {
                        String string = next.json.getString("pkn");
                        if (packageName.equals(string)) {
                            deleteEntries(Collections.singletonList(next.id));
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}

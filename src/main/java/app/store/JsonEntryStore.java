/*
 * Base for SQLite stores that keep JSON entries in an entry table with a time in seconds (t) and a
 * version string (v). addEntry stamps and inserts a row, trimming the oldest rows once the table
 * grows past a configured limit. fetchEntries returns the oldest rows sharing one version and
 * deletes the rows it reads that have no version or broken JSON. Subclasses only choose the file
 * name and schema version; every query, insert and delete holds the instance's monitor.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import app.policy.ControlStageConfig;
import app.lambada.control.Classifier;

public abstract class JsonEntryStore extends SQLiteOpenHelper {

    private final ErrorReporter errorLogger = ErrorReporter.getInstance();
    private final Logger logManager = Logger.getInstance();
    private final String tag = logManager.tagOf(this);

    private final SQLiteDatabase db;
    private final ControlStageConfig cacheConfig;

    public JsonEntryStore(AppContext context, String databaseName, int i) {
        super(context, databaseName, null, i);
        this.cacheConfig = ControlStageConfig.getInstance(context);
        this.db = getWritableDatabase();
    }

    private synchronized void insertTrimmed(ContentValues values) {
        long totalRecordsInDb = DatabaseUtils.queryNumEntries(db, "entry");
        long recordsToAllowInDb = cacheConfig.getLocalEventsDbLimit();

        // delete oldest records if records exceed the hard limit
        // hard limit is a bit more than the actual
        if (totalRecordsInDb > recordsToAllowInDb + 1024) {
            // Cuts back to the limit itself, not to the hard limit. With a limit of 5000 and 6025
            // rows, it removes the 1025 oldest by t, and the insert then leaves 5001.
            long numberOfEventsToDelete = totalRecordsInDb - recordsToAllowInDb;
            String selection = String.format(
                    Locale.ENGLISH,
                    "%s IN (SELECT %s FROM %s ORDER BY %s ASC LIMIT ?)",
                    "_id", "_id", "entry", "t"
            );
            String size = String.valueOf(numberOfEventsToDelete);
            db.delete("entry", selection, new String[]{size});
        }

        // add a new record
        db.insert("entry", null, values);
    }

    /**
     * Reads at most i rows, oldest first, and returns those sharing the version of the first row
     * that has one, stopping at the first row with another version. Null is returned when no row
     * is read or none has a version. Trace: versions null, 3, 3, null, 4 give the two version-3
     * entries and delete the first and fourth rows.
     */
    public ArrayList<StoredEntry> fetchEntries(int i) {
        ArrayList<StoredEntry> arrayList = new ArrayList<>();
        ArrayList<String> arrayList2 = new ArrayList<>();

        synchronized (this) {
            Cursor query = this.db.query("entry", null, null, null, null, null, "t ASC", Integer.toString(i));
            if (!query.moveToFirst()) {
                query.close();
                return null;
            }
            String string = null;
            boolean z = false;
            String string2;
            // Skips leading rows that have no version, queueing them for deletion and keeping the
            // first one's JSON for the report.
            while (true) {
                string2 = query.getString(query.getColumnIndex("v"));
                if (string2 != null) {
                    break;
                }
                String string3 = query.getString(query.getColumnIndex("_id"));
                if (string3 != null) {
                    arrayList2.add(string3);
                }
                if (string == null) {
                    string = query.getString(query.getColumnIndex("json"));
                }
                z = true;
                if (!query.moveToNext()) {
                    break;
                }
            }
            if (z) {
                this.errorLogger.report(new StoreException("current version corrupted", string));
            }
            // Every fetched row lacked a version, so there is nothing to return.
            if (query.isAfterLast()) {
                query.close();
                if (!arrayList2.isEmpty()) {
                    deleteEntries(arrayList2);
                }
                return null;
            }
            String str = null;
            boolean z3 = false;
            do {
                String string4 = query.getString(query.getColumnIndex("_id"));
                String string5 = query.getString(query.getColumnIndex("json"));
                String string6 = query.getString(query.getColumnIndex("v"));
                if (string6 != null && !string6.equals(string2)) {
                    break;
                } else if (string6 == null) {
                    if (str == null) {
                        str = string5;
                    }
                    arrayList2.add(string4);
                    z3 = true;
                } else {
                    try {
                        arrayList.add(new StoredEntry(string4, new JSONObject(string5), string6));
                    } catch (JSONException e) {
                        this.logManager.warn(this.tag, "Corrupt json found in database. Will delete it");
                        arrayList2.add(string4);
                        this.errorLogger.report(e);
                    }
                }
            } while (query.moveToNext());
            query.close();
            if (z3) {
                this.errorLogger.report(new StoreException("corrupted version in table", str));
            }
        }
        // Runs outside the locked block, but deleteEntries is itself synchronized.
        if (!arrayList2.isEmpty()) {
            deleteEntries(arrayList2);
        }
        return arrayList;
    }

    /**
     * Matches only when the stored text equals jSONObject.toString() exactly, so the same content
     * serialized with another key order is not found.
     */
    public boolean hasEntry(JSONObject jSONObject) throws JSONException {
        new ArrayList();
        synchronized (this) {
            String[] strArr = new String[1];
            strArr[0] = jSONObject.toString();
            Cursor q = this.db.query("entry", null, "json = ?", strArr, null, null, "t ASC", null);
            boolean moveToFirst = q.moveToFirst();
            q.close();
            return moveToFirst;
        }
    }

    public void addEntry(JSONObject jSONObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("json", jSONObject.toString());
        // t is Unix time in seconds; fetchEntries and trimming both order by it.
        contentValues.put("t", System.currentTimeMillis() / 1000);
        contentValues.put("v", Classifier.currentVersion());
        insertTrimmed(contentValues);
    }

    /**
     * Ids are joined into the SQL text, and SQLite's case-insensitive column names let _ID match
     * _id. A count mismatch, such as for an id already deleted, is reported rather than thrown.
     */
    public synchronized void deleteEntries(List<String> list) {
        String whereClause = " _ID IN (" + TextUtils.join(",", list) + ")";
        int size = list.size();
        int delete = this.db.delete("entry", whereClause, null);
        if (size != delete) {
            this.errorLogger.report(new Exception(String.format(Locale.UK, "Expected to delete %d, actually deleted %s", size, delete)));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY,json TEXT, t INTEGER, v TEXT)");
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws; routing it to onUpgrade means any version
     * change drops every stored entry.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        onUpgrade(sQLiteDatabase, i, i2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS entry");
        onCreate(sQLiteDatabase);
    }

}

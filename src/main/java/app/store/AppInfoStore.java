/*
 * Keeps one install record per package in the SQLite table app_info, stored as JSON text keyed by
 * package name, and mirrors the whole table in an in-memory map. The singleton constructor opens
 * the database and loads every row into that map. After that, getInfo reads only from memory,
 * recordInstall writes to both map and table, and removeInfo deletes from both. Database and
 * cursor calls share one lock object, while the map relies on being a ConcurrentHashMap.
 */
package app.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import app.lambada.DeviceMonitor;

public final class AppInfoStore extends SQLiteOpenHelper {
    private static final ErrorReporter logger = ErrorReporter.getInstance();
    private static final Logger logManager2 = Logger.getInstance();
    private static final String tag2 = logManager2.tagFor(AppInfoStore.class);

    private static AppInfoStore instance = null;
    /**
     * Serializes every database and cursor call in this class; the cache map is not guarded by it.
     */
    private static final Object lock = new Object();

    /**
     * The first call opens the database and reads the whole table; later calls return the same
     * instance and ignore their context.
     */
    public static synchronized AppInfoStore getInstance(AppContext context) {
        if (instance == null) {
            instance = new AppInfoStore(context);
        }
        return instance;
    }

    private final DeviceMonitor clock;
    /**
     * Keyed by package name and filled from the table at construction; getInfo never queries the
     * database.
     */
    private final ConcurrentHashMap<String, AppInstallInfo> cache = new ConcurrentHashMap<>();
    private final SQLiteDatabase database2;

    private AppInfoStore(AppContext context) {
        // Schema version 2; opening a file with any other version runs onUpgrade or onDowngrade,
        // and both drop app_info.
        super(context, "App.Info.db", null, 2);
        database2 = getWritableDatabase();
        clock = DeviceMonitor.getInstance();
        loadCache();
    }

    /**
     * An existing row is updated in place, otherwise a new row is inserted. The pkn column is set
     * only on insert because the update's where clause already selects by it.
     */
    private void saveInfo(AppInstallInfo appInstallInfo) {
        JSONObject jsonObject = appInstallInfo.toJson();
        ContentValues contentValues = new ContentValues();
        contentValues.put("json", jsonObject.toString());

        boolean exists = existsInDatabase(database2, appInstallInfo.packageName);
        if (exists) {
            synchronized (lock) {
                database2.update("app_info", contentValues, "pkn = ?", new String[]{appInstallInfo.packageName});
            }
        } else {
            contentValues.put("pkn", appInstallInfo.packageName);
            synchronized (lock) {
                database2.insert("app_info", null, contentValues);
            }
        }
    }

    /**
     * pkn is the primary key, so the count is 0 or 1.
     */
    private boolean existsInDatabase(SQLiteDatabase sQLiteDatabase, String packageName) {
        synchronized (lock) {
            Cursor query = sQLiteDatabase.query("app_info", new String[]{"pkn"}, "pkn = ?",
                    new String[]{packageName}, null, null, null);
            boolean z = query.getCount() > 0;
            query.close();
            return z;
        }
    }

    /**
     * For a package that is already cached, only lastUpdateTime is refreshed, and the source,
     * recorded time and boot count from the first record are kept. Either way the record is then
     * written through to the table.
     */
    private void cacheInfo(AppContext context, PackageInfo packageInfo, String source, long elapsedRealtime,
            long deviceBootId) {
        AppInstallInfo appInstallInfo = cache.get(packageInfo.packageName);
        if (appInstallInfo == null) {
            appInstallInfo = new AppInstallInfo(packageInfo, source, elapsedRealtime, deviceBootId);
            cache.put(appInstallInfo.packageName, appInstallInfo);
        } else {
            appInstallInfo.update(packageInfo);
        }
        saveInfo(appInstallInfo);
    }

    /**
     * An empty table returns at once. Rows whose JSON fails to parse, or that lack a required
     * field, are reported and skipped but left in the table.
     */
    @SuppressLint({"Range"})
    private void loadCache() {
        Cursor cursor;
        synchronized (lock) {
            cursor = database2.query("app_info", new String[]{"json"}, null, null, null, null, null, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
        }
        boolean hasNext;
        do {
            String cursorTxt;
            synchronized (lock) {
                cursorTxt = cursor.getString(cursor.getColumnIndex("json"));
            }
            try {
                AppInstallInfo appInstallInfo = AppInstallInfo.fromJson(new JSONObject(cursorTxt));
                if (appInstallInfo != null) {
                    logManager2.debug(
                            tag2,
                            "Adding AppInstallInfo for package to cache: " + appInstallInfo.packageName);
                    cache.put(appInstallInfo.packageName, appInstallInfo);
                }
            } catch (JSONException e) {
                logger.report(e);
            }
            synchronized (lock) {
                hasNext = cursor.moveToNext();
            }
        } while (hasNext);
        synchronized (lock) {
            cursor.close();
        }
    }

    /**
     * When armUpButton is false, both elapsed time and boot count are stored as 0. These values
     * only reach new records, since cacheInfo keeps the timing of an existing one.
     */
    public void recordInstall(AppContext context, PackageInfo packageInfo, String source, boolean armUpButton) {
        long elapsedRealtime = 0;
        long deviceBootId = 0;
        if (armUpButton) {
            elapsedRealtime = SystemClock.elapsedRealtime();
            deviceBootId = clock.getBootCount();
        }

        cacheInfo(context, packageInfo, source, elapsedRealtime, deviceBootId);
    }

    public AppInstallInfo getInfo(String packageName) {
        if (packageName == null) {
            return null;
        }
        return cache.get(packageName);
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE app_info (pkn TEXT PRIMARY KEY,json TEXT)");
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws; delegating makes a downgrade drop and
     * recreate the table instead, losing all records.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        onUpgrade(sQLiteDatabase, i, i2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS app_info");
        onCreate(sQLiteDatabase);
    }

    /**
     * Matches the JSON text rather than the pkn column. For com.example.app the pattern is
     * %"pkn":"com.example.app"%, which relies on JSONObject.toString writing no spaces around the
     * colon. SQLExceptions are reported, not thrown.
     */
    public void removeInfo(String packageName) {
        cache.remove(packageName);
        String whereClause = "json LIKE ?";
        String[] whereArgs = new String[] { "%\"pkn\":\"" + packageName + "\"%" };
        try {
            synchronized (lock) {
                database2.delete("app_info", whereClause, whereArgs);
            }
        } catch (SQLException e) {
            logger.report(e);
        }
    }

    /**
     * One package's record: its name, the source passed to recordInstall (which may be null) and
     * its Timing.
     */
    public static class AppInstallInfo {

        public final String packageName;
        public final String source;
        public final Timing timing;

        private AppInstallInfo(PackageInfo packageInfo, String source, long elapsedRealtime, long deviceBootId) {
            this.packageName = packageInfo.packageName;
            this.source = source;
            this.timing = new Timing(packageInfo, elapsedRealtime, deviceBootId);
        }

        private AppInstallInfo(String str, String str2, long j, long j2, long j3, long j4) {
            this.packageName = str;
            this.source = str2;
            this.timing = new Timing(j, j2, j3, j4);
        }

        /**
         * Only src is optional. A missing pkn, fit, lut, rit or bc makes this report the error and
         * return null.
         */
        private static AppInstallInfo fromJson(JSONObject jSONObject) {
            try {
                String string = jSONObject.getString("pkn");
                String string2 = null;
                try {
                    string2 = jSONObject.getString("src");
                } catch (JSONException e) {
                }
                return new AppInstallInfo(string, string2, jSONObject.getLong("fit"), jSONObject.getLong("lut"), jSONObject.getLong("rit"), jSONObject.getLong("bc"));
            } catch (JSONException e2) {
                logger.report(e2);
                return null;
            }
        }

        /**
         * With a null source, JSONObject.put removes the src key instead of writing it, which is
         * why fromJson treats src as optional.
         */
        private JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("pkn", this.packageName);
                jSONObject.put("src", this.source);
                jSONObject.put("rit", this.timing.recordedTime);
                jSONObject.put("fit", this.timing.firstInstallTime);
                jSONObject.put("lut", this.timing.lastUpdateTime);
                jSONObject.put("bc", this.timing.bootCount);
            } catch (JSONException e) {
                logger.report(e);
            }
            return jSONObject;
        }

        public void update(PackageInfo packageInfo) {
            this.timing.refreshLastUpdate(packageInfo);
        }
    }

    public static class Timing {

        /**
         * Both install times are copied from PackageInfo and are wall-clock milliseconds.
         */
        private final long firstInstallTime;
        private long lastUpdateTime;
        /**
         * SystemClock.elapsedRealtime at recording, meaningful only together with bootCount; both
         * are 0 when armUpButton was false.
         */
        private final long recordedTime;
        private final long bootCount;

        private Timing(long firstInstallTime, long lastUpdateTime, long recordedTime, long bootCount) {
            this.firstInstallTime = firstInstallTime;
            this.lastUpdateTime = lastUpdateTime;
            this.recordedTime = recordedTime;
            this.bootCount = bootCount;
        }

        private Timing(PackageInfo packageInfo, long recordedTime, long bootCount) {
            this(packageInfo.firstInstallTime, packageInfo.lastUpdateTime, recordedTime, bootCount);
        }

        public long getFirstInstallTime() {
            return firstInstallTime;
        }

        public long getBootCount() {
            return bootCount;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public long getRecordedTime() {
            return recordedTime;
        }

        /** Elapsed realtime when the install was recorded. */
        public long getRealTime() {
            return recordedTime;
        }

        /**
         * The only mutation of a Timing; the first install time and recording values stay fixed.
         */
        public void refreshLastUpdate(PackageInfo packageInfo) {
            this.lastUpdateTime = packageInfo.lastUpdateTime;
        }
    }
}

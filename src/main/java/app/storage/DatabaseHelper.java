/*
 * Adapts SQLiteOpenHelper so that schema creation and upgrades are handed to an optional callback,
 * while reads, inserts and deletes go through small helpers that log SQLite failures instead of
 * throwing them. Reads hand back a raw cursor. Inserts and deletes each run in their own
 * transaction, which is committed only when the statement completes. The finally block ends that
 * transaction whenever a database was opened.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "h";
    /**
     * Optional; when null, onCreate and onUpgrade do nothing, so the schema is left as it is.
     */
    private DatabaseCallback callback;

    public interface DatabaseCallback {
        void onCreateDatabase(SQLiteDatabase db);

        void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    public DatabaseHelper(Context context, String dbName, int dbVersion, DatabaseCallback callback) {
        // A null cursor factory makes SQLite use its default cursor.
        super(context, dbName, null, dbVersion);

        this.callback = callback;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (callback != null) {
            callback.onCreateDatabase(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) {
            callback.onUpgradeDatabase(db, oldVersion, newVersion);
        }
    }

    /**
     * Returns null when opening the database or running the query throws SQLiteException;
     * otherwise returns the open cursor, which the caller must close.
     */
    public Cursor queryRows(String query, String[] selectionArgs) {

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            cursor = database.rawQuery(query, selectionArgs);
        } catch (SQLiteException e) {
            BdUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        }

        return cursor;
    }

    public void insertRow(String table, ContentValues values) {

        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();
            // insertOrThrow raises SQLException on a failed insert, so setTransactionSuccessful is
            // skipped and endTransaction rolls the insert back.
            database.insertOrThrow(table, null, values);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            BdUtils.logInfo(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        } catch (IllegalStateException e) {
            BdUtils.logInfo(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        } finally {
            if (database != null) {
                // Without the success mark, ending the transaction discards its changes; it must
                // run even after an exception, or the transaction stays open.
                database.endTransaction();
            }

        }
    }

    public void deleteRows(String table, String whereClause) {

        SQLiteDatabase database = null;

        try {
            database = getWritableDatabase();

            database.beginTransaction();
            // No where arguments are bound, so whereClause must carry literal values; a null
            // whereClause deletes every row of the table.
            database.delete(table, whereClause, null);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            BdUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        } finally {
            if (database != null) {
                database.endTransaction();
            }

        }
    }
}

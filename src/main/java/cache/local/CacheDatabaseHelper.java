/*
 * Opens one process-wide SQLite database at schema version 1 with two tables. The cache table
 * holds one verdict per unique md5, with a stored time and ttl. The logs table is an append-only
 * record of lookups with no uniqueness on md5. getInstance builds the shared helper lazily under a
 * class lock, so a context is needed only on the first call.
 */
package cache.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CacheDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Built by the first getInstance call; later calls ignore their context argument.
   */
  private static CacheDatabaseHelper instance;

  private CacheDatabaseHelper(Context context) {
    super(context, "falx_cache.db", null, 1);
  }

  public static synchronized CacheDatabaseHelper getInstance(Context context) {
    if (CacheDatabaseHelper.instance == null) {
      // A null context is accepted once the helper exists and fails only when none has been built
      // yet.
      if (context == null) {
        throw new NullPointerException("context needed for initialisation but was null");
      }

      CacheDatabaseHelper.instance = new CacheDatabaseHelper(context);
    }

    return CacheDatabaseHelper.instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // t is seconds since the epoch and ttl is a lifetime in seconds; CacheStore treats a row as
    // expired when t + ttl is below the current second.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS cache (" +
            "_id INTEGER PRIMARY KEY," +
            "md5 TEXT UNIQUE," +
            "pkg TEXT," +
            "c INTEGER," +
            "m TEXT," +
            "t INTEGER, " +
            "ttl INTEGER" +
            ")"
    );

    db.execSQL(
        "CREATE TABLE IF NOT EXISTS logs (" +
            "_id INTEGER PRIMARY KEY," +
            "md5 TEXT," +
            "pkg TEXT," +
            "c INTEGER," +
            "m TEXT," +
            "t INTEGER" +
            ")"
    );
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Overriding replaces the default behaviour of throwing when the stored version is higher, so
    // downgrades take the same path as upgrades.
    onUpgrade(db, oldVersion, newVersion);
  }
}

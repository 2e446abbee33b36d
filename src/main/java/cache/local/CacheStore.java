/*
 * Stores verdicts keyed by an md5 string with an expiry, and records each successful lookup in a
 * log table for later upload. putCache writes a row stamped with the current second. getCache
 * reads it back and either purges expired rows or returns the entry and appends a log row. getLogs
 * returns the log rows ordered by time, and deleteLogsBefore removes rows at or before a cutoff
 * once they are sent.
 */
package cache.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheStore {

  private final CacheDatabaseHelper helper;

  public CacheStore(Context context) {
    this.helper = CacheDatabaseHelper.getInstance(context);
  }

  public static class CacheEntry {
    public final String md5;
    public final int code;
    public final String message;

    public CacheEntry(String md5, int code, String message) {
      this.md5 = md5;
      this.code = code;
      this.message = message;
    }
  }

  public static class LogEntry {
    public final long id;
    public final String md5;
    public final String pkg;
    public final int code;
    public final String message;
    public final long time;

    public LogEntry(long id, String md5, String pkg, int code, String message, long time) {
      this.id = id;
      this.md5 = md5;
      this.pkg = pkg;
      this.code = code;
      this.message = message;
      this.time = time;
    }
  }

  private void deleteRows(String table, String where, String[] args) {
    var db = this.helper.getWritableDatabase();
    db.delete(table, where, args);
  }

  /**
   * Refuses an insert once the table already holds 20000 rows; the count is taken before
   * inserting, so a table can reach exactly 20000. SQLiteDatabase.insert signals a failed row,
   * such as a repeated md5 in cache, by returning -1 rather than throwing.
   */
  private void insertRow(String table, ContentValues cv) {
    var db = this.helper.getWritableDatabase();

    var size = DatabaseUtils.queryNumEntries(db, table);
    if (size >= 20000) {
      throw new IllegalStateException("table too large: " + table + " with size " + size);
    }

    db.insert(table, null, cv);
  }

  /**
   * The cutoff is inclusive: with timestampSeconds 1000, rows whose t is exactly 1000 are removed
   * too.
   */
  public void deleteLogsBefore(long timestampSeconds) {
    deleteRows("logs", "t <= ?", new String[]{Long.toString(timestampSeconds)});
  }

  public void putCache(String md5, String pkg, int code, String message, long ttl) {
    // A ttl of 60 stored at t=1000 stays valid through second 1060 and counts as expired from
    // 1061.
    if (ttl <= 0) throw new IllegalArgumentException("invalid ttl");

    // Seconds, to match the t comparisons in getCache and deleteLogsBefore.
    var timestamp = System.currentTimeMillis() / 1000;

    var cv = new ContentValues();
    cv.put("md5", md5);
    cv.put("pkg", pkg);
    cv.put("c", code);
    cv.put("m", message);
    cv.put("t", timestamp);
    cv.put("ttl", ttl);

    insertRow("cache", cv);
  }

  public CacheEntry getCache(String md5) {
    var timestamp = System.currentTimeMillis() / 1000;

    var projection = new String[]{"_id", "c", "pkg", "m", "t", "ttl"};
    var selection = "md5 = ?";
    var selectionArgs = new String[]{md5};

    CacheEntry cacheEntry = null;
    try (var cursor = this.helper.getReadableDatabase().query("cache", projection, selection, selectionArgs, null, null, null)) {
      // Only the first row is used; a second match is reported as an error further down.
      if (cursor.moveToNext()) {
        // On an expired row, every expired row in the table is deleted, not just this one, and
        // null is returned.
        if (cursor.getLong(cursor.getColumnIndexOrThrow("t")) + cursor.getLong(cursor.getColumnIndexOrThrow("ttl")) < timestamp) {
          // Expired
          deleteRows("cache", "t + ttl < ?", new String[]{Long.toString(timestamp)});
        } else {
          // Valid
          var code = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
          var message = cursor.getString(cursor.getColumnIndexOrThrow("m"));
          // A hit is logged with the lookup time rather than the time it was stored, so logs
          // record when a verdict was served.
          cacheEntry = new CacheEntry(md5, code, message);

          var pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
          var cv = new ContentValues();
          cv.put("md5", md5);
          cv.put("pkg", pkg);
          cv.put("c", code);
          cv.put("m", message);
          cv.put("t", timestamp);

          // Once logs holds 20000 rows, insertRow throws here, so cache hits raise an exception
          // until logs are uploaded and purged.
          insertRow("logs", cv);
        }

        // This check runs after the expiry branch, so a duplicate is reported even when the first
        // row was just purged.
        if (cursor.moveToNext()) {
          throw new IllegalStateException("unique constraint violation for " + md5);
        }
      }
    }

    // Null when no row matches or when the matching row had expired.
    return cacheEntry;
  }

  public List<LogEntry> getLogs() {
    var projection = new String[]{"_id", "md5", "pkg", "c", "m", "t"};
    // Ascending t puts the oldest logs first, so earlier upload slices hold older entries.
    var sortOrder = "t";
    var list = new ArrayList<LogEntry>();
    try (var cursor = this.helper.getReadableDatabase().query("logs", projection, null, null, null, null, sortOrder)) {
      while (cursor.moveToNext()) {
        list.add(new LogEntry(
            cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("md5")),
            cursor.getString(cursor.getColumnIndexOrThrow("pkg")),
            cursor.getInt(cursor.getColumnIndexOrThrow("c")),
            cursor.getString(cursor.getColumnIndexOrThrow("m")),
            cursor.getLong(cursor.getColumnIndexOrThrow("t"))
        ));
      }
    }

    return list;
  }

  public void clearCache() {
    // Removes every cache row; the logs table is left as it is.
    deleteRows("cache", null, null);
  }

}

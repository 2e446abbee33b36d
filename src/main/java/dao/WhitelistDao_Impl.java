package dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import whitelist.WhitelistEntry;

/**
 * The implementation Room's annotation processor makes for {@link WhitelistDao}; written out here
 * because kapt stays off in this build (see com.lantavia.ids.db.WhitelistDb_Impl). Values are bound
 * as statement parameters.
 */
public final class WhitelistDao_Impl implements WhitelistDao {
  private final RoomDatabase __db;

  public WhitelistDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public void insert(final WhitelistEntry entry) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement("INSERT OR REPLACE INTO `whitelist` (`domain`,`timeout`) VALUES (?,?)");
    __db.beginTransaction();
    try {
      _stmt.bindString(1, entry.getDomain());
      _stmt.bindLong(2, entry.getTimeout());
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WhitelistEntry> getAll() {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query("SELECT * FROM whitelist", null);
    try {
      final int _domain = _cursor.getColumnIndexOrThrow("domain");
      final int _timeout = _cursor.getColumnIndexOrThrow("timeout");
      final List<WhitelistEntry> _result = new ArrayList<WhitelistEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new WhitelistEntry(_cursor.getString(_domain), _cursor.getLong(_timeout)));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public void remove(final String domain) {
    execute("DELETE FROM whitelist WHERE domain = ?", domain);
  }

  @Override
  public void dropEvents() {
    execute("DELETE FROM whitelist", null);
  }

  private void execute(final String sql, final String argument) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    if (argument != null) {
      _stmt.bindString(1, argument);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}

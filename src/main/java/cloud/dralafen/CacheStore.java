/*
 * Keeps cached verdict rows in the SQLite "cache" table and turns them into CacheEntry objects.
 * loadAll reads every row and drops rows for packages that are no longer installed. insert writes
 * one row per package and replaces any earlier row, because pkg is UNIQUE. The delete methods
 * remove one row or all rows. Every method is synchronized on the store, so calls from different
 * threads run one at a time.
 */
package cloud.dralafen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import core.AppContext;
import app.lambada.DeviceMonitor;

public class CacheStore {
	private final SQLiteDatabase db;
	private final AppContext context;
	private final DeviceMonitor settings;

	public CacheStore(AppContext context) {
		this.context = context;
		CacheDbHelper helper = new CacheDbHelper(context);
		db = helper.getWritableDatabase();
		settings = DeviceMonitor.getInstance();
	}

	public synchronized ArrayList<CacheEntry> loadAll() {
		ArrayList<CacheEntry> items = new ArrayList<>();
		System.currentTimeMillis();

		Cursor cursor = db.query("cache", null, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				long time = cursor.getLong(cursor.getColumnIndexOrThrow("t"));
				long ttl = cursor.getLong(cursor.getColumnIndexOrThrow("ttl"));
				String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));

				// Rows for packages that are no longer installed are deleted from the table and
				// left out of the result, so they are not loaded again.
				if (!settings.isPackageInstalled(pkg)) {
					db.delete(
							"cache",
							"pkg = ?",
							new String[]{pkg}
					);
					continue;
				}

				int status = cursor.getInt(cursor.getColumnIndexOrThrow("s"));
				String md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
				String dexMd5 = cursor.getString(cursor.getColumnIndexOrThrow("dexMd5"));
				String certsStr = cursor.getString(cursor.getColumnIndexOrThrow("certs"));
				// Certificates are stored as one comma-joined string, so "a,b" becomes {"a","b"};
				// a null column stays null.
				String certs[] = certsStr != null ? certsStr.split(",") : null;


				items.add(new CacheEntry(pkg, md5, dexMd5, certs, status, time, ttl));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	synchronized CacheEntry insert(String pkg, String md5, String dexMd5, String[] certificates, int status, long now, long ttl) {
		ContentValues values = new ContentValues();
		values.put("pkg", pkg);
		values.put("md5", md5);
		values.put("dexMd5", dexMd5);
		values.put("certs", (certificates != null ? TextUtils.join(",", certificates) : null));
		values.put("s", status);
		values.put("t", now);
		values.put("ttl", ttl);

		db.replace("cache", null, values);

		return new CacheEntry(pkg, md5, dexMd5, certificates, status, now, ttl);
	}

	public synchronized void deleteByPkg(String pkg) {
		db.delete("cache", "pkg = ?", new String[] {pkg});
	}

	public synchronized void deleteAll() {
		db.delete("cache", null, null);
	}
}

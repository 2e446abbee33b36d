package cloud.dralafen;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import core.AppContext;

public class CacheDbHelper extends SQLiteOpenHelper {
	public CacheDbHelper(AppContext context) {
		// Version 3. Any version change, up or down, drops and rebuilds the table, so all cached
		// rows are lost.
		super(context, "lambada_cache.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cache " +
				"(_id INTEGER PRIMARY KEY," +
				"pkg TEXT UNIQUE," +
				"md5 TEXT," +
				"dexMd5 TEXT," +
				"certs TEXT," +
				"s INTEGER," + // status
				"t INTEGER, " + // time
				"ttl INTEGER)"); // time to live
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cache");
		onCreate(db);
	}
}

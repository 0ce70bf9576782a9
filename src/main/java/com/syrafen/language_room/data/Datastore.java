/*
 * Wraps one SQLite database file as a shared store of string values kept in the kv_pairs table,
 * with int overloads stored as decimal text. Other components also take the raw database from here
 * to keep their own tables. sharedInstance reopens the database and reruns table setup whenever
 * closeDatabase has cleared it, so callers get a usable instance by asking sharedInstance again
 * rather than keeping an old database reference.
 */
package com.syrafen.language_room.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrafen.language_room.SyrafenBase;

public class Datastore {
	private static final String DEFAULT_DB_PATH = "language_room.backing";
	
	/**
	 * Created when the class loads, so SyrafenBase must already supply an app context before this
	 * class is first used.
	 */
	private static Datastore singleton = new Datastore();
	
	protected SQLiteDatabase db;
	
	protected Datastore() {
		db = SyrafenBase.getAppContext().openOrCreateDatabase(DEFAULT_DB_PATH, 0, null);

		initDB();
	}
	
	public static Datastore sharedInstance() {
		// A null db means closeDatabase ran earlier; the file is reopened and the tables are
		// checked again before the instance is handed out.
		if (singleton.db == null) {
			singleton.db = SyrafenBase.getAppContext().openOrCreateDatabase(DEFAULT_DB_PATH, 0, null);
			singleton.initDB();
		}
		return singleton;
	}
	
	public SQLiteDatabase getDatabase() {
		return db;
	}
	
	public void closeDatabase() {
		db.close();
		// Until sharedInstance is called again, getDatabase returns null and the key/value methods
		// cannot run.
		db = null;
	}
	
	
	/*
	 * Creates the key/value table and its index if they are missing.
	 */
	protected void initDB() {
		// The UNIQUE constraint on key allows one row per key.
		db.execSQL("CREATE TABLE IF NOT EXISTS kv_pairs (id INTEGER PRIMARY KEY, key TEXT UNIQUE, value TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS kv_pairs_index ON kv_pairs (key)");
	}

	public String getValueForKey(String key, String defaultValue) {
		String retval = defaultValue;
		// If no row matches, the cursor is empty and the default passed in is returned unchanged.
		Cursor c = db.query("kv_pairs", new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
		if (c.moveToFirst()) {
			retval = c.getString(0);
		}
		c.close();
		return retval;
	}
	
	public void setValueForKey(String key, String value) {
		ContentValues cvmap = new ContentValues();
		cvmap.put("key", key);
		cvmap.put("value", value);
		// Deleting first and then inserting replaces any earlier value. The two steps are separate
		// statements, and the new row gets a new id.
		db.delete("kv_pairs", "key = ?", new String[] { key });
		db.insert("kv_pairs", null, cvmap);
	}
	
	public void setValueForKey(String key, int value) {
		setValueForKey(key, Integer.toString(value));
	}
	
	public int getValueForKey(String key, int defaultValue) {
		// The default makes a round trip through text. A stored value that is not decimal integer
		// text makes parseInt throw NumberFormatException.
		return Integer.parseInt(getValueForKey(key, Integer.toString(defaultValue)));
	}
	
}
